package pl.solrivo.hm.WebViewer.shared.model;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class AccountSettings implements Serializable {

	private static final long serialVersionUID = 1L;

	public AccountSettings() {
	}
}
