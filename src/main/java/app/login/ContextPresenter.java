/*
 * Wraps an Android Context as a Presenter, and the shared static factory builds a new
 * ContextPresenter for each Context passed to create.
 */
package app.login;

import android.content.Context;

public class ContextPresenter implements Presenter {

	public final Context context;

	public ContextPresenter(Context context) {
		this.context = context;
	}

	public static class ContextPresenterFactory implements Presenter.Factory {

		@Override
		public Presenter create(Context context) {
			return new ContextPresenter(context);
		}

	}

	public static ContextPresenterFactory factory = new ContextPresenterFactory();

}
