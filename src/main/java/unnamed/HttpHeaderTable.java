/*
 * Maps short codes to full HTTP header names, filled in the constructor; LinkedHashMap keeps
 * insertion order. The first 62 names take single-character codes a–z, A–Z, then 0–9. The
 * remaining 47 names take two-character codes that start with 'a', 109 entries in all. Because the
 * map is mutable, any code that holds the shared instance can change it.
 */
package unnamed;

import java.util.LinkedHashMap;

final class HttpHeaderTable extends LinkedHashMap<String, String> {
    /**
     * Keys are case-sensitive strings: "a" is Accept while "A" is Upgrade, and "aA" is a different
     * code from "aa". For example, decoding "j" yields Content-Length.
     */
    HttpHeaderTable() {
        put("a", "Accept");
        put("b", "Accept-Charset");
        put("c", "Accept-Encoding");
        put("d", "Accept-Language");
        put("e", "Accept-Ranges");
        put("f", "Authorization");
        put("g", "Cache-Control");
        put("h", "Connection");
        put("i", "Cookie");
        put("j", "Content-Length");
        put("k", "Content-Type");
        put("l", "Date");
        put("m", "Expect");
        put("n", "From");
        put("o", "Host");
        put("p", "If-Match");
        put("q", "If-Modified-Since");
        put("r", "If-None-Match");
        put("s", "If-Range");
        put("t", "If-Unmodified-Since");
        put("u", "Max-Forwards");
        put("v", "Pragma");
        put("w", "Proxy-Authorization");
        put("x", "Range");
        put("y", "Referer");
        put("z", "TE");
        put("A", "Upgrade");
        put("B", "User-Agent");
        put("C", "Via");
        put("D", "Warning");
        put("E", "Accept-Patch");
        put("F", "Age");
        put("G", "Allow");
        put("H", "Accept-Datetime");
        put("I", "Content-Encoding");
        put("J", "Content-Language");
        put("K", "Content-Location");
        put("L", "Content-Disposition");
        put("M", "Content-MD5");
        put("N", "Content-Range");
        put("O", "ETag");
        put("P", "Expires");
        put("Q", "Last-Modified");
        put("R", "Link");
        put("S", "Location");
        put("T", "P3P");
        put("U", "Proxy-Authenticate");
        put("V", "Refresh");
        put("W", "Retry-After");
        put("X", "Server");
        put("Y", "Set-Cookie");
        put("Z", "Trailer");
        put("0", "Transfer-Encoding");
        put("1", "Vary");
        put("2", "WWW-Authenticate");
        put("3", "Access-Control-Allow-Origin");
        put("4", "Strict-Transport-Security");
        put("5", "Origin");
        put("6", "Public-Key-Pins");
        put("7", "Status");
        put("8", "X-Frame-Options");
        // "9" and "ak" hold names that differ only in letter case; they stay as two separate
        // entries.
        put("9", "X-HTTP-Method-Override");
        // Single characters run out at "9", so from here each code is 'a' followed by a second
        // character, starting with a–z.
        put("aa", "Content-Security-Policy");
        put("ab", "X-XSS-Protection");
        put("ac", "X-Content-Type-Options");
        put("ad", "X-Requested-With");
        put("ae", "X-Forwarded-For");
        put("af", "X-Forwarded-Proto");
        put("ag", "X-Powered-By");
        put("ah", "DNT");
        put("ai", "X-Forwarded-Host");
        put("aj", "Front-End-Https");
        put("ak", "X-Http-Method-Override");
        put("al", "X-ATT-DeviceId");
        put("am", "X-Wap-Profile");
        put("an", "Proxy-Connection");
        put("ao", "X-UIDH");
        put("ap", "X-Csrf-Token");
        put("aq", "X-Content-Security-Policy");
        put("ar", "X-WebKit-CSP");
        put("as", "X-UA-Compatible");
        put("at", "X-Content-Duration");
        put("au", "X-RS");
        put("av", "FWCI");
        put("aw", "FWSI");
        put("ax", "Fw-Via");
        put("ay", "Maa-Cache");
        put("az", "Access-Control-Allow-Credentials");
        // After "az" the second character continues with uppercase letters; the table ends at
        // "aU".
        put("aA", "Load-Balancing");
        put("aB", "X-Cache-Status");
        put("aC", "x-ms-blob-type");
        put("aD", "x-ms-lease-status");
        put("aE", "x-ms-request-id");
        put("aF", "x-ms-version");
        put("aG", "Last-Event-ID");
        put("aH", "Access-Control-Request-Method");
        put("aI", "Access-Control-Request-Headers");
        put("aJ", "Access-Control-Allow-Methods");
        put("aK", "Access-Control-Allow-Headers");
        put("aL", "Access-Control-Expose-Headers");
        put("aM", "Access-Control-Max-Age");
        put("aN", "CF-Cache-Status");
        put("aO", "X-Cache");
        put("aP", "X-Firefox-Spdy");
        put("aQ", "x-swift-cachetime");
        put("aR", "x-swift-savetime");
        put("aS", "Powered-By-ChinaCache");
        put("aT", "CC_CACHE");
        put("aU", "Keep-Alive");
    }

}
