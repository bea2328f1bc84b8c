package stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import SevenZip.Compression.LZMA.Encoder;
import unnamed.CodedHttpHeaders;
import unnamed.ProxyHeaders;
import unnamed.StreamUtil;

/**
 * Test stand-in for the CDN edge node. Reads a request whose headers may be dictionary-coded
 * (decoded with CodedHttpHeaders), fetches it from the origin named by its absolute URL or Host, and
 * answers with the origin's status and headers, coded the way the request's were, plus FWH: 1 and
 * FWSI: LZMA, and the body LZMA-compressed: whole with Content-Length, or one LZMA stream per chunk
 * when the origin answered chunked. A connection whose request keeps it alive serves further
 * requests.
 */
public class EdgeNodeServer extends StubServer {

    public EdgeNodeServer(int port) throws IOException {
        super(port);
    }

    @Override
    protected void serve(Socket client) throws Exception {
        InputStream in = client.getInputStream();
        OutputStream out = client.getOutputStream();
        String requestLine;
        while ((requestLine = StreamUtil.readLine(in)) != null && !requestLine.isEmpty()) {
            String block = readHeaderBlock(in);
            CodedHttpHeaders headers = new CodedHttpHeaders(block);
            byte[] body = readBody(in, headers);
            String coding = block.startsWith("FWO:") ? block.substring(4, block.indexOf("\r\n")).trim() : "N";

            String[] parts = requestLine.split(" ");
            URL url = new URL(parts[1].startsWith("http") ? parts[1] : "http://" + headers.getHost() + parts[1]);
            HttpURLConnection origin = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
            origin.setRequestMethod(parts[0]);
            for (String line : headers.toString().split("\r\n")) {
                int colon = line.indexOf(": ");
                if (colon > 0 && !line.startsWith("FWO")) {
                    origin.addRequestProperty(line.substring(0, colon), line.substring(colon + 2));
                }
            }
            if (body.length > 0) {
                origin.setDoOutput(true);
                origin.getOutputStream().write(body);
            }
            respond(origin, coding, out);
            if (!headers.isKeepAlive()) {
                return;
            }
        }
    }

    private void respond(HttpURLConnection origin, String coding, OutputStream out) throws IOException {
        int status = origin.getResponseCode();
        InputStream originBody = status >= 400 ? origin.getErrorStream() : origin.getInputStream();
        boolean chunked = "chunked".equalsIgnoreCase(origin.getHeaderField("Transfer-Encoding"));

        StringBuilder plain = new StringBuilder();
        for (Map.Entry<String, List<String>> header : origin.getHeaderFields().entrySet()) {
            String name = header.getKey();
            if (name == null || name.equalsIgnoreCase("Transfer-Encoding") || name.equalsIgnoreCase("Content-Length")
                    || name.equalsIgnoreCase("Connection")) {
                continue;
            }
            for (String value : header.getValue()) {
                plain.append(name).append(": ").append(value).append("\r\n");
            }
        }
        plain.append("FWH: 1\r\nFWSI: LZMA\r\n");

        byte[] whole = null;
        if (chunked) {
            plain.append("Transfer-Encoding: chunked\r\n");
        } else {
            whole = lzma(readAll(originBody));
            plain.append("Content-Length: ").append(whole.length).append("\r\n");
        }
        ProxyHeaders coded = new ProxyHeaders(plain.toString());
        coded.setProxied(!coding.equals("N"));
        coded.setCompressed(coding.equals("m"));

        out.write(("HTTP/1.1 " + status + " " + origin.getResponseMessage() + "\r\n" + coded + "\r\n").getBytes("UTF-8"));
        if (chunked) {
            byte[] buffer = new byte[8192];
            int n;
            while (originBody != null && (n = originBody.read(buffer)) > 0) {
                byte[] data = lzma(Arrays.copyOf(buffer, n));
                out.write((Integer.toHexString(data.length) + "\r\n").getBytes("UTF-8"));
                out.write(data);
                out.write("\r\n".getBytes("UTF-8"));
            }
            out.write("0\r\n\r\n".getBytes("UTF-8"));
        } else {
            out.write(whole);
        }
        out.flush();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        if (in != null) {
            StreamUtil.copyStream(in, all);
        }
        return all.toByteArray();
    }

    /** 5 property bytes, the size as 8 bytes little-endian, then the compressed data. */
    public static byte[] lzma(byte[] data) throws IOException {
        Encoder encoder = new Encoder();
        encoder.SetDictionarySize(1 << 16);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        encoder.WriteCoderProperties(out);
        for (int i = 0; i < 8; i++) {
            out.write((int) ((long) data.length >>> (8 * i)) & 0xff);
        }
        encoder.Code(new ByteArrayInputStream(data), out, -1, -1, null);
        return out.toByteArray();
    }
}
