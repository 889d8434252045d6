/*
 * Runs a login request in the background and keeps its outcome across activity re-creation,
 * reporting it to whichever host activity implements LoginCallback. login starts a LoginTask,
 * which adds device and app details to the request's pairs, posts them through LorriTecClient and
 * reads the first response line as a token or an error. When the task ends, onTaskFinished copies
 * its result into the fragment's fields and notifyCallback reports them. onActivityCreated reports
 * the same stored state again to each new host.
 */
package app.login;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.util.Pair;

import app.lorritec.DeviceUtils;
import app.lorritec.LorriTecClient;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import uk.co.dalnotra.reader.core.BearApplication;
import uk.co.dalnotra.socrates.R;

public class LoginFragment extends Fragment {

    /**
     * Called from the task's onPostExecute. The task reference is cleared only if it is still the
     * current one, so a login started meanwhile keeps its own task. A failure stores its error
     * only while no token is held, so an earlier successful session is reported again instead of
     * the error.
     */
    public static void onTaskFinished(LoginFragment outer, Boolean success, LoginTask task) {
        if (outer.loginTask == task) {
            outer.loginTask = null;
        }
        if (success) {
            outer.sessionToken = LoginTask.getToken(task);
            outer.sessionUser = LoginTask.getUserName(task);
            outer.errorMessage = null;
            outer.errorResId = 0;
        } else if (outer.sessionToken == null) {
            outer.errorMessage = LoginTask.getErrorMessage(task);
            outer.errorResId = LoginTask.getErrorResId(task);
        }
        // getActivity returns null while no activity is attached, and notifyCallback then does
        // nothing, because null is not an instance of LoginCallback.
        Activity activity = outer.getActivity();
        outer.notifyCallback(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the running task and the stored result when the activity is
        // re-created, for example on a configuration change.
        setRetainInstance(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Activity activity = getActivity();
        // Re-delivers the stored state to the new host, for example a token that arrived while the
        // old activity was gone.
        notifyCallback(activity);
    }

    /**
     * Reports at most one state, in priority order: token, then error text, then error resource,
     * then a login still in progress. With none of these set, nothing is reported.
     */
    public final void notifyCallback(Activity activity) {
        if (activity instanceof LoginCallback) {
            LoginCallback loginCallback = (LoginCallback) activity;
            if (sessionToken != null) {
                loginCallback.onAuthenticated(sessionToken, "authenticated_user", sessionUser);
            } else if (errorMessage != null) {
                loginCallback.onError(errorMessage);
            } else if (errorResId != 0) {
                loginCallback.onError(activity.getString(errorResId));
            } else if (loginTask != null) {
                loginCallback.onLoginNeeded();
            }
        }
    }

    public void login(LoginRequest request) {
        // The task is assigned and an earlier error cleared before notifying, so the callback can
        // see a login in progress.
        loginTask = new LoginTask();
        errorMessage = null;
        errorResId = 0;
        loginStarted = true;
        Activity activity = getActivity();
        notifyCallback(activity);
        // A LoginTask can be executed only once, so each login call creates a new one.
        // doInBackground runs on a background thread, and onPostExecute runs back on the main
        // thread.
        loginTask.execute(request);
    }

    public String errorMessage = null;
    /**
     * 0 means no resource error. notifyCallback prefers errorMessage over this resource id.
     */
    public int errorResId = 0;
    public String sessionToken = null;
    public String sessionUser = null;
    public LoginTask loginTask;
    public boolean loginStarted = false;

    /**
     * Implemented by the host activity. Each notifyCallback call invokes at most one of these
     * methods.
     */
    public interface LoginCallback {
        void onAuthenticated(String token, String type, String user);

        void onError(String message);

        void onLoginNeeded();
    }

    /**
     * Fills its own result fields in doInBackground. After completion, onTaskFinished reads them
     * through the static getters.
     */
    private class LoginTask extends AsyncTask<LoginRequest, Void, Boolean> {
        public String token = null;
        public String userName = null;
        public String errorMessage = null;
        public int errorResId = 0;

        @Override
        protected Boolean doInBackground(LoginRequest... requests) {
            // Any count other than one fails with no error set. onTaskFinished then clears the
            // task, so the callback receives nothing.
            if (requests.length != 1) {
                return false;
            }
            LoginRequest loginRequest = requests[0];
            // Copies the request's params, so the added device fields do not change the request's
            // own list.
            List<Pair<String, String>> dataPairs = new ArrayList<Pair<String, String>>(loginRequest.params);
            dataPairs.add(new Pair<String, String>("device_info", DeviceUtils.getDeviceInfo()));
            dataPairs.add(new Pair<String, String>("platform","a"));
            String version = Integer.toString(BearApplication.instance.getResources().getInteger(R.integer.app_version));
            dataPairs.add(new Pair<String, String>("app_version",version));
            String packageName = BearApplication.instance.getPackageName();
            dataPairs.add(new Pair<String, String>("app_id",packageName));
            Context context = BearApplication.instance;
            String deviceId = DeviceUtils.getDeviceId(context);
            dataPairs.add(new Pair<String, String>("device_id",deviceId));
            LorriTecClient.ApiResponse response;
            try {
                response = LorriTecClient.sendRequest(loginRequest.endpoint, dataPairs);
            }
            catch (UnsupportedEncodingException ex){
                errorMessage = ex.getMessage();
                if (errorMessage != null){
                    return false;
                }
                else {
                    errorResId = R.string.error_login_rejected_sp;
                    return false;
                }
            }
            catch (IOException ex){
                errorMessage = ex.getMessage();
                if (errorMessage != null) {
                    return false;
                }
                else{
                    errorResId = R.string.error_reading_response;
                    return false;
                }
            }

            // An empty response has no first line and ends as an unknown response.
            String firstLine = response.firstLine != null ? response.firstLine : "";
            // When no valid JSON follows the first line, this is an empty object, so optString
            // below yields null and a resource string is used instead.
            JSONObject body = response.getJsonBody();
            if(firstLine != null){
                boolean rejected = firstLine.equals("LOGIN_REJECTED");
                if (rejected)
                {
                    // A server-supplied error_msg wins. Without one, errorResId is set and control
                    // falls through to the final return false.
                    errorMessage = body.optString("error_msg",null);
                    if (errorMessage != null)
                    {
                        return false;
                    }
                    errorResId = R.string.error_login_rejected_socranimbl;
                }
                else if (firstLine.startsWith("LOGIN_ACCEPTED:"))
                {
                    // For a first line LOGIN_ACCEPTED:abc123 the token is abc123. The user name
                    // comes from the request, not from the response.
                    token = firstLine.substring("LOGIN_ACCEPTED:".length());
                    userName = loginRequest.userId;
                    return true;
                }
                else if (firstLine.equals("SITE_DISABLED"))
                {
                    errorMessage = body.optString("error_msg",null);
                    if (errorMessage != null)
                    {
                        return false;
                    }
                    errorResId = R.string.error_site_disabled;
                }
                else
                {
                    errorResId = R.string.error_unknown_response;
                }
            }

            // Rejected, disabled and unknown responses all end here with errorResId set, unless a
            // server message has already returned.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            LoginFragment.onTaskFinished(LoginFragment.this, result, this);
        }

        public static String getToken(LoginTask task){
            return task.token;
        }

        public static String getUserName(LoginTask task){
            return task.userName;
        }

        public static String getErrorMessage(LoginTask task){
            return task.errorMessage;
        }

        public static int getErrorResId(LoginTask task) {return task.errorResId;}
    }

    /**
     * params starts as an empty mutable list. The task sends whatever pairs it holds when it runs,
     * followed by the device fields.
     */
    public static class LoginRequest {
        public final String endpoint;
        public final List<Pair<String, String>> params;
        public final String userId;
        public final String displayName;

        public LoginRequest(String endpoint, String userId, String displayName) {
            this.endpoint = endpoint;
            this.params = new ArrayList<Pair<String, String>>();
            this.userId = userId;
            this.displayName = displayName;
        }
    }
}
