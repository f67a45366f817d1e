/*
 * Signs a staff member in by the mobile number they enter, which is looked up in the Firebase
 * "access" tree under the business and group ids stored in "LoginSp". Control runs from onClick,
 * which rejects blank input, to checkStaffExists, which queries once and handles the result in its
 * callback. On a match, the staff record's key, name, number and comma-joined complaint group keys
 * are saved to preferences, and the operator details are written under this device's node.
 * ComplaintsActivity then opens. The "stf_log_in" flag saved here is what SplashScreenActivity
 * reads to skip this screen on later launches.
 */
package versionx.complaintEntry.Activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

import versionx.complaintEntry.Firebase.PersistentDatabase;
import versionx.complaintEntry.R;
import versionx.complaintEntry.Utils.Global;

public class StaffLogInActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText et_staff_login_code;
    private SharedPreferences loginSP;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_staff_log_in);
        loginSP = getSharedPreferences("LoginSp", MODE_PRIVATE);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        initGUI();

    }

    private void initGUI() {
        et_staff_login_code = findViewById(R.id.et_dc_staff_login_code);
        Button btn_dc_login_btn = findViewById(R.id.btn_dc_login_btn);
        btn_dc_login_btn.setOnClickListener(this);
    }


    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_dc_login_btn) {
            // Trimmed first, so input made only of spaces counts as empty and shows the error
            // without a query.
            String code = et_staff_login_code.getText().toString().trim();
            if (code.length() == 0) {
                et_staff_login_code.setError("Enter your phone number..");
            } else {
                checkStaffExists(code);
            }
        }
    }

    private void checkStaffExists(final String mobNo) {
        DatabaseReference dbReference = PersistentDatabase.getPrimaryDatabase().getReference("access")
                .child(loginSP.getString("BizId", "")).child(loginSP.getString("GroupId", ""));
        // Keeps this subtree cached and refreshed locally, so the one-time read below can be
        // answered from the local copy.
        dbReference.keepSynced(true);
        // Matches children whose nested f/mob/val equals the entered text exactly. limitToFirst(1)
        // returns at most one record even if several share a number, and the single-value listener
        // fires once and then detaches.
        dbReference.orderByChild("f/mob/val").equalTo(mobNo).limitToFirst(1).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    // exists() means the result has at least one child, so next() returns the one
                    // matched record.
                    DataSnapshot data = dataSnapshot.getChildren().iterator().next();
                    loginSP.edit().putBoolean("stf_log_in", true).apply();
                    loginSP.edit().putString("stf_key", data.getKey()).apply();

                    loginSP.edit().putString("stf_nm", data.child("f").child("nm").child("val").getValue(String.class)).apply();
                    loginSP.edit().putString("stf_mob_no", data.child("f").child("mob").child("val").getValue(String.class)).apply();

                    // Joins the keys under cmp/grp with commas, e.g. children "electric" and
                    // "plumbing" give "electric,plumbing". With no cmp node, the empty string is
                    // stored, replacing any earlier value.
                    String cmp_typ = "";
                    if (data.hasChild("cmp")) {
                        for (DataSnapshot snapshot : data.child("cmp").child("grp").getChildren()) {
                            if (cmp_typ.equals(""))
                                cmp_typ = snapshot.getKey();
                            else
                                cmp_typ += "," + snapshot.getKey();
                        }
                    }

                    loginSP.edit().putString("cmp_typ", cmp_typ).apply();
                    // ANDROID_ID names this device's node under device/<BizId>/complaintEntry/.
                    String android_id = Settings.Secure.getString(StaffLogInActivity.this.getContentResolver(), Settings.Secure.ANDROID_ID);
                    DatabaseReference deviceRef = PersistentDatabase.getPrimaryDatabase().getReference("device/" + loginSP.getString("BizId", "") + "/complaintEntry/" + android_id);
                    // updateChildren with the single key "opr" replaces that child as a whole and
                    // leaves the device node's other children untouched. "em" is included only
                    // when the record has one.
                    Map<String, Object> oprMap = new HashMap<>();
                    Map<String, String> oprInfo = new HashMap<>();
                    oprInfo.put("nm", data.child("f").child("nm").child("val").getValue(String.class));
                    oprInfo.put("mob", data.child("f").child("mob").child("val").getValue(String.class));
                    if (data.child("f").hasChild("em"))
                        oprInfo.put("em", data.child("f").child("em").child("val").getValue(String.class));
                    oprInfo.put("id", data.getKey());
                    oprMap.put("opr", oprInfo);
                    // The write is not awaited; navigation to the complaints screen proceeds right
                    // away.
                    deviceRef.updateChildren(oprMap);
                    Intent intent = new Intent(StaffLogInActivity.this, ComplaintsActivity.class);
                    startActivity(intent);
                    finish();

                } else {
                    // No match leaves the user on this screen with the error on the input field.
                    et_staff_login_code.setError("Invalid number..");
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // A cancelled query, such as one refused by database rules, shows the shared
                // server error message on the field.
                et_staff_login_code.setError(Global.SERVER_ERROR_MSG);
            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow simply finishes this screen, returning to whatever started it.
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
