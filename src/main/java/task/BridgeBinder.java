package task;

/** The web service's state as its notification shows it (WebServiceForegroundService.stateFor). */
public enum BridgeBinder {
    STOPPED,
    WAITING_NETWORK,
    ACTIVE
}
