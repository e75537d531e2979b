package com.lornera.petmemo.net.http

import android.content.Context
import com.lornera.petmemo.net.api.ApiConfig
import com.lornera.petmemo.util.UserPrefs
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * 网络层入口：App.onCreate 中 init 一次，之后各仓库按接口创建服务。
 * 业务服务额外带上登录 token。
 */
object NetworkManager {

    private lateinit var client: OkHttpClient

    fun init(context: Context, enableLogging: Boolean) {
        client = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .apply {
                if (enableLogging) addInterceptor(HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BASIC))
            }
            .build()
    }

    fun <T> createService(service: Class<T>): T = retrofit(client).create(service)

    fun <T> createBusinessService(service: Class<T>): T {
        val authed = client.newBuilder().addInterceptor { chain ->
            val token = UserPrefs.token
            val request = if (token.isBlank()) chain.request() else chain.request().newBuilder()
                .header("Authorization", "${UserPrefs.tokenType.ifBlank { "Bearer" }} $token")
                .build()
            chain.proceed(request)
        }.build()
        return retrofit(authed).create(service)
    }

    private fun retrofit(client: OkHttpClient): Retrofit = Retrofit.Builder()
        .baseUrl(ApiConfig.baseUrl)
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
}
