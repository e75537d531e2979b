/*
 * Shows a feedback bottom sheet. Its submit button checks the trimmed text, then sends it with the
 * trimmed contact through FeedbackRepository in the view's lifecycle scope. The button stays
 * disabled while the request runs. Success closes the sheet; failure shows the returned message
 * and re-enables the button.
 */
package com.lornera.petmemo.ui.feedback

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import com.lornera.petmemo.R
import com.lornera.petmemo.data.FeedbackRepository
import com.lornera.petmemo.net.api.FeedbackRequest
import com.lornera.petmemo.net.base.BusinessResult
import com.lornera.petmemo.ui.widget.BaseBottomSheet
import kotlinx.coroutines.launch

/**
 * 意见反馈底部弹窗：内容必填且不超过 [MAX_LENGTH] 字，联系方式选填；提交成功后关闭。
 */
class FeedbackDialog : BaseBottomSheet() {

    private val repository = FeedbackRepository()

    override fun onCreateContent(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(R.layout.sheet_feedback, container, false)
        val content = view.findViewById<EditText>(R.id.et_feedback_content)
        val contact = view.findViewById<EditText>(R.id.et_feedback_contact)
        val submit = view.findViewById<TextView>(R.id.btn_submit_feedback)
        submit.setOnClickListener {
            // Length is checked after trimming, so surrounding whitespace neither uses up the
            // limit nor lets blank input pass.
            val text = content.text.toString().trim()
            when {
                text.isEmpty() -> toast(getString(R.string.feedback_empty_error))
                text.length > MAX_LENGTH -> toast(getString(R.string.feedback_too_long_error, MAX_LENGTH))
                else -> {
                    // Disabling the button before launching stops a second tap from sending a
                    // duplicate request while this one is pending.
                    submit.isEnabled = false
                    submit.setText(R.string.feedback_submitting)
                    // The coroutine is tied to the view lifecycle, so the request is cancelled if
                    // the sheet's view is destroyed first.
                    viewLifecycleOwner.lifecycleScope.launch {
                        when (val r = repository.submit(FeedbackRequest(text, contact.text.toString().trim()))) {
                            is BusinessResult.Success -> {
                                toast(getString(R.string.feedback_success))
                                dismiss()
                            }
                            is BusinessResult.Failure -> {
                                // Only failure restores the button and its label; on success the
                                // sheet is dismissed instead.
                                toast(getString(R.string.feedback_failed, r.message))
                                submit.isEnabled = true
                                submit.setText(R.string.feedback_submit)
                            }
                        }
                    }
                }
            }
        }
        return view
    }

    private fun toast(text: String) = Toast.makeText(requireContext(), text, Toast.LENGTH_SHORT).show()

    companion object {
        private const val TAG = "FeedbackDialog"
        const val MAX_LENGTH = 500

        fun show(fragmentManager: FragmentManager) {
            FeedbackDialog().show(fragmentManager, TAG)
        }
    }
}
