package cn.com.telnotor.fwmob.client.http;

import java.util.regex.Pattern;

/**
 * Enum of the eight HTTP request methods, with a request-line pattern and a lenient name lookup.
 */
public enum HttpMethod {
	GET, POST, HEAD, PUT, DELETE, OPTIONS, TRACE, CONNECT;

	/**
	 * Matches a request line such as "GET /index.html HTTP/1.1": group 1 is the method, group 2
	 * the target, group 3 the minor version.
	 */
	public static Pattern PATTERN_REQUEST = Pattern
			.compile("^(GET|POST|HEAD|PUT|DELETE|OPTIONS|TRACE|CONNECT)\\s+([^\\s]*)\\s+HTTP/1.([0|1])$");

	public static HttpMethod getMethodByName(String name) {
		// Null, empty or unknown names all give GET; the match ignores case, so "post" gives POST
		// while "PATCH" gives GET.
		if (name == null || name.length() == 0)
			return GET;

		for (HttpMethod method : values())
			if (method.name().equalsIgnoreCase(name))
				return method;

		return GET;
	}
}
