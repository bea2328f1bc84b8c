/*
 * Holds one chunk-size line: its parsed hex size, or -1 when unparsable, and its raw text.
 */
package unnamed;

public class ChunkHeader {
    public long size;
    public String rawLine;
}
