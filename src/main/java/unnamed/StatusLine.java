/*
 * Parses a response status line such as HTTP/1.1 200 OK into version, numeric code and reason.
 */
package unnamed;

import cn.com.telnotor.fwmob.FWMobException;

public class StatusLine {
	
	private static final String TAG = StatusLine.class.getSimpleName();
	
	private HttpVersion version;
	private int statusCode;
	private String reason;
	
	public StatusLine(HttpVersion version, int statusCode, String reason) {
		this.version = version;
		this.statusCode = statusCode;
		this.reason = reason;
	}
	
	public int getStatusCode() {
		return statusCode;
	}
	
	@Override
	public String toString() {
		return version + " " + statusCode + " " + reason;
	}
	
	public static StatusLine parse(String startLine) throws FWMobException {
		String statusLine = startLine;
		try {
			int idx = statusLine.indexOf(" ");
			if (idx == -1)
				return null;
			
			HttpVersion version = null;
			// V11 only when 1.1 appears after position 0 of the first token, so HTTP/1.1 gives V11
			// and HTTP/1.0 gives V10.
			if (statusLine.substring(0, idx).indexOf("1.1") > 0)
				version = HttpVersion.V11;
			else
				version = HttpVersion.V10;
			
			statusLine = statusLine.substring(idx + 1);

			idx = statusLine.indexOf(" ");
			// A line with fewer than two spaces gives null rather than an exception.
			if (idx == -1)
				return null;
			int code = Integer.parseInt(statusLine.substring(0, idx));
			String reason = statusLine.substring(idx + 1);
			return new StatusLine(version, code, reason);
		} catch (Exception e) {
			Logger.error(TAG, "startLine: " + startLine, e);
			// A null input or a non-numeric code ends up here and is rethrown as an
			// FWMobException.
			throw new FWMobException("startLine error: " + startLine, e);
		}
	}

}
