/*
 * Requests a download URL for one publication version and, on success, queues the download and
 * links its id to the publication's stored record. doInBackground posts the device token,
 * publication code and version to get-download-url. A first line starting with TOKEN: or PLAIN:
 * leads to DeviceUtils.enqueueDownload, and anything else leads to an error message. onPostExecute
 * then updates the DownloadStore record, looking it up by the publicationCode of the callback cast
 * to PublicationListActivity.DownloadListener rather than by this task's own code.
 */
package app.lorritec;

import android.app.DownloadManager;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Pair;

import util.MessageBuilder;
import app.downloads.DownloadStore;
import app.ui.DialogHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import uk.co.dalnotra.reader.core.BearApplication;
import uk.co.dalnotra.reader.ui.library.PublicationListActivity;
import uk.co.dalnotra.socrates.R;

public class DownloadUrlTask extends AsyncTask<Void, Void, Boolean> {

    public DownloadUrlTask(String publicationCode, int publicationVersion, String bookPath, Uri downloadUri, DownloadCallback callback) {
        super();
        this.publicationCode = publicationCode;
        this.publicationVersion = publicationVersion;
        this.bookPath = bookPath;
        this.downloadUri = downloadUri;
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        String deviceToken = DeviceUtils.getToken(BearApplication.instance);
        List<Pair<String,String>> keyValues = new ArrayList<Pair<String, String>>();
        keyValues.add(new Pair<String, String>("token",deviceToken));
        keyValues.add(new Pair<String,String>("platform","a"));
        keyValues.add(new Pair<String, String>("publication_code",this.publicationCode));
        String pubVersion = Integer.toString(this.publicationVersion);
        keyValues.add(new Pair<String, String>("publication_version",pubVersion));
        LorriTecClient.ApiResponse response;

        try {
            String endPoint = "get-download-url";
            response = LorriTecClient.sendRequest(endPoint,keyValues);
        }
        catch (IOException ex) {
            this.errorMessage = ex.getMessage();
            if (this.errorMessage == null) {
                this.errorMessage = "An unidentified error occurred";
            }
            return false;
        }
        // An empty response has no first line; it is quoted in the error as an empty one.
        String fLine = response.firstLine != null ? response.firstLine : "";
        // In both branches the text after the prefix is the fourth enqueueDownload argument.
        // TOKEN: also passes the device token, while PLAIN: passes null in its place.
        if (fLine.startsWith("TOKEN:")){
            String token = fLine.substring("TOKEN:".length());
            this.downloadId = DeviceUtils.enqueueDownload(this.publicationCode, this.publicationVersion, this.bookPath, token, deviceToken, this.downloadUri);
            return true;
        }
        if (fLine.startsWith("PLAIN:")){
            String url = fLine.substring("PLAIN:".length());
            this.downloadId = DeviceUtils.enqueueDownload(this.publicationCode, this.publicationVersion, this.bookPath, url, null, this.downloadUri);
            return true;
        }
        else{
            // The server's first line is put into the message, so the error dialog shows what was
            // received.
            String message = MessageBuilder.concat("Download failed with error response ", fLine);
            this.errorMessage = message;
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (success) {
            long id = this.downloadId;
            PublicationListActivity.DownloadListener listener = (PublicationListActivity.DownloadListener) this.callback;
            DownloadStore.Record record = DownloadStore.find(listener.publicationCode);
            if (record != null) {
                // Only a record with status 4 or 8 takes the new download id: status 4 becomes 1
                // and status 8 becomes 6.
                if (record.status == 4 || record.status == 8) {
                    record.status = record.status != 4 ? 6 : 1;
                    record.downloadId = id;
                    DownloadStore.save(record);
                    return;
                }
            }
            // No record is waiting for this download, so cancel it
            DownloadManager manager = (DownloadManager) listener.outer.getSystemService(Context.DOWNLOAD_SERVICE);
            manager.remove(id);
        } else {
            String message = this.errorMessage;
            PublicationListActivity.DownloadListener listener = (PublicationListActivity.DownloadListener) this.callback;
            DownloadStore.Record record = DownloadStore.find(listener.publicationCode);
            if (record != null) {
                // A status 4 record is removed when its reason is 17, and otherwise reset to 0.
                if (record.status == 4) {
                    if (record.reason == 17) {
                        DownloadStore.remove(listener.publicationCode);
                    } else {
                        record.status = 0;
                        DownloadStore.save(record);
                    }
                } else if (record.status == 8) {
                    // A status 8 record becomes 5 while fewer bytes than the total are done, for
                    // example 40 of 100 bytes, and 3 otherwise.
                    if (record.bytesDone < record.bytesTotal) {
                        record.status = 5;
                        DownloadStore.save(record);
                    } else {
                        record.status = 3;
                        DownloadStore.save(record);
                    }
                }

                // The dialog is inside the record check, so when no stored record exists no error
                // is shown.
                PublicationListActivity activity = listener.outer;
                Resources r = activity.getResources();
                DialogHelper.show(listener.outer, r.getString(R.string.error_title_download_url), message);
            }
        }
    }

    public final String publicationCode;
    public final int publicationVersion;
    public final String bookPath;
    public final Uri downloadUri;
    public final DownloadCallback callback;
    /**
     * errorMessage is set only on failure, and downloadId only on success. onPostExecute reads the
     * one that matches the result.
     */
    public String errorMessage;
    public long downloadId;

}
