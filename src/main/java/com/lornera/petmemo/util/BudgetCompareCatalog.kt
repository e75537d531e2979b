/*
 * Supplies fixed monthly budget tiers for side-by-side comparison, chosen by species through
 * tiers(isCat). Each species has three TierCard entries whose ids run save, normal, rich in the
 * same order. Each call builds new lists.
 */
package com.lornera.petmemo.util

object BudgetCompareCatalog {

    /**
     * monthlyRef is a reference monthly total. lines are ready-made display strings that this code
     * never parses or sums.
     */
    data class TierCard(
        val id: String,
        val title: String,
        val monthlyRef: Double,
        val lines: List<String>
    )

    /**
     * false, meaning not a cat, selects the dog tiers.
     */
    fun tiers(isCat: Boolean): List<TierCard> =
        if (isCat) catTiers() else dogTiers()

    private fun catTiers() = listOf(
        TierCard(
            "save",
            "勤俭档",
            900.0,
            listOf("主粮 ¥220", "猫砂 ¥80", "驱虫 ¥60", "机动 ¥100")
        ),
        TierCard(
            "normal",
            "均衡档",
            1500.0,
            listOf("主粮 ¥380", "猫砂 ¥150", "驱虫 ¥120", "机动 ¥200")
        ),
        TierCard(
            "rich",
            "宽裕档",
            2600.0,
            listOf("主粮 ¥650", "猫砂 ¥260", "驱虫 ¥180", "机动 ¥400")
        )
    )

    private fun dogTiers() = listOf(
        TierCard(
            "save",
            "勤俭档",
            1100.0,
            listOf("狗粮 ¥280", "尿垫 ¥90", "驱虫 ¥70", "机动 ¥120")
        ),
        TierCard(
            "normal",
            "均衡档",
            1800.0,
            listOf("狗粮 ¥480", "尿垫 ¥160", "驱虫 ¥140", "机动 ¥220")
        ),
        TierCard(
            "rich",
            "宽裕档",
            3000.0,
            listOf("狗粮 ¥780", "尿垫 ¥280", "驱虫 ¥200", "机动 ¥450")
        )
    )
}
