/*
 * Serves one client request. It parses the request head from the client stream, then either hands
 * the exchange to an HttpTunnel (https or CONNECT) or forwards it itself. Forwarding connects to
 * the origin, writes the request head and body, parses the response, relays it to the client and
 * closes the origin socket. socket, request, response and url are set during handleRequest and
 * used by the later steps, so handleRequest must run first. resolveUrl, connect and
 * describeRequest are the protected steps a subclass can replace.
 */
package unnamed;

import cn.com.telnotor.fwmob.FWMobException;
import cn.com.telnotor.fwmob.client.http.HttpMethod;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class ProxyHandler
{
    private final static String TAG = ProxyHandler.class.getSimpleName();

    protected CountingInputStream clientIn;
    protected CountingOutputStream clientOut;

    /**
     * Copied onto the request headers in handleRequest; both stay false unless a subclass sets
     * them first.
     */
    protected boolean compressed;
    protected boolean proxied;

    protected HttpSocket socket;
    protected RequestParser request;
    protected ResponseParser response;
    protected URL url;

    private long requestStartNanos;
    private long responseEndNanos;

    public ProxyHandler(InputStream clientIn, OutputStream clientOut)
    {
        this.clientIn = new CountingInputStream(clientIn);
        this.clientOut = new CountingOutputStream(clientOut);
    }

    public void handleRequest() throws FWMobException
    {
        // Reads the request line and headers right away, leaving clientIn positioned at the start
        // of the body.
        request = new RequestParser(clientIn);
        request.getHeaders().setProxied(proxied);
        request.getHeaders().setCompressed(compressed);

        url = request.getUrl();
        if (url == null) {
            throw new FWMobException("Can't parsing the request: " + request + ", the input stream is: " + clientIn);
        }

        // The tunnel calls back through ClientCloseListener, which runs closeSocket when it
        // finishes.
        if (url.getProtocol().startsWith("https") || request.getRequestLine().getMethod() == HttpMethod.CONNECT) {
            try {
                HttpTunnel tunnel = new HttpTunnel(request, clientOut);
                tunnel.start(new ClientCloseListener(this));
            } catch (Exception e) {
                throw new FWMobException(e);
            }
        } else {
            URL realUrl = resolveUrl(request);
            if (realUrl == null) {
                throw new FWMobException("Can't parsing the request: " + request);
            }
            Logger.info(TAG, "begin url: (" + url + "), real url: (" + realUrl + ")");
            forwardRequest(realUrl);
        }
    }

    protected void forwardRequest(URL realUrl) throws FWMobException
    {
        try {
            connect(realUrl);

            // By default this is the request line, headers and blank line as parsed, with the
            // headers as they stand after the flags above were set.
            socket.getOutputStream().write(describeRequest().getBytes());

            // A positive Content-Length copies exactly that many bytes. Without one, a chunked
            // body is relayed chunk by chunk. Otherwise only bytes already available are copied,
            // so an absent (-1) or zero length with nothing pending sends no body. A conflicting
            // length throws, which is wrapped below.
            long headerContentLength = request.getHeaders().getContentLength();
            if (headerContentLength > 0) {
                StreamUtil.copyStreamLimited(request.getBody(), socket.getOutputStream(), headerContentLength);

            } else if (request.getHeaders().isChunked()) {
                ChunkedRelay chunked = new ChunkedRelay(request.getBody(), socket.getOutputStream());
                chunked.relay();
            } else {
                if (request.getBody().available() > 0) {
                    StreamUtil.copyStream(request.getBody(), socket.getOutputStream());
                }
            }

            // Timing starts once the request is sent, so it covers the wait for the response and
            // its transfer.
            requestStartNanos = System.nanoTime();

            response = new ResponseParser(socket.getInputStream());

            // setHeader replaces the last Connection entry or appends one, so the client is always
            // told the connection will close.
            response.getHeaders().setHeaderValue(HeaderValue.CONNECTION_CLOSE);

            Logger.info(TAG, "request: (" + request + ")");
            Logger.info(TAG, "response: (" + response + ")");

            forwardResponse();

            responseEndNanos = System.nanoTime();

            // getInputBytes counts everything read from the origin through the current wrapper,
            // headers and body.
            AccessConfig.addStreamSize(responseEndNanos - requestStartNanos, socket.getInputBytes());

        } catch (Exception e) {
            // Once connected, the socket is closed, or returned to its pool, before the error goes
            // on to the retry.
            if (socket != null) {
                closeSocket();
            }
            throw new FWMobException(e);
        }

        // On success the origin socket is also closed, so this class never reuses it.
        closeSocket();
    }

    protected void forwardResponse() throws FWMobException
    {
        try {
            // The response head goes out before the body branch, so the client gets the headers
            // even if copying the body fails.
            clientOut.write(response.toString().getBytes());

            // A HEAD response has no body, whatever its headers announce.
            if (request.getRequestLine().getMethod() == HttpMethod.HEAD) {
                return;
            }
            // Chunked transfer is checked before Content-Length. Without either, the body is
            // copied until the origin ends the stream.
            if (response.getHeaders().isChunked()) {
                Logger.info(TAG, "====== Chunck block ====== : " + this.url);
                ChunkedRelay chunked = new ChunkedRelay(response.getBody(), clientOut);
                chunked.relay();

            } else {
                long responseContentLength = response.getHeaders().getContentLength();
                if (responseContentLength > 0) {
                    StreamUtil.copyStreamLimited(response.getBody(), clientOut, responseContentLength);
                } else {
                    StreamUtil.copyStream(response.getBody(), clientOut);
                }
            }
        } catch (Exception e) {
            Logger.info(TAG, "handlerResponseData ERROR. url:(" + url + "), request:(" + request + "), response: ("
                + response + ")", e);
            throw new FWMobException(e);
        }
    }

    protected void closeSocket()
    {
        // Safe to call more than once, because socket is null after the first call. It logs
        // "finish load" every time.
        try {
            if (socket != null) {
                socket.close();
                socket = null;
            }
        } catch (Exception e) {
            socket = null;
            Logger.debug(TAG, url + "::close socket error: " + e.getLocalizedMessage(), e);
        }

        Logger.debug(TAG, "finish load: " + url);
    }

    protected String describeRequest()
    {
        return request.toString();
    }

    /**
     * The default returns the URL parsed in handleRequest and ignores the parser argument.
     */
    protected URL resolveUrl(RequestParser request) throws FWMobException
    {
        return this.url;
    }

    protected void connect(URL realUrl) throws FWMobException
    {
        try {
            socket = new HttpSocket(realUrl);
        } catch (Exception e) {
            throw new FWMobException("Can't generate socket::", e);
        }
    }
}
