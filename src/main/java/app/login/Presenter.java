/*
 * A base presenter type with a factory that builds one from a Context.
 */
package app.login;

import android.content.Context;

public interface Presenter {

	interface Factory {
		Presenter create(Context context);
	}

}
