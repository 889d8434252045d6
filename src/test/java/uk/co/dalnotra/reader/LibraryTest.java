/*
 * Robolectric tests of the library screen against a local server. They cover the title list and
 * its error dialog, the badges button and each of its failure messages, how a download record's
 * status moves when a publication is tapped, and how PublicationInfo parses optional keys. Every
 * test starts signed in, and several point the app at a server that gives one fixed answer to
 * provoke a particular reply.
 */
package uk.co.dalnotra.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.util.Pair;
import android.widget.ListView;

import app.bear.reader.common.lorritec.LorriTec;
import app.downloads.DownloadStore;
import app.lorritec.LorriTecClient;
import app.lorritec.PublicationInfo;

import java.util.Collections;
import java.util.List;

import lorritec.LorriTecServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import uk.co.dalnotra.reader.ui.library.PublicationListActivity;
import uk.co.dalnotra.socrates.R;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest extends StandInTest {
    /**
     * The login token from signIn, later expected as the download request's header.
     */
    String token;

    /**
     * Registers the test user with a companion-certified MAC and takes the token after the
     * "LOGIN_ACCEPTED:" prefix of the reply's first line. It stores that token as the user id
     * along with the logged-in flag, the two values DeviceUtils.isAuthenticated checks.
     */
    @Before
    public void signIn() throws Exception {
        List<Pair<String, String>> login = List.of(new Pair<>("data", "alice"), new Pair<>("certifier", "companion"),
                new Pair<>("mac", LorriTecServer.mac("alice")));
        token = LorriTecClient.sendRequest("register-certified", login).firstLine.substring("LOGIN_ACCEPTED:".length());
        LorriTec.setUserId(app, token);
        LorriTec.setLoggedIn(app, true);
    }

    /**
     * Each call starts a fresh library, which loads its list when it is created.
     */
    PublicationListActivity library() throws Exception {
        return start(new Intent(app, PublicationListActivity.class));
    }

    /**
     * Reads the newest alert dialog, so each check sees the dialog raised by the step just before
     * it.
     */
    static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    void tap(PublicationListActivity library, int position) {
        ListView list = library.findViewById(R.id.publication_list_view);
        list.performItemClick(null, position, 0);
        // idle() is called before any assertion reads what the started task produced.
        idle();
    }

    void badges(PublicationListActivity library) {
        library.findViewById(R.id.publication_list_badges).performClick();
        idle();
    }

    @Test
    public void theListShowsTheServersTitlesOrWhyNot() throws Exception {
        ListView list = library().findViewById(R.id.publication_list_view);
        // Positions 1 and 2 hold the server's second and third titles.
        assertEquals("Cell Biology", list.getAdapter().getItem(1));
        assertEquals("World Rivers", list.getAdapter().getItem(2));

        // With a token the server does not know, the list stays empty and the failure dialog is
        // shown.
        LorriTec.setUserId(app, "stale");
        ListView empty = library().findViewById(R.id.publication_list_view);
        assertEquals(0, empty.getAdapter().getCount());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void badgesOpenTheServersPage() throws Exception {
        PublicationListActivity library = library();
        badges(library);
        // A successful badge request opens the returned page with ACTION_VIEW at the server's
        // badges path for the user.
        Intent view = shadowOf(library).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(server.baseUrl() + "badges/alice/", view.getDataString());
    }

    @Test
    public void badgeErrorsShowADialogSayingWhy() throws Exception {
        PublicationListActivity library = library();
        // With the flag off and a token still set, the request is refused with the
        // authentication-missing message.
        LorriTec.setLoggedIn(app, false);
        badges(library);
        assertEquals(app.getString(R.string.error_lorritec_authentication_missing), dialogMessage());

        LorriTec.setLoggedIn(app, true);
        // With the flag on and an unknown token, the server's own error text is shown.
        LorriTec.setUserId(app, "stale");
        badges(library);
        assertEquals("Not logged in or session expired", dialogMessage());

        String invalid = app.getString(R.string.error_lorritec_server_invalid);
        // Two replies claim success but carry no usable URL, once with a charset in the content
        // type and once without; each must produce the invalid-server message.
        String[][] answers = {{"application/json; charset=utf-8", "{\"success\": true, \"url\": \"x\"}"}, {"application/json", "{\"success\": true}"}};
        for (String[] answer : answers) {
            try (OneAnswerServer other = new OneAnswerServer(answer[0], answer[1])) {
                pointAt(other.baseUrl());
                badges(library);
                assertEquals(invalid, dialogMessage());
            }
        }
        // A base URL without a scheme is reported with the setting's value in the message.
        pointAt("no-scheme/");
        badges(library);
        assertEquals(app.getString(R.string.error_invalid_lorritec_setting_fmt, "no-scheme/"), dialogMessage());
        // A path the server does not serve yields a 404 message.
        pointAt(server.baseUrl() + "missing/");
        badges(library);
        assertTrue(dialogMessage().startsWith("The server responded with error code 404"));
        // None of the failures above started an activity.
        assertNull(shadowOf(library).getNextStartedActivity());
    }

    @Test
    public void tappingANewPublicationEnqueuesItsDownload() throws Exception {
        PublicationListActivity library = library();
        // Tapping a publication with no record ends, once the task has run, in status 1 with a
        // stored download id.
        tap(library, 0);
        DownloadStore.Record record = DownloadStore.find("alg-basics");
        assertEquals(1, record.status);
        ShadowDownloadManager manager = shadowOf((DownloadManager) app.getSystemService("download"));
        DownloadManager.Request request = manager.getRequest(record.downloadId);
        // The request goes to the server's download path, carries the login token as X-Bear-Token
        // and saves to "<code>.zip".
        assertTrue(shadowOf(request).getUri().toString().startsWith(server.baseUrl() + "download/"));
        assertEquals(Collections.singletonList(new Pair<>("X-Bear-Token", token)), shadowOf(request).getRequestHeaders());
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("alg-basics.zip"));

        // A download under way is left alone.
        tap(library, 0);
        // The second tap finds status 1, which download() leaves alone, so no second request is
        // queued and the id is unchanged.
        assertEquals(1, manager.getRequestCount());
        assertEquals(record.downloadId, DownloadStore.find("alg-basics").downloadId);
    }

    @Test
    public void aFailedRequestResetsANewRecordWithADialog() throws Exception {
        PublicationListActivity library = library();
        // A server version the server rejects makes the request fail: the new record falls back to
        // status 0 and the dialog names the error response.
        library.publications.get(1).serverVersion = 99;
        tap(library, 1);
        assertEquals(0, DownloadStore.find("cell-bio").status);
        assertEquals("Download failed with error response VERSION_MISMATCH", dialogMessage());

        // An empty text reply is a failure too, and the message then ends with an empty error
        // response.
        try (OneAnswerServer empty = new OneAnswerServer("text/plain", "")) {
            pointAt(empty.baseUrl());
            tap(library, 2);
        }
        // Status 0 lets a later tap start over, since download() treats it like having no record.
        assertEquals(0, DownloadStore.find("world-rivers").status);
        assertEquals("Download failed with error response ", dialogMessage());
    }

    @Test
    public void anUpdateOfAKeptPublicationGoesTo6OrFallsBackTo5Or3() throws Exception {
        PublicationListActivity library = library();
        // A kept publication in status 3 with all its bytes done becomes 6 after the tap.
        saveRecord("alg-basics", 3, 10, 10);
        tap(library, 0);
        assertEquals(6, DownloadStore.find("alg-basics").status);

        // With the versions rejected, records that were 5 and 3, which the tap set to 8, return to
        // their earlier statuses.
        library.publications.get(1).serverVersion = 99;
        library.publications.get(2).serverVersion = 99;
        saveRecord("cell-bio", 5, 4, 10);
        saveRecord("world-rivers", 3, 10, 10);
        tap(library, 1);
        tap(library, 2);
        assertEquals(5, DownloadStore.find("cell-bio").status);
        assertEquals(3, DownloadStore.find("world-rivers").status);
    }

    static void saveRecord(String code, int status, long bytesDone, long bytesTotal) {
        // Leaves reason and downloadId at 0.
        DownloadStore.Record record = new DownloadStore.Record(code);
        record.status = status;
        record.bytesDone = bytesDone;
        record.bytesTotal = bytesTotal;
        DownloadStore.save(record);
    }

    @Test
    public void publicationInfoReadsOptionalKeysAccessAndCompleteness() throws Exception {
        // Completeness strings map to 102 for "incomplete" and 103 for "complete", and an absent
        // key gives 101.
        JSONObject json = new JSONObject("{\"publication_code\": \"p\", \"title\": \"T\", \"sort_title\": \"t\", \"server_version\": 2,"
                + " \"access_status\": \"locked\", \"lock_message\": \"No\", \"compatible\": true, \"completeness\": \"incomplete\"}");
        PublicationInfo locked = new PublicationInfo(json, false);
        assertNull(locked.subtitle);
        // access_status "locked" sets locked and nothing else, and lock_message is read as given.
        assertTrue(locked.locked && !locked.accessUnknown && !locked.purchasable);
        assertEquals("No", locked.lockMessage);
        assertEquals(102, locked.completeness);
        // The same JSON fails when the second argument is true; once the keys added below are
        // present, it parses.
        assertThrows(JSONException.class, () -> new PublicationInfo(json, true));

        json.put("access_status", "retired").put("purchasable", true).put("purchase_id", "buy-p").put("completeness", "complete");
        PublicationInfo other = new PublicationInfo(json, true);
        // An access status the parser does not recognise, here "retired", sets accessUnknown.
        assertTrue(other.accessUnknown && other.purchasable);
        // Outside the locked state, lockMessage stays null even though the JSON still holds
        // lock_message.
        assertNull(other.lockMessage);
        assertEquals("buy-p", other.purchaseId);
        assertEquals(103, other.completeness);
        json.remove("completeness");
        assertEquals(101, new PublicationInfo(json, false).completeness);
        // A purchasable value that is not a boolean reads as false.
        assertFalse(new PublicationInfo(json.put("purchasable", "not read"), false).purchasable);
    }
}
