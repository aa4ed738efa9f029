/*
 * An extension whose createContext gives every context type the same kind of FREContext. That
 * context's getFunctions builds a new map of eight FREFunction instances, keyed by the names
 * ActionScript calls. initialize and both dispose methods do nothing, so the extension keeps no
 * state between contexts.
 */
package jp.telvadex.tracking.android.flash;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;

import java.util.HashMap;
import java.util.Map;

/**
 * The AIR native extension's start: its context gives ActionScript the functions by name.
 */
public class GrandExtension implements FREExtension {

	public final void initialize() {
	}

	/**
	 * contextType is ignored, so each type gets the same functions.
	 */
	public final FREContext createContext(String contextType) {
		return new FREContext() {
			@Override
			public Map<String, FREFunction> getFunctions() {
				// A new map and new function objects on each call.
				Map<String, FREFunction> functions = new HashMap<String, FREFunction>();
				functions.put("event", new EventFunction());
				functions.put("eventWithMemberId", new EventWithMemberIdFunction());
				functions.put("addCourse", new AddCourseFunction());
				functions.put("changeCourse", new ChangeCourseFunction());
				functions.put("removeCourse", new RemoveCourseFunction());
				functions.put("order", new OrderFunction());
				functions.put("getBrowserUrl", new GetBrowserUrlFunction());
				functions.put("getDeviceId", new GetDeviceIdFunction());
				return functions;
			}

			@Override
			public void dispose() {
			}
		};
	}

	public final void dispose() {
	}
}
