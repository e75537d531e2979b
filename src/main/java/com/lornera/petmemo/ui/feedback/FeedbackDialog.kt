package com.lornera.petmemo.ui.feedback

import androidx.fragment.app.FragmentManager

object FeedbackDialog {
    fun show(fragmentManager: FragmentManager) {
    }
}
