/*
 * Re-encodes one chunk of a chunked stream. It reads the chunk's raw bytes, LZMA-decodes them, and
 * writes the decoded bytes out as a new chunk with its own hex size line. It overrides the
 * per-chunk step of ChunkedRelay, which parses the ChunkHeader and calls this method for each
 * chunk.
 */
package unnamed;

import cn.com.telnotor.fwmob.FWMobException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class ChunkDecodingCopier extends ChunkedRelay
{
    public ChunkDecodingCopier(InputStream in, OutputStream out)
    {
        super(in, out);
    }

    @Override
    protected void copyChunkData(InputStream in, OutputStream out, ChunkHeader chunk) throws FWMobException
    {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            StreamUtil.copyStreamLimited(in, baos, chunk.size);
            // Discards the two bytes after the chunk data, which is the CRLF that ends a chunk in
            // chunked transfer coding, so the next size line is read from its start.
            in.read();
            in.read();

            LzmaInputStream zis = new LzmaInputStream(new ByteArrayInputStream(baos.toByteArray()));
            // Decoded first, so a chunk of unknown size (-1) gets its size line too.
            ByteArrayOutputStream decoded = new ByteArrayOutputStream();
            zis.decodeTo(decoded);
            // Writes nothing when decoding yields no bytes, since a "0" size line would mark the
            // end of the stream. For example, 300 decoded bytes are written as "12c\r\n", then the
            // data, then "\r\n".
            if (decoded.size() > 0) {
                out.write((Integer.toHexString(decoded.size()) + "\r\n").getBytes());
                decoded.writeTo(out);
                out.write("\r\n".getBytes());
            }
        } catch (Exception e) {
            throw new FWMobException(e);
        }
    }

}
