package versionx.complaintEntry.GetterSetter;

/**
 * One database path that an uploaded file's URL is written to; month_ref marks the month bucket.
 */
public class RefTable {
    private String database_ref;
    private boolean month_ref;

    public RefTable(String database_ref, boolean month_ref) {
        this.database_ref = database_ref;
        this.month_ref = month_ref;
    }

    public String getDatabase_ref() {
        return database_ref;
    }

    public boolean isMonth_ref() {
        return month_ref;
    }
}
