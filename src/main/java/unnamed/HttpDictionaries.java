/*
 * Exposes six static maps shared by all callers, used as dictionaries to shorten HTTP header data;
 * headerDict is an HttpHeaderTable that maps short codes to full header names.
 */
package unnamed;

import java.util.Map;

/**
 * 用于减少HTTP头信息中字节数的字典表
 */
public class HttpDictionaries {

    public static final Map<String, String> valueDict = new HttpValueTable();

    public static final Map<String, String> headerDict = new HttpHeaderTable();

    public static final Map<String, String> valueCodeDict = new HttpValueCodes();

    public static final Map<String, String> lowercaseValueCodeDict = new LowercaseValueCodes();

    public static final Map<String, String> headerNameCodeDict = new HttpHeaderNameCodes();

    public static final Map<String, String> lowercaseHeaderNameCodeDict = new LowercaseHeaderNameCodes();
}
