/*
 * Holds an ordered list of header name and value entries, parsed from CRLF-separated text or built
 * up by add and set calls. Lookups collect every entry with a given name, in order. The typed
 * checks (chunked, LZMA, keep-alive, cache hit, length) all go through hasValue or joinValues.
 * toString writes the entries back in list order, so parsing and printing keep the header order.
 */
package unnamed;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpHeaders
{
    private final static String TAG = HttpHeaders.class.getSimpleName();

    protected List<HeaderEntry> headers = new ArrayList<HeaderEntry>();

    public HttpHeaders(String text)
    {
        parseHeaders(text);
    }

    protected HttpHeaders()
    {
    }

    /*
     * Header A1: A1, A2
     * Header: A1
     *  A2
     */
    protected void parseHeaders(String text)
    {
        // A null text leaves the list empty rather than failing.
        if (text == null) {
            return;
        }

        try {
            String[] lines = text.split("\r\n");
            String name = null;
            String value = null;
            for (String line : lines) {
                // Each header is held in name and value until a later line arrives, because a
                // following colon-free line may still extend its value. "Content-Length: 12"
                // splits into two parts, giving "Content-Length" and "12".
                String[] args = line.split(":");
                if (args.length == 2) {
                    if (null != name && null != value) {
                        addHeader(name, value);
                    }
                    name = args[0].trim();
                    value = args[1].trim();
                } else if (args.length == 1) {
                    String tmp = args[0].trim();
                    if (name != null && value != null) {
                        addHeader(name, value + " " + tmp);
                        name = null;
                        value = null;
                    }
                } else if (args.length > 2) {
                    if (null != name && null != value) {
                        addHeader(name, value);
                    }
                    name = args[0].trim();
                    // Keeps everything after the first colon, so "Host: example.com:8080" gives
                    // the value "example.com:8080".
                    value = line.substring(line.indexOf(":") + ":".length()).trim();
                } else {
                    if (name != null && value != null) {
                        addHeader(name, value);
                        name = null;
                        value = null;
                    }
                    Logger.error(TAG, "Invalid header: " + line);
                }
            }
            // Flushes the last header, which no following line has completed.
            if (name != null && value != null) {
                addHeader(name, value);
            }
        } catch (Exception e) {
            Logger.info(TAG, "headers: " + text, e);
        }
    }

    /**
     * LinkedHashSet keeps values in first-seen order and stores a repeated value once. When the
     * name is absent the set is empty, not null.
     */
    public Set<String> getValues(String name)
    {
        Set<String> values = new LinkedHashSet<String>();
        for (HeaderEntry header : headers) {
            if (header.hasName(name)) {
                values.add(header.getValue());
            }

        }
        return values;
    }

    public String getValue(HeaderName h)
    {
        return joinValues(h.getValue());
    }

    /**
     * Gives an empty string when the header is absent. Values "gzip" and "br" give "gzip, br".
     */
    public String joinValues(String name)
    {
        Set<String> values = getValues(name);
        if (values == null) {
            return null;
        }

        StringBuilder value = new StringBuilder();
        for (String v : values) {
            if (value.length() > 0) {
                value.append(", ");
            }
            value.append(v);
        }
        return value.toString();
    }

    public boolean hasHeaderValue(HeaderName header, HeaderValue value)
    {
        if (header == null || value == null) {
            return false;
        }
        return hasValue(header.getValue(), value.getValue());
    }

    /**
     * Compares each stored value as a whole and ignoring case, so one entry holding "keep-alive,
     * close" does not match "close".
     */
    public boolean hasValue(String name, String value)
    {
        if (StringUtil.isEmpty(name) || StringUtil.isEmpty(value)) {
            return false;
        }

        Set<String> values = getValues(name);
        if (values == null) {
            return false;
        }

        for (String v : values) {
            if (v.equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    protected void addHeader(String name, String value)
    {
        HeaderEntry entry = new HeaderEntry(name, value);
        headers.add(entry);
    }

    public void removeHeader(String name)
    {
        HeaderEntry remove = null;
        // Scans from the end and removes only the last entry with the name; earlier duplicates
        // stay.
        for (int index = headers.size(); index > 0; index--) {
            HeaderEntry entry = headers.get(index - 1);
            if (entry.hasName(name)) {
                remove = entry;
                break;
            }
        }
        if (remove != null) {
            headers.remove(remove);
        }
    }

    public void setHeader(String name, String value)
    {
        boolean set = false;
        // Updates only the last entry with the name, leaving earlier duplicates unchanged. When
        // there is no such entry, a new one is appended at the end.
        for (int index = headers.size(); index > 0; index--) {
            HeaderEntry entry = headers.get(index - 1);
            if (entry.hasName(name)) {
                set = true;
                entry.setValue(value);
                break;
            }
        }
        if (!set) {
            addHeader(name, value);
        }
    }

    public void setHeaderValue(HeaderValue header)
    {
        setHeader(header.getHeader().getValue(), header.getValue());
    }

    public boolean isChunked()
    {
        return hasHeaderValue(HeaderName.TRANSFER_ENCODING, HeaderValue.CHRUNKED);
    }

    public boolean isLzmaEncoded()
    {
        return hasHeaderValue(HeaderName.FWSI, HeaderValue.LZMA);
    }

    public boolean isKeepAlive()
    {
        // An absent Connection header counts as keep-alive; only the value "close" gives false.
        return !hasHeaderValue(HeaderName.CONNECTION, HeaderValue.CONNECTION_CLOSE);
    }

    public String getHost()
    {
        return getValue(HeaderName.HOST);
    }

    public boolean isMiss()
    {
        // Anything other than an FWH value of "1", including an absent header, counts as a miss.
        return !hasHeaderValue(HeaderName.FWH, HeaderValue.HIT);
    }

    /**
     * Returns -1 when absent. Repeated headers with the same value count once, and differing ones
     * throw NumberFormatException. Non-digits are stripped; a value with no digits gives 0.
     */
    public long getContentLength()
    {
        String clen = joinValues(HeaderName.CONTENT_LENGTH.getValue());
        if (StringUtil.isEmpty(clen)) {
            return -1;
        }
        if (getValues(HeaderName.CONTENT_LENGTH.getValue()).size() > 1) {
            throw new NumberFormatException("Conflicting Content-Length: " + clen);
        }

        // "1,024" becomes 1024. A digit run beyond Long.MAX_VALUE still makes Long.valueOf throw
        // NumberFormatException.
        Pattern p = Pattern.compile("[^0-9]");
        Matcher m = p.matcher(clen);
        clen = m.replaceAll("").trim();
        if (!TextUtils.isEmpty(clen)) {
            return Long.valueOf(clen);
        } else {
            return 0;
        }
    }

    public String toString()
    {
        // Emits one "Name: value\r\n" line per entry, but no closing blank line; callers such as
        // RequestParser.toString append it.
        StringBuilder text = new StringBuilder();
        for (HeaderEntry h : headers) {
            text.append(h.getName());
            text.append(": ");
            text.append(h.getValue());
            text.append("\r\n");
        }
        return text.toString();
    }
}
