package app.lorritec;

/** Receives a DownloadUrlTask's result; see PublicationListActivity.DownloadListener. */
public interface DownloadCallback {
}
