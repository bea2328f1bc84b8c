/*
 * Opens a TCP connection to the host and port of a URL, timing the DNS lookup. It exposes
 * byte-counting streams for one exchange at a time. Raw counting streams sit directly on the
 * socket for its whole life, and reset layers fresh wrappers over them so per-exchange counts
 * restart. canBeReused and isReadable let a caller decide whether an open connection may take
 * another request, and close tears down both stream layers and the socket.
 */
package unnamed;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;

public class HttpSocket
{
    private final static String TAG = HttpSocket.class.getSimpleName();

    private Socket socket;

    /**
     * These wrap rawIn and rawOut; reset replaces them, and flushAndRelease sets them to null.
     */
    private CountingInputStream in;
    private CountingOutputStream out;
    private CountingInputStream rawIn;
    private CountingOutputStream rawOut;

    private String host;
    private int port;

    /**
     * dnsTime is a duration in milliseconds, while connectTime is the clock time at which the
     * connection was made. The last* copies are the values reported for the current exchange.
     */
    private long lastDnsTime;
    private long lastConnectTime;
    private long dnsTime;
    private long connectTime;

    public long getLastDnsTime()
    {
        return lastDnsTime;
    }

    public long getLastConnectTime()
    {
        return lastConnectTime;
    }

    public HttpSocket(URL url) throws IOException
    {
        host = url.getHost();

        Logger.debug(TAG, "Request: " + url);
        int p = url.getPort();
        // getPort is -1 when the URL names no port, and getDefaultPort then gives the scheme's
        // default, such as 80 for http.
        if (p < 0) {
            p = url.getDefaultPort();

        }
        this.port = p;
        Logger.debug(TAG, "Host: " + host);
        Logger.debug(TAG, "Port: " + port);

        InetSocketAddress address = null;
        // A dotted-quad literal skips the lookup, so dnsTime is 0. The pattern checks only one to
        // three digits per part, not the value range.
        if (host.matches("^[\\d]{1,3}\\.[\\d]{1,3}\\.[\\d]{1,3}\\.[\\d]{1,3}$")) {
            dnsTime = 0;
            address = new InetSocketAddress(host, port);
        } else {
            long dnsStart = System.currentTimeMillis();
            InetAddress ia = InetAddress.getByName(host);
            dnsTime = System.currentTimeMillis() - dnsStart;

            // Passing the resolved address as a literal keeps InetSocketAddress from looking the
            // name up a second time.
            address = new InetSocketAddress(ia.getHostAddress(), port);
        }
        socket = new Socket();
        // Waits at most 10000 ms; a timeout or refusal reaches the caller as an IOException.
        socket.connect(address, 10000);

        if (!isConnected()) {
            throw new IOException("HttpSocket:: socket is not connected or is closed.");

        }
        connectTime = System.currentTimeMillis();
        rawIn = new CountingInputStream(socket.getInputStream());
        rawOut = new CountingOutputStream(socket.getOutputStream());
        in = new CountingInputStream(rawIn);
        out = new CountingOutputStream(rawOut);

        lastDnsTime = dnsTime;
        lastConnectTime = connectTime;
    }

    public boolean isConnected()
    {
        if (!socket.isConnected() || socket.isClosed() || socket.isInputShutdown() || socket.isOutputShutdown()) {
            return false;
        }
        return true;
    }

    public boolean canBeReused(String host, int port)
    {
        // The host must match ignoring case and the port must match exactly, on a socket that is
        // still connected and not shut down in either direction.
        boolean reusable = host != null && isConnected() && this.host.equalsIgnoreCase(host) && this.port == port;
        Logger.debug(TAG, "canBeReused("+ reusable+ "):: host:(" + this.host + ")(" + host + "), port:(" + this.port + ")(" + port
            + ")");
        return reusable;
    }

    public boolean canBeReused(URL url)
    {
        if (url == null) {
            return false;
        }
        int p = url.getPort();
        if (p < 0) {
            p = url.getDefaultPort();
        }
        return canBeReused(url.getHost(), p);
    }

    /**
     * Flushes and drops the current wrappers, then puts new counters on the same raw streams, so
     * getInputBytes and getOutputBytes start again at zero. No lookup happens for a reused
     * connection, so lastDnsTime is 0.
     */
    public void reset()
    {
        flushAndRelease();
        this.in = new CountingInputStream(rawIn);
        this.out = new CountingOutputStream(rawOut);
        this.lastDnsTime = 0;
        this.lastConnectTime = System.currentTimeMillis();
    }

    public CountingInputStream getInputStream()
    {
        return in;
    }

    public CountingOutputStream getOutputStream()
    {
        return out;
    }

    public long getInputBytes()
    {
        // Returns 0 once the wrappers have been released.
        return in != null ? in.getCount() : 0;
    }

    public long getOutputBytes()
    {
        return out != null ? out.getCount() : 0;
    }

    /**
     * Drops the wrappers without closing them, so the socket stays open for reset. A flush failure
     * is only logged. getInputStream and getOutputStream return null until reset.
     */
    public void flushAndRelease()
    {
        if (in != null) {
            in = null;
        }
        if (out != null) {
            try {
                out.flush();
            } catch (IOException e) {
                Logger.debug(TAG, this.toString() + " flush to client error::", e);
            }
            out = null;
        }
    }

    public void close()
    {
        flushAndRelease();
        try {
            if (in != null) {
                in.close();
                in = null;
            }
        } catch (Exception e) {
            in = null;
            Logger.debug(TAG, this.toString() + " close http socket current in stream issue", e);
        }
        try {
            if (out != null) {
                out.close();
                out = null;
            }
        } catch (Exception e) {
            out = null;
            Logger.debug(TAG, this.toString() + " close http socket current out stream issue", e);
        }

        // Each close sits in its own try, so one failure still lets the later streams and the
        // socket close. Each field ends null either way.
        try {
            rawIn.close();
            rawIn = null;
        } catch (Exception e) {
            rawIn = null;
            Logger.debug(TAG, this.toString() + " close http socket out stream issue", e);
        }

        try {
            rawOut.close();
            rawOut = null;
        } catch (Exception e) {
            rawOut = null;
            Logger.debug(TAG, this.toString() + " close http socket in stream issue", e);
        }

        try {
            socket.close();
            socket = null;
        } catch (Exception e) {
            Logger.debug(TAG, this.toString() + " close http socket issue", e);
            socket = null;
        }
    }

    /**
     * Probes with a 1 ms read: returns true only when that read times out. Reading any byte
     * consumes it, and end of stream or a broken connection also returns false.
     */
    public boolean isReadable()
    {
        if (!isConnected()) {
            return false;
        }

        // Saves the caller's timeout so the finally block can restore it after the 1 ms probe.
        int soTimeout = 0;
        try {
            soTimeout = socket.getSoTimeout();

            socket.setSoTimeout(1);
            // Reads from the socket directly rather than through the counting streams, so the
            // probe byte is not counted.
            if (socket.getInputStream().read() == -1) {
                Logger.warn(TAG, "socket meet end.");
                return false;
            } else {
                Logger.warn(TAG, "httpSocket has content, error");
                return false;
            }
        } catch (SocketTimeoutException e) {
            // nothing arrived within the short timeout: the connection is idle and usable
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            try {
                socket.setSoTimeout(soTimeout);
            } catch (SocketException e) {
                Logger.verbose(TAG, "isReadable", e);
            }
        }
    }

    @Override
    public String toString()
    {
        // Used as the prefix of every log message in this class.
        return host + ":" + port;
    }
}
