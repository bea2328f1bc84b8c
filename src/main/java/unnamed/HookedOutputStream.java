/*
 * Wraps an output stream so subclasses can observe each write. Every write reports its byte count
 * to onBeforeWrite, forwards to the wrapped stream, then reports to onAfterWrite. Any IOException
 * from a hook, a write, flush or close goes to onWriteError, which rethrows by default. If a
 * subclass's onWriteError returns normally, the caller sees the operation succeed.
 */
package unnamed;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class HookedOutputStream extends FilterOutputStream {

    public HookedOutputStream(OutputStream out) {
        super(out);
    }

    @Override
    public void write(int b) throws IOException {
        try {
            onBeforeWrite(1);
            out.write(b);
            // Runs only if the wrapped write returned normally.
            onAfterWrite(1);
        } catch (IOException e) {
            onWriteError(e);
        }
    }

    @Override
    public void write(byte[] b) throws IOException {
        try {
            // A null array reports 0 to onBeforeWrite; the wrapped stream's write then handles the
            // null.
            int n = b != null ? b.length : 0;
            onBeforeWrite(n);
            // Forwarded straight to the wrapped stream's array write, so the hooks fire once for
            // the whole array.
            out.write(b);
            onAfterWrite(n);
        } catch (IOException e) {
            onWriteError(e);
        }
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        try {
            onBeforeWrite(len);
            out.write(b, off, len);
            onAfterWrite(len);
        } catch (IOException e) {
            onWriteError(e);
        }
    }

    @Override
    public void flush() throws IOException {
        try {
            out.flush();
        } catch (IOException e) {
            onWriteError(e);
        }
    }

    @Override
    public void close() throws IOException {
        try {
            out.close();
        } catch (IOException e) {
            onWriteError(e);
        }
    }

    /**
     * 重载方法，可在其中统计流量
     * 
     * @param n
     *            下一次要写入流的字节数
     * @throws IOException 抛出I/O异常
     */
    protected void onBeforeWrite(int n) throws IOException {

    }

    /**
     * 重载方法，可在其中统计流量
     * 
     * @param n
     *            上一次被写入流的字节数
     * @throws IOException 抛出I/O异常
     */
    protected void onAfterWrite(int n) throws IOException {

    }

    /**
     * 写入字节出错时的处理
     * 
     * @param e
     *            I/O异常
     * @throws IOException 抛出I/O异常
     */
    protected void onWriteError(IOException e) throws IOException {
        // Rethrowing by default means that, without an override, callers see the original
        // exception.
        throw e;
    }

}
