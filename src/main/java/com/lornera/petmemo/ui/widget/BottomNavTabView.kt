/*
 * Builds a tab as a vertical column with an icon above a single-line label, on a ripple background
 * taken from the theme. Both parts get their color from applyState. That method runs when new
 * content is bound and whenever the selected flag changes, so the tint always matches isSelected.
 */
package com.lornera.petmemo.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.lornera.petmemo.R

/** 底部导航：图标 + 下方文字，选中与未选中分别使用 tab_selected / tab_unselected 颜色。 */
class BottomNavTabView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private val iconView: ImageView
    private val textView: TextView

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        isClickable = true
        isFocusable = true
        val bg = TypedValue()
        // Passing true resolves references, so bg.resourceId names the drawable; if the theme
        // lacks the attribute, the view keeps no background.
        if (context.theme.resolveAttribute(android.R.attr.selectableItemBackground, bg, true)) {
            background = ContextCompat.getDrawable(context, bg.resourceId)
        }

        val iconSize = resources.getDimensionPixelSize(R.dimen.tab_icon_size)
        val textMargin = dp(2)
        val vertPadding = dp(6)

        iconView = ImageView(context).apply {
            layoutParams = LayoutParams(iconSize, iconSize)
        }
        textView = TextView(context).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
            includeFontPadding = false
            isSingleLine = true
        }

        setPadding(0, vertPadding, 0, vertPadding)
        addView(iconView)
        addView(textView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = textMargin
        })
    }

    fun bind(iconRes: Int, label: CharSequence) {
        iconView.setImageResource(iconRes)
        textView.text = label
        applyState()
    }

    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        // This runs after super, so isSelected already holds the new value when the color is
        // picked.
        applyState()
    }

    private fun applyState() {
        val color = ContextCompat.getColor(
            context,
            if (isSelected) R.color.tab_selected else R.color.tab_unselected
        )
        // The color filter recolors the whole icon drawable to the single tab color.
        iconView.setColorFilter(color)
        textView.setTextColor(color)
    }

    /**
     * Converts dp to pixels and truncates. For example, 6 dp at density 2.625 gives 15.75, which
     * becomes 15.
     */
    private fun dp(value: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics).toInt()
}
