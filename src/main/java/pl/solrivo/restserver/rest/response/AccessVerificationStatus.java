package pl.solrivo.restserver.rest.response;

/**
 * Result of verifying access to a LAN device.
 * The order of the constants matters: switches compiled by Eclipse use their positions.
 */
public enum AccessVerificationStatus
{
	OK,
	NOT_SUPPORTED,
	NOANSWER,
	NOACCESS,
	ERROR
}
