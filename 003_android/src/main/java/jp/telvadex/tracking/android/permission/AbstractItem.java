/*
 * Base class for the dialog texts. It keeps the context given at construction and reads the title
 * and description from metadata through MetaDataProxy, replacing a missing value with an empty
 * string.
 */
package jp.telvadex.tracking.android.permission;

import android.content.Context;

import jp.telvadex.tracking.android.code.MetaData;
import jp.telvadex.tracking.android.utils.MetaDataProxy;

public abstract class AbstractItem {

	private Context applicationContext = null;

	public AbstractItem(Context pApplicationContext) {
		applicationContext = pApplicationContext;
	}

	public final String getTitle() {
		String title = MetaDataProxy.getString(applicationContext, MetaData.alertTitle);
		// Only null is replaced; an empty metadata value passes through unchanged.
		return title != null ? title : "";
	}

	public final String getDescription() {
		String message = MetaDataProxy.getString(applicationContext, MetaData.alertDescription);
		return message != null ? message : "";
	}

	protected final Context getContext(){
		return this.applicationContext;
	}
}
