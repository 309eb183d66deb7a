/*
 * Applies the picked section and closes the popup. position indexes the same filtered list whose
 * labels fill the adapter, so the two line up.
 */
package pairing.ui

import android.view.View
import android.widget.AdapterView
import android.widget.ListPopupWindow
import app.status.PickerItem

class SectionItemClickListener(
    val activity: PairingHelpHolder,
    val list: ArrayList<PickerItem>,
    val popup: ListPopupWindow,
) : AdapterView.OnItemClickListener {
    override fun onItemClick(
        parent: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long,
    ) {
        activity.selectSection(list[position])
        popup.dismiss()
    }
}
