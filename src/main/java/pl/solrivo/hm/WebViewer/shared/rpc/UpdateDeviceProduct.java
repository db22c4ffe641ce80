/*
 * Request to set the product type of one LAN device, answered by an UpdateDeviceProductResult that
 * reports the type, a product name and a date.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Action;

import pl.solrivo.hm.WebViewer.shared.model.DeviceProduct;

public class UpdateDeviceProduct implements Action<UpdateDeviceProductResult> {

    private static final long serialVersionUID = 1L;

    /**
     * A primitive int, so a device id is always present; it is 0 by default.
     */
    private int lanDeviceId;
    private DeviceProduct.DeviceProductType productType;

    /**
     * GWT RPC needs a no-argument constructor to rebuild the object, and code here never calls it,
     * which is why the unused warning is suppressed.
     */
    @SuppressWarnings("unused")
    UpdateDeviceProduct() {
    }

    public UpdateDeviceProduct(int lanDeviceId, DeviceProduct.DeviceProductType productType) {
        super();
        this.setLanDeviceId(lanDeviceId);
        this.setProductType(productType);
    }

    public void setLanDeviceId(int lanDeviceId) {
        this.lanDeviceId = lanDeviceId;
    }

    public int getLanDeviceId() {
        return lanDeviceId;
    }

    public void setProductType(DeviceProduct.DeviceProductType productType) {
        this.productType = productType;
    }

    public DeviceProduct.DeviceProductType getProductType() {
        return productType;
    }


}
