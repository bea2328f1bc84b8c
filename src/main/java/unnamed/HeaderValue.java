/*
 * Known header values, each bound to the header it belongs to, so one constant is enough both to
 * test a header with HttpHeaders.hasHeaderValue and to write it with setHeaderValue.
 */
package unnamed;

public enum HeaderValue
{
    KEEP_ALIVE(HeaderName.CONNECTION, "keep-alive"),
    CONNECTION_CLOSE(HeaderName.CONNECTION, "close"),
    CHRUNKED(HeaderName.TRANSFER_ENCODING, "chunked"),

    LZMA(HeaderName.FWSI, "LZMA"),
    HIT(HeaderName.FWH, "1"),
    ACCEPT_ENCODING_GZIP(HeaderName.ACCEPT_ENCODING, "gzip, deflate");

    private HeaderName header;
    private String value;

    HeaderValue(HeaderName header, String val)
    {
        this.header = header;
        this.value = val;
    }

    public HeaderName getHeader()
    {
        return this.header;
    }

    public String getValue()
    {
        return value;
    }

    /**
     * Gives the line without a trailing CRLF; LZMA gives "FWSI: LZMA".
     */
    public String toHeaderLine()
    {
        return header.getValue() + ": " + value;
    }

    @Override
    public String toString()
    {
        return value;
    }
}
