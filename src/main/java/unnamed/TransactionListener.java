package unnamed;

/**
 * Told, once a transaction closes, whether it was accelerated and its HTTP status.
 */
public interface TransactionListener {
    public void onComplete(boolean accelerated, int status);
}
