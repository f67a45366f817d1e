package versionx.complaintEntry.GetterSetter;

import com.google.firebase.database.DataSnapshot;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * One complaint record from complaint/log/<BizId>/<GroupId>/open. It is passed between screens
 * as a Serializable extra, so everything it holds is Serializable too.
 */
public class Complaint implements Serializable {
    private String key;
    private String hisKey;
    private long dt;
    private String st;
    private String rmks;
    private String othr;
    private String audio;
    private ArrayList<ImagePath> img = new ArrayList<>();
    private ArrayList<Base> src;
    private ArrayList<Topic> tpc;
    private Map<String, Object> lbl;
    private boolean actionTimeExpired;

    /**
     * Reads a record as AddComplaintActivity.saveComplaint writes it. The record's key becomes
     * both key and hisKey. src becomes a one-entry list (its "no" is the room number), each tpc
     * child a Topic whose topicId is its key, and each img child an ImagePath of key and URL.
     * Absent children leave src, tpc and lbl null and img empty.
     */
    @SuppressWarnings("unchecked")
    public static Complaint getComplaint(DataSnapshot snapshot) {
        Complaint complaint = new Complaint();
        complaint.key = snapshot.getKey();
        complaint.hisKey = snapshot.getKey();
        Long dt = snapshot.child("dt").getValue(Long.class);
        if (dt != null) {
            complaint.dt = dt;
        }
        complaint.st = snapshot.child("st").getValue(String.class);
        complaint.rmks = snapshot.child("rmks").getValue(String.class);
        complaint.othr = snapshot.child("othr").getValue(String.class);
        complaint.audio = snapshot.child("audio").getValue(String.class);
        complaint.lbl = (Map<String, Object>) snapshot.child("lbl").getValue();
        if (snapshot.hasChild("src")) {
            DataSnapshot src = snapshot.child("src");
            Base source = src.getValue(Base.class);
            source.setRmNo(src.child("no").getValue(String.class));
            source.setSrcNtfy((HashMap<String, Object>) src.child("ntfy").getValue());
            complaint.src = new ArrayList<>();
            complaint.src.add(source);
        }
        if (snapshot.hasChild("tpc")) {
            complaint.tpc = new ArrayList<>();
            for (DataSnapshot t : snapshot.child("tpc").getChildren()) {
                Topic topic = t.getValue(Topic.class);
                topic.setTopicId(t.getKey());
                complaint.tpc.add(topic);
            }
        }
        if (snapshot.hasChild("img")) {
            for (DataSnapshot i : snapshot.child("img").getChildren()) {
                complaint.img.add(new ImagePath(i.getKey(), i.getValue(String.class)));
            }
        }
        return complaint;
    }

    public String getKey() {
        return key;
    }

    public String getHisKey() {
        return hisKey;
    }

    public void setHisKey(String hisKey) {
        this.hisKey = hisKey;
    }

    public long getDt() {
        return dt;
    }

    public String getSt() {
        return st;
    }

    public String getRmks() {
        return rmks;
    }

    public String getOthr() {
        return othr;
    }

    public String getAudio() {
        return audio;
    }

    public ArrayList<ImagePath> getImg() {
        return img;
    }

    public ArrayList<Base> getSrc() {
        return src;
    }

    public ArrayList<Topic> getTpc() {
        return tpc;
    }

    public Map<String, Object> getLbl() {
        return lbl;
    }

    public boolean isActionTimeExpired() {
        return actionTimeExpired;
    }

    public void setActionTimeExpired(boolean actionTimeExpired) {
        this.actionTimeExpired = actionTimeExpired;
    }
}
