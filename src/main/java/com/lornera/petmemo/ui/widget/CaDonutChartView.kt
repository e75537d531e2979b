/*
 * Draws category shares as a segmented ring. setData keeps only positive values and requests a
 * redraw, and onDraw turns each value into an arc sized by its share, starting at twelve o'clock
 * and going clockwise.
 */
package com.lornera.petmemo.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.lornera.petmemo.R

/** 分类占比环图：纯 Canvas 绘制分段圆环。 */
class CaDonutChartView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val rect = RectF()
    private var slices: Map<String, Float> = emptyMap()

    /** 分段颜色，按分段顺序循环使用。 */
    private val palette = listOf(
        R.color.ca_cat_food, R.color.ca_cat_med, R.color.ca_cat_supply,
        R.color.ca_cat_other, R.color.ca_expense
    )

    fun setData(data: Map<String, Float>) {
        // filterValues keeps the map's iteration order, which sets both the order of the arcs and
        // their colors.
        slices = data.filterValues { it > 0f }
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (slices.isEmpty()) return
        val stroke = resources.getDimension(R.dimen.ring_stroke_width)
        ring.strokeWidth = stroke
        val inset = stroke / 2f + 8f
        rect.set(inset, inset, width - inset, height - inset)
        // The sum is floored at 1, so totals below 1 leave part of the ring empty. For example,
        // values 0.2 and 0.3 sweep 72° and 108°.
        val total = slices.values.sum().coerceAtLeast(1f)
        var start = -90f
        slices.values.forEachIndexed { index, value ->
            val sweep = value / total * 360f
            // Colors repeat through the palette, so the sixth slice reuses the first color.
            ring.color = ContextCompat.getColor(context, palette[index % palette.size])
            canvas.drawArc(rect, start, sweep, false, ring)
            start += sweep
        }
    }
}
