/*
 * Offers string checks, a lowercase hex MD5 digest, a decrypt helper and a whole-match regex group
 * extractor.
 */
package unnamed;

import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {

    private static final String TAG = StringUtil.class.getSimpleName();

    /**
     * Null and "" both count as empty.
     */
    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    /**
     * 32位小写十六进制MD5；出错时返回null
     */
    public static String digest(String text) {
        // A null text or any failure is logged and gives null instead of throwing.
        try {
            byte[] bytes = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // Each of the 16 digest bytes becomes two hex digits, giving 32 characters; the
                // 0xff mask keeps a negative byte such as -1 as "ff", not a sign-extended value.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            Logger.error(TAG, "digest error", e);
            return null;
        }
    }

    /**
     * Delegates to AesCipher built with the secret, 128 and null, and returns its decryptBase64
     * result.
     */
    public static String decrypt(String base64, String secret) {
        return new AesCipher(secret, 128, null).decryptBase64(base64);
    }

    /**
     * The group's text, or "" when the text doesn't match or the group took no part.
     */
    public static String group(Pattern pattern, String text, int group) {
        // matches() requires the whole text to fit the pattern, not just a part of it.
        Matcher matcher = pattern.matcher(text);
        if (!matcher.matches() || matcher.group(group) == null) {
            return "";
        }
        return matcher.group(group);
    }
}
