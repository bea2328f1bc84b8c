package unnamed;

import cn.com.telnotor.fwmob.client.FWMobHeaderCompressionType;

public class CodedHttpHeaders extends HttpHeaders {

	private static final String TAG = CodedHttpHeaders.class.getSimpleName();

	private boolean compressed;

	private boolean proxied;
	
	private FWMobHeaderCompressionType compressionType = FWMobHeaderCompressionType.N;
	
	public CodedHttpHeaders(String headerString) {
		super(headerString);
	}

	protected CodedHttpHeaders() {
	}

	public boolean isCompressed() {
		return compressed;
	}
	
	public void setCompressed(boolean compressed) {
		this.compressed = compressed;
	}
	
	public boolean isProxied() {
		return this.proxied;
	}
	
	public void setProxied(boolean proxied) {
		this.proxied = proxied;
	}
	
	@Override
	protected void parseHeaders(String headerString) {
		if (headerString == null) {
			return;
		}

		try {
			String[] lines = headerString.split("\r\n");
			String key = null;
			String value = null;
			if (lines == null || lines.length <= 0
					|| lines[0].trim().indexOf("FWO") < 0) {
				proxied = false;
				super.parseHeaders(headerString);
				return;
			} else {
				// the first line has the form FWO:<compression type>
				parseCompressionType(lines[0].trim());
				// proxied is set only for a valid M or m: compressionType's initializer has not run
				// yet while the super constructor parses.
				if (!proxied) {
					// not proxied, parse as plain headers
					proxied = false;
					super.parseHeaders(headerString);
					return;
				}
				
				proxied = true;
			}
			for (int i = 0; i < lines.length; i++) {
				String line = lines[i];
				
				String[] parts = line.split(":");
				if (parts.length == 2) {
					if (key != null && value != null)
						addHeader(key, value);
					key = parts[0];
					value = parts[1];
				} else if (parts.length == 1) {
					// continuation of the previous value
					String content = parts[0];
					if (key != null && value != null) {
						addHeader(key, value + " " + content);
						key = null;
						value = null;
					}
				} else if (parts.length > 2) {
					if (key != null && value != null)
						addHeader(key, value);
					key = parts[0];

					int start = line.indexOf(":");
					value = line.substring(start + ":".length());
				} else {
					if (key != null && value != null) {
						addHeader(key, value);
						key = null;
						value = null;
					}
					Logger.error(TAG, "Invalid header: " + line);
				}
			}
			if (key != null && value != null) {
				addHeader(key, value);
			}
		} catch (Exception e) {
			Logger.error(TAG, "headers: " + headerString, e);
		}
	}
	
	private void parseCompressionType(String status) {
		if (!status.toUpperCase().startsWith(HeaderName.FWO.getValue()))
			return;
		
		String[] parts = status.split(":");
		if (parts.length != 2)
			//this must be something wrong
			return;
		try {
			compressionType = FWMobHeaderCompressionType.valueOf(parts[1].trim());
			proxied = compressionType != FWMobHeaderCompressionType.N;
			compressed = compressionType == FWMobHeaderCompressionType.m;
		} catch (Exception e) {
			//not valid. neglect it
		}
	}
	
	@Override
	protected void addHeader(String name, String value) {
		if (!proxied) {
			super.addHeader(name, value);
			return;
		}
		
		if (name.trim().equals(HeaderName.FWH.getValue())) {
			HeaderEntry newEntry = new HeaderEntry(name.trim(), value.trim());
			headers.add(newEntry);
			return;
		}
		if (name.trim().equals(HeaderName.FWO.getValue())) {
			HeaderEntry newEntry = new HeaderEntry(name.trim(), value.trim());
			headers.add(newEntry);
			return;
		}
		
		// escaped text (containing \u0002) is taken as is, otherwise decode it from the dictionaries
		String realname=null,realvalue=null;
		if (name.indexOf(String.valueOf('\u0002'))>=0) {
			realname = name.trim();
		} else {
			realname = name.trim();
			String mapped = HttpDictionaries.headerDict.get(realname);
			if (mapped != null)
				realname = mapped;
		}
		if (value.indexOf(String.valueOf('\u0002'))>=0) {
			realvalue = value.trim();
		} else {
			realvalue = value.trim();
			String mapped = HttpDictionaries.valueDict.get(realvalue);
			if (mapped != null)
				realvalue = mapped;
		}
		HeaderEntry newEntry = new HeaderEntry(realname, realvalue);
		headers.add(newEntry);
	}

}
