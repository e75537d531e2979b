/*
 * Shows the profile tab: the account state with a login or logout action, an editor for the pet
 * name, a summary of the records, and rows that open the agreements and the feedback dialog.
 * onViewCreated binds the views and click handlers once. renderProfile refills every field from
 * UserPrefs and PetMemoStore, and it runs on each onResume and again after a save or a logout.
 * Because of this, returning from LoginActivity shows the new account state.
 */
package com.lornera.petmemo.ui.profile

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import com.lornera.petmemo.R
import com.lornera.petmemo.config.AppConfig
import com.lornera.petmemo.ui.feedback.FeedbackDialog
import com.lornera.petmemo.ui.login.LoginActivity
import com.lornera.petmemo.ui.webview.WebViewActivity
import com.lornera.petmemo.ui.widget.TabDecor
import com.lornera.petmemo.util.PetMemoStore
import com.lornera.petmemo.util.UserPrefs

class ProfileFragment : Fragment() {

    /**
     * These lateinit views are assigned in onViewCreated, so renderProfile must not run before
     * that point.
     */
    private lateinit var accountTitle: TextView
    private lateinit var accountSubtitle: TextView
    private lateinit var accountAction: TextView
    private lateinit var petNameInput: EditText
    private lateinit var petSummary: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_profile, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        TabDecor.bind(
            view,
            R.drawable.img_bg_profile,
            R.drawable.img_tab_promo_mine,
            R.string.tab_promo_mine_title,
            R.string.tab_promo_mine_subtitle
        )

        accountTitle = view.findViewById(R.id.tv_account_title)
        accountSubtitle = view.findViewById(R.id.tv_account_subtitle)
        accountAction = view.findViewById(R.id.btn_account_action)
        petNameInput = view.findViewById(R.id.et_pet_name)
        petSummary = view.findViewById(R.id.tv_pet_summary)

        accountAction.setOnClickListener {
            // The action is chosen from UserPrefs.isLoggedIn at click time rather than from the
            // button label, so it stays correct even if the login state changed after the last
            // render.
            if (UserPrefs.isLoggedIn) confirmLogout() else openLogin()
        }
        view.findViewById<View>(R.id.btn_save_pet_name).setOnClickListener { savePetName() }
        view.findViewById<View>(R.id.ll_user_agreement_row).setOnClickListener {
            WebViewActivity.start(
                requireContext(),
                "https://agreements.example/agreement/APP_ID_PLACEHOLDER/user",
                getString(R.string.user_agreement_title)
            )
        }
        view.findViewById<View>(R.id.ll_privacy_row).setOnClickListener {
            WebViewActivity.start(
                requireContext(),
                "https://agreements.example/agreement/APP_ID_PLACEHOLDER/privacy",
                getString(R.string.privacy_policy_title)
            )
        }
        view.findViewById<View>(R.id.ll_feedback_row).setOnClickListener {
            FeedbackDialog.show(parentFragmentManager)
        }
        // The about line does not depend on login state, so it is formatted once here from a fixed
        // company name and AppConfig.APP_NAME.
        view.findViewById<TextView>(R.id.tv_profile_about).text =
            getString(R.string.profile_about_line, "示例网络科技有限公司", AppConfig.APP_NAME)
    }

    override fun onResume() {
        super.onResume()
        renderProfile()
    }

    private fun renderProfile() {
        val logged = UserPrefs.isLoggedIn
        accountTitle.text = if (logged) {
            // A logged-in user with a blank nickname falls back to the generic profile_user_info
            // label.
            UserPrefs.nickname.ifBlank { getString(R.string.profile_user_info) }
        } else {
            getString(R.string.profile_account_title)
        }
        // The phone number is shown only through UserPrefs.maskPhone, never as the raw value.
        accountSubtitle.text = if (logged) UserPrefs.maskPhone(UserPrefs.userPhone) else getString(R.string.profile_not_logged_in)
        accountAction.text = if (logged) getString(R.string.profile_logout) else getString(R.string.profile_login_now)
        // This overwrites the input field on every render, so any unsaved edit to the pet name is
        // lost whenever the fragment resumes.
        petNameInput.setText(PetMemoStore.petName)
        // The summary fills in the record count and the streak. For example, 3 records and 2
        // continuous days are both passed into profile_pet_summary.
        petSummary.text = getString(
            R.string.profile_pet_summary,
            PetMemoStore.getRecords().size,
            PetMemoStore.continuousDays
        )
    }

    private fun savePetName() {
        // Null text becomes an empty string before it reaches savePetName. When savePetName
        // returns false, the user sees the empty-name toast and the screen is not re-rendered.
        val value = petNameInput.text?.toString().orEmpty()
        if (!PetMemoStore.savePetName(value)) {
            Toast.makeText(requireContext(), R.string.profile_pet_name_empty, Toast.LENGTH_SHORT).show()
            return
        }
        Toast.makeText(requireContext(), R.string.profile_pet_name_saved, Toast.LENGTH_SHORT).show()
        renderProfile()
    }

    private fun openLogin() {
        // No render happens here, because onResume refreshes the account state when the user
        // returns from login.
        startActivity(Intent(requireContext(), LoginActivity::class.java))
    }

    private fun confirmLogout() {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.profile_logout_confirm_title)
            .setMessage(R.string.profile_logout_confirm_message)
            .setNegativeButton(R.string.common_cancel, null)
            .setPositiveButton(R.string.common_confirm) { _, _ ->
                UserPrefs.clear()
                // After UserPrefs.clear(), renderProfile switches the texts to the logged-out
                // state. The cancel button has no listener and only closes the dialog.
                Toast.makeText(requireContext(), R.string.profile_logout_done, Toast.LENGTH_SHORT).show()
                renderProfile()
            }
            .show()
    }
}
