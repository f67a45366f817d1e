/*
 * A choice for the label list: key and name are fixed at construction, and only the selected flag
 * can change afterwards.
 */
package versionx.complaintEntry.GetterSetter;

public class ComplaintLabel {
    private String key;
    private String nm;
    /**
     * Starts false, so a new label is unchecked until setSelected(true).
     */
    private boolean selected;

    public ComplaintLabel(String key, String nm) {
        this.key = key;
        this.nm = nm;
    }

    public String getKey() {
        return key;
    }

    public String getNm() {
        return nm;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
