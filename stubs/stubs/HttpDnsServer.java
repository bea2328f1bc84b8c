package stubs;

import java.io.InputStream;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.Map;

import unnamed.StreamUtil;

/**
 * Test stand-in for the HTTP DNS servers of ServerAddresses.serverIps: answers GET /d?dn=name with
 * the zone's address for the name, an empty body for a name it lacks.
 */
public class HttpDnsServer extends StubServer {
    private final Map<String, String> zone;

    public HttpDnsServer(int port, Map<String, String> zone) throws Exception {
        super(port);
        this.zone = zone;
    }

    @Override
    protected void serve(Socket client) throws Exception {
        InputStream in = client.getInputStream();
        String requestLine = StreamUtil.readLine(in);
        readHeaderBlock(in);
        String target = requestLine.split(" ")[1];
        int at = target.indexOf("dn=");
        String name = at < 0 ? "" : URLDecoder.decode(target.substring(at + 3), "UTF-8");
        String address = zone.get(name);
        answer(client.getOutputStream(), address == null ? "" : address);
    }
}
