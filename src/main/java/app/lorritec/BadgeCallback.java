package app.lorritec;

/** Receives a BadgeUrlTask's result; see PublicationListActivity.BadgeListener. */
public interface BadgeCallback {
}
