/*
 * Shows budget use as a ring. bind computes a clamped spent/budget ratio, picks the over-budget
 * color when needed, and animates the drawn fraction. onDraw paints that fraction over a full
 * background track, starting at twelve o'clock and going clockwise.
 */
package com.lornera.petmemo.ui.widget

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.DecelerateInterpolator
import androidx.core.content.ContextCompat
import com.lornera.petmemo.R

/** 月度预算环形进度：纯 Canvas 绘制，底环 + 已用扇形（超支时改用 ca_over 色）。 */
class CaRingBudgetView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val progress = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val rect = RectF()
    private var ratio = 0f
    private var animated = 0f

    /** 绑定已花金额与月预算（≤0 视为未设预算）。 */
    fun bind(spent: Double, budget: Double) {
        // For example, spent 150 against budget 100 gives 1.5, which is clamped to 1.2; a budget
        // of 0 gives 0 with the normal color.
        ratio = if (budget <= 0.0) 0f else (spent / budget).toFloat().coerceIn(0f, 1.2f)
        val over = budget > 0.0 && spent > budget
        progress.color = ContextCompat.getColor(context, if (over) R.color.ca_over else R.color.brand_primary)
        // The animation starts from the value currently drawn and targets at most 1, so an
        // overspent budget shows one full ring in the ca_over color.
        ValueAnimator.ofFloat(animated, ratio.coerceAtMost(1f)).apply {
            duration = 600L
            interpolator = DecelerateInterpolator()
            addUpdateListener { animated = it.animatedValue as Float; invalidate() }
            start()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val stroke = resources.getDimension(R.dimen.ring_stroke_width)
        track.strokeWidth = stroke
        progress.strokeWidth = stroke
        track.color = ContextCompat.getColor(context, R.color.ca_chart_grid)
        // Insetting by half the stroke plus 4 px keeps the whole stroke inside the view bounds.
        val inset = stroke / 2f + 4f
        rect.set(inset, inset, width - inset, height - inset)
        canvas.drawArc(rect, 0f, 360f, false, track)
        canvas.drawArc(rect, -90f, 360f * animated, false, progress)
    }
}
