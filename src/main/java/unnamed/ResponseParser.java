/*
 * Reads an HTTP response head from a CountingInputStream at construction. It takes the status
 * line, then header lines up to the first empty line, joins them with CRLF and hands them to
 * CodedHttpHeaders. The same stream, now positioned at the body, is returned by getBody.
 */
package unnamed;

import cn.com.telnotor.fwmob.FWMobException;

import java.io.InputStream;

public class ResponseParser {

	private static final String TAG = ResponseParser.class.getSimpleName();

	private StatusLine statusLine;

	private CountingInputStream body;
	
	private CountingInputStream input;
	
	private CodedHttpHeaders headers;
	
	private long timestamp;
	
	public long getTimestamp() {
		return timestamp;
	}
	
	public ResponseParser(CountingInputStream input) throws FWMobException {
		this.input = input;

		String statusString = StreamUtil.readLine(input);
		// The timestamp is taken once the status line has been read, before any headers.
		timestamp = System.currentTimeMillis();
		parseStatusLine(statusString);

		StringBuilder builder = new StringBuilder();
		String line;
		// readLine returns "" both for a blank line and at end of stream, so either one ends the
		// loop.
		while (((line = StreamUtil.readLine(input)) != null) && !line.equals("")) {
			builder.append(line + "\r\n");
		}

		parseHeaders(builder.toString());

		body = this.input;
	}
	
	public StatusLine getStatusLine() {
		return statusLine;
	}
	
	public CodedHttpHeaders getHeaders() {
		return headers;
	}
	
	protected void parseStatusLine(String startLine) throws FWMobException {
		statusLine = StatusLine.parse(startLine);
	}
	
	protected void parseHeaders(String headerString) {
		headers = new CodedHttpHeaders(headerString);
	}
	
	public InputStream getBody() {
		return body;
	}
	
	@Override
	public String toString() {
		return statusLine.toString() + "\r\n" + headers.toString() + "\r\n";
	}
}
