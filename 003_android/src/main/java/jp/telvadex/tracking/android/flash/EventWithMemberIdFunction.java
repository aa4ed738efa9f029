/*
 * Exposes the two-argument GrandConnector.event to an AIR native-extension caller, with the event
 * code at argument 0 and the member ID at argument 1.
 */
package jp.telvadex.tracking.android.flash;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import jp.telvadex.tracking.android.GrandConnector;
import jp.telvadex.tracking.android.bland.Service;
import jp.telvadex.tracking.android.utils.Logger;

public class EventWithMemberIdFunction implements FREFunction {
	
	private static final int EVENT_CODE	= 0;
	private static final int MEMBER_ID		= 1;
	
	public final FREObject call(FREContext context, FREObject[] args) {
		Logger.setup(context.getActivity().getApplicationContext());
		
		try {
			GrandConnector.event(context.getActivity().getApplicationContext(), args[EVENT_CODE].getAsString(), args[MEMBER_ID].getAsString());
		} catch (Exception e) {
			// Uses the same Event tag and message as EventFunction, so the log does not tell the
			// two apart.
			Logger.error(Service.name.getText() + " Event",
							"eventのデータ送信が失敗しました", e);
		}
		return null;
	}

}
