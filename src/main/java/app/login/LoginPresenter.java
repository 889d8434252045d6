/*
 * Sets the contract between LoginActivity and its presenter: the activity first calls handleIntent
 * and starts the intent it returns, and only when that is null does it call
 * openSocranimblLauncher. Activity results are forwarded to the presenter unchanged.
 */
package app.login;

import android.content.Intent;

import uk.co.dalnotra.reader.ui.login.LoginActivity;

/**
 * Presenter of the login screen: it may answer the starting intent with another one, and takes the
 * screen's activity results.
 */
public interface LoginPresenter extends Presenter {

	Intent handleIntent(Intent requestIntent);

	void onActivityResult(int requestCode, int resultCode, Intent intent);

	void openSocranimblLauncher();

	interface Factory {
		LoginPresenter create(LoginActivity loginActivity);
	}

}
