package pl.solrivo.hm.WebViewer.shared.model;

/**
 * Video quality levels, lowest rank first; NONE (ordinal 0) is no rank, GOOD (ordinal 1) is the lowest one.
 */
public enum VideoQualityLevel {
	NONE,
	GOOD,
	BEST;

	/**
	 * @return the level named by {@code value}, or null when {@code value} names none
	 */
	public static VideoQualityLevel parse(String value) {
		if (value == null)
			return null;
		try {
			return valueOf(value.trim().toUpperCase());
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
