package unnamed;

/**
 * Implemented by the app; told the HTTP and TCP statuses on the main thread after each change.
 */
public interface ServiceCallback {
    /**
     * Both statuses are Stopped when no service instance exists.
     */
    void onStatusChanged(ServiceStatus httpStatus, ServiceStatus tcpStatus);
}
