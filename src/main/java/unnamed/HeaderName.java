/*
 * Names of the HTTP headers this code reads or writes, each holding its exact header text. Because
 * toString returns that text, a constant can be concatenated straight into a header line or used
 * as a lookup name.
 */
package unnamed;

public enum HeaderName
{
    CONTENT_ENCODING("Content-Encoding"),
    CONTENT_TYPE("Content-Type"),
    TRANSFER_ENCODING("Transfer-Encoding"),
    CONTENT_LENGTH("Content-Length"),
    FWO("FWO"),
    CONNECTION("Connection"),
    PROXY_CONNECTION("Proxy-Connection"),
    FWSI("FWSI"),
    FWH("FWH"),
    HOST("Host"),
    FWCI("FWCI"),
    ACCEPT_ENCODING("Accept-Encoding");

    private String value;

    HeaderName(String name)
    {
        this.value = name;
    }

    public String getValue()
    {
        return value;
    }

    @Override
    public String toString()
    {
        return value;
    }
}
