/*
 * Defines seven log levels, each pairing a display tag with a numeric priority where a larger
 * number means a more severe level; DISABLE uses Integer.MAX_VALUE, so it ranks numerically above
 * every real level.
 */
package cn.com.telnotor.fwmob.logger;

public enum FWLogLevel {
    /**
     * 断言
     */
    ASSERT("Assert", 7),

    /**
     * error
     */
    ERROR("Error", 6),

    /**
     * warning
     */
    WARN("Warning", 5),

    /**
     * info
     */
    INFO("Info", 4),

    /**
     * debug
     */
    DEBUG("Debug", 3),

    /**
     * verbose
     */
    VERBOSE("Verbose", 2),

    /**
     * 禁止日志
     */
    DISABLE("Disable", Integer.MAX_VALUE);

    private String tag;

    private int level;

    private FWLogLevel(String tag, int level) {
        this.tag = tag;
        this.level = level;
    }

    public String getTag() {
        return tag;
    }

    public int getLevel() {
        return level;
    }
}
