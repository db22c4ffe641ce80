/*
 * Reply to UpdateDeviceProduct carrying a product type, a product name and a date. Each value
 * stays null until its own setter runs, so a handler must fill all three for a complete reply.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import java.util.Date;

import net.customware.gwt.dispatch.shared.Result;

import pl.solrivo.hm.WebViewer.shared.model.DeviceProduct;

public class UpdateDeviceProductResult implements Result {

    private static final long serialVersionUID = 1L;

    private Date validTo;
    private DeviceProduct.DeviceProductType productType;
    private String productName;

    /**
     * The date passed here is stored in validTo, and getTrialDateValidFrom returns that same
     * value.
     */
    public void setTrialDateValidFrom(Date trialDateValidFrom) {
        this.validTo = trialDateValidFrom;
    }

    public Date getTrialDateValidFrom() {
        return validTo;
    }

    public void setProductType(DeviceProduct.DeviceProductType productType) {
        this.productType = productType;
    }

    public DeviceProduct.DeviceProductType getProductType() {
        return productType;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

}
