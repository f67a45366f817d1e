package versionx.complaintEntry.Camera;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.appcompat.app.AppCompatActivity;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Takes one photo with the device's camera and writes it as a JPEG to the "path" extra. On
 * success it broadcasts versionx.complaintentry.PHOTO_TAKEN to this app with the same "path" and
 * "requestCode" extras; a cancelled or failed capture just finishes.
 */
public class CameraActivity extends AppCompatActivity {
    private static final int CAPTURE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the capture already started is still running.
        if (savedInstanceState == null) {
            try {
                startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), CAPTURE);
            } catch (ActivityNotFoundException e) {
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CAPTURE && resultCode == RESULT_OK && data != null && data.getExtras() != null) {
            String path = getIntent().getStringExtra("path");
            Bitmap photo = (Bitmap) data.getExtras().get("data");
            try (FileOutputStream out = new FileOutputStream(path)) {
                photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
                Intent taken = new Intent("versionx.complaintentry.PHOTO_TAKEN").setPackage(getPackageName());
                taken.putExtra("path", path);
                taken.putExtra("requestCode", getIntent().getIntExtra("requestCode", 0));
                sendBroadcast(taken);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        finish();
    }
}
