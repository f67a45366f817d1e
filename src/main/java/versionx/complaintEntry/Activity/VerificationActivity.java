/*
 * Signs a staff device into a business by code and password, then stores the business and group
 * and moves on to StaffLogInActivity. A click validates both fields, signs in to Firebase Auth
 * with the code turned into an email address, then looks up the "biz" child whose "code" equals
 * the entered code. Business fields go into the "LoginSp" preferences; a single group is stored at
 * once, several go through a picker, and both paths record the device under "device/". While the
 * screen is resumed, a live listener compares the installed version name with an admin record and
 * shows a blocking update prompt on mismatch.
 */
package versionx.complaintEntry.Activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import versionx.complaintEntry.BuildConfig;
import versionx.complaintEntry.Firebase.PersistentDatabase;
import versionx.complaintEntry.GetterSetter.Groups;
import versionx.complaintEntry.R;
import versionx.complaintEntry.Utils.CommonMethods;
import versionx.complaintEntry.Utils.Global;

/**
 * Acts as its own click listener for the sign-in button and its own text watcher for both input
 * fields, so the callbacks below serve those views.
 */
public class VerificationActivity extends AppCompatActivity implements View.OnClickListener, TextWatcher {

    Button btn_verify;
    private FirebaseAuth mAuth;
    private TextInputLayout tl_login_code, tl_login_password;
    private TextInputEditText ed_verificationCode, et_Password;
    /**
     * Progress dialog created on each sign-in attempt; the auth and database callbacks dismiss it
     * on their failure and lookup endings.
     */
    ProgressDialog dialog;
    /**
     * Both point at the same "LoginSp" preferences file; sp is only set during the business
     * lookup.
     */
    SharedPreferences loginSp, sp;
    /**
     * The admin version reference and its listener are kept as fields so onPause can remove the
     * exact listener that onResume added.
     */
    DatabaseReference adminDb;
    ValueEventListener adminListener;
    AlertDialog.Builder alertdialog;
    /**
     * Last update prompt shown, kept so a newer prompt or a matching version can dismiss it.
     */
    AlertDialog alert;
    ScrollView scrollView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verification);
        mAuth = FirebaseAuth.getInstance();
        init();
    }

    private void init() {
        scrollView = findViewById(R.id.scrollView);
        scrollView.setFocusableInTouchMode(true);
        scrollView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        btn_verify = findViewById(R.id.btn_login);
        ed_verificationCode = findViewById(R.id.et_login_code);
        // Opens the keyboard on entry, puts the cursor at the start of the code field and scrolls
        // the form to its bottom.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        ed_verificationCode.setSelection(0);
        ed_verificationCode.requestFocus();
        scrollView.fullScroll(View.FOCUS_DOWN);
        et_Password = findViewById(R.id.et_login_password);
        tl_login_code = findViewById(R.id.tl_login_code);
        tl_login_password = findViewById(R.id.tl_login_password);
        // Both fields share the watcher, so typing in either resets the text color of both (see
        // afterTextChanged).
        ed_verificationCode.addTextChangedListener(this);
        et_Password.addTextChangedListener(this);
        mAuth = FirebaseAuth.getInstance();
        btn_verify.setOnClickListener(this);
        // Preferences that every later step of the sign-in flow writes into.
        loginSp = getSharedPreferences("LoginSp", MODE_PRIVATE);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_login:
                // validate returns true when a field is empty, so an incomplete form stops here
                // with the field errors shown.
                if (validate()) {
                    return;
                }
                final String emailEntered = ed_verificationCode.getText().toString().trim();
                final String firebaseUserName = emailEntered + "@login.example";
                final String firebaseUserPassword = et_Password.getText().toString().trim();
                et_Password.setHintTextColor(ContextCompat.getColor(this, R.color.textColor));
                ed_verificationCode.setHintTextColor(ContextCompat.getColor(this, R.color.textColor));
                // With no connection no progress dialog is opened and only a toast is shown.
                if (CommonMethods.isInternetWorking(this)) {
                    dialog = new ProgressDialog(VerificationActivity.this);
                    dialog.show();
                    dialog.setMessage("Verifying...");
                    // Registering with the activity as first argument makes Firebase drop the
                    // callback if the activity stops before the task ends.
                    mAuth.signInWithEmailAndPassword(firebaseUserName, firebaseUserPassword).addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            if (!task.isSuccessful()) {
                                Toast.makeText(VerificationActivity.this, "Authentication failed..", Toast.LENGTH_SHORT).show();
                                dialog.dismiss();
                            } else {
                                // Only a successful sign-in goes on to the business lookup, which
                                // keeps the progress dialog open until it ends.
                                isUserRegistered(getApplicationContext());

                            }
                        }
                    });
                } else {
                    Toast.makeText(this, Global.NO_INTERNET_MSG, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    // Returns true when any of the fields is empty
    private boolean validate() {
        // One entry per field; any false means that field was empty. Example: code "ABC" and a
        // blank password give [true, false], so the method returns true.
        List<Boolean> validateLogin = new ArrayList<Boolean>();
        String loginCode = ed_verificationCode.getText().toString().trim();
        String loginPassword = et_Password.getText().toString().trim();
        if (loginCode.isEmpty()) {
            tl_login_code.setError("Enter code..");
            tl_login_code.setErrorEnabled(true);
            validateLogin.add(false);
        } else {
            validateLogin.add(true);
            tl_login_code.setError(null);
            tl_login_code.setErrorEnabled(false);
        }
        if (loginPassword.isEmpty()) {
            tl_login_password.setError("Enter password..");
            tl_login_password.setErrorEnabled(true);
            validateLogin.add(false);
        } else {
            validateLogin.add(true);
            tl_login_password.setError(null);
            tl_login_password.setErrorEnabled(false);
        }
        return validateLogin.contains(false);
    }

    /**
     * Finds the business for the entered code, stores its details and group, and either opens the
     * group picker or finishes sign-in itself; the context passed in serves to read the app
     * version number.
     */
    private void isUserRegistered(final Context context) {
        final ArrayList<Groups> groupList = new ArrayList<>();
        sp = getSharedPreferences("LoginSp", MODE_PRIVATE);
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            int versionCode = info.versionCode;
            // Stores the numeric version code under "Version_No"; checkVersion writes the version
            // name under the same key, so whichever runs last decides the stored value.
            sp.edit().putString("Version_No", versionCode + "").apply();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        DatabaseReference mfirebaseDatabase = PersistentDatabase.getPrimaryDatabase().getReference("biz/");
        // Keeps the whole "biz" subtree cached and synced locally, not only the rows this query
        // matches.
        mfirebaseDatabase.keepSynced(true);
        // A single read: the listener fires once with every business whose "code" child equals the
        // trimmed entered code, or an empty snapshot when none does.
        mfirebaseDatabase.orderByChild("code").equalTo(ed_verificationCode.getText().toString().trim()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.v("Verification", dataSnapshot.toString());
                // No match closes the progress dialog and shows a centred "Invalid code!" toast,
                // while the Firebase Auth sign-in made just before stays in place.
                if (dataSnapshot == null || dataSnapshot.getValue() == null) {
                    dialog.dismiss();
                    Toast toast = Toast.makeText(VerificationActivity.this, "Invalid code!", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    // Each matching business is handled in turn, so several matches each write
                    // their details over the previous ones and each can open a picker or start the
                    // next screen.
                    for (DataSnapshot bizNode : dataSnapshot.getChildren()) {
                        if (bizNode == null) {
                            dialog.dismiss();
                            Toast toast = Toast.makeText(VerificationActivity.this, "Invalid code!", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        } else {
                            // Each write is applied on its own; a missing "nm" or "typ" child
                            // gives null, which removes that key from the preferences.
                            loginSp.edit().putString("BizId", bizNode.getKey()).apply();
                            loginSp.edit().putString("bizName", bizNode.child("nm").getValue(String.class)).apply();
                            loginSp.edit().putString("biz_type", bizNode.child("typ").getValue(String.class)).apply();
                            // Collects id and name for every child under "grp"; groupList lives
                            // outside the business loop, so with several matching businesses
                            // groups accumulate across them.
                            for (DataSnapshot grp : bizNode.child("grp").getChildren()) {
                                Groups grp_list = new Groups();
                                grp_list.setGroupId(grp.getKey());
                                grp_list.setGroupName(grp.child("nm").getValue().toString());
                                groupList.add(grp_list);
                                dialog.dismiss();
                            }
                            // With more than one group the picker takes over storing the group and
                            // moving on to StaffLogInActivity. Otherwise the first group is stored
                            // directly without asking. A business with no group cannot be used.
                            if (groupList.size() > 1) {
                                // The picker receives this business node so it can read expiry,
                                // image and contact name from it once a group is tapped.
                                openDialogForGroupSelection(groupList, bizNode, context);
                            } else if (groupList.isEmpty()) {
                                dialog.dismiss();
                                Toast toast = Toast.makeText(VerificationActivity.this, "Invalid code!", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            } else {
                                // Group, expiry date and company image go out in one editor;
                                // expiry and image are written only when the business has them, so
                                // otherwise earlier stored values stay.
                                SharedPreferences.Editor editor = loginSp.edit();
                                editor.putString("GroupId", groupList.get(0).getGroupId());
                                editor.putString("GroupNm", groupList.get(0).getGroupName());
                                if (bizNode.hasChild("expDt")) {
                                    editor.putString("ExpDt", bizNode.child("expDt").getValue().toString());
                                }
                                if (bizNode.hasChild("img")) {
                                    editor.putString("CompanyImg", bizNode.child("img").getValue().toString());
                                }
                                editor.apply();
                                // ANDROID_ID identifies this device both in the preferences and in
                                // the device record path built by updateDevice.
                                String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                                loginSp.edit().putString("Device_Id", android_id).apply();
                                loginSp.edit().putInt("logged_in_version_code", BuildConfig.VERSION_CODE).apply();
                                // Runs after BizId has been stored, since updateDevice reads BizId
                                // from the preferences to build its path. Status is true, del
                                // false, plus the current time, app version and epoch millis.
                                updateDevice(true, CommonMethods.getCurrentTime("hh:mm a"), false, CommonMethods.getVersionNumber(context), Calendar.getInstance().getTimeInMillis(), "complaintEntry", groupList.get(0).getGroupId());
                                dialog.dismiss();
                                Intent i = new Intent(getApplicationContext(), StaffLogInActivity.class);
                                // setFlags replaces any flags and the adds combine, so NEW_TASK
                                // with CLEAR_TASK starts StaffLogInActivity in a fresh task and
                                // back cannot return here.
                                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                // The logged-in flag is set only here and in the picker, just
                                // before leaving this screen.
                                loginSp.edit().putBoolean(Global.IS_LOGGED_IN, true).apply();
                                finish();
                                startActivity(i);
                            }
                        }
                    }

                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Lookup errors close the progress dialog and show the generic server error;
                // nothing is stored.
                dialog.dismiss();
                Toast.makeText(VerificationActivity.this, Global.SERVER_ERROR_MSG, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Fetches the messaging token asynchronously and then merges device fields into
     * device/<BizId>/complaintEntry/<ANDROID_ID>. If the token fetch fails, nothing is written and
     * only a warning is logged.
     */
    private void updateDevice(boolean status, String lastOpen, final boolean del, final String ver, long dt, final String app, final String groupId) {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w("VerificationActivity", "Fetching FCM registration token failed", task.getException());
                            return;
                        }
                        String token = task.getResult();
                        String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                        try {
                            // BizId and ANDROID_ID are read when the token arrives, after the
                            // caller has already stored BizId.
                            DatabaseReference firebaseDatabase = PersistentDatabase.getPrimaryDatabase().getReference("device/" + loginSp.getString("BizId", "") + "/" + "complaintEntry" + "/" + android_id + "");
                            HashMap<String, Object> map = new HashMap<>();
                            map.put("status", status);
                            map.put("del", del);
                            map.put("token", token);
                            map.put("ver", ver);
                            map.put("dt", dt);
                            map.put("app", app);
                            // updateChildren merges only these six keys and leaves other children
                            // of the record as they are; the group id is written by a separate set
                            // on gId.
                            firebaseDatabase.updateChildren(map);
                            firebaseDatabase.child("gId").setValue(groupId);
                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(), Global.SERVER_ERROR_MSG, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Lists the groups by name with the first one pre-checked; tapping any row completes sign-in
     * at once, with no confirm button.
     */
    public void openDialogForGroupSelection(final ArrayList<Groups> groupList, final DataSnapshot bizNode, final Context context) {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setTitle("Select Group");
        final String[] arr = new String[groupList.size()];
        for (int i = 0; i < groupList.size(); i++) {
            arr[i] = groupList.get(i).getGroupName();
        }

        builder1.setSingleChoiceItems(arr, 0,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        try {
                            // which is the tapped row index, matching the order of groupList and
                            // arr. Unlike the single-group path, this one also stores the contact
                            // person's name as "biz_per_nm".
                            loginSp.edit().putString("GroupId", groupList.get(which).getGroupId()).commit();
                            loginSp.edit().putString("biz_per_nm", bizNode.child("person").child("nm").getValue(String.class)).commit();
                            SharedPreferences.Editor editor = loginSp.edit();
                            // apply runs on this editor before the optional expiry and image
                            // values are added; the later commit writes those.
                            editor.putString("GroupNm", arr[which]).apply();
                            if (bizNode.hasChild("expDt")) {
                                editor.putString("ExpDt", bizNode.child("expDt").getValue().toString());
                            }
                            if (bizNode.hasChild("img")) {
                                editor.putString("CompanyImg", bizNode.child("img").getValue().toString());
                            }
                            editor.commit();
                            String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                            loginSp.edit().putString("Device_Id", android_id).apply();
                            loginSp.edit().putInt("logged_in_version_code", BuildConfig.VERSION_CODE).apply();
                            updateDevice(true, CommonMethods.getCurrentTime("hh:mm a"), false, CommonMethods.getVersionNumber(context), Calendar.getInstance().getTimeInMillis(), "complaintEntry", groupList.get(which).getGroupId());

                        } catch (Exception e) {
                            System.out.println("exception is " + e.toString());
                        }
                        Intent i = new Intent(getApplicationContext(), StaffLogInActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        loginSp.edit().putBoolean(Global.IS_LOGGED_IN, true).apply();
                        finish();
                        startActivity(i);
                        // The dialog parameter here is the group picker, which shadows the
                        // progress dialog field; the progress dialog was already closed while
                        // groups were collected.
                        dialog.dismiss();
                    }
                });
        builder1.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume so the version listener is attached whenever the screen is visible;
        // onPause removes it.
        checkVersion();
    }

    private void checkVersion() {
        adminDb = PersistentDatabase.getPrimaryDatabase().getReference("admin/app/complaintEntry");
        // A live listener: it fires with the current admin value on attach and again on each
        // change, so the prompt can appear or vanish while the screen is open.
        adminListener = adminDb.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    PackageInfo info = null;
                    try {
                        info = getPackageManager().getPackageInfo(getPackageName(), 0);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    // Compares versionName, not versionCode. Example: an admin "ver" of "2.1" with
                    // an installed "2.0" shows the prompt; equal text in any letter case closes an
                    // open one.
                    String version = info.versionName;
                    SharedPreferences sp = getSharedPreferences("LoginSp", MODE_PRIVATE);
                    sp.edit().putString("Version_No", version).apply();
                    // Any exception in this handler, including a missing "ver" child, is swallowed
                    // and leaves the current prompt as it is.
                    if (!dataSnapshot.child("ver").getValue().toString().equalsIgnoreCase(version)) {
                        showAlert(dataSnapshot, version);
                    } else {
                        if (alert != null && alert.isShowing()) {
                            alert.dismiss();
                            alert.cancel();
                        }
                    }
                } catch (Exception e) {

                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    private void showAlert(DataSnapshot dataSnapshot, String version) {
        // Closes any prompt still showing first so repeated admin changes never stack dialogs.
        if (alert != null && alert.isShowing()) {
            alert.dismiss();
            alert.cancel();
        }
        alertdialog = new AlertDialog.Builder(this);
        alertdialog.setTitle("warning!");
        alertdialog.setMessage(dataSnapshot.child("msg").getValue().toString());
        // Not cancelable, so back and outside taps cannot close it; only OK does.
        alertdialog.setCancelable(false);
        alertdialog.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // OK opens this app's store page through the market: scheme; the button also
                // closes the dialog, and the next resume re-checks and shows it again if the
                // version still differs.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + CommonMethods.getPackageName(VerificationActivity.this)));
                startActivity(i);
            }
        });
        alert = alertdialog.create();
        alert.show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with checkVersion in onResume; adminDb is set there, and onResume runs before each
        // onPause.
        adminDb.removeEventListener(adminListener);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Prints the current text, then resets both fields to white text after any edit in either.
        System.out.println(editable);
        ed_verificationCode.setTextColor(Color.WHITE);
        et_Password.setTextColor(Color.WHITE);
    }

}
