/*
 * Static helpers for reading and writing CRLF-ended text lines and for copying bytes between
 * streams.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtil {

	private static final String TAG = StreamUtil.class.getSimpleName();

	/**
	 * Reads byte by byte up to and including CRLF and returns the bytes before it, so "ab\r\n"
	 * gives "ab". At end of stream it returns what was read, or "" if nothing was read; only an
	 * IOException gives null.
	 */
	public static String readLine(InputStream input) {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		try {
			int readValue = 0;
			int prev = 0;
			char current;
			int count = 0;

			while ((readValue = input.read()) != -1) {
				count += 1;
				current = (char) readValue;
				buffer.write(current);
				if (prev == '\r' && current == '\n') {
					// strip the trailing "\r\n"
					if (count > 2) {
						byte[] arr = buffer.toByteArray();
						return new String(arr, 0,
								arr.length - 2);
					} else
						return "";
				}
				prev = current;
			}
			if (count > 0)
				return new String(buffer.toByteArray());
		} catch (IOException e) {
			Logger.debug(TAG, "readLine", e);
			return null;
		}
		return "";
	}

	public static boolean writeLine(OutputStream output, String string) {
		if (null == output || null == string) {
			Logger.debug(TAG, "writeLine 发生错误,socket已关闭或string为null,");
			return false;
		}

		// The line is encoded with the platform default charset, and the stream is not flushed.
		String line = string + "\r\n";
		try {
			output.write(line.getBytes());
			return true;
		} catch (IOException e) {
			Logger.error(TAG, "writeString error,string=" + string);
			return false;
		}
	}
	
	public static void copyStream(InputStream input, OutputStream output) throws IOException
	{
		byte[] buffer = new byte[10240];
		int len = 0;
		while ((len = input.read(buffer)) != -1) {
			output.write(buffer, 0, len);
		}
		
		output.flush();
	}
	
	public static void copyStreamLimited(InputStream input, OutputStream output, long length) throws IOException
	{
		long total = length;
		while (total > 0) {
			byte[] buffer = null;
			// Each pass asks for at most 10240 bytes and never more than remain, so nothing past
			// length is read; 25000 asks for 10240, 10240, then 4520.
			if (total >= 10240) {
				buffer = new byte[10240];
			} else {
				buffer = new byte[(int) total];
			}
			int len = input.read(buffer);
			// An early end of stream stops the copy short without an error.
			if (len < 0)
				break;
			output.write(buffer, 0, len);
			total -= len;
		}
		
		output.flush();
	}
}
