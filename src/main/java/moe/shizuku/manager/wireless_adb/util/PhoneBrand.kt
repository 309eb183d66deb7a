package moe.shizuku.manager.wireless_adb.util

/**
 * stepImageResIds holds the setup screenshots for one brand, in the order the steps are done.
 */
data class PhoneBrand(
    val nameResId: Int,
    val stepImageResIds: List<Int>
)
