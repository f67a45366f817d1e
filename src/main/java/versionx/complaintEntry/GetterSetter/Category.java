/*
 * Key and title pair with getters only; nothing here sets them.
 */
package versionx.complaintEntry.GetterSetter;

public class Category {
    private String key;
    private String title;

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }
}
