/*
 * Request to check one LAN device, given by gc id, MAC string, address and device description id;
 * the answer returns a LanDevice inside a VerifyLANDeviceResult.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Action;

public class VerifyLANDevice implements Action<VerifyLANDeviceResult> {

    private static final long serialVersionUID = 1L;

    private int gcId;
    private String mac;
    private String address;
    private Integer deviceDescId;

    public VerifyLANDevice() {
    }

    /**
     * gcId is unboxed into an int field, so passing null throws NullPointerException here. The
     * other three values go through their setters unchecked and may be null.
     */
    public VerifyLANDevice(Integer gcId, String mac, String address, Integer deviceDescId) {
        this.gcId = gcId;
        this.setMac(mac);
        this.setAddress(address);
        this.setDeviceDescId(deviceDescId);
    }

    public int getGcId() {
        return gcId;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getMac() {
        return mac;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    public void setDeviceDescId(Integer deviceDescId) {
        this.deviceDescId = deviceDescId;
    }

    public Integer getDeviceDescId() {
        return deviceDescId;
    }
}
