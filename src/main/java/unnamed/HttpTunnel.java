package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

/**
 * Tunnels a CONNECT (or https) request: connects to the request's host and port, answers the client
 * that the connection is established, then relays bytes both ways until either side closes.
 */
public class HttpTunnel {
    static final String TAG = HttpTunnel.class.getSimpleName();

    final RequestParser request;

    private final OutputStream clientOut;
    private final Socket remote;
    private StreamState state = StreamState.NORMAL;
    private CompletionListener listener;

    public HttpTunnel(RequestParser request, OutputStream clientOut) throws IOException {
        this.request = request;
        this.clientOut = clientOut;

        URL url = request.getUrl();
        // A URL without a port connects to 443.
        int port = url.getPort() < 0 ? 443 : url.getPort();
        remote = new Socket();
        // Connect times out after 10 s. A failure throws before the client is told the connection
        // is established.
        remote.connect(new InetSocketAddress(url.getHost(), port), 10000);

        // Written only once the remote connection is up.
        clientOut.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
        clientOut.flush();
    }

    /**
     * Relays both ways and returns when the tunnel has ended.
     */
    public void start(CompletionListener listener) throws IOException, InterruptedException {
        this.listener = listener;
        // Upstream carries whatever the client sends after the CONNECT request's headers.
        Thread up = new Thread(new StreamPump(this, request.getBody(), remote.getOutputStream()), "TunnelUp");
        Thread down = new Thread(new StreamPump(this, remote.getInputStream(), clientOut), "TunnelDown");
        up.start();
        down.start();
        // Both pumps are joined, so start returns only after both directions have ended.
        up.join();
        down.join();
        // A pump that stopped on an error leaves the state unset: end the tunnel here.
        setState(StreamState.CLOSED_OUT);
    }

    /**
     * The first end of stream closes both sides and tells the listener; later calls do nothing.
     */
    public synchronized void setState(StreamState state) {
        // Only the first call closes both sides and notifies. Calls from the other pump or from
        // start() then return here.
        if (this.state != StreamState.NORMAL) {
            return;
        }
        this.state = state;
        try {
            remote.close();
        } catch (IOException e) {
            Logger.verbose(TAG, "close remote error", e);
        }
        try {
            clientOut.close();
        } catch (IOException e) {
            Logger.verbose(TAG, "close client error", e);
        }
        // listener is still null if a side closes before start() sets it.
        if (listener != null) {
            listener.onComplete();
        }
    }
}
