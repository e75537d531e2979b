/*
 * Compile-time constants for the display name, publisher, package name, contact address, filing
 * number, agreement pages and splash countdown; being const val, they are inlined wherever they
 * are used.
 */
package com.lornera.petmemo.config

/**
 * 应用静态配置。
 */
object AppConfig {
    /** 应用名（展示） */
    const val APP_NAME = "宠爱爱宠健康记"

    /** 开发者信息 */
    const val PUBLISHER = "示例发行有限公司"

    /** 包名 */
    const val PACKAGE_NAME = "com.chongai.aichongpetlogbox"

    /** 联系邮箱 */
    const val CONTACT_EMAIL = "contact@publisher.example"

    /** ICP 备案号 */
    const val ICP_NUMBER = ""

    /** 隐私政策 / 用户服务协议地址 */
    const val PRIVACY_POLICY_URL = "https://api.publisher.example/agreement/YOUR_APP_ID/privacy"
    const val USER_AGREEMENT_URL = "https://api.publisher.example/agreement/YOUR_APP_ID/user"
    /** 开屏倒计时长度（秒） */
    const val SPLASH_COUNTDOWN_SECONDS = 3
}
