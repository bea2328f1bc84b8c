/*
 * Builds a fixed table that maps whole HTTP header value strings to short codes. These include
 * charsets, languages, encodings, methods, cache flags, server names and many media types. Codes
 * are derived from insertion position with the same numbering as the header-name table. Positions
 * 0 to 61 use one symbol from a–z, A–Z, 0–9. Later positions use two symbols, where the first
 * symbol steps each time the second has cycled through all 62. Lookups match the complete string
 * exactly, so a value carrying extra parameters or different casing does not find an entry.
 */
package unnamed;

import java.util.LinkedHashMap;

/**
 * Each instance is a new, mutable map filled by its constructor with 183 distinct keys; its order
 * of insertion is also its order of iteration.
 */
final class HttpValueCodes extends LinkedHashMap<String, String> {

  HttpValueCodes() {
    // Position 0 gives "a"; the code sequence restarts from "a" in this map, so the same code can
    // appear in both tables with different meanings.
    put("UTF-8", "a");
    put("GBK", "b");
    put("GB2312", "c");
    put("zh-CN", "d");
    put("en-US", "e");
    // A list value such as this is one key, so "deflate, gzip" or "gzip,deflate" finds no entry,
    // and the single token "gzip" below has its own code.
    put("gzip, deflate", "f");
    put("compress, gzip", "g");
    put("chunked", "h");
    put("gzip", "i");
    put("XMLHttpRequest", "j");
    put("PATH", "k");
    put("private", "l");
    put("no-cache", "m");
    put("close", "n");
    put("keep-alive", "o");
    // This string is also a key in the header-name table; the two tables are separate maps, so the
    // two entries don't clash.
    put("Upgrade", "p");
    put("bytes", "q");
    put("Basic", "r");
    put("404 OK", "s");
    put("500 OK", "t");
    put("https", "u");
    put("GET, POST", "v");
    put("GET, HEAD", "w");
    put("DELETE", "x");
    put("POST", "y");
    put("HEAD", "z");
    put("PUT", "A");
    put("TRACE", "B");
    put("OPTIONS", "C");
    put("CONNECT", "D");
    put("max-age=0", "E");
    put("nginx", "F");
    put("Apache", "G");
    put("Tengine", "H");
    put("Microsoft-IIS", "I");
    // This string is also a key in the header-name table, where it carries a different code.
    put("Accept-Encoding", "J");
    put("true", "K");
    put("false", "L");
    put("HIT", "M");
    put("MISS", "N");
    put("text/html; charset=utf-8", "O");
    put("application/atom+xml", "P");
    put("application/vnd.dart", "Q");
    put("application/ecmascript", "R");
    put("application/EDI-X12", "S");
    put("application/EDIFACT", "T");
    put("application/json", "U");
    put("application/javascript", "V");
    put("application/octet-stream", "W");
    put("application/ogg", "X");
    put("application/dash+xml", "Y");
    put("application/pdf", "Z");
    // Position 52 starts the digits; "9" at position 61 is the last one-symbol code.
    put("application/postscript", "0");
    put("application/rdf+xml", "1");
    put("application/rss+xml", "2");
    put("application/soap+xml", "3");
    put("application/font-woff", "4");
    put("application/xhtml+xml", "5");
    put("application/xml", "6");
    put("application/xml-dtd", "7");
    put("application/xop+xml", "8");
    put("application/zip", "9");
    // Position 62 starts the two-symbol codes at "aa", after the 62 one-symbol codes are used up.
    put("application/gzip", "aa");
    put("application/example", "ab");
    put("application/x-nacl", "ac");
    put("application/x-pnacl", "ad");
    put("application/smil+xml", "ae");
    put("audio/basic", "af");
    put("audio/L24", "ag");
    put("audio/mp4", "ah");
    put("audio/mpeg", "ai");
    put("audio/ogg", "aj");
    put("audio/flac", "ak");
    put("audio/opus", "al");
    put("audio/vorbis", "am");
    put("audio/vnd.rn-realaudio", "an");
    put("audio/vnd.wave", "ao");
    put("audio/webm", "ap");
    put("audio/example", "aq");
    put("image/gif", "ar");
    put("image/jpeg", "as");
    put("image/pjpeg", "at");
    put("image/png", "au");
    put("image/bmp", "av");
    put("image/svg+xml", "aw");
    put("image/tiff", "ax");
    put("image/vnd.djvu", "ay");
    put("image/example", "az");
    put("message/http", "aA");
    put("message/imdn+xml", "aB");
    put("message/partial", "aC");
    put("message/rfc822", "aD");
    put("message/example", "aE");
    put("model/iges", "aF");
    put("model/mesh", "aG");
    put("model/vrml", "aH");
    put("model/x3d+binary", "aI");
    put("model/x3d+fastinfoset", "aJ");
    put("text/x-markdown", "aK");
    put("model/x3d-vrml", "aL");
    put("model/x3d+xml", "aM");
    put("model/example", "aN");
    put("multipart/mixed", "aO");
    put("multipart/alternative", "aP");
    put("multipart/related", "aQ");
    put("multipart/form-data", "aR");
    put("multipart/signed", "aS");
    put("multipart/encrypted", "aT");
    put("multipart/example", "aU");
    put("text/cmd", "aV");
    put("text/css", "aW");
    put("text/csv", "aX");
    put("text/example", "aY");
    put("text/html", "aZ");
    put("text/markdown", "a0");
    put("text/javascript", "a1");
    put("text/plain", "a2");
    put("text/rtf", "a3");
    put("text/vcard", "a4");
    put("text/vnd.a", "a5");
    put("text/vnd.abc", "a6");
    put("text/xml", "a7");
    put("video/avi", "a8");
    put("video/example", "a9");
    // Position 124 is the first code that steps the first symbol: 124 − 62 = 62, and 62 / 62 = 1
    // gives "b". The remainder 0 gives "a", so "a9" is followed by "ba".
    put("video/mpeg", "ba");
    put("video/mp4", "bb");
    put("video/ogg", "bc");
    put("video/quicktime", "bd");
    put("video/webm", "be");
    put("video/x-matroska", "bf");
    put("video/x-ms-wmv", "bg");
    put("video/x-flv", "bh");
    put("application/vnd.android.package-archive", "bi");
    put("application/vnd.debian.binary-package", "bj");
    put("application/vnd.google-earth.kml+xml", "bk");
    put("application/vnd.google-earth.kmz", "bl");
    put("application/vnd.mozilla.xul+xml", "bm");
    put("application/vnd.ms-excel", "bn");
    put("application/vnd.ms-powerpoint", "bo");
    put("application/vnd.ms-xpsdocument", "bp");
    put("application/vnd.oasis.opendocument.text", "bq");
    put("application/vnd.oasis.opendocument.spreadsheet", "br");
    put("application/vnd.oasis.opendocument.presentation", "bs");
    put("application/vnd.oasis.opendocument.graphics", "bt");
    put("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "bu");
    put("application/vnd.openxmlformats-officedocument.presentationml.presentation", "bv");
    put("application/vnd.openxmlformats-officedocument.wordprocessingml.document", "bw");
    put("application/x-pkcs12", "bx");
    put("application/x-7z-compressed", "by");
    put("application/x-chrome-extension", "bz");
    put("application/x-dvi", "bA");
    put("application/x-font-ttf", "bB");
    put("application/x-javascript", "bC");
    put("application/x-latex", "bD");
    put("application/x-mpegURL", "bE");
    put("application/x-rar-compressed", "bF");
    put("application/x-shockwave-flash", "bG");
    put("application/x-stuffit", "bH");
    put("application/x-tar", "bI");
    put("application/x-www-form-urlencoded", "bJ");
    put("application/x-xpinstall", "bK");
    put("audio/x-aac", "bL");
    put("audio/x-caf", "bM");
    put("image/x-xcf", "bN");
    put("text/x-gwt-rpc", "bO");
    put("text/x-jquery-tmpl", "bP");
    put("text/x-cross-domain-policy", "bQ");
    put("unlocked", "bR");
    put("BlockBlob", "bS");
    put("SAMEORIGIN", "bT");
    put("ASP.NET", "bU");
    // Matching is exact, so this string and the shorter "Microsoft-IIS" are separate keys with
    // separate codes.
    put("Microsoft-IIS/7.5", "bV");
    put("TCP_IMS_HIT", "bW");
    // "404 OK" and "500 OK" near the top are separate exact keys; a lookup only succeeds for
    // strings that appear exactly as written.
    put("200 OK", "bX");
    put("trailers, deflate", "bY");
    put("Max-Forwards", "bZ");
    // The key includes the single quotes and the space as written, and a lookup must match them
    // character for character.
    put("default-src 'self'", "b0");
    put("deny", "b1");
    put("off", "b2");
    put("1; mode=block", "b3");
    put("nosniff", "b4");
    put("*/*", "b5");
    // Position 182 as a worked case: 182 − 62 = 120, and 120 / 62 = 1 gives "b". The remainder 58
    // is the seventh digit symbol, "6", which makes "b6". This key is distinct from "UTF-8", which
    // maps to "a".
    put("utf-8", "b6");
  }
}
