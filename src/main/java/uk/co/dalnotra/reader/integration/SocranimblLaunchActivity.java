/*
 * Hands login off to another app by starting an explicit login intent and closing itself. When no
 * activity can receive that intent, it shows a login fragment under a dialog that offers to
 * install that app. onCreate tries with prompting on, and onActivityResult retries with prompting
 * off for request code 2, so a second failure just finishes.
 */
package uk.co.dalnotra.reader.integration;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;

import app.login.FinishOnClickListener;
import app.login.MarketOnClickListener;

import app.bear.reader.common.ui.login.SocranimblFragment;

import uk.co.dalnotra.socrates.R;

public class SocranimblLaunchActivity extends FragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.launchLogin(true);
    }

    /**
     * With promptToInstall false, a missing target only finishes the activity, so the retry from
     * onActivityResult can't open the dialog again.
     */
    public final void launchLogin(boolean promptToInstall) {
        Intent intent = (new Intent("com.nfonix.socrates.LOGIN")).setPackage("com.nfonix.socrates");

        try {
            this.startActivity(intent);
            this.finish();
        } catch(ActivityNotFoundException e) {
            if(!promptToInstall) {
                this.finish();
            } else {
                this.setContentView(R.layout.login_activity);
                // Checks the container first so that a recreated activity, which restores its
                // fragments, doesn't get a second copy.
                if(this.getSupportFragmentManager().findFragmentById(R.id.login_fragment_container) == null) {
                    SocranimblFragment fragment = new SocranimblFragment();
                    FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
                    transaction.add(R.id.login_fragment_container, fragment);
                    transaction.commit();
                }

                Resources res = this.getResources();
                String app = res.getString(R.string.app_name);
                String app2 = res.getString(R.string.socrates2_app_name);
                // Both title and message are format strings filled with this app's name and then
                // the other app's name.
                String title = res.getString(R.string.install_socrates2_title, app, app2);
                String message = res.getString(R.string.install_socrates2_message, app, app2);
                (new AlertDialog.Builder(this)).setTitle(title).setMessage(message).setPositiveButton(R.string.dialog_ok, new MarketOnClickListener(this)).setNegativeButton(R.string.dialog_cancel, new FinishOnClickListener(this)).show();
            }

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 2) {
            this.launchLogin(false);
        }

    }
}
