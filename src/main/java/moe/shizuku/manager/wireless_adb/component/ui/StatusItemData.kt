/*
 * Describes one checklist row: whether it is met, its texts, and what tapping an unmet row does.
 */
package moe.shizuku.manager.wireless_adb.component.ui

import moe.shizuku.manager.wireless_adb.R

data class StatusItemData(
    val isEnabled: Boolean,
    val title: Int,
    val description: Int,
    val onClick: () -> Unit,
    val disabledIcon: Int = R.drawable.baseline_close_24,
    val disabledTint: Int = R.color.adb_danger
)
