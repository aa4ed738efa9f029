/*
 * Hands the string from GrandDevice.getId back to the AIR caller, wrapped in an FREObject.
 */
package jp.telvadex.tracking.android.flash;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import jp.telvadex.tracking.android.bland.Service;
import jp.telvadex.tracking.android.utils.GrandDevice;
import jp.telvadex.tracking.android.utils.Logger;

public class GetDeviceIdFunction implements FREFunction {
	
	public final FREObject call(FREContext context, FREObject[] args) {
		Logger.setup(context.getActivity().getApplicationContext());
		
		// Stays null if the lookup or the wrapping throws, so after the failure is logged the
		// caller receives null instead of an error.
		FREObject response	= null;
		try {
			response = FREObject.newObject(GrandDevice.getId(context.getActivity().getApplicationContext()));
		} catch (Exception e) {
			Logger.error(Service.name.getText() + " getDeviceId",
						"デバイスIDの取得に失敗しました", e);
		}
		return response;
	}
	
}
