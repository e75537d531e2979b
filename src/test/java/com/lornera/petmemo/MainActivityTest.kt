/*
 * Launches whatever activity the manifest marks as launcher and checks its first screen. There
 * must be exactly one visible fragment, a BudgetOverviewFragment. All six bottom tabs must be
 * visible, only the first may be selected, and each must show its label text.
 */
package com.lornera.petmemo

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import org.robolectric.RuntimeEnvironment
import com.lornera.petmemo.ui.budget.BudgetOverviewFragment
import com.lornera.petmemo.ui.widget.CaBottomNavItemView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun launch(): AppCompatActivity {
        val app = RuntimeEnvironment.getApplication()
        // The activity comes from the package manager's launch intent rather than a class
        // reference, so the test follows the manifest's launcher entry.
        val intent = checkNotNull(app.packageManager.getLaunchIntentForPackage(app.packageName))
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        // setup() drives the activity through create, start and resume, so fragments are attached
        // and visible before the checks.
        return Robolectric.buildActivity(cls, intent).setup().get() as AppCompatActivity
    }

    @Test
    fun launcherShowsLedgerTabWithSixBottomTabs() {
        val activity = launch()
        val shown = activity.supportFragmentManager.fragments.filter { it.isVisible }
        assertEquals(1, shown.size)
        assertTrue(shown[0] is BudgetOverviewFragment)

        val tabs = listOf(R.id.tab_ledger, R.id.tab_inventory, R.id.tab_shopping, R.id.tab_ledger_setting, R.id.tab_knowledge, R.id.tab_profile)
            .map { activity.findViewById<CaBottomNavItemView>(it) }
        tabs.forEach { assertEquals(View.VISIBLE, it.visibility) }
        assertEquals(listOf(true, false, false, false, false, false), tabs.map { it.isSelected })
        val labels = listOf(R.string.ca_tab_ledger, R.string.ca_tab_inventory, R.string.ca_tab_shopping, R.string.ca_tab_setting,
            R.string.knowledge_title, R.string.tab_mine)
        // The label only has to appear in some text view inside the tab, as collected by texts().
        tabs.zip(labels).forEach { (tab, label) -> assertTrue(texts(tab).contains(activity.getString(label))) }
    }

    /**
     * Collects, depth-first, the text of every TextView under a view, including subclasses such as
     * buttons. Other leaf views add nothing.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is android.view.ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
