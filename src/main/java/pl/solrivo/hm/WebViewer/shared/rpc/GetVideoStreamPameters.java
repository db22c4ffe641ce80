/*
 * Request for a GetVideoStreamPametersResult for one LAN device id. The id can be passed to the
 * constructor or set afterwards, and the no-argument constructor leaves it null.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Action;

public class GetVideoStreamPameters implements
        Action<GetVideoStreamPametersResult> {

    private static final long serialVersionUID = 2713345092105976124L;

    private Integer lanDeviceId;

    public GetVideoStreamPameters() {
    }

    public GetVideoStreamPameters(Integer lanDeviceId) {
        this.lanDeviceId = lanDeviceId;
    }

    public Integer getLanDeviceId() {
        return lanDeviceId;
    }

    public void setLanDeviceId(Integer lanDeviceId) {
        this.lanDeviceId = lanDeviceId;
    }

}
