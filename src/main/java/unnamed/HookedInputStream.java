/*
 * Wraps an input stream and lets subclasses observe reads through hooks: beforeRead gets the
 * requested length, and afterRead gets the count actually read, or -1 at end of stream. Every
 * IOException from the wrapped stream goes to onError, which rethrows by default. A subclass that
 * swallows it makes reads return -1, and skip or available return 0.
 */
package unnamed;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class HookedInputStream extends FilterInputStream {

    public HookedInputStream(final InputStream in) {
	super(in);
    }

    public int read() throws IOException {
	try {
	    beforeRead(1);
	    int b = in.read();
	    // Passes a count of 1 or -1, not the byte value, so counting hooks see the same units as
	    // for array reads.
	    afterRead(b != -1 ? 1 : -1);
	    return (b);
	} catch (IOException ex) {
	    onError(ex);
	    return (-1);
	}
    }

    public int read(final byte[] bts) throws IOException {
	try {
	    beforeRead(bts != null ? bts.length : 0);
	    int n = in.read(bts);
	    afterRead(n);
	    return n;
	} catch (IOException ex) {
	    onError(ex);
	    return (-1);
	}
    }

    public int read(final byte[] bts, int off, int len) throws IOException {
	try {
	    beforeRead(len);
	    int n = in.read(bts, off, len);
	    afterRead(n);
	    return n;
	} catch (IOException ex) {
	    onError(ex);
	    return (-1);
	}
    }

    /**
     * No hooks run here, so subclasses that track position, such as the counting stream, must
     * override skip.
     */
    public long skip(final long n) throws IOException {
	try {
	    return in.skip(n);
	} catch (IOException ex) {
	    onError(ex);
	    return (0);
	}
    }

    public int available() throws IOException {
	try {
	    return super.available();
	} catch (IOException ex) {
	    onError(ex);
	    return (0);
	}
    }

    public void close() throws IOException {
	try {
	    in.close();
	} catch (IOException ex) {
	    onError(ex);
	}
    }

    public synchronized void mark(final int readlimit) {
	in.mark(readlimit);
    }

    public synchronized void reset() throws IOException {
	try {
	    in.reset();
	} catch (IOException ex) {
	    onError(ex);
	}
    }

    public boolean markSupported() {
	return (in.markSupported());
    }

    protected void beforeRead(int n) throws IOException {
    }

    protected void afterRead(int n) throws IOException {
    }

    protected void onError(final IOException ex) throws IOException {
	throw ex;
    }
}
