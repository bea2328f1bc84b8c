/*
 * Parses an HTTP request head from a byte stream: first the request line, then header lines up to
 * the first blank line or end of stream. The same stream is then left as the body, positioned just
 * after the head. getUrl turns the request target into an absolute URL, falling back to the Host
 * header when the target is not already absolute.
 */
package unnamed;

import cn.com.telnotor.fwmob.client.http.HttpMethod;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class RequestParser
{
    private final static String TAG = RequestParser.class.getSimpleName();

    private CountingInputStream reader;
    private RequestLine requestLine;
    private ProxyHeaders headers;
    private InputStream body;

    public RequestParser(CountingInputStream reader)
    {
        this.reader = reader;
        String startLine = StreamUtil.readLine(reader);
        parseRequestLine(startLine);

        StringBuilder builder = new StringBuilder();
        String line = null;

        while (true) {
            // Each line is re-terminated with CRLF because HttpHeaders splits its input on "\r\n".
            line = StreamUtil.readLine(reader);
            if (line == null) {
                break;
            }
            if (line.equals("")) {
                break;
            }
            builder.append(line + "\r\n");
        }

        parseHeaders(builder.toString());
        // The body is the same stream, so reading it continues straight after the blank line.
        body = this.reader;
    }

    public RequestLine getRequestLine()
    {
        return requestLine;
    }

    public ProxyHeaders getHeaders()
    {
        return headers;
    }

    protected void parseRequestLine(String startLine)
    {
        this.requestLine = RequestLine.parse(startLine);
    }

    protected void parseHeaders(String headersText)
    {
        this.headers = new ProxyHeaders(headersText);
    }

    public InputStream getBody()
    {
        return body;
    }

    public URL getUrl()
    {
        if (requestLine == null) {
            return null;
        }
        try {

            return new URL(requestLine.getUrl());
        } catch (Exception e) {
            Logger.warn(TAG, requestLine + "::startLine url error::" + e.getLocalizedMessage());
        }
        if (headers == null) {
            return null;
        }
        String hostString = headers.getHost();
        String requestURI = requestLine.getUrl();
        if (hostString == null) {
            return null;
        }
        URL retVal = null;
        String protocol = requestLine.getMethod() == HttpMethod.CONNECT ? "https" : "http";
        String url = null;
        if (hostString.length() <= 0) {
            if (requestURI.startsWith("/")) {
                requestURI = requestURI.substring(1);
            }
            url = protocol + "://" + requestURI;
        } else {
            url = protocol + "://" + hostString;
            if (!requestURI.startsWith("/")) {
                url += "/";
            }
            url += requestURI;
        }

        try {
            retVal = new URL(url);
        } catch (MalformedURLException e) {
            Logger.info(TAG, requestLine + "::getRequestUrl error::" + e.getLocalizedMessage(), e);
        }

        // Null when the built string is still not a valid URL.
        return retVal;
    }

    public String toString()
    {
        StringBuilder text = new StringBuilder();
        text.append(requestLine);
        text.append("\r\n");
        text.append(headers.toString());
        text.append("\r\n");
        return text.toString();
    }

    public String toFullRequest()
    {
        StringBuilder url = new StringBuilder();
        // Builds the request line from a freshly computed getUrl result instead of the raw target.
        url.append(requestLine.describe(getUrl()));
        url.append("\r\n");
        url.append(headers.toString());
        url.append("\r\n");
        return url.toString();
    }
}
