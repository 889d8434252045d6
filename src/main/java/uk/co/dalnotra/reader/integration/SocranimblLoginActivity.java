/*
 * Signs the reader in from an intent sent by another app, using a retained LoginFragment that runs
 * the request and reports back through the LoginCallback methods. onCreate picks one of two
 * request kinds by action, certified token data or a user token, and throws IllegalStateException
 * for an unknown action or missing extras. If the stored user id equals the request's user id,
 * login completes at once; otherwise any old session is cleared and the fragment starts the
 * request. onAuthenticated stores the new id under the key onCreate compares against, then
 * finishes through LorriTec.
 */
package uk.co.dalnotra.reader.integration;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.login.LoginFragment;
import app.bear.reader.common.lorritec.LorriTec;

import uk.co.dalnotra.reader.core.BearApplication;
import uk.co.dalnotra.socrates.R;

public class SocranimblLoginActivity extends FragmentActivity implements LoginFragment.LoginCallback {
    public LoginFragment loginFragment;
    public View progressView;
    public View errorView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        // The fragment keeps its instance across configuration changes, so after a rotation the
        // existing one is found by its tag and reused instead of a second login being started.
        Fragment currentFragment = fragmentManager.findFragmentByTag("loginTaskFragment");
        if(currentFragment instanceof LoginFragment) {
            this.loginFragment = (LoginFragment)currentFragment;
        } else {
            this.loginFragment = new LoginFragment();
            this.loginFragment.setRetainInstance(true);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(this.loginFragment, "loginTaskFragment");
            transaction.commit();
        }

        Intent intent = this.getIntent();
        Bundle data = intent.getExtras();
        String action = intent.getAction();
        LoginFragment.LoginRequest request;
        String authenticatedData;
        Pair credentials;
        if("uk.co.dalnotra.socranimbl.LOGIN".equals(action)) {
            authenticatedData = data.getString("token_data");
            String certifier = data.getString("token_certifier");
            String mac = data.getString("token_mac");
            if(authenticatedData == null || certifier == null || mac == null) {
                throw new IllegalStateException("Login activity created without authentication token");
            }

            credentials = new Pair("data", authenticatedData);
            Pair certPair = new Pair("certifier", certifier);
            Pair macPair = new Pair("mac", mac);
            // Cut the base URL back to its last '/' before the final 9 characters and append the service path
            String baseUrl = BearApplication.instance.getString(R.string.lorritec_base_url);
            // lastIndexOf searches backward from index length-9. For a 30-character URL it finds
            // the last '/' at index 21 or earlier, say 15, and keeps characters 0 to 14. A URL
            // shorter than 9 characters, or with no such '/', is kept whole.
            int lastSlash = baseUrl.lastIndexOf("/", baseUrl.length() - 9);
            request = new LoginFragment.LoginRequest("register-certified", authenticatedData, baseUrl.substring(0, lastSlash == -1 ? baseUrl.length() : lastSlash) + "/sp/lorritec/");
            request.params.add(credentials);
            request.params.add(certPair);
            request.params.add(macPair);
        } else {
            if(!"uk.co.dalnotra.socranimbl.USERTOKENLOGIN".equals(action)) {
                throw new IllegalStateException("Login activity created with unknown action");
            }

            String userToken = data.getString("usertoken");
            if(userToken == null) {
                throw new IllegalStateException("Login activity created with missing usertoken");
            }

            request = new LoginFragment.LoginRequest("register-with-usertoken", userToken, null);
            request.params.add(new Pair("usertoken", userToken));
        }

        this.setContentView(R.layout.login_socranimbl_activity);
        this.progressView = this.findViewById(R.id.login_progress);
        this.errorView = this.findViewById(R.id.login_error);
        TextView errorMessageView = this.findViewById(R.id.login_error_message);
        // The user id saved by an earlier successful login.
        String savedUserId = null;

        // A value of another type under this key throws ClassCastException, which leaves
        // savedUserId null and so forces a fresh login.
        try {
            SharedPreferences prefs = this.getSharedPreferences("reader", MODE_PRIVATE);
            savedUserId = prefs.getString("socrates-authenticated-data", null);
        } catch(ClassCastException ignored) {
        }

        // Skipped when the retained fragment has already started a login, so recreating the
        // activity mid-request doesn't repeat it.
        if(!this.loginFragment.loginStarted) {
            LorriTec.setDisplayName(this, request.displayName);
            if(savedUserId != null && savedUserId.equals(request.userId)) {
                this.completeLogin();
            } else {
                // A different stored user means the old session is cleared before the new one is
                // signed in.
                if(savedUserId != null) {
                    LorriTec.clearSession(this, true);
                }

                this.loginFragment.login(request);
            }
        }

    }

    @Override
    public void onAuthenticated(String token, String type, String user) {
        // Uses the application object, not this activity, for the stored state. The user value
        // saved here is what onCreate later compares with the request's user id.
        BearApplication app = BearApplication.instance;
        LorriTec.setUserId(app, token);
        SharedPreferences prefs = app.getSharedPreferences("reader", MODE_PRIVATE);
        prefs.edit().putString("socrates-authenticated-data", user).apply();
        LorriTec.setLoggedIn(app, true);
        LorriTec.migrateLegacyData(app);
        this.completeLogin();
    }

    @Override
    public void onLoginNeeded() {
        this.errorView.setVisibility(View.GONE);
        this.progressView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onError(String message) {
        this.progressView.setVisibility(View.GONE);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        this.finish();
    }

    public void completeLogin() {
        LorriTec.finishLogin(this);
    }
}
