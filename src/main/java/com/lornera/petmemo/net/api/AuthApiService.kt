package com.lornera.petmemo.net.api

import retrofit2.http.Body
import retrofit2.http.POST

interface AuthApiService {
    @POST("api/v2/auth/sms-code")
    suspend fun sendCode(@Body req: SendCodeReq): ApiResponse<Any>

    @POST("api/v2/auth/login")
    suspend fun login(@Body req: LoginReq): ApiResponse<LoginData>
}
