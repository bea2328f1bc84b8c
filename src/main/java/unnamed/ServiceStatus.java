/*
 * Lists the states a service can report; StatusHandler sends Stopped for both HTTP and TCP when no
 * service instance exists.
 */
package unnamed;

public enum ServiceStatus {
    FWMobServiceStatusInit,
    FWMobServiceStatusSuccessful,
    FWMobServiceStatusFailed,
    FWMobServiceStatusStopped
}
