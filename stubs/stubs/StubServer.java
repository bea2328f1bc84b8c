package stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

import unnamed.HttpHeaders;
import unnamed.StreamUtil;

/**
 * Test stand-in base: an in-process server on 127.0.0.1 that serves each accepted connection on
 * its own thread. Subclasses stand in for servers the SDK talks to that can't be had here.
 */
public abstract class StubServer implements Closeable {
    private final ServerSocket server;
    private final AtomicInteger connections = new AtomicInteger();

    protected StubServer(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    connections.incrementAndGet();
                    Thread worker = new Thread(() -> {
                        try (Socket c = client) {
                            serve(c);
                        } catch (Exception e) {
                            // the peer went away
                        }
                    });
                    worker.setDaemon(true);
                    worker.start();
                } catch (IOException e) {
                    // closed
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    protected abstract void serve(Socket client) throws Exception;

    public int getPort() {
        return server.getLocalPort();
    }

    /** Connections accepted so far. */
    public int connectionCount() {
        return connections.get();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    /** Reads the header block after the request line, up to the empty line. */
    static String readHeaderBlock(InputStream in) {
        StringBuilder block = new StringBuilder();
        String line;
        while ((line = StreamUtil.readLine(in)) != null && !line.isEmpty()) {
            block.append(line).append("\r\n");
        }
        return block.toString();
    }

    static byte[] readBody(InputStream in, HttpHeaders headers) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        StreamUtil.copyStreamLimited(in, body, headers.getContentLength());
        return body.toByteArray();
    }

    static void answer(OutputStream out, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + bytes.length
                + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
        out.write(bytes);
        out.flush();
    }
}
