/*
 * Models one multipart body part as a map of headers and a byte array, with helpers for the
 * Content-Type and Content-Disposition headers. Equality and the hash code cover both the headers
 * and the body, and bytes are compared by value.
 */
package pl.solrivo.containerserver.landevice.multipart;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

/** One part of a multipart body: its headers (kept sorted by name) and its content. */
public class BodyPart {

	private static final String CONTENT_TYPE = "Content-Type";
	private static final String CONTENT_DISPOSITION = "Content-Disposition";

	/**
	 * TreeMap keys are case-sensitive, so content-type and Content-Type would be stored as
	 * separate entries.
	 */
	private Map<String, String> headers = new TreeMap<String, String>();
	private byte[] body;

	public BodyPart() {
	}

	/**
	 * Returns the live map, so changes made by a caller alter this part.
	 */
	public Map<String, String> getHeaders() {
		return headers;
	}

	public void setHeaders(Map<String, String> headers) {
		// Copies into a new TreeMap, so later changes to the caller's map are not seen; null
		// becomes an empty map, which keeps headers from ever being null.
		this.headers = headers == null ? new TreeMap<String, String>() : new TreeMap<String, String>(headers);
	}

	public String getHeader(String name) {
		return headers.get(name);
	}

	public void addHeader(String name, String value) {
		headers.put(name, value);
	}

	public void removeHeader(String name) {
		headers.remove(name);
	}

	public byte[] getBody() {
		return body;
	}

	public void setBody(byte[] body) {
		this.body = body;
	}

	public String getContentType() {
		return getHeader(CONTENT_TYPE);
	}

	public void setContentType(String contentType) {
		addHeader(CONTENT_TYPE, contentType);
	}

	public String getContentDisposition() {
		return getHeader(CONTENT_DISPOSITION);
	}

	/**
	 * Sets the Content-Disposition header, e.g. <code>form-data; name="file"; filename="image.jpg"</code>;
	 * name and filename are optional, type is required.
	 */
	public void setContentDisposition(String type, String name, String filename) {
		if (type == null || type.isEmpty()) {
			throw new IllegalArgumentException("Content-Disposition type can not be empty");
		}
		// For example, type form-data, name file and a null filename give: form-data; name="file".
		StringBuilder value = new StringBuilder(type);
		if (name != null) {
			value.append("; name=\"").append(name).append("\"");
		}
		if (filename != null) {
			value.append("; filename=\"").append(filename).append("\"");
		}
		addHeader(CONTENT_DISPOSITION, value.toString());
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Arrays.hashCode hashes the byte content, which matches equals, since equals compares the
		// bytes with Arrays.equals.
		result = prime * result + Arrays.hashCode(body);
		result = prime * result + ((headers == null) ? 0 : headers.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		BodyPart other = (BodyPart) obj;
		if (!Arrays.equals(body, other.body))
			return false;
		if (headers == null) {
			if (other.headers != null)
				return false;
		} else if (!headers.equals(other.headers))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Prints the body only as its length, for example body=3 bytes.
		return new StringBuilder("BodyPart [headers=")
					.append(headers).append(", body=")
					.append(body == null ? "null" : body.length + " bytes").append("]")
					.toString();
	}
}
