package pl.solrivo.hm.WebViewer.shared.model;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class Event implements Serializable {

	private static final long serialVersionUID = 1L;

	public Event() {
	}
}
