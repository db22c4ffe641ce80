/*
 * Request answered with a VoidResult that pairs a LAN device id with a recording flag. Both can be
 * set through the constructor or through separate setters.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Action;

public class RecordingControl implements Action<VoidResult> {

    private static final long serialVersionUID = 1L;
    private Integer lanDeviceId;
    /**
     * A primitive boolean, so after the no-argument constructor it defaults to false, while the
     * Integer id defaults to null.
     */
    private boolean isRecording;

    public RecordingControl() {
    }

    public RecordingControl(Integer lanDeviceId, boolean isRecording) {
        this.lanDeviceId = lanDeviceId;
        this.isRecording = isRecording;

    }

    public Integer getLanDeviceId() {
        return lanDeviceId;
    }

    public void setLanDeviceId(Integer lanDeviceId) {
        this.lanDeviceId = lanDeviceId;
    }

    public boolean isRecording() {
        return isRecording;
    }

    public void setRecording(boolean isRecording) {
        this.isRecording = isRecording;
    }


}
