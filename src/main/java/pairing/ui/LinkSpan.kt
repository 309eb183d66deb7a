package pairing.ui

import android.content.Intent
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import app.mirror.MainTask
import com.mirotra.andfiles.helper.DraveTixMainActivity

/**
 * actionId 0: target is a URL string and owner a PairingHelpHolder; 1: target is a MainTask and
 * owner an DraveTixMainActivity.
 */
class LinkSpan private constructor(
    val actionId: Int,
    val target: Any,
    val owner: Any,
) : ClickableSpan() {

    constructor(url: String, activity: PairingHelpHolder) : this(0, url, activity)

    constructor(activity: DraveTixMainActivity, next: MainTask) : this(1, next, activity)

    override fun onClick(widget: View) {
        when (actionId) {
            0 -> {
                val url = target as String
                val helper = owner as PairingHelpHolder
                if (url == "ibp://system_settings") {
                    helper.activity.startActivity(Intent("android.settings.SETTINGS"))
                } else if (url == "ibp://developer_settings") {
                    helper.activity.startActivity(Intent("android.settings.APPLICATION_DEVELOPMENT_SETTINGS"))
                }
            }
            else -> (target as MainTask).run()
        }
    }

    /**
     * Id 0 keeps ClickableSpan's default drawing, which uses the link colour and an underline.
     */
    override fun updateDrawState(paint: TextPaint) {
        when (actionId) {
            1 -> {
                paint.color = (owner as DraveTixMainActivity).getColor(R.color.text24)
                paint.isUnderlineText = false
            }
            else -> super.updateDrawState(paint)
        }
    }
}
