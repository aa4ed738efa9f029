/*
 * Hands the string from GrandConnector.getBrowserUrl back to the AIR caller, wrapped in an
 * FREObject.
 */
package jp.telvadex.tracking.android.flash;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import jp.telvadex.tracking.android.GrandConnector;
import jp.telvadex.tracking.android.bland.Service;
import jp.telvadex.tracking.android.utils.Logger;

public class GetBrowserUrlFunction implements FREFunction {
	
	public final FREObject call(FREContext context, FREObject[] args) {
		Logger.setup(context.getActivity().getApplicationContext());
		
		// Stays null if the lookup or the wrapping throws, so after the failure is logged the
		// caller receives null instead of an error.
		FREObject response	= null;
		try {
	        response = FREObject.newObject(GrandConnector.getBrowserUrl(context.getActivity().getApplicationContext()));
		} catch (Exception e) {
			Logger.error(Service.name.getText() + " getBrowserUrl",
						"ブラウザURLの取得に失敗しました", e);
		}
		return response;
	}
	
}
