/*
 * Maps a row of the message table: a title and content plus targeting columns for language,
 * platform, an active flag, and minimum and maximum version strings, keyed by an id drawn from
 * message_seq. toDTO copies only the id, title and content into the shared Message model, so the
 * targeting columns are not carried into it. equals and hashCode cover all eight columns, and
 * toString shows only the id.
 */
package pl.solrivo.restserver.db.main;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import pl.solrivo.hm.WebViewer.shared.model.Message;

@Entity
@Table(name = "message")
public class MessageEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * With allocationSize = 1, each insert fetches its own next value from message_seq.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "message_seq")
	@SequenceGenerator(name = "message_seq", sequenceName = "message_seq", allocationSize = 1)
	@Basic(optional = false)
	@Column(name = "message_id")
	private Integer messageId;

	@Basic(optional = true)
	@Column(name = "lang")
	private String lang;

	@Basic(optional = true)
	@Column(name = "platform")
	private String platform;

	/**
	 * A boxed Boolean, so a row can hold null as well as true or false; equals treats null as
	 * different from both.
	 */
	@Basic(optional = true)
	@Column(name = "active")
	private Boolean active;

	/**
	 * Versions are kept as plain strings, and nothing in this class parses or orders them.
	 */
	@Basic(optional = true)
	@Column(name = "min_version")
	private String minVersion;

	@Basic(optional = true)
	@Column(name = "max_version")
	private String maxVersion;

	@Basic(optional = true)
	@Column(name = "title")
	private String title;

	@Basic(optional = true)
	@Column(name = "content")
	private String content;


	/**
	 * Only a no-argument constructor exists, so every field, including the id when it is needed,
	 * is filled through setters.
	 */
	public MessageEntity() {
	}

	public Integer getMessageId() {
		return messageId;
	}

	public void setMessageId(Integer messageId) {
		this.messageId = messageId;
	}

	public String getLang() {
		return lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	public String getPlatform() {
		return platform;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public Boolean getActive() {
		return active;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	public String getMinVersion() {
		return minVersion;
	}

	public void setMinVersion(String minVersion) {
		this.minVersion = minVersion;
	}

	public String getMaxVersion() {
		return maxVersion;
	}

	public void setMaxVersion(String maxVersion) {
		this.maxVersion = maxVersion;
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

	/**
	 * Builds a new Message from three fields only; lang, platform, active, minVersion and
	 * maxVersion are dropped, so the DTO carries nothing to filter on by those attributes.
	 */
	public Message toDTO() {
		Message message = new Message();
		message.setMessageId(messageId);
		message.setTitle(title);
		message.setContent(content);
		return message;
	}

	/**
	 * Folds all eight fields in declaration order with multiplier 31, counting nulls as 0.
	 * Reordering the fold changes the hash values but not which objects are equal.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (messageId == null ? 0 : messageId.hashCode());
		result = prime * result + (lang == null ? 0 : lang.hashCode());
		result = prime * result + (platform == null ? 0 : platform.hashCode());
		result = prime * result + (active == null ? 0 : active.hashCode());
		result = prime * result + (minVersion == null ? 0 : minVersion.hashCode());
		result = prime * result + (maxVersion == null ? 0 : maxVersion.hashCode());
		result = prime * result + (title == null ? 0 : title.hashCode());
		result = prime * result + (content == null ? 0 : content.hashCode());
		return result;
	}

	/**
	 * Requires the exact same class, then compares the fields null-safely in the same order as
	 * hashCode and returns false at the first mismatch.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MessageEntity other = (MessageEntity) obj;
		if (messageId == null) {
			if (other.messageId != null)
				return false;
		} else if (!messageId.equals(other.messageId))
			return false;
		if (lang == null) {
			if (other.lang != null)
				return false;
		} else if (!lang.equals(other.lang))
			return false;
		if (platform == null) {
			if (other.platform != null)
				return false;
		} else if (!platform.equals(other.platform))
			return false;
		if (active == null) {
			if (other.active != null)
				return false;
		} else if (!active.equals(other.active))
			return false;
		if (minVersion == null) {
			if (other.minVersion != null)
				return false;
		} else if (!minVersion.equals(other.minVersion))
			return false;
		if (maxVersion == null) {
			if (other.maxVersion != null)
				return false;
		} else if (!maxVersion.equals(other.maxVersion))
			return false;
		if (title == null) {
			if (other.title != null)
				return false;
		} else if (!title.equals(other.title))
			return false;
		if (content == null) {
			if (other.content != null)
				return false;
		} else if (!content.equals(other.content))
			return false;
		return true;
	}

	/**
	 * Prints only the id, which keeps the possibly long title and content out of the string.
	 */
	@Override
	public String toString() {
		return "MessageEntity [messageId=" + messageId + "]";
	}

}
