/*
 * Handles clicks on PairingHelpHolder's buttons according to actionId. Id 0 opens the section
 * picker, id 1 calls the holder's onNext action, and any other id opens the system settings
 * screen.
 */
package pairing.ui

import android.content.Intent
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListPopupWindow
import app.status.PickerItem

class PairingClickListener(
    val activity: PairingHelpHolder,
    val actionId: Int,
) : View.OnClickListener {

    override fun onClick(view: View) {
        when (actionId) {
            0 -> {
                val helper = activity
                // The picker lists every section except the selected one. The adapter labels below
                // are built in this same order, and SectionItemClickListener gets this same list,
                // so click positions line up with the items.
                val list = ArrayList<PickerItem>()
                for (section in helper.sections) {
                    if (section == helper.selectedSection) continue
                    list.add(section)
                }
                // The popup is stored on the holder so its onDestroy can dismiss it. It is
                // anchored to the section selector and made as wide as it.
                val popup = ListPopupWindow(helper.activity).also {
                    helper.sectionPopup = it
                }
                val ctx = helper.activity
                popup.apply {
                    setAnchorView(helper.sectionSelector)
                    width = helper.sectionSelector.width
                    isModal = true
                    setBackgroundDrawable(ctx.getDrawable(R.drawable.menu_background)

                    )
                    setAdapter(ArrayAdapter(
                        ctx,
                        R.layout.more_section_item,
                        R.id.section_label,
                        ArrayList<String>(list.size).also { arr ->
                            for (item in list) {
                                arr.add(ctx.getString(item.labelRes))
                            }
                        }))
                    setOnItemClickListener(
                        SectionItemClickListener(helper, list, popup))
                    show()
                }
            }

            1 -> activity.onNext()
            else -> activity.activity.startActivity(Intent("android.settings.SETTINGS"))
        }
    }
}
