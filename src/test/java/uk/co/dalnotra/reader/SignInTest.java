/*
 * Tests the sign-in flow from intent to outcome. StandInTest starts the login activities, which
 * talk to an in-process HTTP server. Each test then checks what the app stores, which activity it
 * opens next, what it toasts and whether it finishes. The cases cover a missing companion app,
 * usertoken logins, certified logins that are accepted, rejected or answered locally, odd server
 * answers, a refused connection and malformed intents.
 */
package uk.co.dalnotra.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Pair;

import app.bear.reader.common.lorritec.LorriTec;
import app.bear.reader.common.ui.login.SocranimblFragment;
import app.login.LoginFragment;
import app.lorritec.DeviceUtils;

import java.util.List;

import lorritec.LorriTecServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import uk.co.dalnotra.reader.integration.SocranimblLaunchActivity;
import uk.co.dalnotra.reader.integration.SocranimblLoginActivity;
import uk.co.dalnotra.reader.ui.library.PublicationListActivity;
import uk.co.dalnotra.socrates.R;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends StandInTest {

    @Test
    public void withoutTheCompanionAppTheLoginScreenPromptsToInstallIt() throws Exception {
        // checkActivities(true) makes Robolectric refuse to start activities that nothing
        // resolves, so the companion app behaves as not installed and the install prompt must
        // appear.
        shadowOf(app).checkActivities(true);
        SocranimblLaunchActivity launcher = start(new Intent(app, SocranimblLaunchActivity.class));
        assertTrue(launcher.getSupportFragmentManager().findFragmentById(R.id.login_fragment_container) instanceof SocranimblFragment);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());

        // Checking is turned off so the store intent can be started and recorded even though
        // nothing resolves it.
        shadowOf(app).checkActivities(false);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult store = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(2, store.requestCode);
        assertEquals("market", store.intent.getData().getScheme());
        assertFalse(launcher.isFinishing());

        // Back from the store with the app still missing: no second prompt, the screen closes.
        shadowOf(app).checkActivities(true);
        // Request code 2 is fed back as the store result, with the app still unresolvable.
        launcher.onActivityResult(2, Activity.RESULT_CANCELED, null);
        assertTrue(launcher.isFinishing());
        assertEquals(prompt, ShadowAlertDialog.getLatestAlertDialog());

        SocranimblLaunchActivity again = start(new Intent(app, SocranimblLaunchActivity.class));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(again.isFinishing());
    }

    @Test
    public void anAcceptedLoginKeepsTheSessionAndOpensTheLibrary() throws Exception {
        // The implicit action is resolved through the manifest. The usertoken must be one the
        // server's users file maps to a user.
        Activity signIn = start(new Intent("uk.co.dalnotra.socranimbl.USERTOKENLOGIN").putExtra("usertoken", "ut-bob"));
        Intent next = shadowOf(signIn).getNextStartedActivity();
        assertEquals(PublicationListActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(signIn.isFinishing());
        assertTrue(DeviceUtils.isAuthenticated(app));
        assertNotNull(DeviceUtils.getToken(app));
        // What is stored is the usertoken itself, not the user the server mapped it to.
        assertEquals("ut-bob", LorriTec.readerPreferences(app).getString("socrates-authenticated-data", null));
    }

    @Test
    public void theSameUserAsLastTimeCompletesWithoutTheServer() throws Exception {
        // The server is stopped, so any request would fail. Reaching the library therefore shows
        // that a login matching the stored data completes without checking the mac.
        LorriTec.readerPreferences(app).edit().putString("socrates-authenticated-data", "alice").commit();
        server.stop();
        Activity signIn = start(certifiedLogin("alice", "not-checked"));
        assertEquals(PublicationListActivity.class.getName(), shadowOf(signIn).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aRejectedLoginClearsAnotherUsersSessionAndToastsTheServersMessage() throws Exception {
        LorriTec.readerPreferences(app).edit().putString("socrates-authenticated-data", "bob").commit();
        LorriTec.setUserId(app, "bobs-token");
        LorriTec.setLoggedIn(app, true);
        // The mac is computed for a different string than the login data, so the server rejects
        // the login. Because the stored user differs, the app must drop the old token and login
        // flag, toast the server's error_msg, and start nothing.
        SocranimblLoginActivity signIn = start(certifiedLogin("alice", LorriTecServer.mac("mallory")));
        assertNull(DeviceUtils.getToken(app));
        assertFalse(DeviceUtils.isAuthenticated(app));
        assertEquals("The login could not be verified", ShadowToast.getTextOfLatestToast());
        assertTrue(signIn.isFinishing());
        assertNull(shadowOf(signIn).getNextStartedActivity());

        // Trying again shows the login under way, not the old error.
        ShadowToast.reset();
        // The parameters mirror the form fields the server checks, data and mac, with a correct
        // mac. A toast count of zero shows the old error is not shown again.
        LoginFragment.LoginRequest retry = new LoginFragment.LoginRequest("register-certified", "alice", null);
        retry.params.addAll(List.of(new Pair<>("data", "alice"), new Pair<>("certifier", "companion"), new Pair<>("mac", LorriTecServer.mac("alice"))));
        signIn.loginFragment.login(retry);
        idle();
        assertEquals(0, ShadowToast.shownToastCount());
        assertTrue(DeviceUtils.isAuthenticated(app));
    }

    @Test
    public void otherServerAnswersAndIoErrorsToastAndClose() throws Exception {
        // Each pair is a raw server body and the toast it should cause. A known code uses its
        // string resource unless a JSON second line supplies error_msg. An unknown code and an
        // empty body both fall back to the unknown-response text.
        String[][] answers = {
            {"SITE_DISABLED", app.getString(R.string.error_site_disabled)},
            {"SITE_DISABLED\n{\"error_msg\": \"Closed for the summer\"}", "Closed for the summer"},
            {"WHAT", app.getString(R.string.error_unknown_response)},
            {"", app.getString(R.string.error_unknown_response)},
        };
        for (String[] answer : answers) {
            // Every answer gets its own server on a new port, and the base-URL preference is
            // rewritten before the login starts.
            try (OneAnswerServer other = new OneAnswerServer("text/plain", answer[0])) {
                pointAt(other.baseUrl());
                Activity signIn = start(certifiedLogin("alice", "mac"));
                assertEquals(answer[1], ShadowToast.getTextOfLatestToast());
                assertTrue(signIn.isFinishing());
            }
        }
        // The port of the stopped server now refuses connections, and the toast should carry that
        // error's text.
        server.stop();
        pointAt(server.baseUrl());
        start(certifiedLogin("alice", "mac"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("refused"));
    }

    @Test
    public void aWrongActionOrAMissingExtraThrows() {
        // The cases are: the certified action without certifier and mac, the usertoken action
        // without a usertoken, and the right activity with an unknown action. Each must throw
        // during activity setup.
        assertThrows(IllegalStateException.class, () -> start(new Intent("uk.co.dalnotra.socranimbl.LOGIN").putExtra("token_data", "alice")));
        assertThrows(IllegalStateException.class, () -> start(new Intent("uk.co.dalnotra.socranimbl.USERTOKENLOGIN").putExtra("other", "x")));
        assertThrows(IllegalStateException.class, () -> start(new Intent(app, SocranimblLoginActivity.class).setAction("other").putExtra("usertoken", "x")));
    }
}
