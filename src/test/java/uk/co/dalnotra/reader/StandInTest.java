/*
 * Runs the whole app against an in-process HTTP server. Before each test it starts a server on a
 * free port, points the app's base-URL preference at it and makes AsyncTasks run on the calling
 * thread. After each test it stops the server. start() resolves implicit intents through the
 * manifest, as the system would, and drains the main looper so results posted to it are handled
 * before it returns.
 */
package uk.co.dalnotra.reader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import app.bear.reader.common.lorritec.LorriTec;

import lorritec.LorriTecServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import uk.co.dalnotra.reader.core.BearApplication;

/**
 * The app as Robolectric starts it from the manifest, with the "lorritec-base-url" setting
 * pointing at the stand-in server on this machine; tasks run as soon as they are executed.
 */
public abstract class StandInTest {
    LorriTecServer server;
    BearApplication app;

    @Before
    public void startServer() throws Exception {
        server = new LorriTecServer(0);
        app = BearApplication.instance;
        pointAt(server.baseUrl());
        // Runnable::run executes each task inline, so a request made in the background step
        // finishes before execute() returns, and idle() then delivers what it posted to the main
        // thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    void pointAt(String baseUrl) {
        LorriTec.preferences(app).edit().putString("lorritec-base-url", baseUrl).commit();
    }

    /** Starts the activity that the intent names or resolves to, as the system would. */
    <T extends Activity> T start(Intent intent) throws Exception {
        ComponentName component = intent.getComponent() != null ? intent.getComponent()
                : app.getPackageManager().resolveActivity(intent, 0).activityInfo.getComponentName();
        @SuppressWarnings("unchecked")
        Class<T> type = (Class<T>) Class.forName(component.getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent certifiedLogin(String user, String mac) {
        return new Intent("uk.co.dalnotra.socranimbl.LOGIN").putExtra("token_data", user)
                .putExtra("token_certifier", "companion").putExtra("token_mac", mac);
    }
}
