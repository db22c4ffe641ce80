/*
 * One wireless access point with its mode, SSID, BSSID, channel, signal strength and encryption
 * modes, sent over GWT RPC. It is built empty and filled through setters. It has no equals or
 * hashCode of its own, so two entries with the same BSSID are distinct objects to collections.
 */
package pl.solrivo.hm.WebViewer.shared.model;

import com.google.gwt.user.client.rpc.IsSerializable;
import java.util.List;

public class WlanAccessPoint implements IsSerializable {

	private static final long serialVersionUID = 1L;

	/**
	 * INFRASTRUCTURE is the only mode defined.
	 */
	public enum WlanMode implements IsSerializable {
		INFRASTRUCTURE
	}

	private WlanMode wlanMode;
	private String ssid;
	private String bssid;
	private Integer channel;
	private Integer signalStrength;
	/**
	 * The list is stored and returned as given, not copied.
	 */
	private List<EncryptionMode> encryptionModes;

	public WlanAccessPoint() {
	}

	public WlanMode getWlanMode() {
		return wlanMode;
	}

	public void setWlanMode(WlanMode wlanMode) {
		this.wlanMode = wlanMode;
	}

	public String getSsid() {
		return ssid;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public String getBssid() {
		return bssid;
	}

	public void setBssid(String bssid) {
		this.bssid = bssid;
	}

	public Integer getChannel() {
		return channel;
	}

	public void setChannel(Integer channel) {
		this.channel = channel;
	}

	public Integer getSignalStrength() {
		return signalStrength;
	}

	public void setSignalStrength(Integer signalStrength) {
		this.signalStrength = signalStrength;
	}

	public List<EncryptionMode> getEncryptionModes() {
		return encryptionModes;
	}

	public void setEncryptionModes(List<EncryptionMode> encryptionModes) {
		this.encryptionModes = encryptionModes;
	}
}
