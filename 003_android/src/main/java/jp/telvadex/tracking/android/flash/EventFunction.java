/*
 * Exposes GrandConnector.event to an AIR native-extension caller, passing only the event code from
 * argument 0. EventWithMemberIdFunction covers the variant that also sends a member ID.
 */
package jp.telvadex.tracking.android.flash;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import jp.telvadex.tracking.android.GrandConnector;
import jp.telvadex.tracking.android.bland.Service;
import jp.telvadex.tracking.android.utils.Logger;

public class EventFunction implements FREFunction {
	
	private static final int EVENT_CODE	= 0;
	
	public final FREObject call(FREContext context, FREObject[] args) {
		Logger.setup(context.getActivity().getApplicationContext());
		
		// Failures are logged and swallowed, and null is returned in every case.
		try {
			GrandConnector.event(context.getActivity().getApplicationContext(), args[EVENT_CODE].getAsString());
		} catch (Exception e) {
			Logger.error(Service.name.getText() + " Event",
						"eventのデータ送信が失敗しました", e);
		}
		return null;
	}

}
