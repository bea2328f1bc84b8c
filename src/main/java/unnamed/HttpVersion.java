/*
 * HTTP version tokens whose toString gives the text as written on a request or status line, such
 * as "HTTP/1.1".
 */
package unnamed;

public enum HttpVersion
{
    V10("HTTP/1.0"),
    V11("HTTP/1.1");

    private String value;

    HttpVersion(String v)
    {
        this.value = v;
    }

    @Override
    public String toString()
    {
        return value;
    }

}
