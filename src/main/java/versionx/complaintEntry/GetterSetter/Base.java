/*
 * Serializable name-and-details record used for complaint sources and similar pick-list entries.
 * Complaint.getComplaint maps a record's src child onto it, then fills rmNo and srcNtfy by hand.
 * Because it travels inside Complaint's src list as a Serializable extra, any field added here
 * must be Serializable too.
 */
package versionx.complaintEntry.GetterSetter;

import java.io.Serializable;
import java.util.HashMap;

/**
 * A named entry such as a complaint source (staff, room, resident or list item) or a status.
 * toString() gives the name, which is what list adapters show.
 */
public class Base implements Serializable {
    private String id;
    private String nm;
    private String mob;
    /**
     * Complaint.getComplaint copies this from the record's "no" child after mapping, since no
     * child is named rmNo.
     */
    private String rmNo;
    private String aptNo;
    /**
     * In saved sources this holds the source kind, "resident" in the test's sample record.
     */
    private String val;
    /**
     * Filled from the record's "ntfy" child as an untyped map, exactly as read.
     */
    private HashMap<String, Object> srcNtfy;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNm() {
        return nm;
    }

    public void setNm(String nm) {
        this.nm = nm;
    }

    public String getMob() {
        return mob;
    }

    public void setMob(String mob) {
        this.mob = mob;
    }

    public String getRmNo() {
        return rmNo;
    }

    public void setRmNo(String rmNo) {
        this.rmNo = rmNo;
    }

    public String getAptNo() {
        return aptNo;
    }

    public void setAptNo(String aptNo) {
        this.aptNo = aptNo;
    }

    public String getVal() {
        return val;
    }

    public void setVal(String val) {
        this.val = val;
    }

    public HashMap<String, Object> getSrcNtfy() {
        return srcNtfy;
    }

    public void setSrcNtfy(HashMap<String, Object> srcNtfy) {
        this.srcNtfy = srcNtfy;
    }

    /**
     * Returns nm unchanged, so an entry without a name gives null here.
     */
    @Override
    public String toString() {
        return nm;
    }
}
