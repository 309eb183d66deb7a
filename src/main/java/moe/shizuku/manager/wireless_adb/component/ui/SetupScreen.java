package moe.shizuku.manager.wireless_adb.component.ui;

import android.view.View;

/** One step page of the setup activity: its view, and the activity's resume, pause and destroy. */
public abstract class SetupScreen {
    private final View view;

    protected SetupScreen(View view) {
        this.view = view;
    }

    public View getView() {
        return view;
    }

    public final void resume() {
        onResume();
    }

    public final void pause() {
        onPause();
    }

    public final void destroy() {
        onDestroy();
    }

    protected void onResume() {
    }

    protected void onPause() {
    }

    protected void onDestroy() {
    }
}
