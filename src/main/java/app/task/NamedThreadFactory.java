/*
 * Creates the threads for the app's executors, with kind choosing the name. Every thread is a
 * daemon, so none of them keeps the JVM running. The names cover the Mac-link, web-share, widget,
 * relay, file-save, toggle, drag and RTC workers, which makes each executor's threads easy to pick
 * out in thread dumps and stack traces. Any kind outside 0 through 16 falls to the default and
 * gets the "mac-link-deadline" name.
 */
package app.task;

import com.mirotra.andfiles.helper.AndroidFileSaveActivity;
import com.mirotra.andfiles.helper.DeviceAgentMain;
import com.mirotra.andfiles.helper.ondevice.MacLinkForegroundService;
import com.mirotra.andfiles.helper.ondevice.WebServiceForegroundService;
import com.mirotra.andfiles.helper.ondevice.WebServiceWidgetProvider;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {
    /**
     * Fixed at construction, so one factory instance makes threads of a single name.
     */
    public final int kind;

    public NamedThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        switch (this.kind) {
            case 0: {
                boolean running = MacLinkForegroundService.running;
                // Names carry no per-thread counter, so all threads from one executor show the
                // same name.
                Thread thread = new Thread(runnable, "mac-link-fgs");
                // Daemon status must be set here, before the thread starts, because setDaemon
                // throws IllegalThreadStateException on a live thread.
                thread.setDaemon(true);
                return thread;
            }
            case 1: {
                Thread thread1 = new Thread(runnable, "relay-account");
                thread1.setDaemon(true);
                return thread1;
            }
            case 2: {
                Thread thread2 = new Thread(runnable, "turn-relay-handoff");
                thread2.setDaemon(true);
                return thread2;
            }
            case 3: {
                boolean webActive = WebServiceForegroundService.webActive;
                Thread thread3 = new Thread(runnable, "web-fgs-state");
                thread3.setDaemon(true);
                return thread3;
            }
            case 4: {
                ExecutorService workerExecutor = WebServiceWidgetProvider.workerExecutor;
                Thread thread4 = new Thread(runnable, "web-widget-io");
                thread4.setDaemon(true);
                return thread4;
            }
            case 5: {
                ExecutorService workerExecutor2 = WebServiceWidgetProvider.workerExecutor;
                Thread thread5 = new Thread(runnable, "web-widget-deadline");
                thread5.setDaemon(true);
                return thread5;
            }
            case 6: {
                Thread thread6 = new Thread(runnable, "widget-bridge-tx");
                thread6.setDaemon(true);
                return thread6;
            }
            case 7: {
                Thread thread7 = new Thread(runnable, "widget-encode");
                thread7.setDaemon(true);
                return thread7;
            }
            case 8: {
                ExecutorService executor = AndroidFileSaveActivity.executor;
                Thread thread8 = new Thread(runnable, "dravetix-android-file-save");
                thread8.setDaemon(true);
                return thread8;
            }
            case 9: {
                File agentDir = DeviceAgentMain.agentDir;
                Thread thread9 = new Thread(runnable, "dravetix-web-share-toggle");
                thread9.setDaemon(true);
                return thread9;
            }
            case 10: {
                File agentDir2 = DeviceAgentMain.agentDir;
                Thread thread10 = new Thread(runnable, "dravetix-discovery-toggle");
                thread10.setDaemon(true);
                return thread10;
            }
            case 11: {
                Thread thread11 = new Thread(runnable, "dravetix-drag-provider");
                thread11.setDaemon(true);
                return thread11;
            }
            case 12: {
                Thread thread12 = new Thread(runnable, "dravetix-web-share-save");
                thread12.setDaemon(true);
                return thread12;
            }
            case 13: {
                Thread thread13 = new Thread(runnable, "web-app-list");
                thread13.setDaemon(true);
                return thread13;
            }
            case 14: {
                Thread thread14 = new Thread(runnable, "web-fs-browse");
                thread14.setDaemon(true);
                return thread14;
            }
            case 15: {
                Thread thread15 = new Thread(runnable, "web-notification");
                thread15.setDaemon(true);
                return thread15;
            }
            case 16: {
                Thread thread16 = new Thread(runnable, "rtc-reassembly-deadline");
                thread16.setDaemon(true);
                return thread16;
            }
            // Reached by kind 17 and by any other unlisted value, negatives included.
            default: {
                Thread thread0 = new Thread(runnable, "mac-link-deadline");
                thread0.setDaemon(true);
                return thread0;
            }
        }
    }
}
