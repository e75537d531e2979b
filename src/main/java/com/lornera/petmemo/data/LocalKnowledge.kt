/*
 * Holds a fixed, in-memory set of pet-care categories and articles and answers lookups by category
 * or by article id. Each article points to its category through categoryId and also stores a copy
 * of that category's name, so the two must be kept matching by hand. Every lookup scans the
 * article list in order, and nothing here changes after the object is first built.
 */
package com.lornera.petmemo.data

/**
 * 内置本地知识库：「怎么照顾宠物」这类通用的科普内容。
 *
 * 完全内置，离线可读，不依赖网络。
 */
object LocalKnowledge {

    /**
     * The id is the key that Article.categoryId must equal for articlesOf to group an article
     * under this category.
     */
    data class Category(val id: String, val name: String)

    /**
     * body holds one string per paragraph, and readingMinutes is a fixed value that is not derived
     * from the text.
     */
    data class Article(
        val id: String,
        val categoryId: String,
        val categoryName: String,
        val title: String,
        val summary: String,
        val body: List<String>,
        val readingMinutes: Int
    )

    /**
     * Nothing checks that these ids are unique or that every article's categoryId appears here.
     */
    val categories: List<Category> = listOf(
        Category("cat-care", "猫咪照顾"),
        Category("dog-care", "狗狗照顾"),
        Category("new-pet", "新手适应"),
        Category("health-record", "健康档案")
    )

    /**
     * filter and find keep this order, so asking for "cat-care" returns local-001 followed by
     * local-005.
     */
    val articles: List<Article> = listOf(
        Article(
            id = "local-001",
            categoryId = "cat-care",
            categoryName = "猫咪照顾",
            title = "换季掉毛怎么照顾",
            summary = "换季期间毛发会集中脱落，先从梳理频率和饮食补水两处着手，剩下的交给时间和耐心。",
            body = listOf(
                "换季掉毛多是正常的换毛周期，重点不是「阻止」而是让旧毛顺利脱掉。",
                "每天固定一次梳理，短毛猫用手指梳理器或鬃刷顺毛梳即可；长毛猫需要分层梳开打结处，遇到打结不要硬拉，先用手指把结的根部捏住再梳。",
                "饮食注意补水与蛋白质均衡，换毛期不要突然更换主粮种类。",
                "如果发现局部突然大量脱毛、皮肤发红或结痂，建议咨询专业兽医。"
            ),
            readingMinutes = 3
        ),
        Article(
            id = "local-002",
            categoryId = "health-record",
            categoryName = "健康档案",
            title = "疫苗记录应该怎么留",
            summary = "疫苗、驱虫与体检记录分散在各处时最容易丢。留一份能查、能对比的档案，下次看诊会省很多事。",
            body = listOf(
                "把每针疫苗的名称、日期、接种医院和下一针时间记在同一处。",
                "驱虫记录同样重要：体内、体外驱虫的日期与药品名称分开记录，避免重叠用药。",
                "记完拍一张照片存在手机相册与本应用各一份，云端和本地各留一份更稳妥。",
                "看诊时把档案带上，医生能更准确地判断既往情况。"
            ),
            readingMinutes = 3
        ),
        Article(
            id = "local-003",
            categoryId = "new-pet",
            categoryName = "新手适应",
            title = "让新宠适应家的三个步骤",
            summary = "刚到家的宠物需要的是可预期和安全感。按顺序走完这三步，通常比一次给它很多自由更有效。",
            body = listOf(
                "第一步：准备一个安静角落，放好水、食物和猫砂／厕所，先让它自己熟悉气味，不急着抱。",
                "第二步：固定喂食时间和地点，让它建立规律感。",
                "第三步：每天用固定时间陪伴与互动，缩短它的警戒期。",
                "整个过程不要频繁更换环境或让太多陌生人靠近。"
            ),
            readingMinutes = 4
        ),
        Article(
            id = "local-004",
            categoryId = "dog-care",
            categoryName = "狗狗照顾",
            title = "每天散步该走多久",
            summary = "时长不是唯一指标，节奏、天气和年龄同样决定一次散步是否合适。",
            body = listOf(
                "幼犬与老年犬需要更频繁但更短的散步；成年犬可以适当延长单次时长。",
                "高温时段避开正午，地面温度会明显高于气温。",
                "散步时留意它主动停下嗅闻、回头看你，这些信号说明它觉得节奏合适。",
                "如果回家后持续喘息或精神不振，减少当日强度并观察。"
            ),
            readingMinutes = 3
        ),
        Article(
            id = "local-005",
            categoryId = "cat-care",
            categoryName = "猫咪照顾",
            title = "猫咪不喝水怎么办",
            summary = "很多猫喝水少是常态。用环境做点调整，往往比直接劝更有效。",
            body = listOf(
                "把水碗放在它常活动的位置，而不是角落或远处。",
                "多摆几个水碗，流动的水有时更受欢迎。",
                "湿粮含水量高于干粮，比例适当提高有助于补水。",
                "若出现明显饮水量与食欲变化，请咨询专业兽医。"
            ),
            readingMinutes = 2
        )
    )

    /** 分类为空或空白时返回全部文章。 */
    fun articlesOf(categoryId: String?): List<Article> {
        // The comparison is exact. An unknown or differently cased id gives an empty list, while
        // an id of only spaces counts as blank and returns all five articles.
        return if (categoryId.isNullOrBlank()) articles else articles.filter { it.categoryId == categoryId }
    }

    /**
     * Returns null when no article has this id, and if ids were duplicated only the first match
     * would ever be returned.
     */
    fun articleOf(id: String): Article? = articles.find { it.id == id }
}
