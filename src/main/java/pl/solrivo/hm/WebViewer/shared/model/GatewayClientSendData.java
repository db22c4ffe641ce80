/*
 * Bundles a gateway client's MAC with a URL, a GET or POST method and a body string. It is a
 * java.io.Serializable JAXB root element, so JAXB needs the public no-argument constructor.
 */
package pl.solrivo.hm.WebViewer.shared.model;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class GatewayClientSendData implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum Method {
		GET,
		POST
	}

	private String mac;
	private String url;
	private Method method;
	private String body;

	public GatewayClientSendData() {
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Method getMethod() {
		return method;
	}

	public void setMethod(Method method) {
		this.method = method;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}
}
