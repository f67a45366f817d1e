/*
 * Plain holder for one voice-note row: a numeric row id, the key of the complaint it belongs to,
 * the file on the device, a storage path and a list of database paths. Only getters and setters,
 * with no checks, so every field stays null or zero until set.
 */
package versionx.complaintEntry.GetterSetter;

import java.util.List;

/**
 * A recorded voice note waiting for upload, as kept in the local audio table.
 */
public class Audio {
    private int _id;
    private String his_key;
    private String file_path;
    private String storage_path;
    /**
     * The setter keeps the caller's list object itself, so later changes to that list show up
     * here.
     */
    private List<String> database_ref;

    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public String getHis_key() {
        return his_key;
    }

    public void setHis_key(String his_key) {
        this.his_key = his_key;
    }

    public String getFile_path() {
        return file_path;
    }

    public void setFile_path(String file_path) {
        this.file_path = file_path;
    }

    public String getStorage_path() {
        return storage_path;
    }

    public void setStorage_path(String storage_path) {
        this.storage_path = storage_path;
    }

    public List<String> getDatabase_ref() {
        return database_ref;
    }

    public void setDatabase_ref(List<String> database_ref) {
        this.database_ref = database_ref;
    }
}
