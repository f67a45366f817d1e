/*
 * Builds a screen that records a new complaint, or shows a stored one and changes its status, with
 * data in two Firebase Realtime Databases and files in Firebase Storage. onCreate reads the
 * business and group ids from LoginSp and builds the views. It then starts one-shot reads of the
 * settings (labels, sources, topics, quick comments, statuses), whose callbacks fill the lists
 * behind the adapters. A complaint passed as the "Complaint" extra, or loaded by id from a
 * notification, fills the form through setValues. Submit checks the fields and asks for
 * confirmation, then saveComplaint writes the complaint under an "open" node and a month node and
 * queues local photos and a recorded audio file in FirebaseImagePath before calling the upload
 * helpers. Photos come back from CameraActivity as a broadcast to PhotoReceiver, audio comes from
 * RecordView driving a MediaRecorder, and the status menu opens a dialog that writes a comment and
 * a new status.
 */
package versionx.complaintEntry.Activity;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.devlomi.record_view.OnRecordClickListener;
import com.devlomi.record_view.OnRecordListener;
import com.devlomi.record_view.RecordButton;
import com.devlomi.record_view.RecordView;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.changer.audiowife.AudioWife;

import studio.carbonylgroup.textfieldboxes.ExtendedEditText;
import studio.carbonylgroup.textfieldboxes.SimpleTextChangedWatcher;
import studio.carbonylgroup.textfieldboxes.TextFieldBoxes;

import versionx.complaintEntry.Adapter.AutoCompleteComplaintTextAdapter;
import versionx.complaintEntry.Adapter.CategoryAda;
import versionx.complaintEntry.Adapter.ComplaintLabelAdapter;
import versionx.complaintEntry.Adapter.ImageAdapter;
import versionx.complaintEntry.Camera.CameraActivity;
import versionx.complaintEntry.Firebase.PersistentDatabase;
import versionx.complaintEntry.GetterSetter.Audio;
import versionx.complaintEntry.GetterSetter.Base;
import versionx.complaintEntry.GetterSetter.Category;
import versionx.complaintEntry.GetterSetter.Complaint;
import versionx.complaintEntry.GetterSetter.ComplaintLabel;
import versionx.complaintEntry.GetterSetter.FieldInfo;
import versionx.complaintEntry.GetterSetter.ImagePath;
import versionx.complaintEntry.GetterSetter.RefTable;
import versionx.complaintEntry.GetterSetter.Topic;
import versionx.complaintEntry.OfflineDataBase.FirebaseImagePath;
import versionx.complaintEntry.R;
import versionx.complaintEntry.Utils.CommonMethods;

/**
 * onClick handles only the submit and add-photo buttons, and onCheckedChanged is an empty
 * implementation. The fields below carry form state between the Firebase callbacks, the dialogs,
 * the recorder callbacks and the save path.
 */
public class AddComplaintActivity extends AppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private ExtendedEditText et_Complaint_Topic;
    private TextFieldBoxes tf_Complaint_Topic;
    private AppCompatEditText et_comments;
    private ComplaintLabelAdapter complaintLabelAdapter;
    private List<ComplaintLabel> complaintLabels;
    private RecyclerView rv_complaint_label_list;
    /**
     * Set to the file prepared for a request-code-100 photo before the camera opens. The images
     * that are listed and saved come from imgList, which PhotoReceiver fills.
     */
    private File complaintImageFile;
    Button btn_Submit;
    /**
     * These only seed the date and time pickers in the status dialog, and each picker resets them
     * to the current time whenever it opens.
     */
    int mYear = 0, mMonth = 0, mDay = 0, mHour = 0, mMinute = 0;
    boolean imageIsPresent = false;
    ImageView btn_addPhoto;
    LinearLayout ll_option, ll1;
    SharedPreferences loginSp;
    private PhotoReceiver photoReceiver;
    /**
     * Guards the unregister in onDestroy. It is set true when the camera is first opened and is
     * not reset anywhere in this class.
     */
    private boolean photoReceiverRegistered = false;
    private String photoPath, tempFile;
    String staffId;
    private Bitmap bmp = null;
    RecyclerView rv_complaintImages;
    ArrayList<FieldInfo> labelsArrayList;
    ExtendedEditText et_Source, et_Remarks;
    TextFieldBoxes tfb_Source, tb_description;
    /**
     * The complaint being edited. initGUI sets a fresh instance for a new entry, and the intent
     * extra or getValues replaces it. In saveComplaint a non-null key means update the existing
     * node, and a null key means push a new one.
     */
    private Complaint complaint;
    /**
     * Images shown by imageAdapter. At save, an entry whose value starts with "http" is skipped as
     * already stored remotely, and any other value is queued as a local file path.
     */
    private ArrayList<ImagePath> imgList;
    /**
     * One combined list of every source kind (access staff, rooms, residents and custom srcList
     * groups). Nested callbacks fill it in whatever order they finish, and the source autocomplete
     * adapter reads it.
     */
    private List<Base> staffList;
    AutoCompleteComplaintTextAdapter staffListAdapter;
    CategoryAda categoryAdapter;
    /**
     * Both lists hold the same Topic objects. topicArrayList is sorted by name for the dropdown,
     * and mainTopicArrayList keeps load order for the "othr" lookup at save.
     */
    ArrayList<Topic> topicArrayList, mainTopicArrayList;
    /**
     * Status choices for the dialog spinner, with a placeholder entry named "Status" always kept
     * at index 0.
     */
    private ArrayList<Base> stList;
    private ArrayList<Base> spinner_List;
    /**
     * Written to the complaint under "i" on save, and reset to 2 by clearData.
     */
    int typ = 2;
    private ArrayList<String> qrCmtList, qrStatusList;
    /**
     * The topic picked from the dropdown or loaded from a complaint. The topic text watcher clears
     * it on any edit, so typed free text falls back to the "othr" topic in saveComplaint.
     */
    private Topic selectedTopics;
    private String bizKey;
    private String grpKey;
    /**
     * The source picked from the dropdown or loaded from a complaint. When it is null at save,
     * only the typed text is stored as the source name.
     */
    private Base selectedSource;

    // Record View Code
    private String mediaRecorderPath;
    private MediaRecorder mediaRecorder;
    private RelativeLayout rl_record_audio;
    private LinearLayout ll_mediaPlayer;
    /**
     * True between a successful prepare/start and the next stopMediaRecord. It stops
     * startMediaRecord from starting twice.
     */
    private boolean mStartRecording = false;
    private ArrayList<Category> sp_List;
    private HashMap<String, Object> ntfySelect = new HashMap<>();
    /**
     * Index of the last topic picked in the dropdown, or -1 after clearData.
     */
    private int pos = -1;
    /**
     * timerHandler runs timerRunnable to cut off a recording that goes on too long. Every end path
     * of a recording removes the pending runnable.
     */
    private Handler timerHandler;
    private Runnable timerRunnable;
    private ValueEventListener staffValueEventListener, roomValueEventListener, residentValueEventListener;
    private ChildEventListener stfChildEventListener, roomChildEventListener, residentChildEventListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_complaint);
        // The business and group ids read here go into every settings, log and storage path this
        // screen builds.
        loginSp = getSharedPreferences("LoginSp", MODE_PRIVATE);
        bizKey = loginSp.getString("BizId", "");
        grpKey = loginSp.getString("GroupId", "");
        getSupportActionBar().setTitle("Add Complaint");
        getSupportActionBar().show();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        requestPermissions();
        // Order matters: initGUI creates the lists and adapters that the callbacks of the get*
        // reads below fill and notify, so those reads must start after it.
        initGUI();
        initRecorderView();
        getLabelSetting();
        getStaffList();
        getTopicList();
        getQuickComment();
        getStatusList();
    }

    /**
     * Rebuilds stList and qrStatusList, then asynchronously appends one Base per status found
     * under the settings "st" node.
     */
    private void getStatusList() {
        qrStatusList = new ArrayList<>();
        stList = new ArrayList<>();
        Base b = new Base();
        b.setId("st");
        b.setNm("Status");
        // The spinner shows this placeholder first. The dialog's save refuses to write while an
        // entry named "Status" is selected.
        stList.add(0, b);
        DatabaseReference secondaryDbRef = PersistentDatabase.getSecondaryDatabase().getReference("complaint/setting/" + bizKey + "/" + grpKey + "/st/");
        // keepSynced(true) keeps this path cached and synced locally, so the single-value read can
        // be answered from the offline cache.
        secondaryDbRef.keepSynced(true);
        secondaryDbRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    for (DataSnapshot snap : snapshot.getChildren()) {
                        System.out.println(snap);
                        // The child keyed "O" is left out of the list, so it can never be chosen
                        // in the status dialog.
                        if (!snap.getKey().equals("O")) {
                            Base s = new Base();
                            s.setId(snap.getKey());
                            s.setNm(snap.child("nm").getValue(String.class));
                            stList.add(s);
                        }
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * Fills qrCmtList with the "nm" string of each child under the settings "qc" node, in key
     * order. These are the suggestions for the status dialog's comment box, and a child without
     * "nm" adds a null entry.
     */
    private void getQuickComment() {
        qrCmtList = new ArrayList<>();
        DatabaseReference secondaryDbRef = PersistentDatabase.getSecondaryDatabase().getReference("complaint/setting/" + bizKey + "/" + grpKey + "/qc");
        secondaryDbRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    for (DataSnapshot snap : snapshot.getChildren()) {
                        qrCmtList.add(snap.child("nm").getValue(String.class));
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * Loads the label choices into complaintLabels and pre-selects any whose key matches, ignoring
     * case, a key in the current complaint's lbl map. The match uses complaint as it is when the
     * data arrives, so a complaint loaded later by getValues does not re-mark the labels.
     */
    private void getLabelSetting() {
        DatabaseReference secondaryDbRef = PersistentDatabase.getSecondaryDatabase().getReference("complaint/setting/" + bizKey + "/" + grpKey + "/label/");
        secondaryDbRef.keepSynced(true);
        secondaryDbRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                for (DataSnapshot snap : snapshot.getChildren()) {
                    // Each label child must have an "nm" value, because getValue().toString() is
                    // called on it directly.
                    ComplaintLabel label = new ComplaintLabel(snap.getKey(), snap.child("nm").getValue().toString());
                    if (complaint != null) {
                        if (complaint.getLbl() != null) {
                            for (Map.Entry<String, Object> l : complaint.getLbl().entrySet()) {
                                if (l.getKey().equalsIgnoreCase(label.getKey())) {
                                    label.setSelected(true);
                                }
                            }
                        }
                    }
                    complaintLabels.add(label);
                }

                // The adapter is notified once, after all labels are added.
                complaintLabelAdapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    private void requestPermissions() {
        // Both permissions are requested together whenever either one is missing, and only on API
        // level M and above, where runtime requests exist.
        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}
                , 1234);
            }
        }
    }

    /**
     * Creates the lists, adapters and listeners, decides between edit mode and new mode from the
     * intent, and shows or hides the image and audio sections from flags in LoginSp.
     */
    private void initGUI() {
        imgList = new ArrayList<>();
        staffList = new ArrayList<>();
        spinner_List = new ArrayList<>();
        sp_List = new ArrayList<>();
        complaint = new Complaint();
        tb_description = findViewById(R.id.tb_description);
        et_Source = findViewById(R.id.et_Complaint_Staff);
        tfb_Source = findViewById(R.id.tfb_Source);
        et_Remarks = findViewById(R.id.et_Complaints_Description);
        btn_addPhoto = findViewById(R.id.btn_complaint_add_photo);
        btn_Submit = findViewById(R.id.btn_Complaint_Submit);
        ll_mediaPlayer = findViewById(R.id.ll_media_player);
        rl_record_audio = findViewById(R.id.rl_record_audio);
        et_Complaint_Topic = findViewById(R.id.et_Complaint_Cat);
        tf_Complaint_Topic = findViewById(R.id.tf_Complaint_Topic);
        topicArrayList = new ArrayList<>();
        mainTopicArrayList = new ArrayList<>();
        // The adapter is bound to topicArrayList, the same list that getTopicList later fills and
        // sorts, and the click handler below indexes into it.
        categoryAdapter = new CategoryAda(getBaseContext(), android.R.layout.simple_dropdown_item_1line, topicArrayList);
        et_Complaint_Topic.setAdapter(categoryAdapter);
        et_Complaint_Topic.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The text is set before selectedTopics is assigned, because the topic text
                // watcher clears selectedTopics on every text change. The topic id goes into the
                // view tag.
                et_Complaint_Topic.setText(topicArrayList.get(i).getNm());
                et_Complaint_Topic.setTag(topicArrayList.get(i).getTopicId());
                pos = i;
                selectedTopics = topicArrayList.get(i);
            }
        });
        staffListAdapter = new AutoCompleteComplaintTextAdapter(getBaseContext(), android.R.layout.simple_dropdown_item_1line, staffList);
        et_Source.setAdapter(staffListAdapter);
        et_Source.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The display text depends on the source kind. A room entry formats
                // comp_source_room_name with rmNo then nm, and otherwise a resident with aptNo
                // formats comp_source_apt_name with nm then aptNo. When both numbers are set, the
                // room form wins.
                Base selectedRef = staffList.get(i);
                String name = selectedRef.getNm();
                if (selectedRef.getRmNo() != null) {
                    name = getResources().getString(R.string.comp_source_room_name, selectedRef.getRmNo(), selectedRef.getNm());
                } else if (selectedRef.getAptNo() != null) {
                    name = getResources().getString(R.string.comp_source_apt_name, selectedRef.getNm(), selectedRef.getAptNo());
                }

                et_Source.setText(name);
                // The tag holds the source id, and selectedSource is set last so the text
                // watcher's reset does not undo it.
                et_Source.setTag(staffList.get(i).getId());
                selectedSource = staffList.get(i);
            }
        });

        rv_complaintImages = findViewById(R.id.rv_complaint_images);
        // Images show in a grid three columns wide.
        rv_complaintImages.setLayoutManager(new GridLayoutManager(getApplicationContext(), 3));
        // This adapter gets the key of the fresh Complaint. setValues builds a new one with the
        // loaded complaint's key.
        imageAdapter = new ImageAdapter(AddComplaintActivity.this, imgList, complaint.getKey());
        rv_complaintImages.setAdapter(imageAdapter);

        // A serialized "Complaint" extra means edit mode. Otherwise, a notification launch
        // carrying an "id" loads that open complaint from the database, and anything else leaves
        // an empty form for a new complaint.
        if (getIntent().getSerializableExtra("Complaint") != null) {
            complaint = (Complaint) getIntent().getSerializableExtra("Complaint");
            setValues(complaint);
        } else {
            if (getIntent().getBooleanExtra("notification", false)) {
                if (getIntent().getStringExtra("id") != null) {
                    getValues(getIntent().getStringExtra("id"));

                }
            }
        }
        // Any edit to the source text drops the picked source, so a typed name is never saved with
        // another entry's id or notification data.
        tfb_Source.setSimpleTextChangeWatcher(new SimpleTextChangedWatcher() {
            @Override
            public void onTextChanged(String text, boolean hasFocus) {
                selectedSource = null;
            }
        });
        tf_Complaint_Topic.setSimpleTextChangeWatcher(new SimpleTextChangedWatcher() {
            @Override
            public void onTextChanged(String text, boolean hasFocus) {
                selectedTopics = null;
            }
        });
        btn_addPhoto.setOnClickListener(this);
        btn_Submit.setOnClickListener(this);
        // The receiver is created here but registered only when the camera is opened.
        photoReceiver = new PhotoReceiver();
        rv_complaint_label_list = findViewById(R.id.rv_complaint_label);
        complaintLabels = new ArrayList<>();
        complaintLabelAdapter = new ComplaintLabelAdapter(complaintLabels);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        rv_complaint_label_list.setLayoutManager(linearLayoutManager);
        rv_complaint_label_list.setHasFixedSize(true);
        rv_complaint_label_list.setAdapter(complaintLabelAdapter);

        LinearLayout ll_comp_img = findViewById(R.id.ll_comp_img);
        CardView cv_comp_aud = findViewById(R.id.cv_comp_aud);

        // Both sections stay hidden unless the matching LoginSp flag is true, since both flags
        // default to false.
        ll_comp_img.setVisibility(loginSp.getBoolean("comp_img", false) ? View.VISIBLE : View.GONE);
        cv_comp_aud.setVisibility(loginSp.getBoolean("comp_audio", false) ? View.VISIBLE : View.GONE);
    }

    /**
     * Reads complaint/log/<biz>/<group>/open/<id> once and, if the node exists, parses it and
     * fills the form. A missing node leaves the form empty.
     */
    private void getValues(String id) {
        DatabaseReference logRef = PersistentDatabase.getSecondaryDatabase().
                getReference("complaint/log/" + bizKey + "/" + grpKey + "/open/" + id);
        logRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    complaint = Complaint.getComplaint(snapshot);
                    setValues(complaint);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * Fills the form from a complaint: remarks, first source, first topic or the free "othr" text,
     * audio player and images. It prefers data on the complaint itself and falls back to what
     * FirebaseImagePath holds locally for its key.
     */
    private void setValues(Complaint complaint) {
        // A complaint whose st is "C" can't be submitted again from this screen, so the submit
        // button is hidden.
        if (complaint.getSt() != null && complaint.getSt().equals("C")) {
            btn_Submit.setVisibility(View.GONE);
        }
        if (complaint.getRmks() != null) {
            if (!complaint.getRmks().equals("")) {
                et_Remarks.setText(complaint.getRmks());
            }
        }
        if (complaint.getSrc() != null) {
            // Only the first source entry is shown and kept. The name is preferred over the room
            // number as display text. It is kept after the text is set, because the source watcher
            // clears selectedSource on every text change.
            Base source = complaint.getSrc().get(0);
            if (source.getId() != null) {
                et_Source.setTag(source.getId());
            }
            if (source.getNm() != null) {
                et_Source.setText(source.getNm());
            } else if (source.getRmNo() != null) {
                et_Source.setText(source.getRmNo());
            }
            selectedSource = source;
        }
        // Only the first topic is shown and selected. With no topics, the free-text othr value is
        // shown instead, and selectedTopics stays null so save uses the "othr" fallback.
        ArrayList<Topic> tempTopics = complaint.getTpc();
        if (tempTopics != null && tempTopics.size() > 0) {
            et_Complaint_Topic.setText(tempTopics.get(0).getNm());
            selectedTopics = tempTopics.get(0);
        } else {
            if (complaint.getOthr() != null) {
                if (!complaint.getOthr().equals("")) {
                    et_Complaint_Topic.setText(complaint.getOthr());
                }
            }
        }
        // A new adapter is built so it carries the loaded complaint's key, and it shares imgList
        // with the previous one.
        imageAdapter = new ImageAdapter(AddComplaintActivity.this, imgList, complaint.getKey());
        rv_complaintImages.setAdapter(imageAdapter);

        // A stored audio URI wins. Otherwise a recording queued locally under the complaint key is
        // played from its file path.
        if (complaint.getAudio() != null) {
            initAudioPlayer(Uri.parse(complaint.getAudio()));
        } else {
            if (complaint.getKey() != null) {
                FirebaseImagePath sqLiteImagePath = new FirebaseImagePath(getApplicationContext());
                sqLiteImagePath.open();
                Audio recordedAudio = sqLiteImagePath.getAudioByHisKey(complaint.getKey());
                sqLiteImagePath.close();
                // The returned Audio is used without a null check, and playback starts only when
                // it carries a file path.
                if (recordedAudio.getFile_path() != null) {
                    initAudioPlayer(Uri.parse(recordedAudio.getFile_path()));
                }
            }
        }

        // getImg() must be non-null. Images on the complaint are shown when there are any, and
        // otherwise locally queued images for the key are loaded.
        if (complaint.getImg().size() > 0) {
            imgList.addAll(complaint.getImg());
            imageAdapter.notifyDataSetChanged();
        } else {
            FirebaseImagePath sqLiteImagePath = new FirebaseImagePath(this);
            sqLiteImagePath.open();
            List<ImagePath> tmp = sqLiteImagePath.getAllImage(complaint.getKey());
            imgList.addAll(tmp);
            imageAdapter.notifyDataSetChanged();
            sqLiteImagePath.close();
        }
    }

    /**
     * Wires RecordView to a MediaRecorder. Start creates a file and begins recording with an
     * automatic cutoff, cancel and too-short takes delete the file, and finish keeps takes of at
     * least 2000 ms and shows a player for them.
     */
    private void initRecorderView() {
        // find the view by their id's
        RecordView recordView = findViewById(R.id.record_view);
        RecordButton recordButton = findViewById(R.id.record_button);
        LinearLayout ll_record = findViewById(R.id.ll_media_player);
        // bind the record button with the record view
        recordButton.setRecordView(recordView);
        recordButton.setOnRecordClickListener(new OnRecordClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        recordView.setCancelBounds(50);
        recordView.setSoundEnabled(false);
        recordView.setSmallMicColor(Color.parseColor("#c2185b"));
        // With takes under one second not allowed, such a release goes to onLessThanSecond instead
        // of onFinish.
        recordView.setLessThanSecondAllowed(false);
        recordView.setSlideToCancelText("Slide To Cancel");

        recordView.setCustomSounds(R.raw.record_start, R.raw.record_finished, 0);
        // After 11000 ms, timerRunnable cancels the record view, which caps a single take at about
        // eleven seconds.
        timerHandler = new Handler();
        timerRunnable = new Runnable() {
            @Override
            public void run() {
                recordView.cancelRecordView(recordButton);
            }
        };
        recordView.setOnRecordListener(new OnRecordListener() {
            @Override
            public void onStart() {
                Log.d("RecordView", "onStart");
                // A new file path is created on every start. initializeMediaRecord builds a
                // recorder only when none exists, and stopMediaRecord always nulls it, so each
                // take writes to its own new path.
                mediaRecorderPath = CommonMethods.createMediaFile(getApplicationContext());
                initializeMediaRecord();
                startMediaRecord();
                timerHandler.postDelayed(timerRunnable, 11000);
            }

            @Override
            public void onCancel() {
                Log.d("RecordView", "onCancel");
                // A cancelled take is stopped, its cutoff timer removed, and its file deleted.
                stopMediaRecord();
                timerHandler.removeCallbacks(timerRunnable);
                CommonMethods.deleteImages(mediaRecorderPath);
            }

            @Override
            public void onFinish(long recordTime) {
                stopMediaRecord();
                // ll_record is the same view as ll_mediaPlayer (both use R.id.ll_media_player), so
                // a finished take first clears any earlier player.
                ll_record.removeAllViews();
                timerHandler.removeCallbacks(timerRunnable);
                // For example, a 1500 ms take is deleted, while a 2500 ms take stays on disk and
                // gets a player.
                if (recordTime >= 2000) {
                    initAudioPlayer(Uri.fromFile(new File(mediaRecorderPath)));
                } else {
                    CommonMethods.deleteImages(mediaRecorderPath);
                }

            }

            @Override
            public void onLessThanSecond() {
                Toast.makeText(getApplicationContext(), "OnLessThanSecond", Toast.LENGTH_SHORT).show();
                Log.d("RecordView", "onLessThanSecond");
                // Like cancel, this stops the recorder, deletes the file and removes the timer,
                // and it also shows a toast.
                stopMediaRecord();
                CommonMethods.deleteImages(mediaRecorderPath);
                timerHandler.removeCallbacks(timerRunnable);
            }
        });
    }

    /**
     * Deletes the file at the given path if it exists, and does nothing otherwise.
     */
    public void deleteRecordAudio(String filename) {
        File file = new File(filename);
        if (file.exists() || file.getAbsoluteFile().exists()) {
            file.delete();
        }
    }

    private void initAudioPlayer(Uri uri) {
        // Passing ll_mediaPlayer as the root attaches the player layout to it, and the call
        // returns that root, so the lookups below search the whole container.
        View rootLayout = LayoutInflater.from(this).inflate(R.layout.aw_player, ll_mediaPlayer);
        View play = rootLayout.findViewById(R.id.play);
        View pause = rootLayout.findViewById(R.id.pause);
        View delete = rootLayout.findViewById(R.id.aud_delete);
        SeekBar seekBar = rootLayout.findViewById(R.id.media_seekbar);
        TextView playbackTime = rootLayout.findViewById(R.id.playback_time);

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(AddComplaintActivity.this).setMessage("Are you sure ?").setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ll_mediaPlayer.removeAllViews();
                        // Only a recording made here is deleted from disk, while a player for
                        // loaded audio just disappears. mediaRecorderPath stays set, but
                        // saveComplaint checks that the file exists, so a deleted take is not
                        // queued.
                        if (mediaRecorderPath != null) deleteRecordAudio(mediaRecorderPath);
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
            }
        });
        // AudioWife is a single shared instance, so it plays the latest URI passed here, and
        // onDestroy releases it.
        AudioWife.getInstance().init(getApplicationContext(), uri).setPlayView(play).setPauseView(pause).setSeekBar(seekBar).setPlaytime(playbackTime);
    }

    /**
     * The calls keep MediaRecorder's required order: audio source before output format, encoder
     * after format, and output file before prepare. The recording is AAC in MPEG-4 at 128000 bits
     * per second and 44100 Hz.
     */
    private void initializeMediaRecord() {
        if (mediaRecorder == null) {
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncodingBitRate(128000);
            mediaRecorder.setAudioSamplingRate(44100);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setOutputFile(mediaRecorderPath);
        }
    }

    private void startMediaRecord() {
        // If prepare or start throws, the error is only printed and mStartRecording stays false.
        if (!mStartRecording) {
            try {
                mediaRecorder.prepare();
                mediaRecorder.start();
                mStartRecording = true;
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * stop() throws a RuntimeException when no valid data was recorded. That exception is
     * swallowed here, and the recorder is released and reset either way.
     */
    private void stopMediaRecord() {
        try {
            if (mediaRecorder != null) {
                mediaRecorder.stop();
            }
        } catch (RuntimeException exception) {

        } finally {
            if (mediaRecorder != null) {
                mediaRecorder.release();
                // Nulling the recorder makes the next initializeMediaRecord build a new one with
                // the new output path.
                mediaRecorder = null;
            }
            mStartRecording = false;
        }

    }

    /**
     * Topics are parsed off the main thread and handed to the lists on it. topicArrayList is
     * sorted by name for the picker, while mainTopicArrayList keeps load order and is searched for
     * "othr" at save. Every topic needs a non-null "nm" for the sort.
     */
    private void getTopicList() {
        // The path reads BizId and GroupId from LoginSp again, giving the same values as bizKey
        // and grpKey.
        DatabaseReference topicRef = PersistentDatabase.getSecondaryDatabase().getReference("complaint/setting/" + loginSp.getString("BizId", "") + "/" + loginSp.getString("GroupId", "") + "/topic/");
        topicRef.keepSynced(true);
        topicRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull final DataSnapshot snapshot) {
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        final ArrayList<Topic> loaded = new ArrayList<>();
                        for (DataSnapshot snap : snapshot.getChildren()) {
                            // Each child must map to a Topic. Its database key becomes the topic
                            // id, which the dropdown tag and the "othr" lookup use.
                            Topic topic = snap.getValue(Topic.class);
                            topic.setTopicId(snap.getKey());
                            loaded.add(topic);
                        }
                        System.out.println("topicArrayList =" + loaded.size());
                        // The adapter's lists are filled on the main thread, which reads them.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                topicArrayList.addAll(loaded);
                                mainTopicArrayList.addAll(loaded);
                                Collections.sort(topicArrayList, new Comparator<Topic>() {
                                    @Override
                                    public int compare(Topic s1, Topic s2) {
                                        return s1.getNm().compareTo(s2.getNm());
                                    }
                                });
                                // Notifies the adapter after both the add and the sort have
                                // finished on the main thread.
                                categoryAdapter.customdatasetChanged();
                            }
                        });

                    }
                });

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });
    }

    ImageAdapter imageAdapter;

    //Implementing OnClick Listeners
    @Override
    public void onClick(View v) {
        // Submit needs non-blank source and topic text. Each check shows an error on its own field
        // and stops before the confirmation dialog.
        switch (v.getId()) {
            case R.id.btn_Complaint_Submit:
                if (et_Source.getText().toString().trim().equals("")) {
                    tfb_Source.setError("Can't be empty", true);
                    return;
                }
                if (et_Complaint_Topic.getText().toString().trim().equals("")) {
                    tf_Complaint_Topic.setError("Can't be empty", true);
                    return;
                }
                // The keyboard is hidden after the dialog is shown, and any failure in doing so is
                // ignored.
                showDialogBox();
                try {
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(btn_Submit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                } catch (Exception e) {
                }
                break;
            case R.id.btn_complaint_add_photo:
                // Request code 100 marks a complaint photo in both the camera intent and the
                // returned broadcast.
                dispatchTakePictureIntent(100);
                break;
        }
    }

    /**
     * Asks for confirmation. "Yes" saves the current complaint field, which ends the screen
     * through clearData, and "No" just closes the dialog.
     */
    private void showDialogBox() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle("Are you sure?");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                saveComplaint(complaint);
                et_Source.setEnabled(true);
            }
        });

        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Reads the settings "src" node and, for each enabled kind, loads its entries into staffList.
     * "access" and "resident" come from the primary database, and "room" and other srcList groups
     * come from the secondary one. Each entry's val records its kind, which saveComplaint stores
     * with the source.
     */
    private void getStaffList() {
        DatabaseReference staff = PersistentDatabase.getSecondaryDatabase().getReference("complaint/setting/" + bizKey + "/" + grpKey + "/src/");
        staff.keepSynced(true);
        staff.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    for (DataSnapshot dS : snapshot.getChildren()) {
                        // The key test and the val test are combined, so a key named access, room
                        // or resident whose val is not true falls through to the srcList branch.
                        // Each of these children needs a val value for equals to be called on.
                        if (dS.getKey().equals("access") && dS.child("val").getValue().equals(true)) {
                            DatabaseReference stfRef = PersistentDatabase.getPrimaryDatabase().getReference("access").child(bizKey).child(grpKey);
                            stfRef.keepSynced(true);
                            stfRef.addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot snapshot) {
                                    if (snapshot.exists()) {
                                        for (DataSnapshot dS : snapshot.getChildren()) {
                                            // Only access entries whose "act" is true are listed.
                                            // Their name and mobile come from the nested f/nm/val
                                            // and f/mob/val values.
                                            if (dS.hasChild("act") && dS.child("act").getValue().equals(true)) {
                                                Base stf = dS.getValue(Base.class);
                                                System.out.println("fieldRef " + dS.getKey());
                                                if (dS.hasChild("f") && dS.child("f").hasChild("nm")) {
                                                    stf.setNm(dS.child("f").child("nm").child("val").getValue(String.class));
                                                }
                                                if (dS.hasChild("f") && dS.child("f").hasChild("mob")) {
                                                    System.out.println("CrashPoint :" + dS.getKey());
                                                    stf.setMob(dS.child("f").child("mob").child("val").getValue(String.class));
                                                }
                                                if (dS.hasChild("cmp") && dS.child("cmp").hasChild("ntfy")) {
                                                    // The raw cmp/ntfy map is kept on the entry, and
                                                    // saveComplaint later uses its first key as a
                                                    // notification target.
                                                    stf.setSrcNtfy((HashMap) dS.child("cmp").child("ntfy").getValue());
                                                }
                                                stf.setId(dS.getKey());
                                                stf.setVal("access");
                                                staffList.add(stf);
                                            }
                                        }
                                        // The sort covers the whole combined staffList, including
                                        // entries other callbacks added earlier, so every entry
                                        // present at that moment needs a non-null name.
                                        Collections.sort(staffList, new Comparator<Base>() {
                                            @Override
                                            public int compare(Base s1, Base s2) {
                                                return s1.getNm().compareTo(s2.getNm());
                                            }
                                        });
                                        staffListAdapter.customdatasetChanged();
                                    }
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError error) {

                                }
                            });
                        } else if (dS.getKey().equals("room") && dS.child("val").getValue().equals(true)) {
                            // Room entries take their name from gNm, or an empty string when it is
                            // absent, and the room number from "no". This branch does not re-sort
                            // the list.
                            DatabaseReference stfRef = PersistentDatabase.getSecondaryDatabase().getReference("room").child(bizKey).child(grpKey);
                            stfRef.keepSynced(true);
                            stfRef.addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot snapshot) {
                                    if (snapshot.exists()) {
                                        for (DataSnapshot dS : snapshot.getChildren()) {
                                            Base stf = new Base();
                                            if (dS.hasChild("gNm")) {
                                                stf.setNm(dS.child("gNm").getValue(String.class));

                                            } else {
                                                stf.setNm("");
                                            }
                                            stf.setMob(dS.child("mob").getValue(String.class));
                                            stf.setRmNo(dS.child("no").getValue(String.class));
                                            stf.setVal("room");
                                            if (dS.hasChild("cmp") && dS.child("cmp").hasChild("ntfy")) {
                                                stf.setSrcNtfy((HashMap) dS.child("cmp").child("ntfy").getValue());
                                            }
                                            stf.setId(dS.getKey());
                                            staffList.add(stf);
                                        }

                                        staffListAdapter.customdatasetChanged();
                                    }
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError error) {

                                }
                            });
                        } else if (dS.getKey().equals("resident") && dS.child("val").getValue().equals(true)) {
                            DatabaseReference stfRef = PersistentDatabase.getPrimaryDatabase().getReference("resident").child(bizKey).child(grpKey);
                            stfRef.keepSynced(true);
                            stfRef.addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot snapshot) {
                                    if (snapshot.exists()) {
                                        for (DataSnapshot dS : snapshot.getChildren()) {
                                            Base stf = new Base();
                                            if (dS.hasChild("f")) {
                                                stf.setNm(dS.child("f").child("nm").child("val").getValue(String.class));
                                                stf.setAptNo(dS.child("f").child("aptNo").child("val").getValue(String.class));
                                                stf.setMob(dS.child("f").child("mob").child("val").getValue(String.class));
                                                if (dS.hasChild("cmp") && dS.child("cmp").hasChild("ntfy")) {
                                                    stf.setSrcNtfy((HashMap) dS.child("cmp").child("ntfy").getValue());
                                                }
                                                stf.setId(dS.getKey());
                                                stf.setVal("resident");
                                                staffList.add(stf);
                                            }
                                        }
                                        Collections.sort(staffList, new Comparator<Base>() {
                                            @Override
                                            public int compare(Base s1, Base s2) {
                                                return s1.getNm().compareTo(s2.getNm());
                                            }
                                        });
                                        staffListAdapter.customdatasetChanged();
                                    }
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError error) {

                                }
                            });
                        } else {
                            // Any other enabled key names a custom group under settings srcList,
                            // whose entries carry an optional "nm".
                            DatabaseReference res = PersistentDatabase.getSecondaryDatabase().getReference("complaint/setting/" + bizKey + "/" + grpKey + "/srcList/" + dS.getKey());
                            res.keepSynced(true);
                            res.addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot snapshot) {
                                    if (snapshot.exists()) {
                                        for (DataSnapshot dS : snapshot.getChildren()) {
                                            Base stf = new Base();
                                            if (dS.hasChild("nm"))
                                                stf.setNm(dS.child("nm").getValue(String.class));
                                            if (dS.hasChild("cmp") && dS.child("cmp").hasChild("ntfy")) {
                                                stf.setSrcNtfy((HashMap) dS.child("cmp").child("ntfy").getValue());
                                            }
                                            stf.setId(dS.getKey());
                                            // snapshot is srcList/<key>, so val is the group's
                                            // key, the same as the outer child's key.
                                            stf.setVal(snapshot.getKey());
                                            staffList.add(stf);
                                        }
                                        staffListAdapter.customdatasetChanged();
                                    }

                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError error) {

                                }
                            });
                        }
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

    }

    //Opens the camera screen and listens for the taken photo
    private void dispatchTakePictureIntent(int requestCode) {
        // The receiver is registered as not exported, for the PHOTO_TAKEN action, on every call.
        // The flag lets onDestroy unregister it.
        IntentFilter cameraIF = new IntentFilter("versionx.complaintentry.PHOTO_TAKEN");
        ContextCompat.registerReceiver(this, photoReceiver, cameraIF, ContextCompat.RECEIVER_NOT_EXPORTED);
        photoReceiverRegistered = true;
        Intent cameraIntent = new Intent(getApplicationContext(), CameraActivity.class);
        if (requestCode == 100) {
            long time = new Date().getTime();
            // The file is named by the current epoch milliseconds, for example 1700000000000.jpg,
            // inside the app's internal files directory.
            photoPath = createFileFolder(time + ".jpg");
            complaintImageFile = new File(photoPath);
            cameraIntent.putExtra("path", photoPath);
        } else {
            tempFile = createFileFolder(new Date().getTime() + ".jpg");
            cameraIntent.putExtra("path", tempFile);
        }
        cameraIntent.putExtra("requestCode", requestCode);
        // The taken photo is reported back through the PHOTO_TAKEN broadcast, which PhotoReceiver
        // handles. This class has no onActivityResult.
        startActivityForResult(cameraIntent, requestCode);
    }

    //Creating File Path
    private String createFileFolder(String fileName) {
        // Creates getFilesDir()/fileName if it is absent. IOExceptions are only printed here.
        File tmpFile = new File(getApplicationContext().getFilesDir(), fileName);
        if (!tmpFile.exists()) {
            try {
                tmpFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        File f = new File(tmpFile, fileName);
        if (f.exists()) {
            f.delete();
        }
        try {
            f.createNewFile();

        } catch (IOException e) {
            e.printStackTrace();
        }
        // The returned path is always tmpFile's (getFilesDir()/fileName), not f's.
        return tmpFile.getAbsolutePath();
    }

    //Receiver
    public class PhotoReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only request-code-100 broadcasts with a path are handled. A path to a file that does
            // not exist shows a retry toast instead of adding an image.
            if (intent.getIntExtra("requestCode", 0) == 100 && intent.getStringExtra("path") != null) {
                photoPath = intent.getStringExtra("path");
                File f = new File(intent.getStringExtra("path"));
                if (f.exists()) {
                    // The new image's key is the current time in milliseconds, and the same key is
                    // later used in its database and storage paths.
                    imgList.add(new ImagePath(System.currentTimeMillis() + "", photoPath));
                    imageAdapter.notifyDataSetChanged();
                    imageIsPresent = true;
                } else {
                    Toast.makeText(getApplicationContext(), "Something went wrong! try again", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.status_menu, menu);
        MenuItem item = menu.findItem(R.id.action_status);
        FirebaseImagePath sqLiteImagePath = new FirebaseImagePath(getApplicationContext());
        sqLiteImagePath.open();
        if (getIntent().getSerializableExtra("Complaint") != null) {
            complaint = (Complaint) getIntent().getSerializableExtra("Complaint");
            // The status item shows only in edit mode, when the complaint has a non-zero dt and
            // FirebaseImagePath holds no rows for its key.
            if (complaint.getDt() != 0 && sqLiteImagePath.getRowData(complaint.getKey()).size() == 0) {
                item.setVisible(true);
                sqLiteImagePath.close();
            } else {
                item.setVisible(false);
                sqLiteImagePath.close();
            }
        } else {
            item.setVisible(false);
            sqLiteImagePath.close();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_status:
                // Uses the complaint field, which onCreateOptionsMenu has just set again from the
                // intent extra.
                updateStatus(complaint);
                break;
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows a dialog to pick a status, an optional comment and, for status id "W", a date and
     * time. Save writes the comment under complaint/cmt and the status id (and pDt) under
     * log/open, keyed by the complaint's hisKey.
     */
    private void updateStatus(Complaint complaint) {
        final Calendar calendar = Calendar.getInstance();
        final Calendar frDt = Calendar.getInstance();
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.complaint_status);
        dialog.setCancelable(true);
        // The picked status name and id live in one-element arrays so the anonymous listeners can
        // change values that the save listener reads.
        final String[] status_selected = new String[1];
        String[] stId = {""};
        // The spinner shows each Base through its toString(), starting with the "Status"
        // placeholder.
        ArrayAdapter<Base> status_adapter = new ArrayAdapter<Base>(getApplicationContext(), android.R.layout.simple_list_item_1, stList);
        status_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ArrayAdapter arrayAdapter = new ArrayAdapter(AddComplaintActivity.this, android.R.layout.simple_dropdown_item_1line, qrCmtList);
        Spinner status_spinner = dialog.findViewById(R.id.status_list);
        final ExtendedEditText et_comment = dialog.findViewById(R.id.et_comment);
        final LinearLayout ll_Dt = dialog.findViewById(R.id.ll_Dt);
        final EditText et_Dt = dialog.findViewById(R.id.et_Dt);
        final EditText et_Tm = dialog.findViewById(R.id.et_Tm);
        et_Dt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Calendar c = Calendar.getInstance();
                mYear = c.get(Calendar.YEAR);
                mMonth = c.get(Calendar.MONTH);
                mDay = c.get(Calendar.DAY_OF_MONTH);
                DatePickerDialog datePickerDialog = new DatePickerDialog(AddComplaintActivity.this,
                        new DatePickerDialog.OnDateSetListener() {

                            @Override
                            public void onDateSet(DatePicker view, int year,
                                                  int monthOfYear, int dayOfMonth) {
                                // The date sets calendar to midnight of the chosen day. The text
                                // shows the month plus one, so dayOfMonth 5 and monthOfYear 2 give
                                // "5-3-" followed by the year.
                                calendar.set(year, monthOfYear, dayOfMonth, 0, 0, 0);

                                et_Dt.setText(dayOfMonth + "-" + (monthOfYear + 1) + "-" + year);

                            }
                        }, mYear, mMonth, mDay);
                datePickerDialog.show();
            }
        });

        et_Tm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Get Current Time
                final Calendar c = Calendar.getInstance();
                mHour = c.get(Calendar.HOUR_OF_DAY);
                mMinute = c.get(Calendar.MINUTE);

                // Launch Time Picker Dialog
                TimePickerDialog timePickerDialog = new TimePickerDialog(AddComplaintActivity.this,
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(final TimePicker view, final int hourOfDay, final int minute) {
                                // The time is added to calendar, which keeps any picked date, and
                                // then copied into frDt, which becomes pDt.
                                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                calendar.set(Calendar.MINUTE, minute);
                                frDt.setTimeInMillis(calendar.getTimeInMillis());
                                // The minute is zero-padded but the hour is not, so 14:05 shows as
                                // "14:05" and 9:30 as "9:30". The hour is hourOfDay (0–23) even
                                // though the picker runs in 12-hour mode.
                                if (minute < 10) {
                                    String minuteString = "0" + minute;
                                    et_Tm.setText(hourOfDay + ":" + minuteString);
                                } else {
                                    et_Tm.setText(hourOfDay + ":" + minute);
                                }
                                frDt.set(Calendar.HOUR_OF_DAY, hourOfDay);
                            }
                        }, mHour, mMinute, false);
                timePickerDialog.show();

            }
        });
        et_comment.setAdapter(arrayAdapter);
        // A threshold of 0 lets the quick comments drop down at once, before anything is typed.
        et_comment.setThreshold(0);
        et_comment.showDropDown();

        final Button btn_Save = dialog.findViewById(R.id.btn_Save);

        status_spinner.setAdapter(status_adapter);
        status_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                status_selected[0] = stList.get(i).getNm();
                stId[0] = stList.get(i).getId();
                // A status named "Close" relabels the button, and status id "W" shows the date and
                // time row.
                if (status_selected[0].equals("Close")) {
                    btn_Save.setText("Close");
                } else {
                    btn_Save.setText("Save");
                }
                if (stId[0].equals("W")) {
                    ll_Dt.setVisibility(View.VISIBLE);
                } else {
                    ll_Dt.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        btn_Save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both the comment and the log entry are keyed by the complaint's hisKey, and the
                // comment gets a new pushed key.
                DatabaseReference cmtRef = PersistentDatabase.getSecondaryDatabase().getReference("complaint/cmt/" + bizKey + "/" + grpKey + "/" + AddComplaintActivity.this.complaint.getHisKey());
                String cmtKey = cmtRef.push().getKey();
                DatabaseReference logRef = PersistentDatabase.getSecondaryDatabase().getReference("complaint/log/" + bizKey + "/" + grpKey);

                // Nothing is written while the placeholder is selected.
                if (status_selected[0].equals("Status")) {
                    Toast.makeText(getApplicationContext(), "please select status", Toast.LENGTH_SHORT).show();
                } else {
                    HashMap<String, Object> cmtData = new HashMap();
                    // The comment record stores the status name, and the log record stores the
                    // status id. The comment text is added only when it is non-blank.
                    cmtData.put("dt", System.currentTimeMillis());
                    if (!et_comment.getText().toString().trim().equals(""))
                        cmtData.put("cmt", et_comment.getText().toString().trim());
                    cmtData.put("st", status_selected[0]);

                    HashMap<String, Object> logData = new HashMap<>();
                    logData.put("st", stId[0]);
                    // pDt is written only for status id "W" and only when both the date and time
                    // fields have text.
                    if (!et_Dt.getText().toString().trim().equals("") && !et_Tm.getText().toString().trim().equals("") && frDt.getTimeInMillis() != 0 && stId[0].equals("W")) {
                        logData.put("pDt", frDt.getTimeInMillis());
                    }
                    // updateChildren merges into the open node, so fields not in logData are kept.
                    // The dialog and the screen close right after both writes start.
                    logRef.child("open").child(AddComplaintActivity.this.complaint.getHisKey()).updateChildren(logData);
                    cmtRef.child(cmtKey).updateChildren(cmtData);

                    dialog.dismiss();
                    finish();
                }
            }
        });

        dialog.show();
    }

    /**
     * Builds the full complaint map and merges it into log/<biz>/<group>/open/<key>, and writes
     * only dt and st under the month node. Local images and audio are queued in FirebaseImagePath
     * with the database paths they belong to, and the upload helpers are started. It ends the
     * screen through clearData.
     */
    private void saveComplaint(Complaint complaint) {
        // The month key from CommonMethods names the month node used for the log entry and for the
        // queued image and audio references.
        long month = CommonMethods.getOnlyMonth(System.currentTimeMillis());
        final DatabaseReference displayRef = PersistentDatabase.getSecondaryDatabase().getReference("complaint/log/" + loginSp.getString("BizId", "") + "/" + loginSp.getString("GroupId", ""));
        String logRef = "complaint/log/" + loginSp.getString("BizId", "") + "/" + loginSp.getString("GroupId", "");


        HashMap<String, Object> saveComplaintMap = new HashMap<String, Object>();
        HashMap<String, Topic> topicHashMap = new HashMap<>();
        HashMap<String, Object> createdBy = new HashMap<>();
        HashMap<String, Object> notifyValue = new HashMap<>();

        // The creator is taken from the logged-in staff values in LoginSp and stored under "p".
        createdBy.put("id", loginSp.getString("stf_key", ""));
        createdBy.put("nm", loginSp.getString("stf_nm", ""));
        createdBy.put("mob", loginSp.getString("stf_mob_no", ""));

        // A picked topic is stored under its own id. catId comes from the topic's cat map, and the
        // id is moved from the object to the map key.
        if (selectedTopics != null) {
            String topicKey = selectedTopics.getTopicId();
            saveComplaintMap.put("catId", (String) selectedTopics.getCat().get("id"));
            selectedTopics.setTopicId(null);
            HashMap catNotify = (HashMap) selectedTopics.getCat().get("ntfy");
            // Only the first key that each ntfy map's iterator yields becomes a notification
            // target set to true. next() is called without hasNext(), so each map present must be
            // non-empty. Topic ntfy {a: ...} and category ntfy {b: ...} give ntfy {a: true, b:
            // true}.
            if (selectedTopics.getNtfy() != null) {
                if (selectedTopics.getNtfy().entrySet().iterator().next().getKey() != null) {
                    notifyValue.put(selectedTopics.getNtfy().entrySet().iterator().next().getKey(), true);

                }
            }
            if (catNotify != null) {
                if (((Map.Entry<String, Object>) catNotify.entrySet().iterator().next()).getKey() != null) {
                    notifyValue.put(((Map.Entry<String, Object>) catNotify.entrySet().iterator().next()).getKey(), true);
                }
            }
            topicHashMap.put(topicKey, selectedTopics);
        } else {
            // With no picked topic, the last topic whose id equals "othr", ignoring case, is used.
            // Its name is replaced by the typed text, so free text is saved under the "othr" key.
            for (Topic t : mainTopicArrayList) {
                if (t.getTopicId().equalsIgnoreCase("othr")) {
                    selectedTopics = t;
                }
            }
            String topicKey = selectedTopics.getTopicId();
            saveComplaintMap.put("catId", (String) selectedTopics.getCat().get("id"));
            selectedTopics.setTopicId(null);
            selectedTopics.setNm(et_Complaint_Topic.getText().toString().trim());
            HashMap catNotify = (HashMap) selectedTopics.getCat().get("ntfy");
            if (selectedTopics.getNtfy() != null) {
                if (selectedTopics.getNtfy().entrySet().iterator().next().getKey() != null) {
                    notifyValue.put(selectedTopics.getNtfy().entrySet().iterator().next().getKey(), true);

                }
            }
            if (catNotify != null) {
                if (((Map.Entry<String, Object>) catNotify.entrySet().iterator().next()).getKey() != null) {
                    notifyValue.put(((Map.Entry<String, Object>) catNotify.entrySet().iterator().next()).getKey(), true);
                }
            }
            topicHashMap.put(topicKey, selectedTopics);
        }
        saveComplaintMap.put("tpc", topicHashMap);

        String complaintKey;

        // An existing key means an edit, which stamps mDt. Otherwise a new key is pushed under the
        // log node and dt is stamped.
        if (complaint != null) {
            if (complaint.getKey() != null) {
                complaintKey = complaint.getKey();
                saveComplaintMap.put("mDt", System.currentTimeMillis());
            } else {
                saveComplaintMap.put("dt", System.currentTimeMillis());
                complaintKey = displayRef.push().getKey();
            }
        } else {
            saveComplaintMap.put("dt", System.currentTimeMillis());
            complaintKey = displayRef.push().getKey();
        }

        // Every save writes st "O" and typ "CMP", whether it is a new complaint or an edit.
        saveComplaintMap.put("i", typ);
        saveComplaintMap.put("rmks", et_Remarks.getText().toString().trim());

        saveComplaintMap.put("devId", loginSp.getString("Device_Id", ""));
        saveComplaintMap.put("st", "O");
        saveComplaintMap.put("typ", "CMP");
        saveComplaintMap.put("p", createdBy);

        // Only checked labels are stored, as key to name.
        HashMap<String, Object> labelMap = new HashMap<>();
        for (int i = 0; i < complaintLabels.size(); i++) {
            if (complaintLabels.get(i).isSelected()) {
                labelMap.put(complaintLabels.get(i).getKey(), complaintLabels.get(i).getNm());
            }
        }
        saveComplaintMap.put("lbl", labelMap);

        // A picked source is stored with its id, kind (val), room, apartment and mobile. The first
        // key of its notification map goes both into the complaint ntfy and into the source's own
        // ntfy, and the map is then cleared on the Base object.
        if (selectedSource != null) {
            HashMap s = selectedSource.getSrcNtfy();
            if (selectedSource.getSrcNtfy() != null) {
                notifyValue.put(((Map.Entry<String, Object>) s.entrySet().iterator().next()).getKey(), true);
                selectedSource.setSrcNtfy(null);
            }
            HashMap sourceNtfy = new HashMap();
            if (s != null) {
                if (s.entrySet().iterator().next() != null) {
                    if (((Map.Entry<String, Object>) s.entrySet().iterator().next()).getKey() != null) {
                        sourceNtfy.put(((Map.Entry<String, Object>) s.entrySet().iterator().next()).getKey(), true);
                    }
                }
            }
            HashMap<String, Object> sourceMap = new HashMap<>();
            sourceMap.put("ntfy", sourceNtfy);
            sourceMap.put("id", selectedSource.getId());
            if (selectedSource.getNm() != null) {
                sourceMap.put("nm", selectedSource.getNm());
            }
            sourceMap.put("val", selectedSource.getVal());
            sourceMap.put("aptNo", selectedSource.getAptNo());
            sourceMap.put("mob", selectedSource.getMob());
            sourceMap.put("no", selectedSource.getRmNo());
            saveComplaintMap.put("src", sourceMap);
        } else {
            // Without a picked source, only the typed text is saved, as the source name.
            saveComplaintMap.put("src", new HashMap<String, Object>() {{
                put("nm", et_Source.getText().toString().trim());
            }});
        }

        saveComplaintMap.put("ntfy", notifyValue);

        // Storage folder for this complaint's files: <biz>/<group>/complaint/<key>/.
        String imgRefPath = loginSp.getString("BizId", "") + "/" + loginSp.getString("GroupId", "") + "/complaint/" + complaintKey + "/";
        FirebaseImagePath sqLiteImagePath = new FirebaseImagePath(getApplicationContext());
        sqLiteImagePath.open();
        if (imgList.size() != 0) {
            for (int i = 0; i < imgList.size(); i++) {
                // Values starting with "http" are treated as already uploaded. Any other value is
                // queued as a local path under the image's own key.
                if (!imgList.get(i).getVal().startsWith("http")) {
                    ImagePath i1 = new ImagePath();
                    i1.setStoragePath(imgRefPath);
                    i1.setHisKey(complaintKey);
                    i1.setKey(imgList.get(i).getKey());
                    i1.setLocalPath(imgList.get(i).getVal());
                    saveDataToSQLiteDatabase(i1, sqLiteImagePath, month);
                }
            }
        }
        if (mediaRecorderPath != null) {
            // The audio is queued only if the recorded file still exists. Its two database
            // references point at the audio field under both the month node and the open node.
            if (new File(mediaRecorderPath).exists() || new File(mediaRecorderPath).getAbsoluteFile().exists()) {
                StorageReference storageRef = FirebaseStorage.getInstance().getReference(loginSp.getString("BizId", "") + "/" + loginSp.getString("GroupId", "") + "/complaint/" + complaintKey + "/" + new File(mediaRecorderPath).getName());
                String storagePath = loginSp.getString("BizId", "") + "/" + loginSp.getString("GroupId", "") + "/complaint/" + complaintKey + "/" + new File(mediaRecorderPath).getName();
                String audioDbMonthRef = logRef + "/" + month + "/" + complaintKey + "/audio";
                String audioDbOpenRef = logRef + "/open/" + complaintKey + "/audio";
                List<String> list = new ArrayList<>();
                list.add(audioDbMonthRef);
                list.add(audioDbOpenRef);
                Audio recordedAudio = new Audio();
                recordedAudio.setHis_key(complaintKey);
                recordedAudio.setFile_path(mediaRecorderPath);
                recordedAudio.setStorage_path(storagePath);
                recordedAudio.setDatabase_ref(list);
                sqLiteImagePath.insertAudio(recordedAudio);
                sqLiteImagePath.close();
                CommonMethods.uploadAudio(getApplicationContext());
            }
        }
        sqLiteImagePath.close();
        // uploadImages runs after the FirebaseImagePath rows are written, so the rows just added
        // are in place before it starts.
        CommonMethods.uploadImages(getApplicationContext());
        HashMap<String, Object> updateMap = new HashMap<>();
        updateMap.put("dt", System.currentTimeMillis());
        updateMap.put("st", "O");
        // The open node receives the full map, and the month node only dt and st "O". Both are
        // merges.
        displayRef.child("open").child(complaintKey).updateChildren(saveComplaintMap);
        displayRef.child(month + "").child(complaintKey).updateChildren(updateMap);
        CommonMethods.showToast(getApplicationContext(), "Saved Successfully", Toast.LENGTH_SHORT).show();
        clearData();

    }

    /**
     * Splits a comma-separated string and, for each trimmed part, takes the first sp_List entry
     * with that title. For example, "A, B" where only A exists with key k1 gives {"cat": {k1:
     * {"nm": "A"}}}.
     */
    private HashMap<String, Object> getCategoryList(String ar) {
        System.out.print(ar);

        HashMap<String, Object> category = new HashMap<>();
        HashMap<String, Object> cat = new HashMap<>();
        String[] arr = ar.split("\\,");
        System.out.print(arr);

        for (int i = 0; i < arr.length; i++) {
            for (int j = 0; j < sp_List.size(); j++) {
                if (arr[i].trim().equals(sp_List.get(j).getTitle())) {
                    HashMap<String, Object> c = new HashMap<>();
                    c.put("nm", sp_List.get(j).getTitle());
                    cat.put(sp_List.get(j).getKey(), c);
                    break;
                }
            }

        }
        category.put("cat", cat);
        return category;
    }

    /**
     * Inserts the image row and, only if the insert returns a positive row id, its two reference
     * paths: the open path with false and the month path with true. Any exception is printed and
     * swallowed, so one failed image does not stop the rest of the save.
     */
    private void saveDataToSQLiteDatabase(ImagePath i, FirebaseImagePath sqLiteImagePath, long month) {
        try {
            String complaintOpenPath = "complaint/log/" + bizKey + "/" + grpKey + "/" + "open" + "/" + i.getHisKey() + "/img/" + i.getKey() + "/";
            String complaintMonthPath = "complaint/log/" + bizKey + "/" + grpKey + "/" + month + "/" + i.getHisKey() + "/img/" + i.getKey() + "/";

            List<RefTable> refList = new ArrayList<>();
            RefTable refTable = new RefTable(complaintOpenPath, false);
            refList.add(refTable);
            refTable = new RefTable(complaintMonthPath, true);
            refList.add(refTable);
            long rowId = sqLiteImagePath.createEntry(i);
            System.out.println("Inserted" + rowId);
            if (rowId > 0) {
                sqLiteImagePath.createEntryRef(refList, rowId);
            }

        } catch (Exception e) {
            String s = e.toString();
            System.out.println("AddComplaintActivity  " + s);
        }


    }

    /**
     * Resets the form fields and state, then closes the screen.
     */
    private void clearData() {
        pos = -1;
        et_Remarks.setText("");
        et_Source.setText("");
        imgList.clear();
        staffId = null;
        typ = 2;
        imageAdapter.notifyDataSetChanged();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the shared player and any pending recording cutoff, and unregisters the photo
        // receiver only if it was registered.
        AudioWife.getInstance().release();
        timerHandler.removeCallbacks(timerRunnable);
        if (photoReceiverRegistered) {
            unregisterReceiver(photoReceiver);
        }
    }

    @Override
    public void onBackPressed() {
        // The activity is finished before the default back handling runs.
        finish();
        super.onBackPressed();
    }
}
