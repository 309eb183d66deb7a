/*
 * Ends a reconnect job run when the self-connect attempt reports back. Success finishes the job
 * with no reschedule, and failure asks for a reschedule only when retry was set at construction.
 */
package app.task;

import android.app.job.JobParameters;
import android.util.Log;

import com.mirotra.andfiles.helper.ondevice.AgentReconnectJob;
import moe.shizuku.manager.wireless_adb.connect.AgentSelfConnector;

public final class ReconnectCallback implements AgentSelfConnector.Listener {
    public final AgentReconnectJob job;
    public final JobParameters params;
    public final boolean retry;

    public ReconnectCallback(AgentReconnectJob job, JobParameters jobParameters, boolean retry) {
        this.job = job;
        this.params = jobParameters;
        this.retry = retry;
    }

    @Override
    public void onSucceeded() {
        Log.i("AgentReconnectJob", "reconnected");
        // Passing false tells the scheduler the work is done and needs no retry.
        this.job.jobFinished(this.params, false);
    }

    @Override
    public void onFailed(Throwable throwable) {
        Log.i("AgentReconnectJob", "reconnect failed: " + throwable);
        // With retry true, the scheduler runs the job again under its backoff policy.
        this.job.jobFinished(this.params, this.retry);
    }
}
