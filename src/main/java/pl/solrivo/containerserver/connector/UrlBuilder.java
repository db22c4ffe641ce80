package pl.solrivo.containerserver.connector;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Builds the URL of a gdserver request from the server URL, the path (which may already hold a query)
 * and the query parameters, which are URL-encoded. One instance per URL (prototype bean).
 */
@Component("urlBuilder")
@Scope("prototype")
public class UrlBuilder {

	private String url;
	private String path;
	private Map<String, String> params;

	public UrlBuilder setUrl(String url) {
		this.url = url;
		return this;
	}

	public UrlBuilder setPath(String path) {
		this.path = path;
		return this;
	}

	public UrlBuilder setParams(Map<String, String> params) {
		this.params = params;
		return this;
	}

	public String build() {
		StringBuilder result = new StringBuilder();
		if (url != null) {
			result.append(url.endsWith("/") ? url.substring(0, url.length() - 1) : url);
		}
		if (path != null && !path.isEmpty()) {
			if (!path.startsWith("/")) {
				result.append('/');
			}
			result.append(path);
		}
		if (params != null && !params.isEmpty()) {
			boolean first = result.indexOf("?") < 0;
			for (Map.Entry<String, String> param : params.entrySet()) {
				if (param.getValue() == null) {
					continue;
				}
				result.append(first ? '?' : '&');
				first = false;
				result.append(encode(param.getKey())).append('=').append(encode(param.getValue()));
			}
		}
		return result.toString();
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
