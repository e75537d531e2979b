/*
 * Application entry that, at process start, initializes MMKV local storage first and then the
 * network layer with logging enabled.
 */
package com.lornera.petmemo

import android.app.Application
import com.tencent.mmkv.MMKV
import com.lornera.petmemo.net.http.NetworkManager

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        // 初始化 MMKV 本地存储
        MMKV.initialize(this)
        // 统一初始化网络层：使用默认配置，开启日志
        NetworkManager.init(
            context = this,
            enableLogging = true
        )
    }
}
