package uk.co.dalnotra.reader.core;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import app.bear.reader.common.lorritec.LorriTec;

import uk.co.dalnotra.socrates.R;

/**
 * Keeps the running instance in a static field so code without a Context, such as the login
 * activity, can reach the application.
 */
public class BearApplication extends Application {
    public static BearApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        SharedPreferences prefs = getSharedPreferences("reader", Context.MODE_PRIVATE);
        int version = prefs.getInt("app-version", 0);
        int appVersion = getResources().getInteger(R.integer.app_version);
        // On a downgrade, only the lower version is recorded and nothing is migrated.
        if(version > appVersion) {
            LorriTec.setAppVersion(this, appVersion);
        }
        if(version < appVersion) {
            // On an upgrade from below 32, including a first run where the stored version defaults
            // to 0, data is migrated only if LorriTec reports a need.
            if(version < 32 && LorriTec.needsMigration(this)) {
                LorriTec.migrateLegacyData(this);
            }
            LorriTec.setAppVersion(this, appVersion);
        }

    }
}
