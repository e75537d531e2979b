/*
 * Gives bottom-sheet dialogs a shared host layout: onCreateView inflates the host, gets the
 * subclass's content from onCreateContent, and places it inside the sheet_content_host container.
 */
package com.lornera.petmemo.ui.widget

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.lornera.petmemo.R

/**
 * 通用底部弹窗基类。
 * 子类只需在 [onCreateContent] 中创建并返回内容 View，由基类放入宿主容器。
 */
abstract class BaseBottomSheet : BottomSheetDialogFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.sheet_base_host, container, false)
        val contentHost = root.findViewById<ViewGroup>(R.id.sheet_content_host)
        // The returned view must not already have a parent, or addView throws; the host is passed
        // only so the subclass can build matching layout params.
        contentHost.addView(onCreateContent(inflater, contentHost))
        return root
    }

    /**
     * 子类在此创建并返回具体内容 View。
     * 注意：必须返回一个新创建的 View（不要自行 attachToRoot）。
     */
    protected abstract fun onCreateContent(
        inflater: LayoutInflater,
        container: ViewGroup
    ): View
}
