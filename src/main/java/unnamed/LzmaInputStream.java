/*
 * Reads a 13-byte LZMA header at construction: 5 property bytes, then the uncompressed size as 8
 * little-endian bytes. decodeTo then passes the rest of the stream through the SevenZip Decoder
 * with those properties and that size. Every failure, including the short-stream exceptions thrown
 * inside the try blocks, surfaces as an FWMobException.
 */
package unnamed;

import SevenZip.Compression.LZMA.Decoder;

import cn.com.telnotor.fwmob.FWMobException;

import java.io.InputStream;
import java.io.OutputStream;

public class LzmaInputStream {

    private long size = 0;
    private byte properties[];
    private InputStream input;
    
    public LzmaInputStream(InputStream input) throws FWMobException {
    	this.input = input;
    	readProperties();
        readSize();
    }

    public long getSize() {
        return size;
    }
    
    private void readProperties() throws FWMobException {
        try {
            int propertiesSize = 5;
            properties = new byte[propertiesSize];
            // A single read may return fewer bytes than asked before end of stream, so it reads on.
            int read = 0;
            while (read < propertiesSize) {
                int n = input.read(properties, read, propertiesSize - read);
                if (n < 0)
                    throw new FWMobException("InputStream is too short");
                read += n;
            }
        } catch (Exception e) {
            // This also catches the FWMobException thrown for a short stream and wraps it again.
            throw new FWMobException(e);
        }
    }

    // the uncompressed size is stored as 8 bytes, little-endian
    private void readSize() throws FWMobException {
        try {
            for (int i = 0; i < 8; i++) {
                int v = input.read();
                if (v < 0)
                    throw new FWMobException("Can't read stream size");
                // Byte i is shifted into bits 8*i upward. Example: bytes 0x10, 0x27 and then six
                // zeros give 0x10 | 0x27<<8 = 10000.
                size |= ((long)v) << (8 * i);
            }
        } catch (Exception e) {
            throw new FWMobException(e);
        }
    }
    
    public void decodeTo(OutputStream output) throws FWMobException {
    	try {
	        Decoder decoder = new Decoder();
	
	        if (!decoder.SetDecoderProperties(properties))
	            throw new FWMobException("Incorrect stream properties");
	
	        // The decoder stops after size output bytes, and a false result is turned into an
	        // exception.
	        if (!decoder.Code(input, output, size))
	            throw new FWMobException("Error in data stream");
    	} catch (Exception e) {
    		throw new FWMobException(e);
    	}
    }

}
