package versionx.complaintEntry.GetterSetter;

import java.io.Serializable;
import java.util.HashMap;

/**
 * A complaint topic from complaint/setting/.../topic. cat holds the category's id, nm and ntfy;
 * topicId is the topic's key.
 */
public class Topic implements Serializable {
    private String nm;
    private String topicId;
    private HashMap<String, Object> cat;
    private HashMap<String, Object> ntfy;

    public String getNm() {
        return nm;
    }

    public void setNm(String nm) {
        this.nm = nm;
    }

    public String getTopicId() {
        return topicId;
    }

    public void setTopicId(String topicId) {
        this.topicId = topicId;
    }

    public HashMap<String, Object> getCat() {
        return cat;
    }

    public HashMap<String, Object> getNtfy() {
        return ntfy;
    }
}
