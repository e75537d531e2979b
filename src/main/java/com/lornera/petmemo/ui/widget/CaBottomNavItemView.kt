/*
 * Builds a nav item from three stacked layers in a FrameLayout: a rounded pill at the back, a
 * centered icon-and-label column, and a small badge dot on top. Selection sets both the pill's
 * visibility and the tint of the icon and label through applySelectedState, which bind and
 * setSelected both call. The badge is separate and changes only through setShowBadge. Later
 * children draw over earlier ones, so the order of the addView calls puts the pill under the
 * content and the badge above it.
 */
package com.lornera.petmemo.ui.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.lornera.petmemo.R

/**
 * 底导航项：「圆角药丸 + 图标 + 小字」。
 * 选中态：药丸 + 白色图标与小字；未选中：ca_ink_soft 色。
 */
class CaBottomNavItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private val pill: View
    private val iconView: ImageView
    private val textView: TextView
    private val badgeDot: View
    /**
     * These colors are read once at construction and reused on every state change.
     */
    private val inkSoft: Int = ContextCompat.getColor(context, R.color.ca_ink_soft)
    private val brandPrimary: Int = ContextCompat.getColor(context, R.color.brand_primary)

    init {
        isClickable = true
        isFocusable = true
        val bg = TypedValue()
        if (context.theme.resolveAttribute(android.R.attr.selectableItemBackground, bg, true)) {
            background = ContextCompat.getDrawable(context, bg.resourceId)
        }

        // 药丸背景（选中时显示）
        pill = View(context).apply {
            // The pill is 40 dp tall and vertically centered, and spans the item width minus 4 dp
            // on each side.
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, dp(40)).also {
                it.gravity = Gravity.CENTER_VERTICAL
                it.marginStart = dp(4)
                it.marginEnd = dp(4)
            }
            background = ContextCompat.getDrawable(context, R.drawable.ca_bg_nav_pill)
            // INVISIBLE rather than GONE keeps the pill laid out, so selecting the item only
            // toggles whether it is drawn.
            visibility = View.INVISIBLE
        }
        addView(pill)

        // 图标 + 文字列
        val col = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        }
        addView(col)

        val iconSize = resources.getDimensionPixelSize(R.dimen.tab_icon_size)
        iconView = ImageView(context).apply {
            layoutParams = LinearLayout.LayoutParams(iconSize, iconSize).also { it.gravity = Gravity.CENTER_HORIZONTAL }
        }
        col.addView(iconView)

        textView = TextView(context).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
            includeFontPadding = false
            isSingleLine = true
            // This is only the starting color; applySelectedState overwrites it on every bind or
            // selection change.
            setTextColor(inkSoft)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).also { it.topMargin = dp(2); it.gravity = Gravity.CENTER_HORIZONTAL }
        }
        col.addView(textView)

        // 右上角角标圆点（默认隐藏）
        badgeDot = View(context).apply {
            layoutParams = LayoutParams(dp(8), dp(8)).also {
                it.gravity = Gravity.END or Gravity.TOP
                // The 8 dp dot sits in the top-end corner, 6 dp down from the top and 10 dp in
                // from the end edge.
                it.topMargin = dp(6); it.marginEnd = dp(10)
            }
            background = ContextCompat.getDrawable(context, R.drawable.ca_bg_over_banner)
            visibility = View.GONE
        }
        addView(badgeDot)
    }

    fun bind(iconRes: Int, text: CharSequence) {
        iconView.setImageResource(iconRes)
        textView.text = text
        applySelectedState()
    }

    /** 控制右上角角标圆点的显示。 */
    fun setShowBadge(show: Boolean) {
        badgeDot.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        applySelectedState()
    }

    private fun applySelectedState() {
        val selected = isSelected
        // When unselected, the icon and text use inkSoft with no pill; when selected, they turn
        // white and the pill drawable shows behind them.
        pill.visibility = if (selected) View.VISIBLE else View.INVISIBLE
        val color = if (selected) Color.WHITE else inkSoft
        iconView.setColorFilter(color)
        textView.setTextColor(color)
    }

    private fun dp(value: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics).toInt()
}
