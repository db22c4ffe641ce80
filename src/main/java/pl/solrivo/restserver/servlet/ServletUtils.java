/*
 * Renders a servlet request as diagnostic text. toString writes one labeled property per entry and
 * ends each entry with the caller's separator. Cookies, headers, parameters and attributes are
 * delegated to helpers, each of which returns a bracketed list. Every helper appends ", " after
 * each item and then trims the last two characters only when at least one item was written, so an
 * empty list prints as "[]".
 */
package pl.solrivo.restserver.servlet;

import java.util.Enumeration;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class ServletUtils {

	/**
	 * A property the request returns as null prints as the word "null". Every entry, including the
	 * last, is followed by the separator.
	 */
	public static String toString(HttpServletRequest request, String separator) {
		StringBuilder text = new StringBuilder();
		text.append("AuthType: ").append(request.getAuthType()).append(separator);
		text.append("CharacterEncoding: ").append(request.getCharacterEncoding()).append(separator);
		text.append("ContentLength: ").append(request.getContentLength()).append(separator);
		text.append("ContentType: ").append(request.getContentType()).append(separator);
		text.append("ContextPath: ").append(request.getContextPath()).append(separator);
		text.append("Cookies: ").append(arrayToString(request.getCookies())).append(separator);
		text.append("Header: ").append(headersToString(request)).append(separator);
		text.append("LocalAddr: ").append(request.getLocalAddr()).append(separator);
		text.append("LocalPort: ").append(request.getLocalPort()).append(separator);
		text.append("Method: ").append(request.getMethod()).append(separator);
		text.append("Params: ").append(paramsToString(request)).append(separator);
		text.append("PathInfo: ").append(request.getPathInfo()).append(separator);
		text.append("PathTranslated: ").append(request.getPathTranslated()).append(separator);
		text.append("Protocol: ").append(request.getProtocol()).append(separator);
		text.append("QueryString: ").append(request.getQueryString()).append(separator);
		text.append("RquestedSessionId: ").append(request.getRequestedSessionId()).append(separator);
		text.append("RemoteAddr: ").append(request.getRemoteAddr()).append(separator);
		text.append("RemoteHost: ").append(request.getRemoteHost()).append(separator);
		text.append("RemotePort: ").append(request.getRemotePort()).append(separator);
		text.append("RemoteUser: ").append(request.getRemoteUser()).append(separator);
		text.append("RequestURI: ").append(request.getRequestURI()).append(separator);
		text.append("RequestURL: ").append(request.getRequestURL()).append(separator);
		text.append("Attributes: ").append(attributesToString(request)).append(separator);

		return text.toString();
	}

	/**
	 * A null array gives "[]". Elements are rendered with toString, so {"a","b"} gives "[a, b]".
	 */
	public static String arrayToString(Object[] array) {
		StringBuilder text = new StringBuilder();
		text.append("[");
		if (array != null) {
			for (Object obj : array) {
				text.append(obj.toString()).append(", ");
			}
			// Only a builder longer than the opening "[" can end in a ", " to remove.
			if (text.length() > 2) {
				text.delete(text.length() - 2, text.length());
			}
		}
		text.append("]");
		return text.toString();
	}

	/**
	 * getHeader returns only the first value of a header that has several, so repeated headers
	 * show one value each, formatted as "<Name: value>".
	 */
	public static String headersToString(HttpServletRequest request) {
		StringBuilder text = new StringBuilder();
		text.append("[");
		for (Enumeration<String> headerNames = request.getHeaderNames(); headerNames.hasMoreElements();) {
			String headerName = headerNames.nextElement();
			String headerValue = request.getHeader(headerName);
			text.append("<").append(headerName).append(": ").append(headerValue).append(">, ");
		}
		if (text.length() > 2) {
			text.delete(text.length() - 2, text.length());
		}
		text.append("]");
		return text.toString();
	}

	/**
	 * Each value array goes through arrayToString, so a parameter a=1&a=2 renders as "[<a: [1,
	 * 2]>]". Entries follow the map's own iteration order.
	 */
	public static String paramsToString(HttpServletRequest request) {
		StringBuilder text = new StringBuilder();
		text.append("[");
		Map<String, String[]> params = request.getParameterMap();
		for (Map.Entry<String, String[]> param : params.entrySet()) {
			text.append("<").append(param.getKey()).append(": ").append(arrayToString(param.getValue())).append(">, ");
		}
		if (text.length() > 2) {
			text.delete(text.length() - 2, text.length());
		}
		text.append("]");
		return text.toString();
	}

	/**
	 * Each attribute value is rendered with its toString, in the enumeration order the request
	 * gives.
	 */
	public static String attributesToString(HttpServletRequest request) {
		StringBuilder text = new StringBuilder();
		text.append("[");
		for (Enumeration<String> attributeNames = request.getAttributeNames(); attributeNames.hasMoreElements();) {
			String attributeName = attributeNames.nextElement();
			Object attributeValue = request.getAttribute(attributeName);
			text.append("<").append(attributeName).append(": ").append(attributeValue.toString()).append(">, ");
		}
		if (text.length() > 2) {
			text.delete(text.length() - 2, text.length());
		}
		text.append("]");
		return text.toString();
	}

}
