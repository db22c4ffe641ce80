/*
 * Mutable message record with an id, a title and a body, built through the no-argument constructor
 * and setters. It can be Java-serialized and, through @XmlRootElement, bound to XML by JAXB.
 */
package pl.solrivo.hm.WebViewer.shared.model;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class Message implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer messageId;
	private String title;
	private String content;

	public Message() {
	}

	public Integer getMessageId() {
		return messageId;
	}

	public void setMessageId(Integer messageId) {
		this.messageId = messageId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
