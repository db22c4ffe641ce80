/*
 * Value holder for video settings per encoding: MJPEG frame rate and quality, AVC frame rate, and
 * normal and low bitrates for MPEG4 and H264. Setters return this so they can be chained, and the
 * getters choose a field from an encoding string. equals and hashCode cover all seven fields, so
 * two instances with identical settings are interchangeable as map keys.
 */
package pl.solrivo.containerserver.landevice;

public class VideoQuality {
	private int fpsMjpeg = 0;
	private int fpsAvc = 0;
	private int qualityMjpeg = 0;
	private int bitrateMpeg4 = 0;
	private int bitrateMpeg4Low = 0;
	private int bitrateH264 = 0;
	private int bitrateH264Low = 0;

	public VideoQuality() {

	}

	public int getFps(String encoding) {
		if (isAvcEncoding(encoding)) {
			return fpsAvc;
		} else {
			return fpsMjpeg;
		}
	}

	/**
	 * Anything other than "MJPEG", ignoring case, counts as AVC, and that includes a null
	 * encoding.
	 */
	private boolean isAvcEncoding(String encoding) {
		return !"MJPEG".equalsIgnoreCase(encoding);
	}

	public int getQualityMjpeg() {
		return qualityMjpeg;
	}

	public int getBitrate(String encoding) {
		// Only "H264", ignoring case, selects the H264 fields; every other encoding, "MJPEG"
		// included, gets the MPEG4 values. A null encoding throws NullPointerException here.
		if (encoding.equalsIgnoreCase("H264")) {
			return bitrateH264;
		} else {
			return bitrateMpeg4;
		}
	}

	public int getBitrateLow(String encoding) {
		if (encoding.equalsIgnoreCase("H264")) {
			return bitrateH264Low;
		} else {
			return bitrateMpeg4Low;
		}
	}

	@Override
	public int hashCode() {
		int prime = 31;
		int result = 1;
		// Each field is folded in as result*31+field, and int overflow wraps. For example, with
		// all fields zero the result is 31^7 wrapped to 1742810335.
		result = 31 * result + this.fpsMjpeg;
		result = 31 * result + this.fpsAvc;
		result = 31 * result + this.qualityMjpeg;
		result = 31 * result + this.bitrateMpeg4;
		result = 31 * result + this.bitrateMpeg4Low;
		result = 31 * result + this.bitrateH264;
		result = 31 * result + this.bitrateH264Low;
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
		VideoQuality other = (VideoQuality) obj;
		if ((this.fpsMjpeg == other.fpsMjpeg) && (this.fpsAvc == other.fpsAvc)
				&& (this.qualityMjpeg == other.qualityMjpeg) && (this.bitrateH264 == other.bitrateH264)
				&& (this.bitrateH264Low == other.bitrateH264Low) && (this.bitrateMpeg4 == other.bitrateMpeg4)
				&& (this.bitrateMpeg4Low == other.bitrateMpeg4Low)) {
			return true;
		}
		return false;
	}

	@Override
	public String toString() {
		// The MJPEG frame rate and quality are printed under the plain labels "fps" and "quality".
		return "VideoQuality [" + "fps=" + this.fpsMjpeg + ", " + "quality=" + this.qualityMjpeg + ", "
				+ "bitrateH264=" + this.bitrateH264 + ", " + "bitrateH264Low=" + this.bitrateH264Low + ", " + "fpsAvc="
				+ this.fpsAvc + ", " + "bitrateMpeg4=" + this.bitrateMpeg4 + ", " + "bitrateMpeg4Low="
				+ this.bitrateMpeg4Low + "]";
	}

	public VideoQuality setFpsMjpeg(int value) {
		this.fpsMjpeg = value;
		return this;
	}

	public VideoQuality setQualityMjpeg(int value) {
		this.qualityMjpeg = value;
		return this;
	}

	public VideoQuality setFpsAvc(int value) {
		this.fpsAvc = value;
		return this;
	}

	/**
	 * The normal and low bitrates are always set together as a pair.
	 */
	public VideoQuality setBitrateMpeg4(int bitrate, int bitrateLow) {
		this.bitrateMpeg4 = bitrate;
		this.bitrateMpeg4Low = bitrateLow;
		return this;
	}

	public VideoQuality setBitrateH264(int bitrate, int bitrateLow) {
		this.bitrateH264 = bitrate;
		this.bitrateH264Low = bitrateLow;
		return this;
	}
}
