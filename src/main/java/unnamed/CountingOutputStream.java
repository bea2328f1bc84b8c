/*
 * Keeps a running total of every byte count the base class passes to onBeforeWrite, readable
 * through getCount.
 */
package unnamed;

import java.io.OutputStream;

public class CountingOutputStream extends HookedOutputStream {
    private long count = 0;

    public CountingOutputStream(final OutputStream target) {
	super(target);
    }

    @Override
    protected synchronized void onBeforeWrite(int n) {
	count += n;
    }

    public synchronized long getCount() {
	return this.count;
    }
}
