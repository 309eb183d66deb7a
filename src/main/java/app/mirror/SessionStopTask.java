/*
 * A Runnable that does one of two jobs, chosen by its constructor. The heartbeat-session job may
 * kill the mirror server, releases leases, and deletes the session's heartbeat file. It then waits
 * up to 40 seconds for the server to exit and kills it if it remains. Finally it decrements a
 * shared counter and wakes waiters on the given lock. The app-list job builds a start-shortcut
 * command with a freshly supplied session id and runs it as a child process under a request
 * deadline.
 */
package app.mirror;

import android.os.Process;
import android.os.SystemClock;

import com.mirotra.andfiles.helper.MirrorCleanupWatchdogMain;
import com.mirotra.andfiles.helper.agent.web.AppListService;
import app.dradenex.SessionIdSupplier;

import java.io.File;
import java.util.ArrayList;

public final class SessionStopTask implements Runnable {
	public final int mode;

	public final Object owner;
	public final int code;
	public final Object arg;
	public final Object args;
	public final String name;

	public SessionStopTask(AppListService owner, String name, String arg, int code, SessionIdSupplier sessionIdSupplier) {
		mode = 1;

		this.owner = owner;
		this.name = name;
		this.arg = arg;
		this.code = code;
		this.args = sessionIdSupplier;
	}


	/**
	 * Heartbeat-session job: code is the stop mode, name the heartbeat file name, arg the lock and
	 * args a one-element counter array.
	 */
	public SessionStopTask(int code, Object arg, String name, HeartbeatSession owner, int[] args) {
		mode = 0;

		this.owner = owner;
		this.code = code;
		this.name = name;
		this.arg = arg;
		this.args = args;
	}
	@Override
	public final void run() {
        switch (mode) {
            case 0: {

				HeartbeatSession session = (HeartbeatSession) owner;

				int stopMode = code;
				String lockName = name;
				Object lock = arg;
				int[] pending = (int[])args;

				File file = new File(MirrorCleanupWatchdogMain.heartbeatDir, lockName);
				int starting;
				// Stop mode 2 kills a live server up front, unless it is this process, and pauses
				// 150 ms before the cleanup below.
				if (stopMode == 2 && (starting = session.serverPid != null ? (int) session.serverPid : 0) > 0 && starting != Process.myPid()) {
					try {
						if (MirrorUtils.isMirrorProcessAlive((int) starting)) {
							Process.killProcess((int) starting);
							SystemClock.sleep(150L);
						}
					}
					catch (Throwable error) {
						MirrorCleanupWatchdogMain.logError("Failed to stop mirror server process " + starting + ": " + error.getMessage());
					}
				}

				// Leases are released and the heartbeat file is deleted before any waiting for the
				// server to exit.
				MirrorCleanupWatchdogMain.releaseLeases(session, false);
				file.delete();
				// Stop mode 3 skips the wait-and-kill step; the other modes poll once a second.
				if (stopMode != 3 && session.serverPid != null && session.serverPid > 0 && session.serverPid != Process.myPid()) {
					int stopped = (int) session.serverPid;
					// Give the server up to 40 seconds to exit on its own before killing it.
					long deadline = SystemClock.elapsedRealtime() + 40000L;
					while (SystemClock.elapsedRealtime() < deadline) {
						if (!MirrorUtils.isMirrorProcessAlive(stopped)) {
							break;
						}
						SystemClock.sleep(1000L);
					}
					if (MirrorUtils.isMirrorProcessAlive(stopped)) {
						MirrorCleanupWatchdogMain.logError("Mirror server process " + stopped + " survived session stop; killing");
						try {
							Process.killProcess((int) stopped);
						}
						catch (Throwable error) {
							MirrorCleanupWatchdogMain.logError("Failed to kill lingering mirror server process " + stopped + ": " + error.getMessage());
						}
					}
				}

				// Tasks2.resetState(); Tasks2 (the audio and control-channel tasks) is not in this build.
				if (session.usesIme) {
					MirrorCleanupWatchdogMain.releaseOrphanedImeUsers();
				}
				// The counter is decremented under the same lock that waiters use, and notifyAll
				// wakes every waiter so each can check whether all stop tasks are done.
				synchronized (lock) {
					pending[0] = pending[0] - 1;
					lock.notifyAll();
					break;
				}

            }
            default: {
                SessionIdSupplier mediaStoreUpdateScheduler = (SessionIdSupplier)this.args;
				int sessionId = mediaStoreUpdateScheduler.getAsInt();

				// A negative session id means none is available, so no command runs.
				if (sessionId < 0) return;

				ArrayList<String> command = new ArrayList<String>();
				command.add("start-shortcut");
				command.add(name);
				command.add((String)arg);
				command.add(Integer.toString(code));
				command.add(Integer.toString(sessionId));
				try {
					long now = System.nanoTime();
					// The deadline is counted on the monotonic nanoTime clock.
					long deadline = now + AppListService.REQUEST_TIMEOUT_NANOS;
					AppListService.runChild(command, deadline);
				} catch (Throwable t) {
					AppListService.log("start-shortcut failed: " + AppListService.describe(t));
				}
            }
        }
	}
}
