/*
 * Holds one header name and value; only the value can change, and hasName matches names regardless
 * of case.
 */
package unnamed;

/**
 * One header line; names compare case-insensitively.
 */
public class HeaderEntry {
    private String name;
    private String value;

    public HeaderEntry(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * A null name matches nothing.
     */
    public boolean hasName(String name) {
        return this.name != null && this.name.equalsIgnoreCase(name);
    }
}
