package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import cn.com.telnotor.fwmob.FWMobService;

/** Helpers shared by the tests: the device's network, an origin web server and plain clients. */
final class TestSupport {

    /** Makes the Robolectric device's active network a connected one of the given type. */
    static void network(Context context, int type, int subtype, String typeName) {
        // A connected, available network of the given type and subtype; the last argument is the
        // coarse state it reports.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true,
                NetworkInfo.State.CONNECTED);
        // newInstance takes no type name, so it is set straight on the NetworkInfo field.
        ReflectionHelpers.setField(info, "mTypeName", typeName);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    /**
     * An origin on 127.0.0.1: /echo answers the method, the request headers and the body;
     * /chunked answers a chunked body of several pieces; /empty answers no body; anything else
     * answers "hello".
     */
    static HttpServer origin() throws Exception {
        // Port 0 lets the system pick a free port, which callers read from getAddress(); backlog 0
        // takes the default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body;
            if (path.equals("/echo")) {
                StringBuilder sb = new StringBuilder(exchange.getRequestMethod()).append('\n');
                for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet()) {
                    sb.append(h.getKey()).append(": ").append(String.join(",", h.getValue())).append('\n');
                }
                sb.append(new String(readAll(exchange.getRequestBody()), "UTF-8"));
                body = sb.toString().getBytes("UTF-8");
            } else if (path.equals("/empty")) {
                // A length of -1 tells HttpServer there is no body at all.
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
                return;
            } else if (path.equals("/chunked")) {
                // A length of 0 makes HttpServer send the body chunked; each flush sends the
                // pieces written so far as their own chunk.
                exchange.sendResponseHeaders(200, 0);
                OutputStream out = exchange.getResponseBody();
                for (int i = 0; i < 5; i++) {
                    out.write(chunkPiece(i).getBytes("UTF-8"));
                    out.flush();
                }
                out.close();
                return;
            } else {
                body = "hello".getBytes("UTF-8");
            }
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    /**
     * Both the server and chunkedBody build on this, so the expected text always matches what is
     * sent. Each piece is 29 characters, e.g. "piece-0-0123456789abcdefghij\n", so five pieces
     * make 145.
     */
    static String chunkPiece(int i) {
        return "piece-" + i + "-0123456789abcdefghij\n";
    }

    /**
     * The count must stay equal to the loop count in /chunked.
     */
    static String chunkedBody() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            sb.append(chunkPiece(i));
        }
        return sb.toString();
    }

    /** GET or POST through the local proxy with HttpURLConnection; returns the body. */
    static String viaProxy(String url, String postBody) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection(FWMobService.getHttpProxy());
        if (postBody != null) {
            // Must come before getOutputStream, which throws otherwise.
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.getOutputStream().write(postBody.getBytes("UTF-8"));
        }
        try {
            return new String(readAll(conn.getInputStream()), "UTF-8");
        } finally {
            // Runs even when getInputStream throws, as it does for an error status.
            conn.disconnect();
        }
    }

    /** Writes a raw request to the local proxy and reads the whole answer until it closes. */
    static String raw(String request) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", FWMobService.getPort())) {
            // readAll waits for the proxy to close the socket, so a proxy that never closes fails
            // the test after 20 s instead of hanging it.
            socket.setSoTimeout(20000);
            socket.getOutputStream().write(request.getBytes("UTF-8"));
            return new String(readAll(socket.getInputStream()), "UTF-8");
        }
    }

    static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StreamUtil.copyStream(in, out);
        return out.toByteArray();
    }

    /** Runs the main looper until the condition holds, for at most 15 s. */
    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            // Checked only after a failed condition, so a condition met on the last try still
            // passes.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in time");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Drains tasks posted while the last condition check ran.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The record lines of the statistics files in a folder, oldest file first. */
    static List<String> lines(File dir) throws Exception {
        List<String> lines = new ArrayList<String>();
        File[] files = dir.listFiles();
        // Sorted by name, since listFiles promises no order. A missing folder gives null and fails
        // here.
        Arrays.sort(files);
        for (File f : files) {
            if (f.getName().endsWith("stats")) {
                for (String line : new String(Files.readAllBytes(f.toPath()), "UTF-8").split("\n")) {
                    // split drops trailing empty strings, but an empty file still yields one "".
                    if (!line.isEmpty()) {
                        lines.add(line);
                    }
                }
            }
        }
        return lines;
    }
}
