package pl.solrivo.containerserver.landevice;

/** Length of a WEP key of a device's Wi-Fi settings. */
public enum WepKeyLength {
	LENGTH_64_BITS, LENGTH_128_BITS
}
