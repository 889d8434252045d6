/*
 * Robolectric tests of app start. One follows launching from the manifest through the companion
 * login to the library list; the other checks how the stored app version decides whether legacy
 * session keys are migrated.
 */
package uk.co.dalnotra.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.widget.ListView;

import app.bear.reader.common.lorritec.LorriTec;

import lorritec.LorriTecServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.dalnotra.socrates.R;

/** The app's start: BearApplication and the launcher, as Robolectric starts them from the manifest. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends StandInTest {

    @Test
    public void startsFromTheLauncherThroughCompanionLoginToTheLibrary() throws Exception {
        // Starting the app has already recorded version 32 in the "reader" preferences.
        assertEquals(32, LorriTec.readerPreferences(app).getInt("app-version", 0));
        // The companion's login activity is registered with a default-category filter for its
        // LOGIN action. checkActivities(true) makes startActivity fail for any intent that no
        // activity resolves, so the launcher's implicit intent must match this filter.
        ComponentName companion = new ComponentName("com.nfonix.socrates", "com.nfonix.socrates.LoginActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(companion);
        IntentFilter filter = new IntentFilter("com.nfonix.socrates.LOGIN");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(companion, filter);
        shadowOf(app).checkActivities(true);

        Activity login = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // The launch activity is finishing and has started the next screen, which in turn sends
        // the companion LOGIN intent and finishes.
        assertTrue(login.isFinishing());
        Activity launcher = start(shadowOf(login).getNextStartedActivity());
        assertEquals("com.nfonix.socrates.LOGIN", shadowOf(launcher).getNextStartedActivity().getAction());
        assertTrue(launcher.isFinishing());

        // The companion app signs the user in and calls back.
        Activity signIn = start(certifiedLogin("alice", LorriTecServer.mac("alice")));
        Activity library = start(shadowOf(signIn).getNextStartedActivity());
        ListView list = library.findViewById(R.id.publication_list_view);
        // The library shows the server's three publications, in the server's order.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Algebra Basics", list.getAdapter().getItem(0));
    }

    @Test
    public void upgradeFromBelow32MigratesLegacyDataAndDowngradeRecordsTheLowerVersion() {
        SharedPreferences reader = LorriTec.readerPreferences(app);
        // commit writes synchronously, so these values are stored before app.onCreate reads them.
        reader.edit().putInt("app-version", 20).putString(LorriTec.KEY_USER_ID, "legacy-token").commit();
        // Running onCreate again replays startup: from version 20 it records 32 and moves the
        // legacy token into the "lorritec" file.
        app.onCreate();
        assertEquals(32, reader.getInt("app-version", 0));
        assertFalse(reader.contains(LorriTec.KEY_USER_ID));
        assertEquals("legacy-token", LorriTec.preferences(app).getString(LorriTec.KEY_USER_ID, null));

        // A stored 40 is above 32, so startup only rewrites the version. The legacy key staying in
        // place shows migration did not run, because migrateLegacyData would have removed it even
        // with the new file already holding a token.
        reader.edit().putInt("app-version", 40).putString(LorriTec.KEY_USER_ID, "left").commit();
        app.onCreate();
        assertEquals(32, reader.getInt("app-version", 0));
        assertTrue(reader.contains(LorriTec.KEY_USER_ID));
    }
}
