/*
 * Parses one publication entry from a JSON object into public fields, and throws JSONException
 * when a required key is missing or has the wrong type.
 */
package app.lorritec;

import org.json.JSONException;
import org.json.JSONObject;

public class PublicationInfo {

    public PublicationInfo(JSONObject json, boolean availableOnly) throws JSONException {
        this.publicationCode = json.getString("publication_code");
        this.title = json.getString("title");
        // org.json's isNull is true for an absent key as well as an explicit JSON null, so
        // optional text fields become null in either case.
        this.subtitle = json.isNull("subtitle") ? null : json.getString("subtitle");
        this.sortTitle = json.getString("sort_title");
        this.description = json.isNull("description") ? null : json.getString("description");
        this.longDescription = !json.isNull("long_description") ? json.getString("long_description") : null;
        this.serverVersion = json.getInt("server_version");
        String access = json.getString("access_status");
        this.assigned = "assigned".equals(access);
        this.unassigned = "unassigned".equals(access);
        this.locked = "locked".equals(access);
        this.forceDelete = "force-delete".equals(access);
        // access_status sets at most one of the four flags, and any other value sets
        // accessUnknown.
        this.accessUnknown = !this.assigned && !this.unassigned && !this.locked && !this.forceDelete;
        // Because && short-circuits, the purchasable key is read only when availableOnly is true.
        // Otherwise purchasable is false and purchase_id is never read.
        this.purchasable = availableOnly && json.getBoolean("purchasable");
        this.compatible = json.getBoolean("compatible");
        if (this.locked) {
            // lock_message is required only for locked entries.
            this.lockMessage = json.getString("lock_message");
        }
        if (this.purchasable) {
            this.purchaseId = json.getString("purchase_id");
        }
        String completeness = json.optString("completeness", "no-data");
        // "complete" maps to 103 and "incomplete" to 102. Any other value, including a missing
        // key, maps to 101.
        this.completeness = "complete".equals(completeness) ? 103 : "incomplete".equals(completeness) ? 102 : 101;
    }

    public String publicationCode;
    public String title;
    public String subtitle;
    public String sortTitle;
    public String description;
    public String longDescription;
    public int serverVersion;
    public boolean assigned;
    public boolean unassigned;
    public boolean locked;
    public boolean forceDelete;
    public boolean accessUnknown;
    public boolean purchasable;
    public boolean compatible;
    public String lockMessage;
    public String purchaseId;
    public int completeness;

}
