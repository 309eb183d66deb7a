package app.mirror;

import android.content.DialogInterface;

import com.mirotra.andfiles.helper.DraveTixMainActivity;

/**
 * Kind 1: the main screen's current dialog was dismissed. Its link rows and intro video go with
 * it, and the poll that only runs while a dialog shows is cancelled.
 */
public final class DismissAction implements DialogInterface.OnDismissListener {
    public final DraveTixMainActivity activity;
    public final int kind;

    public DismissAction(DraveTixMainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        DraveTixMainActivity activity = this.activity;
        if (activity.currentDialog != dialog) {
            return;
        }
        activity.currentDialog = null;
        activity.webUrlRow = null;
        activity.macUrlRow = null;
        activity.introVideo = null;
        activity.schedulePoll();
    }
}
