package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.LinkedHashSet;

import cn.com.telnotor.fwmob.FWMobException;
import cn.com.telnotor.fwmob.client.http.HttpMethod;
import stubs.EdgeNodeServer;

/** The HTTP rules the proxy rests on: parsing, chunked bodies, LZMA and header coding. */
public class HttpRulesTest {

    private static RequestParser parse(String request) {
        return new RequestParser(new CountingInputStream(new ByteArrayInputStream(request.getBytes())));
    }

    private static String relay(ChunkedRelay relay, ByteArrayOutputStream out) throws FWMobException {
        relay.relay();
        return out.toString();
    }

    @Test
    public void headersKeepContinuationsColonsAndRepeatedNames() {
        HttpHeaders headers = new HttpHeaders("Host: a.test:8080\r\nX-Long: one\r\n two\r\nAccept: a\r\n"
                + "Accept: b\r\nAccept: a\r\nContent-Length: 12\r\n");
        assertEquals("a.test:8080", headers.getHost());
        assertEquals("one two", headers.joinValues("x-long"));
        assertEquals("a, b", headers.joinValues("ACCEPT"));
        assertEquals(12, headers.getContentLength());
        assertTrue(headers.isKeepAlive());

        headers.setHeader("Accept", "c");
        assertEquals(new LinkedHashSet<String>(Arrays.asList("a", "b", "c")), headers.getValues("Accept"));
        headers.removeHeader("accept");
        assertEquals("a, b", headers.joinValues("Accept"));

        HttpHeaders none = new HttpHeaders("Connection: close\r\n");
        assertEquals(-1, none.getContentLength());
        assertFalse(none.isKeepAlive());
        none.setHeaderValue(HeaderValue.KEEP_ALIVE);
        assertTrue(none.isKeepAlive());
    }

    @Test
    public void requestLinesGiveTheUrlInEachForm() throws Exception {
        RequestParser absolute = parse("GET http://h.test:8080/p?q=1 HTTP/1.1\r\nHost: h.test:8080\r\n\r\nBODY");
        assertEquals(new URL("http://h.test:8080/p?q=1"), absolute.getUrl());
        assertEquals("GET /p?q=1 HTTP/1.1", absolute.getRequestLine().toString());
        assertTrue(absolute.toFullRequest().startsWith("GET http://h.test:8080/p?q=1 HTTP/1.1\r\nHost: h.test:8080\r\n"));
        assertEquals("BODY", new String(TestSupport.readAll(absolute.getBody())));

        RequestParser hostForm = parse("POST /form HTTP/1.0\r\nHost: h.test\r\n\r\n");
        assertEquals(HttpMethod.POST, hostForm.getRequestLine().getMethod());
        assertEquals(new URL("http://h.test/form"), hostForm.getUrl());
        assertEquals("POST /form HTTP/1.0\r\nHost: h.test\r\n\r\n", hostForm.toString());

        URL connect = parse("CONNECT h.test:443 HTTP/1.1\r\n\r\n").getUrl();
        assertEquals("https", connect.getProtocol());
        assertEquals("h.test", connect.getHost());
        assertEquals(443, connect.getPort());

        assertEquals("GET /a/http/b/c HTTP/1.1", parse("GET /a/http/b/c HTTP/1.1\r\n\r\n").getRequestLine().toString());
        assertEquals("GET / HTTP/1.0", RequestLine.parse("not a request").toString());
        assertNull(RequestLine.parse("  "));
        // A connection that sends no request line still logs.
        assertEquals("null\r\n\r\n", parse("\r\n").toString());
    }

    @Test
    public void statusLinesParseOrFail() throws Exception {
        StatusLine line = StatusLine.parse("HTTP/1.1 404 Not Found Here");
        assertEquals(404, line.getStatusCode());
        assertEquals("HTTP/1.1 404 Not Found Here", line.toString());
        assertEquals("HTTP/1.0 200 OK", StatusLine.parse("HTTP/1.0 200 OK").toString());
        assertNull(StatusLine.parse("HTTP/1.1"));
        try {
            StatusLine.parse("HTTP/1.1 abc OK");
            fail();
        } catch (FWMobException expected) {
        }
    }

    @Test
    public void chunkedRelayKeepsTheFramingOrPassesABadLineOn() throws Exception {
        String body = "5 ext\r\nhello\r\n6\r\n world\r\n0\r\n\r\n";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertEquals(body, relay(new ChunkedRelay(new ByteArrayInputStream(body.getBytes()), out), out));

        out = new ByteArrayOutputStream();
        assertEquals("zz\r\n\r\n", relay(new ChunkedRelay(new ByteArrayInputStream("zz\r\nrest".getBytes()), out), out));
    }

    @Test
    public void lzmaChunksAreDecodedIntoAValidChunkedBody() throws Exception {
        String first = "abcdefghijklmnopqrstuvwxyz";
        String second = "0123456789";
        ByteArrayOutputStream in = new ByteArrayOutputStream();
        for (String piece : new String[] { first, second }) {
            byte[] data = EdgeNodeServer.lzma(piece.getBytes());
            in.write((Integer.toHexString(data.length) + "\r\n").getBytes());
            in.write(data);
            in.write("\r\n".getBytes());
        }
        in.write("0\r\n\r\n".getBytes());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String decoded = relay(new ChunkDecodingCopier(new ByteArrayInputStream(in.toByteArray()), out), out);
        assertEquals("1a\r\n" + first + "\r\na\r\n" + second + "\r\n0\r\n\r\n", decoded);
    }

    @Test
    public void lzmaStreamReadsItsSizeAndFailsWhenShort() throws Exception {
        byte[] data = "an lzma body that is long enough".getBytes();
        LzmaInputStream lzma = new LzmaInputStream(new ByteArrayInputStream(EdgeNodeServer.lzma(data)));
        assertEquals(data.length, lzma.getSize());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        lzma.decodeTo(out);
        assertArrayEquals(data, out.toByteArray());

        for (byte[] shortStream : new byte[][] { new byte[3], new byte[9] }) {
            try {
                new LzmaInputStream(new ByteArrayInputStream(shortStream));
                fail();
            } catch (FWMobException expected) {
            }
        }
    }

    @Test
    public void headersAreCodedByTheCaseRuleOfEachTypeAndDecodedBack() {
        String plain = "Accept-Language: zh-CN\r\nACCEPT-LANGUAGE: ZH-CN\r\nX-Custom: h\r\n";
        ProxyHeaders lower = new ProxyHeaders(plain);
        lower.setProxied(true);
        // M: the lower-case tables, whatever the case; a value that looks like a code is escaped.
        assertEquals("FWO:M\r\nd:d\r\nd:d\r\nX-Custom:\u0002h\r\n", lower.toString());

        ProxyHeaders exact = new ProxyHeaders(plain);
        exact.setProxied(true);
        exact.setCompressed(true);
        String coded = exact.toString();
        assertEquals("FWO:m\r\nd:d\r\nACCEPT-LANGUAGE:ZH-CN\r\nX-Custom:\u0002h\r\n", coded);

        CodedHttpHeaders decoded = new CodedHttpHeaders(coded);
        assertTrue(decoded.isProxied());
        assertTrue(decoded.isCompressed());
        assertEquals(new LinkedHashSet<String>(Arrays.asList("zh-CN", "ZH-CN")), decoded.getValues("Accept-Language"));
        assertEquals("h", decoded.joinValues("X-Custom"));

        ProxyHeaders none = new ProxyHeaders(plain);
        assertEquals("Accept-Language: zh-CN\r\nACCEPT-LANGUAGE: ZH-CN\r\nX-Custom: h\r\n", none.toString());
        assertFalse(new CodedHttpHeaders(none.toString()).isProxied());

        // An FWO line without a valid type leaves the block plain.
        CodedHttpHeaders unknown = new CodedHttpHeaders("FWO:x\r\nAccept: a\r\n");
        assertFalse(unknown.isProxied());
        assertEquals("a", unknown.joinValues("Accept"));
    }

    @Test
    public void applyProxyAddsTheStatHeaderOrDropsTheCoding() {
        ProxyHeaders headers = new ProxyHeaders("Host: a.test\r\nProxy-Connection: keep-alive\r\n");
        headers.setProxied(true);
        headers.applyProxy(true, "http://a.test/");
        assertEquals(AccessConfig.buildStatHeader("http://a.test/"), headers.joinValues("FWCI"));
        assertEquals("keep-alive", headers.joinValues("Connection"));
        assertEquals("", headers.joinValues("Proxy-Connection"));
        assertTrue(headers.isProxied());

        headers.applyProxy(false, "http://a.test/");
        assertFalse(headers.isProxied());
    }
}
