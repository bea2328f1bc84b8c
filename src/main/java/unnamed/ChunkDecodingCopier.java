package unnamed;

import cn.com.telnotor.fwmob.FWMobException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Relays chunks whose data is LZMA-compressed and writes each one decompressed, with a new size
 * line built from the decoded size.
 */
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
            // Consumes the CRLF that ends the chunk data.
            in.read();
            in.read();

            byte[] bb = baos.toByteArray();
            ByteArrayInputStream bais = new ByteArrayInputStream(bb);
            LzmaInputStream zis = new LzmaInputStream(bais);
            // A chunk decoding to zero bytes is dropped, so it cannot be taken for the terminating
            // chunk.
            if (zis.getSize() > 0) {
                out.write((Long.toHexString(zis.getSize()) + "\r\n").getBytes());
                zis.decodeTo(out);
                out.write("\r\n".getBytes());
            }
        } catch (Exception e) {
            throw new FWMobException(e);
        }
    }

}
