/*
 * Copies an HTTP chunked-transfer body from an input stream to an output stream and keeps it
 * chunk-encoded, re-emitting each size line with its data. relay reads size lines through
 * readChunkHeader and hands each positive-size chunk to copyChunkData. It stops at the zero-size
 * terminator, then writes the closing blank line. A first size line that does not parse is
 * forwarded unchanged, followed by a blank line, and ends the relay. Failures inside relay's try
 * block are wrapped in FWMobException.
 */
package unnamed;

import cn.com.telnotor.fwmob.FWMobException;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 处理Chunk编码的数据转发
 * 
 */
public class ChunkedRelay {

    private static final String TAG = ChunkedRelay.class.getSimpleName();

    /**
     * Group 1 is the hex size; any text after it must start with whitespace, so "1A ext" matches
     * with size 26.
     */
    public static final Pattern CHUNK_HEADER_PATTERN = Pattern.compile("^([a-fA-F0-9]+)(\\s+.*)?$");

    private InputStream input;
    private OutputStream output;

    public ChunkedRelay(InputStream input, OutputStream output) {
        this.input = input;
        this.output = output;
    }

    public void relay() throws FWMobException {
        ChunkHeader header = readChunkHeader();
        try {
            // Only reached when the very first line fails to parse.
            if (header.size < 0) {
                // 不正确的块，原样发送
                output.write((header.rawLine + "\r\n").getBytes());
                output.write("\r\n".getBytes());
                output.flush();
            } else {
                // 读取Body数据
                while (header.size > 0) {
                    Logger.debug(TAG, "get chunck block (" + header.size + "): " + header.rawLine);
                    copyChunkData(input, output, header);

                    header = readChunkHeader();
                }

                // 主体结尾符块
                if (header.size == 0) {
                    Logger.debug(TAG, "get chunck block (" + header.size + "): " + header.rawLine);

                    output.write(header.rawLine.getBytes());
                    output.write("\r\n".getBytes());
                }
                // This CRLF closes the body after the terminator line.
                output.write("\r\n".getBytes());
                output.flush();
            }
        } catch (Exception e) {
            Logger.error(TAG, "beginParsing", e);
            throw new FWMobException(e);
        }
    }

    /**
     * 解析下一个区块的头部
     * 
     * @return
     * @throws FWMobException
     */
    private ChunkHeader readChunkHeader() throws FWMobException {
        ChunkHeader result = new ChunkHeader();

        long size = -1;

        String rawLine = StreamUtil.readLine(input);
        Matcher lineMatcher = CHUNK_HEADER_PATTERN.matcher(rawLine);
        if (lineMatcher.matches()) {
            String sizeValue = lineMatcher.group(1);
            // Parsed with radix 16, e.g. "1A" gives 26.
            size = Long.valueOf(sizeValue, 16);
        }
        result.size = size;
        result.rawLine = rawLine;

        return result;
    }

    /**
     * 从输入流读取一个分块数据到输出流，包括分块尾部数据
     * 
     * @param input
     * @param output
     * @param header
     * @throws FWMobException
     */
    protected void copyChunkData(InputStream input, OutputStream output, ChunkHeader header) throws FWMobException {
        try {
            output.write((header.rawLine + "\r\n").getBytes());
            // Copies size + 2 bytes so the chunk's trailing CRLF travels with its data; a 26-byte
            // chunk moves 28 bytes.
            StreamUtil.copyStreamLimited(input, output, header.size + 2);
        } catch (Exception e) {
            throw new FWMobException(e);
        }
    }
}
