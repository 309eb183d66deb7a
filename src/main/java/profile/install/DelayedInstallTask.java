/*
 * Each frame callback posts BackgroundTask(context, 4) to the main looper on an asynchronous
 * Handler after 5000 ms plus a random jitter. The bound is always 1000, so the delay falls between
 * 5000 and 5999 ms.
 */
package profile.install;

import app.task.BackgroundTask;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Choreographer;

import androidx.profileinstaller.ProfileInstallerInitializer;

import java.util.Random;

public final class DelayedInstallTask implements Choreographer.FrameCallback {
    public final Context context;

    public DelayedInstallTask(ProfileInstallerInitializer profileInstallerInitializer, Context context) {
        this.context = context;
    }

    @Override
    public final void doFrame(long frameTimeNanos) {
        Handler handler = Handler.createAsync(Looper.getMainLooper());
        int bound = Math.max(1000, 1);
        int jitter = new Random().nextInt(bound);
        handler.postDelayed(new BackgroundTask(this.context, 4), jitter + 5000);
    }
}
