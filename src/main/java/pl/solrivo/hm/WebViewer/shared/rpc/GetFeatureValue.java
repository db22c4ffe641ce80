/*
 * Request for the value of one user feature, chosen by a UserFeatureCode and answered with
 * GetFeatureValueResult. The code can only be set through the constructor.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Action;

import pl.solrivo.hm.WebViewer.shared.model.UserFeatureCode;

public class GetFeatureValue implements Action<GetFeatureValueResult> {

	
	
	private static final long serialVersionUID = 1L;
	
	private UserFeatureCode code;
	
	GetFeatureValue(){
		//serialization
	}
	
	public GetFeatureValue(UserFeatureCode code){
		this.code = code;
	}
	
	public UserFeatureCode getCode(){
		return this.code;
	}
}
