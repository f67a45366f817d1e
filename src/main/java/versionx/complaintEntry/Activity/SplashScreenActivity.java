/*
 * Shows a splash screen with a tinted spinner, checks that Google Play services are usable, and
 * after three seconds opens one of three screens based on two flags in the "LoginSp" preferences.
 * The sp field is filled by initGUI and read later by the delayed task, so initGUI must run before
 * that task is posted. If Play services are not usable, no task is posted and the activity
 * finishes instead. onDestroy removes any pending task so leaving early opens nothing.
 */
package versionx.complaintEntry.Activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import versionx.complaintEntry.R;
import versionx.complaintEntry.Utils.Global;

public class SplashScreenActivity extends AppCompatActivity {
    private SharedPreferences sp;
    /**
     * Created when the activity is constructed on the main thread, so the delayed routing task
     * also runs on the main thread.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        // Must come before the task is posted because the task reads sp, which initGUI assigns.
        initGUI();
        // The routing task is posted, 3000 ms later, only when checkPlayServices returns true;
        // otherwise that method has already arranged for the activity to finish.
        if (checkPlayServices())
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Not logged in opens VerificationActivity; logged in without "stf_log_in"
                    // opens StaffLogInActivity; both flags true opens ComplaintsActivity. Both
                    // default to false, so a fresh install goes to verification.
                    if (sp.getBoolean(Global.IS_LOGGED_IN, false)) {
                        if (sp.getBoolean("stf_log_in", false)) {
                            Intent intent = new Intent(SplashScreenActivity.this.getApplicationContext(), ComplaintsActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            // The splash finishes itself so that Back from the next screen does
                            // not return to it.
                            SplashScreenActivity.this.finish();
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(SplashScreenActivity.this.getApplicationContext(), StaffLogInActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            SplashScreenActivity.this.finish();
                            startActivity(intent);
                        }
                    } else {
                        Intent intent=new Intent(SplashScreenActivity.this.getApplicationContext(), VerificationActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        SplashScreenActivity.this.finish();
                        startActivity(intent);
                    }
                }
            },3000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving during the delay cancels the move to the next screen.
        handler.removeCallbacksAndMessages(null);
    }

    public void initGUI() {
        sp = getSharedPreferences("LoginSp", MODE_PRIVATE);
        ProgressBar progressBar = findViewById(R.id.pb_splashScreen);
        // MULTIPLY blends the spinner's drawable with the fixed blue.
        progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#1C83C4"), PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS. A resolvable error shows the Play services
     * dialog with request code 12345, and an unresolvable one shows a toast and finishes at once.
     */
    private boolean checkPlayServices()
    {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if(result != ConnectionResult.SUCCESS)
        {
            if(googleAPI.isUserResolvableError(result))
            {
                Dialog dialog=googleAPI.getErrorDialog(this, result, 12345);
                dialog.show();
                // Any dismissal of the dialog, whether or not the user resolved the problem,
                // closes the splash.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        finish();
                    }
                });
            }

            else
            {
                Toast.makeText(this, "Google Play Service issue!", Toast.LENGTH_SHORT).show();
                finish();
            }

            return false;
        }

        return true;
    }
}
