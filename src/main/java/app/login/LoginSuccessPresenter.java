/*
 * Login presenter that ignores incoming intents and activity results. openSocranimblLauncher
 * starts the launch activity and finishes the login activity.
 */
package app.login;

import android.content.Intent;

import uk.co.dalnotra.reader.integration.SocranimblLaunchActivity;
import uk.co.dalnotra.reader.ui.login.LoginActivity;

public class LoginSuccessPresenter extends ContextPresenter implements LoginPresenter {

	public LoginActivity activity;

	public LoginSuccessPresenter(LoginActivity activity) {
		super(activity);
		this.activity = activity;
	}

	@Override
	public Intent handleIntent(Intent requestIntent) {
		return null;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	}

	public void openSocranimblLauncher() {
		Intent intent = new Intent(activity, SocranimblLaunchActivity.class);
		activity.startActivity(intent);
		// Finishing after startActivity removes the login screen from the back stack, so Back from
		// the launcher does not return to it.
		activity.finish();
	}

	public static class LoginSuccessPresenterFactory implements LoginPresenter.Factory {

		@Override
		public LoginPresenter create(LoginActivity loginActivity) {
			return new LoginSuccessPresenter(loginActivity);
		}

	}

	public static LoginSuccessPresenterFactory factory = new LoginSuccessPresenterFactory();

}
