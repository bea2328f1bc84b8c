/*
 * Holds an HTTP request line's method, URL and version. The constructor derives a path from the
 * URL, and toString prints that path. describe prints a given URL in its place. parse takes groups
 * 1 to 3 of HttpMethod.PATTERN_REQUEST from the trimmed line.
 */
package unnamed;

import cn.com.telnotor.fwmob.client.http.HttpMethod;

import java.net.URL;

public class RequestLine {
	
	private HttpMethod method;
	private String url;
	private String path;
	
	private HttpVersion version;
	
	public RequestLine(HttpMethod method, String url, HttpVersion version) {
		this.method = method;
		this.url = url;
		this.version = version;
		parsePath();
	}
	
	public HttpMethod getMethod() {
		return method;
	}
	
	public String getUrl() {
		return url;
	}
	
	@Override
	public String toString() {
		return method + " " + path + " " + version;
	}
	
	public String describe(URL url) {
		return method + " " + url + " " + version;
	}
	
	private void parsePath() {
		path = url;
		if (url != null && url.startsWith("http")) {
			int count = 0;
			int idx = -1;
			// the path starts at the third slash, after "scheme://host"
			for (int i = 0; i < url.length(); i++) {
				if (url.charAt(i) == '/') {
					count++;
					if (count == 3) {
						idx = i;
						break;
					}
				}
			}
			if (idx >= 0)
				path = url.substring(idx);
		}
		// Only a null or empty URL reaches here with an empty path.
		if (StringUtil.isEmpty(path))
			path = "/";
	}
	
	public static RequestLine parse(String line) {
		if (line == null)
			return null;
		String text = line.trim();
		if (text.length() <= 0)
			return null;

		HttpMethod method = HttpMethod.getMethodByName(StringUtil.group(HttpMethod.PATTERN_REQUEST, text, 1));
		String path = StringUtil.group(HttpMethod.PATTERN_REQUEST, text, 2);
		
		HttpVersion version = null;
		// Only a group 3 of exactly "1" gives V11; every other value gives V10.
		if (StringUtil.group(HttpMethod.PATTERN_REQUEST, text, 3).equals("1"))
			version = HttpVersion.V11;
		else
			version = HttpVersion.V10;
		return new RequestLine(method, path, version);
	}

}
