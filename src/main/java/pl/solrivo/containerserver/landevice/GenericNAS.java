package pl.solrivo.containerserver.landevice;

/** Base of the drivers of network storage devices (a NAS is its own gateway device). */
public abstract class GenericNAS extends GenericLanDevice {

}
