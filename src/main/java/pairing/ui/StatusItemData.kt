/*
 * One status row: when isEnabled is true, the row shows the check icon and success tint; otherwise
 * it uses disabledIcon and disabledTint, shows the description and wires onClick.
 */
package pairing.ui

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import interop.invoke.Provider

data class StatusItemData(
    val isEnabled: Boolean,
    @StringRes val title: Int,
    @StringRes val description: Int,
    val onClick: Provider,
    @DrawableRes val disabledIcon: Int,
    @ColorRes val disabledTint: Int
)
