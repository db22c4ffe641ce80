/*
 * Connection settings for one video stream of a LAN device. They cover the transport type,
 * address, port, user and pass, and the stream and snapshot paths and resolutions, each with a Low
 * variant. Further fields hold RTSP-over-HTTP GET and POST paths, plus nested ControlParams and
 * ICEParams objects. The fields are public with no accessors, so GWT RPC and callers read and
 * write them directly. equals and hashCode cover all nineteen fields.
 */
package pl.solrivo.hm.WebViewer.shared.model;

import com.google.gwt.user.client.rpc.IsSerializable;
import java.util.Objects;

public class VideoStreamParams implements IsSerializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Transport kind, stored in the type field.
	 */
	public enum VideoStreamParamType implements IsSerializable {
		HTTP_TCP,
		HTTP_ICE
	}

	public Integer lanDeviceId;
	public Integer gcId;
	public VideoStreamParamType type;
	public String address;
	public Integer port;
	public String user;
	public String pass;
	public String path;
	public String pathLow;
	public String snapshotPath;
	public String snapshotPathLow;
	public String resolution;
	public String resolutionLow;
	public String pathRTSPOverHTTPGET;
	public String pathLowRTSPOverHTTPGET;
	public String pathRTSPOverHTTPPOST;
	public String pathLowRTSPOverHTTPPOST;
	/**
	 * The nested objects take part in equals and hashCode, so their own equals decides whether two
	 * parameter sets match.
	 */
	public ControlParams controlParams;
	public ICEParams iceParams;

	public VideoStreamParams() {
	}

	@Override
	public int hashCode() {
		return Objects.hash(lanDeviceId, gcId, type, address, port, user, pass, path, pathLow, snapshotPath, snapshotPathLow, resolution, resolutionLow, pathRTSPOverHTTPGET, pathLowRTSPOverHTTPGET, pathRTSPOverHTTPPOST, pathLowRTSPOverHTTPPOST, controlParams, iceParams);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		VideoStreamParams other = (VideoStreamParams) obj;
		// Any field added to the class must be listed both here and in hashCode. Because pass
		// takes part, two otherwise equal sets with different pass values are unequal.
		return Objects.equals(lanDeviceId, other.lanDeviceId)
				&& Objects.equals(gcId, other.gcId)
				&& Objects.equals(type, other.type)
				&& Objects.equals(address, other.address)
				&& Objects.equals(port, other.port)
				&& Objects.equals(user, other.user)
				&& Objects.equals(pass, other.pass)
				&& Objects.equals(path, other.path)
				&& Objects.equals(pathLow, other.pathLow)
				&& Objects.equals(snapshotPath, other.snapshotPath)
				&& Objects.equals(snapshotPathLow, other.snapshotPathLow)
				&& Objects.equals(resolution, other.resolution)
				&& Objects.equals(resolutionLow, other.resolutionLow)
				&& Objects.equals(pathRTSPOverHTTPGET, other.pathRTSPOverHTTPGET)
				&& Objects.equals(pathLowRTSPOverHTTPGET, other.pathLowRTSPOverHTTPGET)
				&& Objects.equals(pathRTSPOverHTTPPOST, other.pathRTSPOverHTTPPOST)
				&& Objects.equals(pathLowRTSPOverHTTPPOST, other.pathLowRTSPOverHTTPPOST)
				&& Objects.equals(controlParams, other.controlParams)
				&& Objects.equals(iceParams, other.iceParams);
	}
}
