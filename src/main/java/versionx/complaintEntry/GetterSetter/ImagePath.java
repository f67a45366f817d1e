/*
 * Carries one image through two uses. The two-argument constructor fills only key and val, as
 * Complaint.getComplaint does for each stored img child. The no-argument constructor plus setters
 * fill the upload-queue fields hisKey, storagePath and localPath, as the queued-image test does
 * before FirebaseImagePath.createEntry. val has no setter, so it is fixed at construction or left
 * null.
 */
package versionx.complaintEntry.GetterSetter;

import java.io.Serializable;
import java.util.List;

/**
 * A complaint image: key and val (a URL or local file path) in the image strip, plus the fields
 * of its row in the local upload table.
 */
public class ImagePath implements Serializable {
    private String key;
    private String val;
    /**
     * Key of the complaint record that owns the image, "k1" for the test's queued image.
     */
    private String hisKey;
    /**
     * A folder that ends with a slash, as in "b1/g1/complaint/k1/" in the queued-image test.
     */
    private String storagePath;
    private String localPath;
    private String sessionUri;
    private String month;
    private String rowId;
    /**
     * The setter keeps the given list itself rather than a copy.
     */
    private List<RefTable> databasePath;

    public ImagePath() {
    }

    public ImagePath(String key, String val) {
        this.key = key;
        this.val = val;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getVal() {
        return val;
    }

    public String getHisKey() {
        return hisKey;
    }

    public void setHisKey(String hisKey) {
        this.hisKey = hisKey;
    }

    public String getStoragePath() {
        return storagePath;
    }

    public void setStoragePath(String storagePath) {
        this.storagePath = storagePath;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public void setSessionUri(String sessionUri) {
        this.sessionUri = sessionUri;
    }

    public String getMonth() {
        return month;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public String getRowId() {
        return rowId;
    }

    public void setRowId(String rowId) {
        this.rowId = rowId;
    }

    public List<RefTable> getDatabasePath() {
        return databasePath;
    }

    public void setDatabasePath(List<RefTable> databasePath) {
        this.databasePath = databasePath;
    }
}
