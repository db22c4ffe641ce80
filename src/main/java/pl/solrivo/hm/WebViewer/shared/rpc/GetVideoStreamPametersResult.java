/*
 * Result for GetVideoStreamPameters that carries one VideoStreamParams object. The handler stores
 * it through the setter, and the caller reads it back, getting null if it was never set.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Result;

import pl.solrivo.hm.WebViewer.shared.model.VideoStreamParams;

public class GetVideoStreamPametersResult implements Result {

    private static final long serialVersionUID = -1973877121587443230L;

    private VideoStreamParams videoStreamParams;

    public VideoStreamParams getVideoStreamParams() {
        return videoStreamParams;
    }

    public void setVideoStreamParams(VideoStreamParams videoStreamParams) {
        this.videoStreamParams = videoStreamParams;
    }

}
