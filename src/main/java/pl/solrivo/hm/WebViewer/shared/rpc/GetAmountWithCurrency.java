/*
 * Request for an amount with its currency for one DeviceProduct product type, answered with
 * GetAmountWithCurrencyResult. productType stays null after the no-argument constructor and can be
 * replaced through its setter.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Action;

import pl.solrivo.hm.WebViewer.shared.model.DeviceProduct;

public class GetAmountWithCurrency implements Action<GetAmountWithCurrencyResult> {

	private static final long serialVersionUID = 1L;

	
	private DeviceProduct.DeviceProductType productType;
	
	public GetAmountWithCurrency(){
		
	}

	public GetAmountWithCurrency(DeviceProduct.DeviceProductType productType) {
		this.productType = productType;
	}

	public void setProductType(DeviceProduct.DeviceProductType productType) {
		this.productType = productType;
	}

	public DeviceProduct.DeviceProductType getProductType() {
		return productType;
	}

	
	
}
