/*
 * Lets activities draw behind the system bars, and gives chosen views extra padding equal to the
 * bar insets.
 */
package com.lornera.petmemo.util

import android.app.Activity
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

/**
 * 沉浸式系统栏：内容绘制到状态栏 / 导航栏之下，再按需给视图补上安全区内边距。
 */
object SystemBars {

    fun enableEdgeToEdge(activity: Activity) {
        WindowCompat.setDecorFitsSystemWindows(activity.window, false)
    }

    /**
     * Adds the system bar insets to the view's own padding on the chosen sides; applyHorizontal
     * covers left and right, applyRight the right side alone.
     */
    fun applySystemBarInsets(
        view: View,
        applyTop: Boolean = false,
        applyBottom: Boolean = false,
        applyHorizontal: Boolean = false,
        applyRight: Boolean = false,
    ) {
        // The padding is captured once, before any insets arrive, so each dispatch adds the insets
        // to the original values instead of stacking. A base top of 16 plus a 24 status bar gives
        // 40 every time.
        val left = view.paddingLeft
        val top = view.paddingTop
        val right = view.paddingRight
        val bottom = view.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(
                left + if (applyHorizontal) bars.left else 0,
                top + if (applyTop) bars.top else 0,
                right + if (applyHorizontal || applyRight) bars.right else 0,
                bottom + if (applyBottom) bars.bottom else 0,
            )
            // Returning the insets unconsumed lets child views handle them too.
            insets
        }
        // Requests a dispatch now, so the padding applies without waiting for the next change in
        // insets.
        ViewCompat.requestApplyInsets(view)
    }
}
