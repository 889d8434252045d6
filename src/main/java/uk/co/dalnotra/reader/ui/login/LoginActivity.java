/*
 * The entry activity. It builds its presenter from the static factory, asks it what to do with the
 * launching intent, and starts the returned intent or else the companion-login launcher. Activity
 * results go straight to the presenter, which makes every login decision.
 */
package uk.co.dalnotra.reader.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.login.LoginPresenter;
import app.login.LoginSuccessPresenter;

/**
 * The launcher. Login itself happens in the companion app, so the presenter either answers the
 * starting intent or moves on to the companion-login launcher.
 */
public class LoginActivity extends Activity {
	public LoginPresenter presenter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created first because both branches below and onActivityResult use it.
		this.presenter = LoginSuccessPresenter.factory.create(this);
		Intent next = this.presenter.handleIntent(this.getIntent());
		if (next != null) {
			this.startActivity(next);
		} else {
			this.presenter.openSocranimblLauncher();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		this.presenter.onActivityResult(requestCode, resultCode, data);
	}
}
