/*
 * Sends form-encoded POST requests to endpoints under the configured base URL and reads each reply
 * into an ApiResponse. sendRequest writes the request through openPostConnection and turns URL and
 * TLS certificate failures into IOExceptions with localized messages naming the host. It then
 * reads the status, content type and body while the connection is open, and disconnects
 * afterwards. Both connection builders set the same User-Agent and interface-language headers, and
 * the static initializer turns HTTP keep-alive off for the process.
 */
package app.lorritec;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Pair;

import util.MessageBuilder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.dalnotra.reader.core.BearApplication;
import uk.co.dalnotra.socrates.R;

public class LorriTecClient {

    /**
     * Builds the base URL, then the endpoint and '/', then each part followed by '/': endpoint
     * list with parts a and b gives base + list/a/b/. Nothing is added after the base URL, and
     * parts are appended as given, without encoding. The connection is returned unopened, with no
     * request sent.
     */
    public static HttpURLConnection openConnection(String endpoint, String... pathParts) throws IOException {
        Context context = BearApplication.instance;
        String baseUrl = DeviceUtils.getBaseUrl(context);
        StringBuilder sb = new StringBuilder();
        sb.append(baseUrl);
        sb.append(endpoint);
        sb.append("/");
        for (String value : pathParts) {
            sb.append(value).append("/");
        }
        URL url = new URL(sb.toString());
        URLConnection connection = url.openConnection();
        HttpURLConnection httpConn = (HttpURLConnection) connection;
        // Asks the server to close the connection after the reply, consistent with keep-alive
        // being disabled in the static initializer.
        httpConn.setRequestProperty("Connection", "close");
        String userAgent = buildUserAgent(context);
        httpConn.setRequestProperty("User-Agent", userAgent);
        String interfaceLanguage = context.getString(R.string.interface_language_code);
        httpConn.setRequestProperty("X-Bear-Interface-Language", interfaceLanguage);
        return httpConn;
    }

    public static ApiResponse sendRequest(String endpoint, List<Pair<String, String>> dataPairs) throws IOException {
        HttpURLConnection connection;
        try {
            connection = openPostConnection(endpoint, dataPairs);
        }
        catch (MalformedURLException ex){
            String host = DeviceUtils.getBaseUrl(BearApplication.instance);
            String message = String.format(BearApplication.instance.getString(R.string.error_invalid_lorritec_setting_fmt), host);
            throw new IOException(message, ex);
        }
        catch (SSLHandshakeException ex){
            String exMessage = ex.getMessage();
            String trust = "Trust anchor for certification path not found";
            if (exMessage.contains(trust)){
                String host = getHost();
                String message = String.format(BearApplication.instance.getString(R.string.error_invalid_certificate_fmt), host);
                throw new IOException(message, ex);
            }
            // Look through the cause chain for a certificate that is not valid yet
            Throwable cause = ex;
            Class<? extends Throwable> notValid = CertificateNotYetValidException.class;
            // cause ends non-null only when a CertificateNotYetValidException is in the chain;
            // null means the chain was exhausted.
            while (!notValid.isInstance(cause)) {
                cause = cause.getCause();
                if (cause == null) {
                    break;
                }
            }
            // Not-yet-valid is checked before expiry, so a chain that holds both is reported as a
            // future start date.
            if (cause != null){
                String host = getHost();
                String message = String.format(BearApplication.instance.getString(R.string.error_certificate_future_start_fmt), host);
                throw new IOException(message, ex);
            }
            // Then for a certificate that has expired
            Throwable expiryCause = ex;
            Throwable expired = null;
            Class<? extends Throwable> expiredCert = CertificateExpiredException.class;
            // The do-while checks ex itself first and then each cause, stopping at the first
            // CertificateExpiredException.
            do {
                if (expiredCert.isInstance(expiryCause))
                {
                    expired = expiryCause;
                    break;
                }
                expiryCause = expiryCause.getCause();
            }while (expiryCause != null);
            if (expired != null)
            {
                String host = getHost();
                String message = String.format(BearApplication.instance.getString(R.string.error_certificate_expired_fmt), host);
                throw new IOException(message, ex);
            }
            // Any other handshake failure is rethrown unchanged.
            throw ex;
        }
        // ApiResponse reads the whole body in its constructor, so the disconnect in finally runs
        // after all data is read, and also when reading throws.
        try {
            ApiResponse response = new ApiResponse(connection);
            return response;
        }
        finally {
            connection.disconnect();
        }
    }

    public static String getHost() throws MalformedURLException{
        String host = DeviceUtils.getBaseUrl(BearApplication.instance);
        URL url = new URL(host);
        return url.getHost();
    }

    /**
     * Writes and closes the request body before returning, so the caller only has to read the
     * response.
     */
    public static HttpURLConnection openPostConnection(String endpoint, List<Pair<String, String>> dataPairs) throws IOException {
        Context context = BearApplication.instance;
        String baseUrl = DeviceUtils.getBaseUrl(context);
        URL url = new URL(baseUrl + endpoint + "/");
        URLConnection urlConn = url.openConnection();
        HttpURLConnection connection = (HttpURLConnection) urlConn;
        try {
            OutputStream output;
            connection.setRequestProperty("Connection", "close");
            String userAgent = buildUserAgent(context);
            connection.setRequestProperty("User-Agent", userAgent);
            String interface_language = context.getString(R.string.interface_language_code);
            connection.setRequestProperty("X-Bear-Interface-Language", interface_language);
            connection.setDoOutput(true);
            String body = buildFormBody(dataPairs);
            int length = body.length();
            // setFixedLengthStreamingMode takes a byte count. body.length() counts chars, and
            // these match because URL-encoded output contains only ASCII characters and is written
            // with the ascii charset.
            connection.setFixedLengthStreamingMode(length);
            output = connection.getOutputStream();

            OutputStreamWriter outputWriter = new OutputStreamWriter(output, "ascii");
            BufferedWriter writer = new BufferedWriter(outputWriter);
            writer.write(body);
            writer.flush();
            writer.close();
            output.close();

            return connection;
        }
        catch (IOException ex){
            connection.disconnect();
            throw ex;
        }

    }

    /**
     * Yields package/versionName (vc: versionCode), then the platform details, for example pkg/1.2
     * (vc: 12) HttpURLConnection Android/9 (codename: REL; inc: X; sdk:28).
     */
    public static String buildUserAgent(Context context) {
        StringBuilder ua = new StringBuilder();
        String packageName = context.getPackageName();
        ua.append(packageName);
        ua.append("/");
        try {
            PackageManager pManager = context.getPackageManager();
            String pName = context.getPackageName();
            PackageInfo packageInfo = pManager.getPackageInfo(pName,0);
            String pVName = packageInfo.versionName;
            int pVCode = packageInfo.versionCode;
            ua.append(pVName).append(" (vc: ").append(pVCode).append(")");
        }
        catch (PackageManager.NameNotFoundException ex){
            // If the package info cannot be found, UNAVAILABLE takes the place of both the version
            // name and the version code.
            ua.append("UNAVAILABLE");
        }
        String release = Build.VERSION.RELEASE;
        String codeName = Build.VERSION.CODENAME;
        String incremental = Build.VERSION.INCREMENTAL;
        int sdk_int = Build.VERSION.SDK_INT;
        ua.append(" HttpURLConnection Android/").append(release).append(" (codename: ").append(codeName).append("; inc: ").append(incremental).append("; sdk:").append(sdk_int).append(")");
        return ua.toString();
    }

    /**
     * Joins URL-encoded name=value pairs with '&'. Pairs (a, "x y") and (b, "1") give a=x+y&b=1,
     * and an empty list gives an empty string.
     */
    public static String buildFormBody(List<Pair<String, String>> dataPairs) throws UnsupportedEncodingException {
        StringBuilder body = new StringBuilder();
        boolean firstPair = true;
        for (Pair<String,String> pair: dataPairs){
            // firstPair marks the first pair so "&" goes only between pairs.
            if (firstPair){
                firstPair = false;
            }
            else {
                body.append("&");
            }

            String encodedName = URLEncoder.encode(pair.first,"utf-8");
            body.append(encodedName).append("=");
            String encodedValue = URLEncoder.encode(pair.second,"utf-8");
            body.append(encodedValue);
        }
        return body.toString();
    }

    public LorriTecClient() {
    }

    static {
        // Runs once when the class loads and disables persistent HttpURLConnection connections for
        // the whole process.
        System.setProperty("http.keepAlive", "false");
    }

    /**
     * Holds a reply that is read in full at construction. firstLine is the first text line, and
     * body is every line, the first included, rejoined with the platform line separator.
     */
    public static class ApiResponse {
        public int statusCode;
        public String statusMessage;
        public String contentType;
        public String firstLine;
        public String body;

        public ApiResponse(HttpURLConnection connection) throws IOException {
            try {
                this.statusCode = connection.getResponseCode();
            } catch (EOFException e) {
                String message = e.getMessage();
                if (message == null) {
                    throw new IOException("The remote server disconnected", e);
                }
                throw e;
            }
            this.statusMessage = connection.getResponseMessage();
            this.contentType = connection.getContentType();
            // Any status from 400 to 599 throws before the body is read, with the code and status
            // message in the exception text.
            if (statusCode >= 400 && statusCode < 600) {
                StringBuilder message = MessageBuilder.start("The server responded with error code ");
                message.append(statusCode);
                message.append(" ");
                message.append(statusMessage);
                throw new IOException(message.toString());
            }
            // InputStreamReader decodes with the platform default charset. readLine strips each
            // original line ending.
            BufferedReader input = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            StringBuilder sb = new StringBuilder();

            String line;
            while ((line = input.readLine()) != null) {
                // The separator goes before every line except the first, so lines a and b give a,
                // separator, b with no trailing separator. Blank lines are kept.
                if (this.firstLine == null) {
                    this.firstLine = line;
                } else {
                    sb.append(System.getProperty("line.separator"));
                }

                sb.append(line);
            }

            input.close();
            this.body = sb.toString();
        }

        /**
         * Skips the first line and one separator in body and parses the rest. For a first line
         * LOGIN_REJECTED (14 chars) and a one-char separator, the JSON starts at index 15. When
         * nothing follows, 15 is not below the body length of 14, so an empty object is returned.
         */
        public JSONObject getJsonBody() {
            String json = null;
            // An empty response has no first line and so no further information
            if (firstLine == null) {
                return new JSONObject();
            }
            int length = firstLine.length();
            String newLine = System.getProperty("line.separator");
            int newLineLength = newLine.length();
            int jsonStart = length + newLineLength;
            int bodyLength = body.length();
            if (jsonStart < bodyLength) {
                json = body.substring(jsonStart);
            }
            if (json == null) {
                return new JSONObject();
            }
            try {
                return new JSONObject(json);
            }
            catch (JSONException ex) {
                // Invalid JSON-encoded further information counts as none.
                return new JSONObject();
            }
        }
    }
}
