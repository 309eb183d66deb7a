package moe.shizuku.manager.wireless_adb.util

import moe.shizuku.manager.wireless_adb.R

object PhoneBrandManager {

    /**
     * Builds a new list on every call; brands come back in exactly this order, AOSP first.
     */
    fun getAllBrands(): List<PhoneBrand> {
        // Every entry has at least two step images; Xiaomi has three, so callers must not assume a
        // fixed count.
        return listOf(
            PhoneBrand(
                nameResId = R.string.brand_name_aosp,
                stepImageResIds = listOf(
                    R.mipmap.usb_aosp_1,
                    R.mipmap.usb_aosp_2
                )
            ),
            PhoneBrand(
                nameResId = R.string.brand_name_tecno,
                stepImageResIds = listOf(
                    R.mipmap.usb_tecno_1,
                    R.mipmap.usb_tecno_2
                )
            ),
            PhoneBrand(
                nameResId = R.string.brand_name_infinix,
                stepImageResIds = listOf(
                    R.mipmap.usb_infinix_1,
                    R.mipmap.usb_infinix_2,
                ),
            ),
            PhoneBrand(
                nameResId = R.string.brand_name_samsung,
                stepImageResIds = listOf(
                    R.mipmap.usb_samsung_1,
                    R.mipmap.usb_samsung_2
                )
            ),
            PhoneBrand(
                nameResId = R.string.brand_name_xiaomi,
                stepImageResIds = listOf(
                    R.mipmap.usb_miui_1,
                    R.mipmap.usb_miui_2,
                    R.mipmap.usb_miui_3
                )
            ),
            PhoneBrand(
                nameResId = R.string.brand_name_oppo,
                stepImageResIds = listOf(
                    R.mipmap.usb_oppo_1,
                    R.mipmap.usb_oppo_2,
                )
            ),
            PhoneBrand(
                nameResId = R.string.brand_name_vivo,
                stepImageResIds = listOf(
                    R.mipmap.usb_vivo_1,
                    R.mipmap.usb_vivo_2,
                )
            ),
            PhoneBrand(
                nameResId = R.string.brand_name_huawei,
                stepImageResIds = listOf(
                    R.mipmap.usb_hw_1,
                    R.mipmap.usb_hw_2,
                )
            ),
        )
    }
}
