package com.lornera.petmemo.ui.budget

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.lornera.petmemo.R
import com.lornera.petmemo.ui.widget.TabDecor

/** 账簿首页 Tab。 */
class BudgetOverviewFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_budget_overview, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        TabDecor.bind(view, R.drawable.img_bg_home, R.drawable.ca_img_tab_promo_home,
            R.string.tab_promo_overview_title, R.string.tab_promo_overview_subtitle)
    }
}
