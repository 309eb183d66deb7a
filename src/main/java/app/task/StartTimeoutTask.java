package app.task;

import com.mirotra.andfiles.helper.ondevice.WebServiceForegroundService;

/** The web service whose idle-stop alarm fired (DeferredTask kind 2). */
public final class StartTimeoutTask {
    public final WebServiceForegroundService service;

    public StartTimeoutTask(WebServiceForegroundService service) {
        this.service = service;
    }
}
