/*
 * Logs each completed transaction's accelerated flag and status under the service's log tag.
 */
package unnamed;

import cn.com.telnotor.fwmob.FWMobService;

/**
 * The service's TransactionListener: logs each completed transaction.
 */
public class ListenerImpl implements TransactionListener {

    /**
     * The service is accepted but not kept.
     */
    public ListenerImpl(FWMobService service) {
    }

    @Override
    public void onComplete(boolean accelerated, int status) {
        Logger.debug(FWMobService.getLogTag(), "transaction complete: accelerated=" + accelerated + ", status=" + status);
    }
}
