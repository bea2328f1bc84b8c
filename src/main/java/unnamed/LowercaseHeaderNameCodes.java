/*
 * Builds the all-lowercase form of the header-name table, pairing each lowercased name with the
 * code its mixed-case form has at the same position. The lowercase keys let a caller that
 * lowercases a header name before lookup find a code, which exact matching in the mixed-case table
 * would miss. Insertion order is kept by LinkedHashMap. Two source names differ only in case and
 * so collapse to one key here, which leaves 108 entries from 109 put calls.
 */
package unnamed;

import java.util.LinkedHashMap;

/**
 * The keys are compared exactly, so a lookup with any uppercase letter finds nothing here.
 */
final class LowercaseHeaderNameCodes extends LinkedHashMap<String, String> {

  /**
   * The codes run "a" to "aU" in the same order and from the same position rule as the mixed-case
   * table.
   */
  LowercaseHeaderNameCodes() {
    put("accept", "a");
    put("accept-charset", "b");
    put("accept-encoding", "c");
    put("accept-language", "d");
    put("accept-ranges", "e");
    put("authorization", "f");
    put("cache-control", "g");
    put("connection", "h");
    put("cookie", "i");
    put("content-length", "j");
    put("content-type", "k");
    put("date", "l");
    put("expect", "m");
    put("from", "n");
    put("host", "o");
    put("if-match", "p");
    put("if-modified-since", "q");
    put("if-none-match", "r");
    put("if-range", "s");
    put("if-unmodified-since", "t");
    put("max-forwards", "u");
    put("pragma", "v");
    put("proxy-authorization", "w");
    put("range", "x");
    put("referer", "y");
    put("te", "z");
    put("upgrade", "A");
    put("user-agent", "B");
    put("via", "C");
    put("warning", "D");
    put("accept-patch", "E");
    put("age", "F");
    put("allow", "G");
    put("accept-datetime", "H");
    put("content-encoding", "I");
    put("content-language", "J");
    put("content-location", "K");
    put("content-disposition", "L");
    put("content-md5", "M");
    put("content-range", "N");
    put("etag", "O");
    put("expires", "P");
    put("last-modified", "Q");
    put("link", "R");
    put("location", "S");
    put("p3p", "T");
    put("proxy-authenticate", "U");
    put("refresh", "V");
    put("retry-after", "W");
    put("server", "X");
    put("set-cookie", "Y");
    put("trailer", "Z");
    put("transfer-encoding", "0");
    put("vary", "1");
    put("www-authenticate", "2");
    put("access-control-allow-origin", "3");
    put("strict-transport-security", "4");
    put("origin", "5");
    put("public-key-pins", "6");
    put("status", "7");
    put("x-frame-options", "8");
    // The first put of this key stores "9" and fixes the key's iteration position just after
    // "x-frame-options".
    put("x-http-method-override", "9");
    put("content-security-policy", "aa");
    put("x-xss-protection", "ab");
    put("x-content-type-options", "ac");
    put("x-requested-with", "ad");
    put("x-forwarded-for", "ae");
    put("x-forwarded-proto", "af");
    put("x-powered-by", "ag");
    put("dnt", "ah");
    put("x-forwarded-host", "ai");
    put("front-end-https", "aj");
    // This is the same key as above; LinkedHashMap replaces the stored value with "ak" but keeps
    // the first insertion position, so after construction no key maps to "9".
    put("x-http-method-override", "ak");
    put("x-att-deviceid", "al");
    put("x-wap-profile", "am");
    put("proxy-connection", "an");
    put("x-uidh", "ao");
    put("x-csrf-token", "ap");
    put("x-content-security-policy", "aq");
    put("x-webkit-csp", "ar");
    put("x-ua-compatible", "as");
    put("x-content-duration", "at");
    put("x-rs", "au");
    put("fwci", "av");
    put("fwsi", "aw");
    put("fw-via", "ax");
    put("maa-cache", "ay");
    put("access-control-allow-credentials", "az");
    put("load-balancing", "aA");
    put("x-cache-status", "aB");
    put("x-ms-blob-type", "aC");
    put("x-ms-lease-status", "aD");
    put("x-ms-request-id", "aE");
    put("x-ms-version", "aF");
    put("last-event-id", "aG");
    put("access-control-request-method", "aH");
    put("access-control-request-headers", "aI");
    put("access-control-allow-methods", "aJ");
    put("access-control-allow-headers", "aK");
    put("access-control-expose-headers", "aL");
    put("access-control-max-age", "aM");
    put("cf-cache-status", "aN");
    put("x-cache", "aO");
    put("x-firefox-spdy", "aP");
    put("x-swift-cachetime", "aQ");
    put("x-swift-savetime", "aR");
    put("powered-by-chinacache", "aS");
    put("cc_cache", "aT");
    // The last put call yields code "aU", as in the mixed-case table, but the map's size is 108
    // because of the repeated key.
    put("keep-alive", "aU");
  }
}
