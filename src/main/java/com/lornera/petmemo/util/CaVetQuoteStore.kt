/*
 * Keeps fixed reference price lists for common vet visits, scales them by city tier, grades what
 * was actually paid, and stores the resulting audits as one JSON list in MMKVStore. A caller picks
 * a scene and a tier, gets each item's band from scaledRange, grades it with verdictFor, and
 * builds a CaVetQuoteAudit using newId(). getAudits decodes the whole stored list. saveAudit and
 * markAuditSyncedBill both read that list, change it and write the entire list back.
 */
package com.lornera.petmemo.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import java.util.UUID

object CaVetQuoteStore {

    /**
     * Every audit shares this single key, so renaming it leaves earlier records unreachable.
     */
    private const val KEY_AUDITS = "ca_vet_quote_audits_json"
    private val gson = Gson()

    /** 城市等级及对应的参考价格系数 */
    enum class CityTier(val label: String, val multiplier: Double) {
        // Both bounds are multiplied by this factor, e.g. a 30–80 base becomes 37.5–100 in TIER1
        // and 24.6–65.6 in OTHER.
        TIER1("一线城市（北上广深）", 1.25),
        NEW_TIER1("新一线/省会城市", 1.00),
        OTHER("二三线城市", 0.82),
    }

    data class VetSceneTemplate(
        val id: String,
        val name: String,
        val pitfalls: List<String>,
        val items: List<QuoteTemplateItem>,
    )

    /**
     * baseMin and baseMax are unscaled prices; scaledRange applies the tier factor.
     */
    data class QuoteTemplateItem(
        val id: String,
        val name: String,
        val baseMin: Double,
        val baseMax: Double,
        val tip: String,
    )

    /**
     * Static catalog of five scenes, each pairing warning notes with its priced items.
     */
    val SCENES = listOf(
        VetSceneTemplate(
            id = "sc_vomit",
            name = "呕吐/软便初诊排查",
            pitfalls = listOf(
                "先问清是否需要直接上全套生化，精神好可先做血常规+粪检/试纸",
                "打针前确认止吐针/益生菌单支报价，避免打包开多日输液"
            ),
            items = listOf(
                QuoteTemplateItem("q1", "门诊基础诊察费", 30.0, 80.0, "含体温与触诊"),
                QuoteTemplateItem("q2", "五分类血常规", 80.0, 140.0, "查炎症/白细胞"),
                QuoteTemplateItem("q3", "粪便镜检/试纸筛查", 60.0, 150.0, "排查寄生虫/猫瘟细小"),
                QuoteTemplateItem("q4", "基础生化（肝肾糖）", 180.0, 320.0, "按项目数收费，非必做全套"),
                QuoteTemplateItem("q5", "止吐针剂+口服肠胃药", 90.0, 200.0, "按体重计费")
            )
        ),
        VetSceneTemplate(
            id = "sc_neuter",
            name = "绝育手术套餐（公/母）",
            pitfalls = listOf(
                "重点确认报价是否含：呼吸麻醉、术前血常规+生化、止痛针、伊丽莎白圈",
                "公猫常规一般无需住院，警惕默认捆绑 3 天高价住院费"
            ),
            items = listOf(
                QuoteTemplateItem("n1", "术前血常规+基础生化", 220.0, 380.0, "评估肝肾与凝血麻醉风险"),
                QuoteTemplateItem("n2", "呼吸麻醉+监护费", 240.0, 480.0, "比注射麻醉更安全可控"),
                QuoteTemplateItem("n3", "绝育手术操作费", 280.0, 750.0, "母宠开腹费用高于公宠"),
                QuoteTemplateItem("n4", "术后消炎+止痛药+耗材", 100.0, 220.0, "含手术衣/头套")
            )
        ),
        VetSceneTemplate(
            id = "sc_checkup",
            name = "年度常规全面体检",
            pitfalls = listOf(
                "团购/套餐价常省 20%~35%，提前对比单独开单价",
                "青壮年无心脏病史可按需加心超，不必每年做全套 X 光"
            ),
            items = listOf(
                QuoteTemplateItem("c1", "基础体格检查+耳道检查", 30.0, 60.0, "常规外观与听诊"),
                QuoteTemplateItem("c2", "血常规+基础生化 10 项", 280.0, 480.0, "核心体检组合"),
                QuoteTemplateItem("c3", "腹部 B 超排查", 180.0, 320.0, "看肝肾膀胱结石结晶"),
                QuoteTemplateItem("c4", "传染病/抗体滴度检测", 120.0, 220.0, "决定是否需要补打疫苗")
            )
        ),
        VetSceneTemplate(
            id = "sc_skin",
            name = "皮肤病/耳螨排查",
            pitfalls = listOf(
                "先做伍德氏灯+皮肤刮片镜检确诊真菌或螨虫再开药，避免盲目药浴",
                "外用喷剂与口服药比单一高价理疗性价比更高"
            ),
            items = listOf(
                QuoteTemplateItem("s1", "伍德氏灯初筛", 20.0, 50.0, "筛查犬小孢子菌猫癣"),
                QuoteTemplateItem("s2", "皮肤刮片/耳道分泌物镜检", 60.0, 120.0, "确认真菌/细菌/耳螨"),
                QuoteTemplateItem("s3", "外用抗菌/除螨药膏洗液", 80.0, 180.0, "支持比价后线上复购")
            )
        ),
        VetSceneTemplate(
            id = "sc_dental",
            name = "口腔超声洁牙护理",
            pitfalls = listOf(
                "洗牙需全麻，术前必须确认心肺功能；拔牙按颗数和牙根复杂度另计",
                "提前约定若需拔牙必须先电话沟通单颗报价后再操作"
            ),
            items = listOf(
                QuoteTemplateItem("d1", "术前麻醉评估（血检）", 240.0, 420.0, "保障麻醉安全"),
                QuoteTemplateItem("d2", "呼吸麻醉+超声洗牙抛光", 450.0, 880.0, "含抛光减少再结石"),
                QuoteTemplateItem("d3", "牙科 X 光/局部拔牙预备", 200.0, 500.0, "视牙根吸收情况决定")
            )
        ),
    )

    data class QuoteItemAudit(
        val name: String,
        val refMin: Double,
        val refMax: Double,
        val actualPaid: Double,
        val verdict: String,
    )

    /**
     * Gson fills these from stored JSON without running the Kotlin constructor, so a field missing
     * from old data stays null or 0 rather than taking its default. syncedBillId remains null
     * until markAuditSyncedBill sets it.
     */
    data class CaVetQuoteAudit(
        val id: String,
        val hospitalName: String,
        val cityTierLabel: String,
        val sceneName: String,
        val totalRefMid: Double,
        val totalActual: Double,
        val items: List<QuoteItemAudit>,
        val traceNo: String,
        val syncedBillId: String? = null,
        val createdAt: Long = System.currentTimeMillis(),
    )

    /**
     * Every multiplier is positive, so first stays the lower bound and second the upper.
     */
    fun scaledRange(item: QuoteTemplateItem, tier: CityTier): Pair<Double, Double> =
        (item.baseMin * tier.multiplier) to (item.baseMax * tier.multiplier)

    /**
     * Only refMax sets the grade. With refMax 100, a payment of 105 is reasonable, 120 is slightly
     * high and 131 is markedly high. Any amount under the range also counts as reasonable.
     */
    fun verdictFor(actual: Double, refMin: Double, refMax: Double): String = when {
        // Zero or negative means the item was not charged.
        actual <= 0 -> "未产生"
        actual <= refMax * 1.05 -> "价格合理"
        actual <= refMax * 1.30 -> "略偏高"
        else -> "显著偏高"
    }

    /**
     * Returns newest first by createdAt. A blank value, or JSON that fails to parse, gives an
     * empty list instead of an exception.
     */
    fun getAudits(): List<CaVetQuoteAudit> {
        val raw = MMKVStore.getString(KEY_AUDITS)
        if (raw.isBlank()) return emptyList()
        // The anonymous TypeToken subclass keeps the List element type, which erasure would
        // otherwise drop, so Gson builds CaVetQuoteAudit objects.
        val type: Type = object : TypeToken<List<CaVetQuoteAudit>>() {}.type
        return runCatching { gson.fromJson<List<CaVetQuoteAudit>>(raw, type) }.getOrNull()
            ?.sortedByDescending { it.createdAt }
            ?: emptyList()
    }

    /**
     * Upsert by id: a matching record is replaced in place, and a new one goes to the front,
     * matching the newest-first order.
     */
    fun saveAudit(audit: CaVetQuoteAudit) {
        val list = getAudits().toMutableList()
        val idx = list.indexOfFirst { it.id == audit.id }
        if (idx >= 0) list[idx] = audit else list.add(0, audit)
        // If the stored list could not be read, it comes back empty and this write replaces it
        // with just this audit.
        MMKVStore.putString(KEY_AUDITS, gson.toJson(list))
    }

    /**
     * Does nothing if no audit has this id. The copy keeps createdAt, so the record's sort
     * position is unchanged.
     */
    fun markAuditSyncedBill(auditId: String, billId: String) {
        val audit = getAudits().firstOrNull { it.id == auditId } ?: return
        saveAudit(audit.copy(syncedBillId = billId))
    }

    fun newId(): String = UUID.randomUUID().toString()
}
