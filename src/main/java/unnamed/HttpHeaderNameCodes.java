/*
 * Builds a fixed table that maps HTTP header names, matched exactly and case-sensitively, to short
 * codes. Each code follows from the entry's insertion position: positions 0 to 61 take one symbol
 * from the order a–z, A–Z, 0–9. Later positions take two symbols from that same order, starting at
 * "aa". Because the map is a LinkedHashMap, iterating it returns entries in that same position
 * order, so codes come out in ascending sequence.
 */
package unnamed;

import java.util.LinkedHashMap;

/**
 * Each instance is a new, mutable map filled entirely by its constructor, holding 109 distinct
 * keys with 109 distinct codes.
 */
final class HttpHeaderNameCodes extends LinkedHashMap<String, String> {

  /**
   * The order of the put calls is significant, because each code is tied to its entry's position;
   * inserting a line in the middle would shift the position that every later code is derived from.
   */
  HttpHeaderNameCodes() {
    // Position 0 takes the first symbol, "a"; positions 0 to 25 use the lowercase letters.
    put("Accept", "a");
    put("Accept-Charset", "b");
    put("Accept-Encoding", "c");
    put("Accept-Language", "d");
    put("Accept-Ranges", "e");
    put("Authorization", "f");
    put("Cache-Control", "g");
    put("Connection", "h");
    put("Cookie", "i");
    put("Content-Length", "j");
    put("Content-Type", "k");
    put("Date", "l");
    put("Expect", "m");
    put("From", "n");
    put("Host", "o");
    put("If-Match", "p");
    put("If-Modified-Since", "q");
    put("If-None-Match", "r");
    put("If-Range", "s");
    put("If-Unmodified-Since", "t");
    put("Max-Forwards", "u");
    put("Pragma", "v");
    put("Proxy-Authorization", "w");
    put("Range", "x");
    put("Referer", "y");
    put("TE", "z");
    // Position 26 moves to the uppercase letters, so "A" follows "z".
    put("Upgrade", "A");
    put("User-Agent", "B");
    put("Via", "C");
    put("Warning", "D");
    put("Accept-Patch", "E");
    put("Age", "F");
    put("Allow", "G");
    put("Accept-Datetime", "H");
    put("Content-Encoding", "I");
    put("Content-Language", "J");
    put("Content-Location", "K");
    put("Content-Disposition", "L");
    put("Content-MD5", "M");
    put("Content-Range", "N");
    put("ETag", "O");
    put("Expires", "P");
    put("Last-Modified", "Q");
    put("Link", "R");
    put("Location", "S");
    put("P3P", "T");
    put("Proxy-Authenticate", "U");
    put("Refresh", "V");
    put("Retry-After", "W");
    put("Server", "X");
    put("Set-Cookie", "Y");
    put("Trailer", "Z");
    // Position 52 reaches the digits, which run "0" to "9" and end the one-symbol codes at
    // position 61.
    put("Transfer-Encoding", "0");
    put("Vary", "1");
    put("WWW-Authenticate", "2");
    put("Access-Control-Allow-Origin", "3");
    put("Strict-Transport-Security", "4");
    put("Origin", "5");
    put("Public-Key-Pins", "6");
    put("Status", "7");
    put("X-Frame-Options", "8");
    // Keys are compared exactly, so this key and "X-Http-Method-Override" below are separate
    // entries with different codes, "9" and "ak".
    put("X-HTTP-Method-Override", "9");
    // Position 62 is the first two-symbol code: (62 − 62) / 62 = 0 picks "a" and (62 − 62) % 62 =
    // 0 picks "a".
    put("Content-Security-Policy", "aa");
    put("X-XSS-Protection", "ab");
    put("X-Content-Type-Options", "ac");
    put("X-Requested-With", "ad");
    put("X-Forwarded-For", "ae");
    put("X-Forwarded-Proto", "af");
    put("X-Powered-By", "ag");
    put("DNT", "ah");
    put("X-Forwarded-Host", "ai");
    put("Front-End-Https", "aj");
    put("X-Http-Method-Override", "ak");
    put("X-ATT-DeviceId", "al");
    put("X-Wap-Profile", "am");
    put("Proxy-Connection", "an");
    put("X-UIDH", "ao");
    put("X-Csrf-Token", "ap");
    put("X-Content-Security-Policy", "aq");
    put("X-WebKit-CSP", "ar");
    put("X-UA-Compatible", "as");
    put("X-Content-Duration", "at");
    put("X-RS", "au");
    put("FWCI", "av");
    put("FWSI", "aw");
    put("Fw-Via", "ax");
    put("Maa-Cache", "ay");
    put("Access-Control-Allow-Credentials", "az");
    put("Load-Balancing", "aA");
    put("X-Cache-Status", "aB");
    put("x-ms-blob-type", "aC");
    put("x-ms-lease-status", "aD");
    put("x-ms-request-id", "aE");
    put("x-ms-version", "aF");
    put("Last-Event-ID", "aG");
    put("Access-Control-Request-Method", "aH");
    put("Access-Control-Request-Headers", "aI");
    put("Access-Control-Allow-Methods", "aJ");
    put("Access-Control-Allow-Headers", "aK");
    put("Access-Control-Expose-Headers", "aL");
    put("Access-Control-Max-Age", "aM");
    put("CF-Cache-Status", "aN");
    put("X-Cache", "aO");
    put("X-Firefox-Spdy", "aP");
    put("x-swift-cachetime", "aQ");
    put("x-swift-savetime", "aR");
    put("Powered-By-ChinaCache", "aS");
    put("CC_CACHE", "aT");
    // Position 108 as a worked case: 108 − 62 = 46, and 46 / 62 = 0 gives "a". The remainder 46 is
    // the 21st uppercase letter, "U", which makes "aU".
    put("Keep-Alive", "aU");
  }
}
