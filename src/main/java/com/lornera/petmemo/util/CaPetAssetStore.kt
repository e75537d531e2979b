/*
 * Keeps a list of pet profiles as one JSON string in MMKVStore, tracks which pet is current, and
 * builds a yearly health-cost checklist for a pet. Each write reads the whole list with getAssets,
 * changes it, and writes the whole list back. ensureDefaultAsset seeds a starter pet the first
 * time the list is empty. It stores that pet with every item that recommendAnnualChecklist returns
 * already selected. The checklist picks items by age band and species/weight, adds extras for
 * chronic tags, and then applies the pet's saved selection.
 */
package com.lornera.petmemo.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.UUID

object CaPetAssetStore {
    private const val KEY_ASSETS = "ca_pet_assets_json"
    private const val KEY_CURRENT_PET = "ca_pet_asset_current_id"

    private val gson = Gson()

    /**
     * Each entry contains exactly one of the substrings that recommendAnnualChecklist matches, so
     * each of these tags adds one extra item.
     */
    val CHRONIC_TAGS = listOf(
        "敏感肠胃", "泌尿系统关注", "关节养护", "口腔牙结石", "易过敏皮肤",
    )

    data class CaPetAsset(
        val id: String,
        val name: String,
        val species: String,
        val breed: String,
        val ageMonths: Int,
        val weightKg: Float,
        val neutered: Boolean,
        val chronicTags: List<String> = emptyList(),
        val selectedPlanIds: Set<String> = emptySet(),
        val lastSyncedGoal: Double = 0.0,
        val updatedAt: Long = System.currentTimeMillis(),
    )

    data class PlannedHealthItem(
        val id: String,
        val title: String,
        val reason: String,
        val minCost: Double,
        val maxCost: Double,
        val selected: Boolean = true,
    ) {
        // Midpoint of the cost range; for example, 180.0 and 340.0 give 260.0.
        val midCost: Double get() = (minCost + maxCost) / 2.0
    }

    /**
     * Returns an empty list when the stored string is blank or is not valid JSON for the list,
     * because runCatching swallows the parse error. orEmpty also covers Gson returning null.
     */
    fun getAssets(): List<CaPetAsset> {
        val raw = MMKVStore.getString(KEY_ASSETS)
        if (raw.isBlank()) return emptyList()
        val type = object : TypeToken<List<CaPetAsset>>() {}.type
        return runCatching { gson.fromJson<List<CaPetAsset>>(raw, type) }.getOrNull().orEmpty()
    }

    /**
     * When pets exist, this returns the one whose id matches the stored current id, or falls back
     * to the first pet without saving that fallback. Only an empty list triggers the writes below.
     */
    fun ensureDefaultAsset(): CaPetAsset {
        val assets = getAssets()
        if (assets.isNotEmpty()) {
            val current = MMKVStore.getString(KEY_CURRENT_PET)
            return assets.firstOrNull { it.id == current } ?: assets.first()
        }
        val default = CaPetAsset(
            id = "pet_default_ca",
            name = "团子",
            species = "猫",
            breed = "英短蓝猫",
            ageMonths = 22,
            weightKg = 4.3f,
            neutered = true,
            chronicTags = listOf("泌尿系统关注"),
            selectedPlanIds = emptySet(),
        )
        // The default has an empty selection, so every recommended item comes back selected, and
        // all their ids are stored. For this 22-month cat with one urinary tag, that is four adult
        // items plus the urinary item.
        val withPlan = default.copy(
            selectedPlanIds = recommendAnnualChecklist(default).map { it.id }.toSet(),
        )
        // The pet is saved before it is made current, so the stored current id always points at a
        // saved pet.
        saveAsset(withPlan)
        setCurrentPetId(withPlan.id)
        return withPlan
    }

    /**
     * Reading the id can write to storage, because on an empty list ensureDefaultAsset creates and
     * saves the default pet.
     */
    fun currentPetId(): String = ensureDefaultAsset().id

    fun setCurrentPetId(id: String) {
        MMKVStore.putString(KEY_CURRENT_PET, id)
    }

    /**
     * Upserts by id: a matching entry is replaced in place, so list order stays the same;
     * otherwise the asset is appended.
     */
    fun saveAsset(asset: CaPetAsset) {
        val list = getAssets().toMutableList()
        val idx = list.indexOfFirst { it.id == asset.id }
        if (idx >= 0) list[idx] = asset else list.add(asset)
        MMKVStore.putString(KEY_ASSETS, gson.toJson(list))
    }

    /**
     * The current-pet key is left as is. If it named the deleted pet, ensureDefaultAsset falls
     * back to the first pet, and it recreates the default once the list is empty.
     */
    fun deleteAsset(id: String) {
        val list = getAssets().filterNot { it.id == id }
        MMKVStore.putString(KEY_ASSETS, gson.toJson(list))
    }

    /**
     * Uses the same bounds as recommendAnnualChecklist: 84 months is still the middle band, and 85
     * moves to the last one.
     */
    fun lifeStageLabel(ageMonths: Int): String = when {
        ageMonths < 12 -> "幼年期（快速免疫与发育）"
        ageMonths <= 84 -> "成年期（稳定养护与年度防病）"
        else -> "老年期（高频慢病筛查）"
    }

    fun recommendAnnualChecklist(pet: CaPetAsset): List<PlannedHealthItem> {
        val items = mutableListOf<PlannedHealthItem>()
        val isDog = pet.species.contains("狗") || pet.species.contains("犬")
        // Only a dog over 12 kg scales weight-based costs; for example, 480.0 becomes 648.0.
        // Exactly 12 kg keeps the factor at 1.0.
        val weightFactor = when {
            isDog && pet.weightKg > 12f -> 1.35
            else -> 1.0
        }

        when {
            pet.ageMonths < 12 -> {
                items += PlannedHealthItem(
                    id = "hl_vac_init",
                    title = "首年核心免疫 + 狂犬全套",
                    reason = "幼宠母源抗体消退期，需完成 3 针联苗 + 1 针狂犬",
                    minCost = 360.0,
                    maxCost = 540.0,
                )
                items += PlannedHealthItem(
                    id = "hl_dew_init",
                    title = "月度体内外驱虫（全年 12 次）",
                    reason = "幼宠抵抗力弱，跳蚤/耳螨/蛔虫需按月阻断",
                    minCost = 480.0 * weightFactor,
                    maxCost = 720.0 * weightFactor,
                )
                // This item is only offered in the first-year branch. For non-dogs the cost
                // ignores weightFactor.
                if (!pet.neutered) {
                    items += PlannedHealthItem(
                        id = "hl_neuter",
                        title = "适龄绝育 + 术前基础生化",
                        reason = "预防生殖系统疾病及发情期应激，含麻醉与术后镇痛",
                        minCost = if (isDog) 900.0 * weightFactor else 680.0,
                        maxCost = if (isDog) 1800.0 * weightFactor else 1400.0,
                    )
                }
                items += PlannedHealthItem(
                    id = "hl_exam_init",
                    title = "基础血常规 + 便检筛查",
                    reason = "建档留存基线指标，便于日后对比",
                    minCost = 240.0,
                    maxCost = 420.0,
                )
            }
            pet.ageMonths <= 84 -> {
                items += PlannedHealthItem(
                    id = "hl_vac_boost",
                    title = "年度疫苗加强 / 抗体滴度检测",
                    reason = "每年定期评估核心抗体水平，避免过度或漏免",
                    minCost = 180.0,
                    maxCost = 340.0,
                )
                items += PlannedHealthItem(
                    id = "hl_dew_adult",
                    title = "周期内外驱虫预算（年包）",
                    reason = "室内外常规防护，建议季度内驱 + 月度外驱",
                    minCost = 420.0 * weightFactor,
                    maxCost = 780.0 * weightFactor,
                )
                items += PlannedHealthItem(
                    id = "hl_exam_adult",
                    title = "年度常规体检（血常规 + 生化 10 项）",
                    reason = "早筛肝肾指标与潜在炎症，早干预省大钱",
                    minCost = 450.0,
                    maxCost = 780.0,
                )
                items += PlannedHealthItem(
                    id = "hl_dental",
                    title = "口腔护理 / 洁牙预备金",
                    reason = "预防牙龈炎与牙结石导致的拔牙高额消费",
                    minCost = 300.0,
                    maxCost = 800.0,
                )
            }
            else -> {
                items += PlannedHealthItem(
                    id = "hl_senior_heart_kidney",
                    title = "老年心超 + 肾脏 SDMA 专项筛查",
                    reason = "7 岁以上高发肥厚型心肌病与慢性肾衰，需专项超声+早筛",
                    minCost = 680.0,
                    maxCost = 1280.0,
                )
                items += PlannedHealthItem(
                    id = "hl_senior_half_exam",
                    title = "每半年基础生化 + 血压监测（2次/年）",
                    reason = "缩短体检周期至 6 个月，动态跟踪慢病曲线",
                    minCost = 760.0,
                    maxCost = 1360.0,
                )
                items += PlannedHealthItem(
                    id = "hl_senior_dew",
                    title = "温和型定期驱虫与体表检查",
                    reason = "按体重选择低刺激方案",
                    minCost = 400.0 * weightFactor,
                    maxCost = 680.0 * weightFactor,
                )
            }
        }

        // Each tag adds at most one item: the first branch whose substring matches. Unmatched tags
        // add nothing. Repeated tags add repeated items with the same id.
        pet.chronicTags.forEach { tag ->
            when {
                tag.contains("泌尿") -> items += PlannedHealthItem(
                    id = "hl_tag_urinary",
                    title = "泌尿 B 超复查 + 处方护理预算",
                    reason = "预防尿闭急诊（急诊导尿单次往往超过 ¥1500）",
                    minCost = 380.0,
                    maxCost = 720.0,
                )
                tag.contains("关节") -> items += PlannedHealthItem(
                    id = "hl_tag_joint",
                    title = "氨糖/绿唇贻贝关节养护 + X光评估",
                    reason = "缓解折耳/大型犬/老年关节磨损疼痛",
                    minCost = 420.0,
                    maxCost = 860.0,
                )
                tag.contains("肠胃") -> items += PlannedHealthItem(
                    id = "hl_tag_gut",
                    title = "肠道益生菌 + 便检复查备用",
                    reason = "应对软便应激与换粮期调理",
                    minCost = 240.0,
                    maxCost = 480.0,
                )
                tag.contains("口腔") -> items += PlannedHealthItem(
                    id = "hl_tag_oral",
                    title = "年度超声洁牙 + 口腔喷雾预算",
                    reason = "降低口炎与全口拔牙风险",
                    minCost = 500.0,
                    maxCost = 1100.0,
                )
                tag.contains("皮肤") -> items += PlannedHealthItem(
                    id = "hl_tag_skin",
                    title = "皮肤镜检 + 药浴/Omega3 护理预算",
                    reason = "梅雨/换季复发期对症护理",
                    minCost = 280.0,
                    maxCost = 600.0,
                )
            }
        }

        val savedSelection = pet.selectedPlanIds
        // An empty saved set means no choice has been stored yet, so every item keeps the default
        // selected = true. Otherwise only ids in the set are selected, and saved ids that no
        // longer appear are ignored.
        return if (savedSelection.isNotEmpty()) {
            items.map { it.copy(selected = it.id in savedSelection) }
        } else {
            items
        }
    }

    /**
     * Returns a random UUID string that callers can use as an asset id.
     */
    fun newId(): String = UUID.randomUUID().toString()
}
