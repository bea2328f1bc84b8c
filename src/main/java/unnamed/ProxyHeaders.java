package unnamed;

import cn.com.telnotor.fwmob.client.FWMobHeaderCompressionType;

import java.util.Map;

public class ProxyHeaders extends CodedHttpHeaders {

	public ProxyHeaders(String headerString) {
		super(headerString);
	}

	public void applyProxy(boolean success, String host) {
		if (success)
			setHeader(HeaderName.FWCI.getValue(), AccessConfig.buildStatHeader(host));
		else
			this.setProxied(false);

		String connection = joinValues(HeaderName.PROXY_CONNECTION.getValue());
		if (!StringUtil.isEmpty(connection)) {
			removeHeader(HeaderName.PROXY_CONNECTION.getValue());
			setHeader(HeaderName.CONNECTION.getValue(), connection);
		}

	}
	
	@Override
	protected void addHeader(String name, String value) {
		HeaderEntry newEntry = new HeaderEntry(name, value);
		headers.add(newEntry);
	}
	
	// Maps a name or value to its dictionary code; text that would be mistaken
	// for a code is escaped with a leading \u0002.
	private String encode(String name, Map<String, String> plainDict, Map<String, String> compressedDict, Map<String, String> reservedDict) {
		String newname = name.trim();
		
		if (this.isCompressed()) {
			String mapped = compressedDict.get(newname);
			if (mapped != null)
				newname = mapped;
			else {
				if (mapped==null && reservedDict.containsKey(newname)) {
					newname = String.valueOf('\u0002')+ newname;
				}
			}
		} else {
			String mapped = plainDict.get(newname.toLowerCase());
			if (mapped != null)
				newname = mapped;
			else {
				if (mapped==null && HttpDictionaries.headerDict.containsKey(newname)) {
					newname = String.valueOf('\u0002')+ newname;
				}
			}
			
		}
		
		return newname;
	}
	
	@Override
	public String toString() {
		
		if (!isProxied())
			return super.toString();
		
		StringBuilder sb = new StringBuilder();
		String compressionType = FWMobHeaderCompressionType.M.name();
		if (isCompressed())
			compressionType = FWMobHeaderCompressionType.m.name();
		sb.append("FWO:" + compressionType + "\r\n");
		for (HeaderEntry header : headers) {
			String name = encode(header.getName(), HttpDictionaries.lowercaseHeaderNameCodeDict, HttpDictionaries.headerNameCodeDict, HttpDictionaries.headerDict);
			String value = encode(header.getValue(), HttpDictionaries.lowercaseValueCodeDict, HttpDictionaries.valueCodeDict, HttpDictionaries.valueDict);
			
			sb.append(name).append(":").append(value).append("\r\n");
		}
		return sb.toString();
	}

}
