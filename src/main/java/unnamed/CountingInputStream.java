/*
 * Counts the bytes that pass through a wrapped input stream by adding each successful read count
 * reported to afterRead and the bytes actually skipped, with getCount giving the total.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public class CountingInputStream extends HookedInputStream {
    private long count;

    public CountingInputStream(final InputStream on) {
	super(on);
    }

    @Override
    public synchronized long skip(final long n) throws IOException {
	long toSkip = super.skip(n);
	this.count += toSkip;
	return toSkip;
    }

    @Override
    protected synchronized void afterRead(int n) {
	if (n != -1) {
	    this.count += n;
	}
    }

    public synchronized long getCount() {
	return this.count;
    }
}
