/*
 * Tests the helper classes directly: status codes and time helpers, bitmap sampling and EXIF
 * rotation on generated files, and the network-type check. It also covers device logout, the input
 * validators on a real TextInputLayout, and the pixels the divider decoration draws. Native
 * graphics mode makes bitmaps encode, decode and draw real pixels, which the image and divider
 * checks depend on.
 */
package versionx.complaintEntry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Map;

import versionx.complaintEntry.Activity.VerificationActivity;
import versionx.complaintEntry.Utils.CommonMethods;
import versionx.complaintEntry.Utils.SimpleDividerItemDecoration;
import versionx.complaintEntry.Utils.Validations;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HelpersTest extends AppTest {
    private final CommonMethods methods = new CommonMethods();

    /**
     * clear() zeroes seconds and milliseconds, so the result is an exact minute in the default
     * time zone. The month is Calendar's 0-based constant.
     */
    private static long at(int year, int month, int day, int hour, int minute) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month, day, hour, minute);
        return cal.getTimeInMillis();
    }

    /**
     * Writes a blank bitmap of the given size into the app's files directory. The file is named by
     * its dimensions, so the same size overwrites the earlier file.
     */
    private File image(int width, int height, Bitmap.CompressFormat format) throws Exception {
        File file = new File(app.getFilesDir(), width + "x" + height);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(format, 90, out);
        }
        return file;
    }

    @Test
    public void statusNamesMinutesBucketsAndFormats() {
        assertEquals("Open", methods.getStatus("O"));
        assertEquals("Fixing", methods.getStatus("W"));
        assertEquals("Close", methods.getStatus("C"));
        // An unknown code such as "X" falls back to "Open".
        assertEquals("Open", methods.getStatus("X"));
        // 119,999 ms gives 1 and the reverse 120,000 ms gives -2. This fits (second − first) /
        // 60,000 truncated toward zero: 1.99… becomes 1, and -2.0 stays -2.
        assertEquals(1, methods.getMinDiff(0, 119_999));
        assertEquals(-2, methods.getMinDiff(120_000, 0));

        // dt is 15:05:20.123. getOnlyDate cuts it to midnight of the 17th, and getOnlyMonth to
        // midnight on the 1st.
        long dt = at(2025, Calendar.DECEMBER, 17, 15, 5) + 20_123;
        assertEquals(at(2025, Calendar.DECEMBER, 17, 0, 0), CommonMethods.getOnlyDate(dt));
        assertEquals(at(2025, Calendar.DECEMBER, 1, 0, 0), CommonMethods.getOnlyMonth(dt));
        assertEquals("3:05 PM", CommonMethods.formatTime(dt));
        // A zero timestamp formats as an empty string rather than a time.
        assertEquals("", CommonMethods.formatTime(0));
        assertEquals("17 Dec 2025", CommonMethods.getDate(dt, "dd MMM yyyy"));
    }

    @Test
    public void decodesSampledAndRotatesByExif() throws Exception {
        // A 400 by 200 image requested at 100 by 100 decodes as 100 by 50. That fits a sample size
        // of 4 applied to both sides, which keeps the 2:1 aspect ratio.
        Bitmap sampled = CommonMethods.decodeSampledBitmapFromFile(image(400, 200, Bitmap.CompressFormat.PNG).getPath(), 100, 100);
        assertEquals(100, sampled.getWidth());
        assertEquals(50, sampled.getHeight());

        File photo = image(40, 20, Bitmap.CompressFormat.JPEG);
        ExifInterface exif = new ExifInterface(photo.getPath());
        // The ROTATE_90 orientation tag makes rotateBitmap turn the 40 by 20 bitmap into 20 by 40.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        Bitmap rotated = CommonMethods.rotateBitmap(photo.getPath(), Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888), "", app);
        assertEquals(20, rotated.getWidth());
        assertEquals(40, rotated.getHeight());
    }

    @Test
    public void onlyWifiOrMobileCountsAsInternet() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(app.CONNECTIVITY_SERVICE);
        int[] types = {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_ETHERNET};
        for (int type : types) {
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    type, 0, true, NetworkInfo.State.CONNECTED));
            // A connected Ethernet network reports false; only Wi-Fi and mobile count. No active
            // network also reports false.
            assertEquals(type != ConnectivityManager.TYPE_ETHERNET, CommonMethods.isInternetWorking(app));
        }
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(CommonMethods.isInternetWorking(app));
    }

    @Test
    public void logoutMarksTheDeviceDeletedAndClearsPrefsAndCache() throws Exception {
        registered();
        File cached = new File(app.getCacheDir(), "c.jpg");
        cached.createNewFile();
        // This logout empties every preference, not only the staff keys, and deletes files in the
        // cache directory. It also marks the device node with del and a numeric dt.
        methods.logout(app);
        idle();

        Map<?, ?> device = (Map<?, ?>) primary("device/b1/complaintEntry/" + SampleServers.ANDROID_ID);
        assertEquals(true, device.get("del"));
        assertTrue(device.get("dt") instanceof Long);
        assertTrue(sp.getAll().isEmpty());
        assertFalse(cached.exists());
    }

    @Test
    public void validatesDigitsEmailAndPassword() {
        // Starting VerificationActivity only supplies a themed TextInputLayout for the validators
        // to set errors on.
        TextInputLayout field = start(VerificationActivity.class, null).findViewById(R.id.tl_login_code);
        assertTrue(Validations.isNumberValid("9876543210", 10));
        // A number with a leading plus and country code fails, and so does one with a letter in
        // place of a digit.
        assertFalse(Validations.isNumberValid("+919876543210", 10));
        assertFalse(Validations.isNumberValid("98765a3210", 10));

        assertFalse(Validations.CheckEmail(field, "asha@"));
        assertEquals("Enter a valid e-mail address !", field.getError());
        assertTrue(Validations.CheckEmail(field, "asha@login.example"));
        // A valid address turns the field's error display off rather than leaving the old message.
        assertFalse(field.isErrorEnabled());

        // Four characters fail and five pass in these cases.
        assertFalse(Validations.isValidPassword(field, "1234"));
        assertEquals("Enter a valid password!", field.getError());
        assertTrue(Validations.isValidPassword(field, "12345"));
        assertFalse(field.isErrorEnabled());
    }

    @Test
    public void drawsADividerUnderEachRow() {
        VerificationActivity activity = start(VerificationActivity.class, null);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                TextView row = new TextView(parent.getContext());
                // Each row is 30 px tall, so the three rows end at y = 30, 60 and 90.
                row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 30));
                return new RecyclerView.ViewHolder(row) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        list.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 100, 200);

        Bitmap bitmap = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
        new SimpleDividerItemDecoration(activity).onDrawOver(new Canvas(bitmap), list, new RecyclerView.State());
        // At each row's bottom edge the pixel is opaque grey, while the pixel just above is
        // untouched. y = 91 is also clear, so each divider here is one pixel thick.
        for (int bottom : new int[] {30, 60, 90}) {
            assertEquals(0xFFBDBDBD, bitmap.getPixel(50, bottom));
            assertEquals(0, bitmap.getPixel(50, bottom - 1));
        }
        assertEquals(0, bitmap.getPixel(50, 91));
    }
}
