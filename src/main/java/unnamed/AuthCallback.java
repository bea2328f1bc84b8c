package unnamed;

/**
 * Outcome of one service check run by AuthThread.
 */
public interface AuthCallback {
    /**
     * Called when the check succeeds.
     */
    void onSuccess();

    /**
     * error says why the check failed.
     */
    void onFailure(String error);
}
