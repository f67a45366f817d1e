/*
 * Shows the open complaints a logged-in staff member can act on, read live from the secondary
 * Firebase database, and keeps the "LoginSp" preferences in step with business, device and version
 * nodes in the primary database. onCreate reads the business and group keys and builds the drawer
 * and list; initGUI also attaches the business, device and config listeners. getCmpValue then
 * reads the staff access node and opens one getComplaints query per category, plus one on the
 * staff key when no "othr" category exists. Child events edit complaintArrayList in place and flag
 * open or waiting complaints once 15 minutes pass, with createTimer flagging those not yet due.
 * onDestroy detaches the listeners and timers whose references onCreate assigned.
 */
package versionx.complaintEntry.Activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import versionx.complaintEntry.Adapter.ComplaintListAdapter;
import versionx.complaintEntry.Firebase.PersistentDatabase;
import versionx.complaintEntry.GetterSetter.Complaint;
import versionx.complaintEntry.R;
import versionx.complaintEntry.Utils.CommonMethods;
import versionx.complaintEntry.Utils.Global;
import versionx.complaintEntry.Utils.SimpleDividerItemDecoration;

public class ComplaintsActivity extends AppCompatActivity implements View.OnClickListener {

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    /**
     * The single list shared with complaintListAdapter; listeners add, replace and remove entries
     * here and then call customdatasetChanged so the adapter redraws.
     */
    ArrayList<Complaint> complaintArrayList;
    private ActionBarDrawerToggle actionBarDrawerToggle;
    private TextView tv_ver_Dtl;
    private TextView tv_businessName;
    private TextView tv_groupName;
    private TextView tv_deviceName;
    private ImageView iv_businessLogo;
    SharedPreferences loginSP;
    private String bizKey;
    private String grpKey;
    RecyclerView complaintsView;
    ComplaintListAdapter complaintListAdapter;
    ArrayList<String> catKeyList;
    private LinearLayout ll_app_expired;
    private ValueEventListener adminDbListener;
    private DatabaseReference deviceDeregister;
    private ValueEventListener deviceDeregisterListner;
    private ValueEventListener deviceVerRefListner;
    private ValueEventListener deviceNameListner;
    private ValueEventListener bizImageListner;
    private ValueEventListener compConfigListener;
    private DatabaseReference compConfigRef;
    DatabaseReference complaintRef;
    private ChildEventListener complaintsListener;
    /**
     * Holds one listener per getComplaints call, so that onDestroy can detach every category and
     * staff query, not just the last one assigned to complaintsListener.
     */
    private ArrayList<ChildEventListener> complaintsListeners = new ArrayList<>();
    private DatabaseReference adminAppRef, bizRef, deviceRef, verRef;
    /**
     * Created with the activity, so it posts to the main thread's looper and createTimer callbacks
     * can touch the list and adapter directly.
     */
    private Handler timerHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complaints);

        // Business and group keys are read once here and reused in every complaint path; other
        // preference values are read again at each use.
        loginSP = getSharedPreferences("LoginSp", MODE_PRIVATE);
        bizKey = loginSP.getString("BizId", "");
        grpKey = loginSP.getString("GroupId", "");

        // The return value is ignored; on API 23 to 29 the call only matters because it may raise
        // the permission request.
        isStoragePermissionGranted();
        // Must run before checkVersion and getCmpValue, whose callbacks use ll_app_expired,
        // complaintsView and the adapter that initGUI assigns.
        initGUI();
        updateLoginTime();
       checkVersion();
        catKeyList= new ArrayList<>();
        getSrc();
        getCmpValue();
        CommonMethods.uploadAudio(ComplaintsActivity.this);
        CommonMethods.uploadImages(ComplaintsActivity.this);


  }

    /**
     * Reads the staff member's access node once and decides which complaint queries to open.
     * keepSynced keeps this node cached locally, so the read can be answered while offline.
     * Example: categories {plumbing, othr} give two category queries and no staff query;
     * {plumbing} gives the plumbing query plus a staff-key query; a "cmp" node with no "cat"
     * children gives only the staff-key query.
     */
    private void getCmpValue() {
        DatabaseReference databaseReference = PersistentDatabase.getPrimaryDatabase().getReference("access")
                .child(loginSP.getString("BizId",""))
                .child(loginSP.getString("GroupId",""))
                .child(loginSP.getString("stf_key",""));

        databaseReference.keepSynced(true);
        databaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot){
                if (dataSnapshot.exists()){
                    loginSP.edit().putBoolean("stf_log_in",true).apply();
                    // The snapshot key is the stf_key already used to build the path, so this
                    // rewrites the same value.
                    loginSP.edit().putString("stf_key",dataSnapshot.getKey()).apply();
                    //  =============         GET NAME  ================
                    if (dataSnapshot.hasChild("f")&&dataSnapshot.child("f").hasChild("nm")){
                        // Name and mobile are taken from the "val" child under f/nm and f/mob; if
                        // a node is missing, the stored value from an earlier login stays.
                        loginSP.edit().putString("stf_nm",dataSnapshot.child("f").child("nm").child("val").getValue().toString()).apply();}
                    //   =============       GET MOBILE  =====================
                    if (dataSnapshot.hasChild("f")&&dataSnapshot.child("f").hasChild("mob")){
                        loginSP.edit().putString("stf_mob_no",dataSnapshot.child("f").child("mob").child("val").getValue().toString()).apply();}

                    if (dataSnapshot.hasChild("cmp")) {

                        boolean isStaffOpt = false;
                        for (DataSnapshot catDss : dataSnapshot.child("cmp").child("cat").getChildren()) {
                            // An "othr" category means the staff member already sees uncategorised
                            // complaints through a category query, so the separate staff-key query
                            // is not needed.
                            if (catDss.getKey().equalsIgnoreCase("othr")) {
                                isStaffOpt = true;
                            }
                            getComplaints(catDss.getKey(), false);
                        }

                        if (!isStaffOpt) {
                            // The staff key is passed as catKey with isStaffCatId true, so the
                            // query matches complaints whose p/id equals this staff key.
                            getComplaints(dataSnapshot.getKey(), true);
                        }
                        System.out.println(catKeyList);

                    }
                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

    }

    /**
     * Live listener on the admin app node that shows the update banner and, after a cut-off time,
     * hides the list. Any earlier listener is removed first so repeated calls don't stack
     * callbacks.
     */
    private void checkVersion() {
        adminAppRef = PersistentDatabase.getPrimaryDatabase().getReference("admin/app/complaintEntry");

        if (adminDbListener != null) {
            adminAppRef.removeEventListener(adminDbListener);
        }

        adminDbListener = adminAppRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {

                try {

                    PackageInfo packageInfo = null;
                    try {
                        packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    } catch (PackageManager.NameNotFoundException e) {
                    }

                    // The installed versionName is also cached as Version_No for other screens.
                    String versionName = packageInfo.versionName;

                    loginSP.edit().putString("Version_No", versionName).apply();

                    // The check is a case-insensitive string match, not an ordering, so any
                    // difference, older or newer, counts as expired.
                    if (!snapshot.child("ver").getValue().toString().equalsIgnoreCase(versionName)) {

                        ll_app_expired.setVisibility(View.VISIBLE);

                        // dt is compared as epoch milliseconds. Example: with ver "2.1" against an
                        // installed "2.0" and dt still in the future, the banner shows and the
                        // list stays visible; once now reaches dt, the list is hidden as well.
                        if (System.currentTimeMillis() >= snapshot.child("dt").getValue(Long.class)) {
                            complaintsView.setVisibility(View.GONE);
                        }

                    } else {
                        ll_app_expired.setVisibility(View.GONE);
                        complaintsView.setVisibility(View.VISIBLE);
                    }

                } catch (Exception e) {
                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

    }

    /**
     * Records the open time as epoch milliseconds under the device's dt, the same field that the
     * "now" command in getFirebaseData refreshes.
     */
    private void updateLoginTime() {

        PersistentDatabase.getPrimaryDatabase().getReference("device").child(loginSP.getString("BizId", ""))
                .child("complaintEntry").child(loginSP.getString("Device_Id", ""))
                .child("dt").setValue(System.currentTimeMillis());
    }

    /**
     * Single read of the complaint source flags from the secondary database. Each flag present is
     * copied to the preferences; absent flags keep their earlier stored value. Note that "access"
     * maps to is_src_staff.
     */
    private void getSrc() {

        DatabaseReference compconRef = PersistentDatabase.getSecondaryDatabase().getReference("complaint/setting/" + bizKey + "/" + grpKey + "/src/");
        compconRef.keepSynced(true);

        compconRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    System.out.print(snapshot);
                    if (snapshot.hasChild("access")) {
                        loginSP.edit().putBoolean("is_src_staff", snapshot.child("access").child("val").getValue(Boolean.class)).apply();
                    }
                    if (snapshot.hasChild("resident")) {

                        loginSP.edit().putBoolean("is_src_resident", snapshot.child("resident").child("val").getValue(Boolean.class)).apply();
                    }
                    if (snapshot.hasChild("room")) {
                        loginSP.edit().putBoolean("is_src_room", snapshot.child("room").child("val").getValue(Boolean.class)).apply();
                    }

                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

    }

    /**
     * On API 30 and up this only reports all-files access and requests nothing, and the camera is
     * not checked. On API 23 to 29 it returns true only when both storage write and camera are
     * granted; otherwise it requests both with code 1 and returns false. Below 23 permissions are
     * granted at install, so it returns true.
     */
    private boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();

        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED
                        && checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    return true;
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 1);
                    return false;
                }
            } else {
                return true;
            }
        }
    }

    private void initNavigationView() {

        drawerLayout = findViewById(R.id.drawer);
        navigationView = findViewById(R.id.navigation_view);

        // The toggle ties the drawer to the action bar home button; onOptionsItemSelected hands it
        // clicks first.
        actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };

        drawerLayout.addDrawerListener(actionBarDrawerToggle);
        // syncState sets the toggle icon to match the drawer's current open or closed state.
        actionBarDrawerToggle.syncState();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        View header = navigationView.getHeaderView(0);

        // tv_ver_Dtl is looked up in the activity layout, while the other labels come from the
        // drawer header.
        tv_ver_Dtl = findViewById(R.id.tv_ver_Dtl);
        tv_businessName = header.findViewById(R.id.nav_header_businessName);
        tv_groupName = header.findViewById(R.id.nav__header_groupName);

        iv_businessLogo = header.findViewById(R.id.nav_header_image);


        tv_deviceName = header.findViewById(R.id.nav__header_deviceName);

        // Header text comes from cached preferences so it shows at once; getFirebaseData's
        // listeners overwrite it when the server answers.
        tv_businessName.setText(loginSP.getString("bizName", ""));
        tv_groupName.setText(loginSP.getString("GroupNm", ""));
        tv_deviceName.setText(loginSP.getString("deviceName", ""));

        PackageManager pmanager = getApplication().getPackageManager();
        PackageInfo packageInfo = null;

        try {
            packageInfo = pmanager.getPackageInfo(getApplication().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String versionName = packageInfo.versionName;
        tv_ver_Dtl.setText("Ver " + versionName);

        // Uses the cached logo URL if one was saved, otherwise the app icon.
        if (!loginSP.getString("CompanyImg", "").isEmpty()) {
            Glide.with(this).load(loginSP.getString("CompanyImg", ""))
                    .into(iv_businessLogo);
        } else {
            iv_businessLogo.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.app_icon));
        }

    }

    /**
     * Attaches five live listeners: business details, device name, the device command node "l",
     * device status and the complaint config. For four of them, any earlier listener on the same
     * field is removed before a new one is added.
     */
    private void getFirebaseData() {
        bizRef = PersistentDatabase.getPrimaryDatabase().getReference("biz/" + loginSP.getString("BizId", ""));
        if (bizImageListner != null) {
            bizRef.removeEventListener(bizImageListner);
        }

        bizImageListner = bizRef.addValueEventListener(new ValueEventListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {

                // The logo, business name and group name are each refreshed when present.
                if (snapshot.hasChild("img")) {
                    // The URL is saved before loading so initNavigationView can show it on the
                    // next start. Glide scales it to fit 200 by 200 and caches the transformed
                    // result.
                    loginSP.edit().putString("CompanyImg", snapshot.child("img").getValue(String.class)).apply();
                    Glide.with(getApplicationContext())
                            .load(loginSP.getString("CompanyImg", ""))
                            .fitCenter()
                            .override(200, 200)
                            .diskCacheStrategy(DiskCacheStrategy.RESULT)
                            .into(iv_businessLogo);
                }
                if (snapshot.hasChild("nm")) {
                    loginSP.edit().putString("bizName", snapshot.child("nm").getValue(String.class)).apply();
                    tv_businessName.setText(snapshot.child("nm").getValue(String.class));
                }
                if (snapshot.hasChild("grp")) {
                    // Only the name of the group saved as GroupId is read; if that group has no
                    // name, null is stored and shown.
                    String grpName = snapshot.child("grp").child(loginSP.getString("GroupId", ""))
                            .child("nm").getValue(String.class);
                    loginSP.edit().putString("GroupNm", grpName).apply();
                    tv_groupName.setText(grpName);

                }


            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });

        // The device's ANDROID_ID is stored under a preference key equal to itself, and it is the
        // fallback device id in deviceRef's path when Device_Id is unset.
        String android_id = Settings.Secure.getString(this.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        loginSP.edit().putString(android_id, android_id).apply();

        deviceRef = PersistentDatabase.getPrimaryDatabase().getReference("device/" + loginSP.getString("BizId", "") + "/complaintEntry/" + loginSP.getString("Device_Id", android_id));
        if (deviceNameListner != null) {
            deviceRef.removeEventListener(deviceNameListner);
        }

        deviceNameListner = deviceRef.addValueEventListener(new ValueEventListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onDataChange(@NonNull DataSnapshot snap) {
                try {
                    // A present, non-blank name is shown. Otherwise a name is made from the
                    // current time in "hh:mm a" form, for example "09:45 PM", and written back.
                    // That write fires this listener again, which then takes the first branch.
                    if (snap.hasChild("nm") && !snap.child("nm").getValue(String.class).trim().isEmpty()) {
                        tv_deviceName.setText(snap.child("nm").getValue().toString());
                    } else {
                        // No device name yet: use the current time as its name
                        String dName = CommonMethods.getCurrentTime("hh:mm a");
                        deviceRef.child("nm").setValue(dName);
                        tv_deviceName.setText(dName);
                        loginSP.edit().putString("deviceName", dName).apply();
                    }

                    if (snap.hasChild("img")) {
                        snap.child("img").getValue().toString().equalsIgnoreCase("del");
                    }


                } catch (Exception e) {
                    // A name node that can't be read as a String ends here, and the cached
                    // deviceName is shown instead.
                    tv_deviceName.setText(loginSP.getString("deviceName", ""));
                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
        // Unlike deviceRef, this path and the status path below have no ANDROID_ID fallback for
        // Device_Id.
        verRef = PersistentDatabase.getPrimaryDatabase().getReference("device/" + loginSP.getString("BizId", "") + "/" + "complaintEntry" + "/" + loginSP.getString("Device_Id", "") + "/l");
        if (deviceVerRefListner != null) {
            verRef.removeEventListener(deviceVerRefListner);
        }
        // The "l" node works as a one-shot command while logged in. "ver" writes the installed
        // version to the device's ver child, and "now" writes the current time to dt. Any other
        // non-empty value sends an empty update. The node is then reset to "", which fires this
        // listener again, but the empty-value check stops it there.
        deviceVerRefListner = verRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                try {

                    if (loginSP.getBoolean(Global.IS_LOGGED_IN, false) && snapshot != null && snapshot.getValue() != null && !snapshot.getValue().toString().equalsIgnoreCase("")) {
                        String versionNo = CommonMethods.getVersionNumber(ComplaintsActivity.this);
                        DatabaseReference deviceRef = PersistentDatabase.getPrimaryDatabase().getReference("device/" + loginSP.getString("BizId", "") + "/" + "complaintEntry" + "/" + loginSP.getString("Device_Id", ""));
                        HashMap<String, Object> updateData = new HashMap<>();

                        if (snapshot.getValue().toString().equalsIgnoreCase("ver")) {
                            updateData.put(snapshot.getValue().toString(), versionNo);
                        }

                        if (snapshot.getValue().toString().equalsIgnoreCase("now")) {
                            updateData.put("dt", Calendar.getInstance().getTimeInMillis());
                        }

                        deviceRef.updateChildren(updateData);
                        verRef.setValue("");

                    }
                } catch (Exception e) {
                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

        deviceDeregister = PersistentDatabase.getPrimaryDatabase().getReference("device/" + loginSP.getString("BizId", "") + "/" + "complaintEntry" + "/" + loginSP.getString("Device_Id", "") + "/" + "status");

        deviceDeregisterListner = deviceDeregister.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                try {

                    // parseBoolean gives true only for "true" in any case, so a status of false,
                    // "false" or any other text logs the device out. A missing status throws on
                    // toString and is ignored.
                    if (loginSP.getBoolean(Global.IS_LOGGED_IN, false) && snapshot != null && Boolean.parseBoolean(snapshot
                            .getValue().toString()) == false) {
                        CommonMethods commonMethods = new CommonMethods();
                        commonMethods.logout(ComplaintsActivity.this);

                        Intent intent = new Intent(ComplaintsActivity.this, VerificationActivity.class);
                        // The new task flags clear the back stack, so the user can't return to
                        // this screen after logout.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        ComplaintsActivity.this.finish();
                        startActivity(intent);

                    }
                } catch (Exception e) {

                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
        // Live config from the secondary database; "aud" and "img" switch audio and image support
        // for complaints through comp_audio and comp_img.
        compConfigRef = PersistentDatabase.getSecondaryDatabase().getReference("complaint/setting").child(loginSP.getString("BizId", "")).child(loginSP.getString("GroupId", "")).child("config");

        if (compConfigListener != null) {
            compConfigRef.removeEventListener(compConfigListener);
        }

        compConfigListener = compConfigRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    if (snapshot.hasChild("aud")) {
                        loginSP.edit().putBoolean("comp_audio", snapshot.child("aud").getValue(Boolean.class)).apply();
                    }
                    if (snapshot.hasChild("img")) {
                        loginSP.edit().putBoolean("comp_img", snapshot.child("img").getValue(Boolean.class)).apply();
                    }

                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    private void initGUI() {

        // The title uses the staff name cached by an earlier session, since getCmpValue refreshes
        // it only after this runs.
        getSupportActionBar().setTitle("Complaints - " + loginSP.getString("stf_nm", ""));

        // The header views must exist before getFirebaseData, whose listeners write into them.
        initNavigationView();
        getFirebaseData();

        complaintArrayList = new ArrayList<>();
        complaintsView = findViewById(R.id.rv_Complaint_History);

        // The adapter keeps this list instance, so later changes to complaintArrayList show after
        // customdatasetChanged.
        complaintListAdapter = new ComplaintListAdapter(getApplicationContext(), complaintArrayList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        complaintsView.setAdapter(complaintListAdapter);
        complaintsView.setLayoutManager(layoutManager);
        complaintListAdapter.customdatasetChanged();
        ll_app_expired = findViewById(R.id.layout_app_expired);
        findViewById(R.id.btn_ver_update).setOnClickListener(this);
        complaintsView.addItemDecoration(new SimpleDividerItemDecoration(this));

    }

    /**
     * Opens a live listener on the open-complaint log for this business and group. With
     * isStaffCatId false it matches complaints whose catId equals catKey; with true, catKey is the
     * staff key and it matches on "p/id". Each call assigns complaintRef and complaintsListener
     * afresh, and keeps the listener in complaintsListeners for onDestroy.
     */
    private void getComplaints(String catKey, boolean isStaffCatId) {
        complaintRef = PersistentDatabase.getSecondaryDatabase().getReference("complaint/log/" + bizKey + "/" + grpKey + "/open");
        Query complaintsQuery;


        if (isStaffCatId) {
            complaintsQuery = complaintRef.orderByChild("p/id").equalTo(catKey);
        } else {
            complaintsQuery = complaintRef.orderByChild("catId").equalTo(catKey);
        }
        complaintsListener = complaintsQuery.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                 if (dataSnapshot.exists()) {
                     // Arrivals are placed at index 0, so the newest event is at the top of the
                     // list.
                     Complaint complaint = Complaint.getComplaint(dataSnapshot);
                     // A staff-key query keeps only complaints with no catId or with catId "othr".
                     // Others are ignored and get no timer.
                     if (isStaffCatId) {
                         if (!dataSnapshot.hasChild("catId")) {
                             complaintArrayList.add(0, complaint);
                         } else if (dataSnapshot.child("catId").getValue().toString().equalsIgnoreCase("othr")) {
                             complaintArrayList.add(0, complaint);
                         } else {
                             return;
                         }
                     } else {
                         complaintArrayList.add(0, complaint);
                     }

                        CommonMethods commonMethods = new CommonMethods();
                        // getMinDiff's result is measured against the 15-minute window. Example: a
                        // complaint made 6 minutes ago gives diff 6 and a timer of (15 − 6) × 60 ×
                        // 1000 = 540000 ms. One made 20 minutes ago is flagged at once. A diff of
                        // exactly 15 is not over 15, so it gets a 0 ms timer.
                        long diff = commonMethods.getMinDiff(complaint.getDt(), System.currentTimeMillis());

                        // Open or waiting complaints get 15 minutes for action
                        if (complaint.getSt() != null && (complaint.getSt().equalsIgnoreCase("O") || complaint.getSt().equalsIgnoreCase("W"))) {
                            if (diff > 15) {
                                complaint.setActionTimeExpired(true);
                            } else {
                                complaint.setActionTimeExpired(false);
                                long timerDelay = (15 - diff) * 60 * 1000;
                                createTimer(complaint, timerDelay);

                            }
                        }
                        // Runs for every added complaint; complaints not in state O or W get no
                        // expiry flag.
                        complaintListAdapter.customdatasetChanged();

                }
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                if (dataSnapshot.exists()) {

                    // Replaces the listed entry whose hisKey equals the changed complaint's key,
                    // and only the first match. If the new status is neither O nor W, the listed
                    // entry is left as it was.
                    Complaint newComplaint = Complaint.getComplaint(dataSnapshot);
                    newComplaint.setHisKey(dataSnapshot.getKey());
                    for (int i = 0; i < complaintArrayList.size(); i++) {
                        if (complaintArrayList.get(i).getHisKey().equals(newComplaint.getKey())) {

                            CommonMethods commonMethods = new CommonMethods();
                            long difflast = commonMethods.getMinDiff(newComplaint.getDt(), System.currentTimeMillis());

                            if (newComplaint.getSt() != null && (newComplaint.getSt().equalsIgnoreCase ("O") || newComplaint.getSt().equalsIgnoreCase ("W"))) {
                                if (difflast > 15) {
                                    newComplaint.setActionTimeExpired(true);

                                    complaintArrayList.set(i, newComplaint);
                                    complaintListAdapter.customdatasetChanged();
                                    return;
                                } else {
                                    newComplaint.setActionTimeExpired(false);

                                    complaintArrayList.set(i, newComplaint);
                                    complaintListAdapter.customdatasetChanged();
                                    // A fresh timer is posted for the new data; any timer already
                                    // pending for the same key will also set the flag when it
                                    // fires.
                                    long timerDelay = (15 - difflast) * 60 * 1000;
                                    createTimer(newComplaint, timerDelay);
                                }

                            }

                            return;
                        }
                    }

                }
            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot snapshot) {
                // Removes the entries whose hisKey matches the deleted child's key and redraws.
                for (int i = 0; i < complaintArrayList.size(); i++) {
                    if (complaintArrayList.get(i).getHisKey().equals(snapshot.getKey())) {
                        complaintArrayList.remove(i);
                        complaintListAdapter.customdatasetChanged();

                    }
                }
            }

            // Order changes are ignored because the list is kept in arrival order, not query
            // order.
            @Override
            public void onChildMoved(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
        complaintsListeners.add(complaintsListener);
    }

    /**
     * Runs on the main looper, and pending timers are dropped in onDestroy. The list is searched
     * again when the delay ends, so the entry flagged is the one in the list at that moment, not
     * compNew. If the key is no longer listed, nothing changes. Keys are compared ignoring case.
     */
    private void createTimer(Complaint compNew, long timerDelay) {


        timerHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < complaintArrayList.size(); i++) {
                    // The match uses getKey, while the change and remove handlers match on hisKey.
                    if (complaintArrayList.get(i).getKey().equalsIgnoreCase(compNew.getKey())) {
                        complaintArrayList.get(i).setActionTimeExpired(true);
                        complaintListAdapter.customdatasetChanged();
                        break;
                    }
                }


            }


        }, timerDelay);
    }

    /**
     * Handles barcode scan results: a scan that returns no contents shows a toast, and a scan with
     * contents is not used further here. Results that are not scans go to the superclass, and any
     * exception is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        try {
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            if (result != null) {
                if (result.getContents() == null) {
                    Toast.makeText(getApplicationContext(), "No data received!", Toast.LENGTH_SHORT).show();
                }
            } else {
                super.onActivityResult(requestCode, resultCode, intent);
            }
        } catch (Exception e) {

        }
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle is asked first so the home button opens and closes the drawer.
        if (actionBarDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        switch (item.getItemId()) {
            case R.id.action_complaint_add:
                Intent intent = new Intent(getApplicationContext(), AddComplaintActivity.class);
                startActivity(intent);
                // After break the method falls through to the final superclass call.
                break;

            case R.id.menu_logout:

                // Logout asks for confirmation and then clears the staff fields but keeps the
                // device login. The "opr" child is removed under the ANDROID_ID path, not the
                // Device_Id path used elsewhere.
                AlertDialog.Builder builder = new AlertDialog.Builder(ComplaintsActivity.this);
                builder.setMessage("Are you sure?")
                        .setCancelable(false)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                loginSP.edit().putBoolean("stf_log_in", false).apply();
                                loginSP.edit().putString("stf_nm", "").apply();
                                loginSP.edit().putString("stf_key", "").apply();
                                loginSP.edit().putString("stf_mob_no", "").apply();

                                String android_id = Settings.Secure.getString(ComplaintsActivity.this.getContentResolver(),
                                        Settings.Secure.ANDROID_ID);
                                PersistentDatabase.getPrimaryDatabase().getReference("device/" + loginSP.getString("BizId", "") + "/complaintEntry/" + android_id).child("opr").removeValue();
                                Intent intent = new Intent(ComplaintsActivity.this, StaffLogInActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
return super.onOptionsItemSelected(item);
    }

    /**
     * The search view filters the adapter on every keystroke and on submit, using the trimmed
     * text.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.incedent_menu, menu);
        MenuItem searchItem = menu.findItem(R.id.action_complaint_search);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setMaxWidth(600);
        // Links the search view to this activity's searchable configuration through SearchManager.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setIconifiedByDefault(true);

        searchView.setOnQueryTextListener(new androidx.appcompat.widget.SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                query = query.trim();
               complaintListAdapter.getFilter().filter(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                newText = newText.trim();
                complaintListAdapter.getFilter().filter(newText);

                return true;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
       // Removes every listener this screen added and drops its pending action timers.
       for (ChildEventListener listener : complaintsListeners) {
            // Each query listener is removed through complaintRef, the reference set by the most
            // recent getComplaints call.
            complaintRef.removeEventListener(listener);
        }
        if (compConfigListener != null) {
            compConfigRef.removeEventListener(compConfigListener);
        }
        adminAppRef.removeEventListener(adminDbListener);
        bizRef.removeEventListener(bizImageListner);
        deviceRef.removeEventListener(deviceNameListner);
        verRef.removeEventListener(deviceVerRefListner);
        deviceDeregister.removeEventListener(deviceDeregisterListner);
        // A null token removes every pending callback, so no expiry timer runs after the screen is
        // gone.
        timerHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_ver_update:
                // Opens the store listing for this package via the market scheme.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=versionx.complaintEntry")));
                break;

        }
    }


}
