/*
 * Fills a tab's promo header from resource ids and sizes it to sit under the system bars. bind
 * shows a scene image and promo art. bindLedger instead hides the scene image, paints the page
 * background and sets an eyebrow line. Both look up views by id under root and skip any that are
 * absent. They pad the text container through SystemBars.applySystemBarInsets with applyTop =
 * false. They then attach an insets listener to the header and request a dispatch, so the header
 * height is set once the top inset is known. applyHeight is the shared step that writes a height
 * into existing layout params.
 */
package com.lornera.petmemo.ui.widget

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.lornera.petmemo.R
import com.lornera.petmemo.util.SystemBars

object TabDecor {

    fun bind(
        root: View,
        sceneRes: Int,
        promoRes: Int,
        titleRes: Int,
        subtitleRes: Int
    ) {
        // A resource id of 0 means leave that view untouched, so each of the four ids is optional.
        if (sceneRes != 0) root.findViewById<ImageView?>(R.id.iv_tab_bg)?.setImageResource(sceneRes)
        if (promoRes != 0) root.findViewById<ImageView?>(R.id.iv_tab_promo_image)?.setImageResource(promoRes)
        if (titleRes != 0) root.findViewById<TextView?>(R.id.tv_tab_promo_title)?.setText(titleRes)
        if (subtitleRes != 0) root.findViewById<TextView?>(R.id.tv_tab_promo_subtitle)?.setText(subtitleRes)

        // The top inset is not padded here because the header height grows by the top inset
        // instead.
        root.findViewById<View?>(R.id.promo_text_container)?.let {
            SystemBars.applySystemBarInsets(it, applyTop = false, applyRight = true)
        }
        root.findViewById<View?>(R.id.tab_promo_header)?.let { header ->
            ViewCompat.setOnApplyWindowInsetsListener(header) { _, insets ->
                val top = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top
                // Example: a 200px base height with a 60px top inset gives h = 260, so the base
                // height stays clear below the bar.
                val h = root.resources.getDimensionPixelSize(R.dimen.tab_promo_height) + top
                header.applyHeight(h)
                // The promo image gets the same h, keeping it the same height as the header.
                root.findViewById<ImageView?>(R.id.iv_tab_promo_image)?.applyHeight(h)
                header.requestLayout()
                // The insets are returned unconsumed, so views below the header can still receive
                // them.
                insets
            }
            // This asks for an insets pass now; otherwise the listener would wait for the next
            // system dispatch.
            ViewCompat.requestApplyInsets(header)
        }
    }

    fun bindLedger(
        root: View,
        eyebrowRes: Int,
        titleRes: Int,
        subtitleRes: Int
    ) {
        root.setBackgroundColor(ContextCompat.getColor(root.context, R.color.page_background))
        root.findViewById<ImageView?>(R.id.iv_tab_bg)?.visibility = View.GONE

        // eyebrowRes has no 0 check, so callers must pass a real string id.
        root.findViewById<TextView?>(R.id.tv_tab_promo_eyebrow)?.setText(eyebrowRes)
        if (titleRes != 0) root.findViewById<TextView?>(R.id.tv_tab_promo_title)?.setText(titleRes)
        if (subtitleRes != 0) root.findViewById<TextView?>(R.id.tv_tab_promo_subtitle)?.setText(subtitleRes)

        root.findViewById<View?>(R.id.promo_text_container)?.let {
            // The right inset is not applied here, unlike in bind.
            SystemBars.applySystemBarInsets(it, applyTop = false, applyRight = false)
        }
        root.findViewById<View?>(R.id.tab_promo_header)?.let { header ->
            ViewCompat.setOnApplyWindowInsetsListener(header) { _, insets ->
                val top = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top
                val baseHeight = root.resources.getDimensionPixelSize(R.dimen.ledger_tab_header_base)
                val textVertical = root.findViewById<View?>(R.id.promo_text_container)?.let {
                    it.paddingTop + it.paddingBottom
                } ?: 0
                // Example: base 180 + top 60 + padding 24 + 16 gives 280. Without a text
                // container, textVertical is 0.
                val desired = baseHeight + top + textVertical
                header.applyHeight(desired.coerceAtLeast(baseHeight + top))
                header.requestLayout()
                insets
            }
            ViewCompat.requestApplyInsets(header)
        }
    }

    /**
     * A null receiver or missing layout params makes this a no-op. Height is written only when it
     * differs, and the params are reassigned so the view picks up the change.
     */
    private fun View?.applyHeight(h: Int) {
        val v = this ?: return
        v.layoutParams = v.layoutParams?.apply {
            if (height != h) height = h
        }
    }
}
