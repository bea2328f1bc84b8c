/*
 * Copies one direction of a tunnel from an input stream to an output stream on its own thread
 * until the input ends. It then marks the tunnel CLOSED_OUT. Any exception is logged with the
 * tunnel's request, and the pump ends without changing the tunnel state.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;

class StreamPump implements Runnable
{
    final HttpTunnel tunnel;
    private final InputStream input;
    private final OutputStream output;

    public StreamPump(HttpTunnel tunnel, InputStream input, OutputStream output)
    {
        this.tunnel = tunnel;
        this.input = new BufferedInputStream(input, 32 * 1024);
        this.output = output;
    }

    public void run()
    {
        byte[] buffer = new byte[32 * 1024];
        int len = 0;

        while (true) {
            try {
                int bufferSize = buffer.length;

                int available = input.available();

                // Reads only what is already buffered when that fits in the buffer, such as up to
                // 500 bytes when 500 are available. With nothing buffered it asks for a full 32
                // KiB and blocks until data arrives.
                if (available >= 1 && available <= buffer.length) {
                    bufferSize = available;
                }

                len = input.read(buffer, 0, bufferSize);

                if (len < 0) {
                    break;
                }
                output.write(buffer, 0, len);
                // Flushes only once no more input is waiting, so bursts of data go out in fewer
                // writes.
                if (input.available() < 1) {
                    output.flush();
                }
            } catch (Exception e) {
                Logger.info(HttpTunnel.TAG, tunnel.request.toString(), e);
                return;
            }
        }
        tunnel.setState(StreamState.CLOSED_OUT);
    }
}
