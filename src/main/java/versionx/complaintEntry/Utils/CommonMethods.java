/*
 * Static and instance helpers for a complaint-entry Android app: they save the device token and
 * handle logout in a Firebase Realtime Database, clear local files and the cache, format dates and
 * times, check connectivity, and decode and rotate images. The two upload pipelines work through a
 * local queue held by FirebaseImagePath. Each call takes one pending audio or image row, uploads
 * its file to Firebase Storage and writes the download URL to the database paths recorded for that
 * row. It then deletes the queue row, deletes the local file if no other row still points at it,
 * and calls itself for the next row. A call stops without retrying when there is no network, the
 * queue is empty, or an upload or write fails, so callers must start it again later.
 */
package versionx.complaintEntry.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.view.Gravity;
import android.widget.Toast;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import versionx.complaintEntry.Firebase.PersistentDatabase;
import versionx.complaintEntry.GetterSetter.Audio;
import versionx.complaintEntry.GetterSetter.ImagePath;
import versionx.complaintEntry.GetterSetter.RefTable;
import versionx.complaintEntry.OfflineDataBase.FirebaseImagePath;

public class CommonMethods {

    /**
     * Stores the messaging token under device/<BizId>/complaintEntry/<Device_Id>/token, using both
     * ids from the "LoginSp" preferences saved at login.
     */
    public static void updateToken(Context context,String token) {
        SharedPreferences loginSp = context.getSharedPreferences("LoginSp", Context.MODE_PRIVATE);
        PersistentDatabase.getPrimaryDatabase().getReference("device")
                .child(loginSp.getString("BizId","")).child("complaintEntry")
                .child(loginSp.getString("Device_Id","")).child("token").setValue(token);
    }
    /**
     * Marks this device's node as deleted and stamps the time, then wipes the login preferences,
     * the external Images folder and the app cache.
     */
    public void logout(Context context){
        SharedPreferences  loginSp = context.getSharedPreferences("LoginSp", Context.MODE_PRIVATE);
        // Get android ID
        String android_id = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // The node is keyed by the live ANDROID_ID, not the stored Device_Id, and BizId must be
        // read here, before the preferences are cleared below; after the clear it would no longer
        // be available.
        DatabaseReference databaseReference = PersistentDatabase.getPrimaryDatabase().getReference("device/"+loginSp.getString("BizId","")
                +"/complaintEntry/"+android_id);
        // The two setValue calls are separate writes, so one can succeed while the other fails.
        databaseReference.getRef().child("del").setValue(true);
        databaseReference.getRef().child("dt").setValue(Calendar.getInstance().getTimeInMillis());

        // commit() writes synchronously, so the cleared login state is on disk before the files
        // are deleted.
        SharedPreferences.Editor editClear = context.getSharedPreferences("LoginSp", Context.MODE_PRIVATE).edit();
        editClear.clear();
        editClear.commit();

        File dir = new File(Environment.getExternalStorageDirectory() + File.separator + "ComplaintEntry" + File.separator + "Images");
        if (dir.exists()) {
            DeleteRecursive(dir);
        }
        deleteCache(context);
    }

    /**
     * Formats on a 12-hour clock with an AM/PM marker in the default locale, e.g. 13:05 local time
     * gives "1:05 PM". A dt of 0 yields an empty string instead of the epoch time.
     */
    public static String formatTime(long dt){
        java.text.SimpleDateFormat sdi = new java.text.SimpleDateFormat("h:mm aa", Locale.getDefault());
        java.util.Date result= new java.util.Date (dt);
        if(dt==0)return "";
        else return sdi.format(result);
    }

    /**
     * Depth-first: it deletes children before their parent, because File.delete only removes empty
     * directories. The result of each delete is ignored.
     */
    public static void DeleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                DeleteRecursive(child);
            }
        }
        fileOrDirectory.delete();
    }

    /**
     * Any exception from reading or deleting the cache directory is swallowed, so logout carries
     * on regardless.
     */
    public  void deleteCache(Context context) {
        try {
            File dir = context.getCacheDir();
            deleteDir(dir);
        } catch (Exception e) { }
    }

    /**
     * Returns true only when the whole tree was removed. It stops at the first child that cannot
     * be deleted, leaving that child's siblings and the directory in place. A null path, or one
     * that is neither a file nor a directory, returns false.
     */
    public  boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
            return dir.delete();
        } else if(dir!= null && dir.isFile()) {
            return dir.delete();
        } else {
            return false;
        }
    }

    /**
     * Only checks that the active network is of type Wi-Fi or mobile; it does not test whether the
     * internet can actually be reached. Any other network type, or no active network, gives false.
     */
    public static boolean isInternetWorking(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null)
        {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
            {
                return true;
            }
            if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
            {
                return true;
            }
        }
        return false;
    }



    /**
     * Formats the current moment with the given SimpleDateFormat pattern in the default locale and
     * time zone, e.g. "HH:mm" gives "14:30". It also prints the raw time to standard output.
     */
    public static String getCurrentTime(String simpleFilterFormat) {
        Calendar calendar = Calendar.getInstance();
        System.out.println("Current time => "+calendar.getTime());
        SimpleDateFormat df = new SimpleDateFormat(simpleFilterFormat);
        return df.format(calendar.getTime());
    }


    /**
     * Looks up this app's own package and returns its versionName from the manifest.
     */
    public static String getVersionNumber(Context context) {
        PackageInfo pInfo = null;
        try {
            pInfo = context.getPackageManager().getPackageInfo(getPackageName(context), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return pInfo.versionName;
    }


    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * Formats an epoch-millisecond value in the local time zone with the caller's pattern. For
     * example, getDate(0, "yyyy") gives "1970" in zones east of UTC.
     */
    public static String getDate(long dt, String format){
        java.text.SimpleDateFormat sdi = new java.text.SimpleDateFormat(format, Locale.getDefault());
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(dt);
        return sdi.format(cal.getTime());
    }

    /**
     * Delegates to CryptLib.decryptSimple with a fixed key and IV. It returns null on any
     * exception, so callers must handle a null result.
     */
    public static String decryptData(String value) {
        try {
            return new CryptLib().decryptSimple(value, "CRYPT_KEY_PLACEHOLDER", "CRYPT_IV_PLACEHOLDER");
        } catch (Exception b) {
            b.printStackTrace();
        }
        return null;
    }

    /**
     * Names the file after the current millisecond with a .3gpp extension in the app's private
     * files directory. The path is returned even if creating the file failed, and that failure is
     * only printed.
     */
    public  static String createMediaFile(Context context) {
        String fileName = System.currentTimeMillis() + ".3gpp";
        File audio = new File(context.getFilesDir(), fileName);

        if (!audio.exists()) {
            try {
                audio.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return audio.getAbsolutePath();
    }

    /**
     * Deletes the file only if it exists, checked by either its given path or its absolute form. A
     * missing file is a no-op.
     */
    public static void deleteImages(String absolutePath) {
        File file = new File(absolutePath);
        if (file.exists() || file.getAbsoluteFile().exists()) {
            file.delete();
        }
    }

    /**
     * Truncates to local midnight of the same day by zeroing the millisecond, second, minute and
     * hour-of-day fields, e.g. 15:42:10.500 becomes 00:00:00.000 that day.
     */
    public static long getOnlyDate(long dt) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(dt);
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.HOUR_OF_DAY,0);
        return cal.getTimeInMillis();
    }

    /**
     * Same truncation as getOnlyDate, plus the day of the month set to 1, so any moment in March
     * gives local midnight on March 1.
     */
    public static long getOnlyMonth(long dt) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(dt);
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.HOUR_OF_DAY,0);
        cal.set(Calendar.DAY_OF_MONTH,1);
        return cal.getTimeInMillis();
    }

    /**
     * Subtracts 86,400,000 ms (24 hours, which fits in an int) from today's local midnight.
     */
    public  static long getMeYesterday() {
        return getOnlyDate(System.currentTimeMillis()) - 1000 * 60 * 60 * 24;
    }

    /**
     * Processes the newest pending audio row and, on success, chains to the next one. It needs a
     * connection to start.
     */
    public static void uploadAudio(Context context) {

        final SharedPreferences loginSp = context.getSharedPreferences("LoginSp", Context.MODE_PRIVATE);
        final FirebaseImagePath databaseImagePath = new FirebaseImagePath(context);

        if (!isInternetWorking(context)) {
            return;
        }
        try {
            databaseImagePath.open();
            final Audio fileUploadPath = databaseImagePath.getLastAudio();
            databaseImagePath.close();

            // An id of 0 is treated as an empty queue, which ends the chain.
            if (fileUploadPath.get_id() != 0) {
                // A row without a file path can never upload, so it is dropped and the next row is
                // tried.
                if (fileUploadPath.getFile_path() == null) {
                    databaseImagePath.open();
                    databaseImagePath.deleteAudio(fileUploadPath.get_id());
                    databaseImagePath.close();
                    uploadAudio(context);
                } else if (new File(fileUploadPath.getFile_path()).exists() || new File(fileUploadPath.getFile_path()).getAbsoluteFile().exists()) {
                    final DatabaseReference imgRef = PersistentDatabase.getSecondaryDatabase().getReference();

                    // The storage location comes straight from the row's stored storage path.
                    final StorageReference imageRef = FirebaseStorage.getInstance().getReference(fileUploadPath.getStorage_path());
                    UploadTask imageFileRef = imageRef.putFile(Uri.fromFile(new File(fileUploadPath.getFile_path())));

                    // A failed upload is rethrown so the chained task fails, and the download URL
                    // is requested only after the file is stored.
                    Task<Uri> urlTask = imageFileRef.continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                        @Override
                        public Task<Uri> then(Task<UploadTask.TaskSnapshot> task) throws Exception {
                            if (!task.isSuccessful()) {
                                throw task.getException();
                            }
                            return imageRef.getDownloadUrl();
                        }
                    }).addOnCompleteListener(new OnCompleteListener<Uri>() {
                        @Override
                        public void onComplete(Task<Uri> task) {
                            if (task.isSuccessful()) {
                                final String imgUrl = task.getResult().toString();

                                databaseImagePath.open();
                                // Every database path recorded for this audio gets the same URL in
                                // one updateChildren call, so the paths are written together as a
                                // single multi-path update.
                                List<String> dataRef = databaseImagePath.getAudioRefById(fileUploadPath.get_id());

                                databaseImagePath.close();
                                Map<String, Object> url = new HashMap<>();
                                for (String ref:dataRef) {
                                    url.put(ref, imgUrl);
                                }
                                imgRef.updateChildren(url).addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void aVoid) {
                                        // The queue row is removed only after the URL is saved.
                                        // The local file is deleted only if no other queue row
                                        // still references that path; then the next row is
                                        // processed.
                                        databaseImagePath.open();
                                        databaseImagePath.deleteAudio(fileUploadPath.get_id());
                                        if (!databaseImagePath.checkPathExists(fileUploadPath.getFile_path())) {
                                            deleteAudioPath(fileUploadPath.getFile_path());
                                        }
                                        databaseImagePath.close();
                                        uploadAudio(context);
                                    }
                                }).addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(Exception e) {

                                    }
                                });
                            }
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {

                        }
                    });
                } else {
                    databaseImagePath.open();
                    databaseImagePath.deleteAudio(fileUploadPath.get_id());
                    databaseImagePath.close();
                    uploadAudio(context);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            databaseImagePath.close();
        }
    }

    public static void deleteAudioPath(String absolutePath) {
        File file = new File(absolutePath);
        if (file.exists() || file.getAbsoluteFile().exists()) {
            file.delete();
        }
    }

    /**
     * Uploads only the first pending image row per call. The completion callbacks re-enter this
     * method to handle the rest.
     */
    public static void uploadImages(Context context){

        final SharedPreferences loginSp = context.getSharedPreferences("LoginSp", Context.MODE_PRIVATE);
        final FirebaseImagePath databaseImagePath = new FirebaseImagePath(context);
        if(!isInternetWorking(context)){
            return;
        }
        try {
            databaseImagePath.open();
            final ArrayList<ImagePath> data = databaseImagePath.getData();
            databaseImagePath.close();
            if (data.size() == 0) return;
            // A row with no local path is removed from both queue tables (storage and database
            // paths) and the next row is tried.
            if (data.get(0).getLocalPath() == null) {
                Map<String, Object> error = new HashMap<>();
                error.put("error","image path not exists");
                databaseImagePath.open();
                databaseImagePath.deleteStoragePath(Long.parseLong(data.get(0).getRowId()));
                databaseImagePath.deleteDatabasePath(Long.parseLong(data.get(0).getRowId()));
                databaseImagePath.close();
                uploadImages(context);
                return;
            }else if(!new File(data.get(0).getLocalPath()).exists() && !new File(data.get(0).getLocalPath()).getAbsoluteFile().exists()) {
                Map<String, Object> error = new HashMap<>();
                error.put("error","file doesn't exists");
                databaseImagePath.open();
                databaseImagePath.deleteStoragePath(Long.parseLong(data.get(0).getRowId()));
                databaseImagePath.deleteDatabasePath(Long.parseLong(data.get(0).getRowId()));
                databaseImagePath.close();
                uploadImages(context);
                return;
            }

            // The storage object is named <storagePath>/<key>.jpg, taken from the first row.
            final StorageReference imageRef = FirebaseStorage.getInstance().getReference().child(data.get(0).getStoragePath()+"/"+data.get(0).getKey()+".jpg");
            UploadTask imageFileRef = imageRef.putFile(Uri.fromFile(new File(data.get(0).getLocalPath())));

            Task<Uri> urlTask = imageFileRef.continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                @Override
                public Task<Uri> then(Task<UploadTask.TaskSnapshot> task) throws Exception {
                    if (!task.isSuccessful()) {
                        throw task.getException();
                    }
                    return imageRef.getDownloadUrl();
                }
            }).addOnCompleteListener(new OnCompleteListener<Uri>() {
                @Override
                public void onComplete(final Task<Uri> task) {
                    if (task.isSuccessful()) {
                        final String imgUrl = task.getResult().toString();

                        databaseImagePath.open();
                        // The database paths recorded for this row are read with the same row id
                        // and handed to updateRef, which finishes the row and continues the chain.
                        List<RefTable> ref = databaseImagePath.getDataRef(data.get(0).getRowId());
                        databaseImagePath.close();
                        updateRef(ref, imgUrl, databaseImagePath, context, data, loginSp);

                    } else {
                        // When the upload or URL lookup fails, the row stays queued and the chain
                        // stops until uploadImages is called again.
                        if(task.getException()!=null && task.getException().getMessage()!=null) {
                            Map<String, Object> error = new HashMap<>();
                            error.put("error", "onFailureListener" + task.getException().getMessage());
                        }
                    }
                }
            });

        }catch (Exception e){
            e.printStackTrace();
            databaseImagePath.close();
        }
    }

    /**
     * Saves the uploaded URL for one image row. It writes to the normal path only if the record
     * that path belongs to still exists, and it always tries the month path. It also clears the
     * queue and continues when a write succeeds.
     */
    private static void updateRef(List<RefTable> dataRef, final String imgUrl, final FirebaseImagePath databaseImagePath, final Context context, final ArrayList<ImagePath> data, SharedPreferences loginSp) {

        String path=""; String monthPath="";


        // Only one month path and one normal path are kept; if several refs of the same kind
        // exist, the last one wins.
        for (RefTable ref:dataRef) {
            if(ref.isMonth_ref()){
                monthPath=ref.getDatabase_ref();
            }else {
                path=ref.getDatabase_ref();
            }
        }

        final Map<String, Object> url = new HashMap<>();
        if(!monthPath.isEmpty())url.put(monthPath,imgUrl);
        if(!path.isEmpty())url.put(path, imgUrl);

        // Finds the record that owns the image field. For example, "complaints/c1/val/3/img"
        // becomes "complaints/c1/val/3" after the "/img" split and then "complaints/c1" after the
        // "/val" split.
        String parent = path.split("/img")[0];

        if(parent.contains("val")){
            parent=parent.split("/val")[0];
        }
        final DatabaseReference ref= PersistentDatabase.getSecondaryDatabase().getReference(parent);
        final String finalPath = path;
        final String finalMonthPath = monthPath;

        // Keeps the parent location synced in the local cache so the existence check below can be
        // answered while offline.
        ref.keepSynced(true);
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The parent record exists, so both URL paths are written from the root in a
                // single update. On success the row is cleared, the file is deleted if no longer
                // referenced, and the next image is processed.
                if(dataSnapshot.exists()) {
                    PersistentDatabase.getSecondaryDatabase().getReference().updateChildren(url, new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                            if (databaseError == null) {
                                databaseImagePath.open();
                                databaseImagePath.deleteStoragePath(Long.parseLong(data.get(0).getRowId()));
                                databaseImagePath.deleteDatabasePath(Long.parseLong(data.get(0).getRowId()));
                                if (!databaseImagePath.checkPathExists(data.get(0).getLocalPath())) {
                                    deleteImages(data.get(0).getLocalPath());
                                }
                                databaseImagePath.close();
                                uploadImages(context);
                            } else {
                                Map<String, Object> error = new HashMap<>();

                                error.put("error", "UrlUpdateonFailureListener" + databaseError.toString());
                                error.put("url", imgUrl);

                            }

                        }
                    });
                }
                else{
                    // The target record is missing, so the URL and its intended path are kept
                    // under temp/noRefExists/<BizId>/<GroupId> under a push key, so the URL is not
                    // lost.
                    Map<String, Object> imgOfflineUrl = new HashMap<>();
                    imgOfflineUrl.put("url", imgUrl);
                    imgOfflineUrl.put("dt", System.currentTimeMillis());
                    imgOfflineUrl.put("ref", finalPath);

                    PersistentDatabase.getSecondaryDatabase().getReference().child("temp")
                            .child("noRefExists").child(loginSp.getString("BizId", ""))
                            .child(loginSp.getString("GroupId", ""))
                            .push().updateChildren(imgOfflineUrl);

                    // Only the month path is still written. If there is none, the row stays queued
                    // and the chain stops here.
                    if (!finalMonthPath.isEmpty()) {
                        PersistentDatabase.getSecondaryDatabase().getReference().child(finalMonthPath).setValue(imgUrl).addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                databaseImagePath.open();
                                databaseImagePath.deleteStoragePath(Long.parseLong(data.get(0).getRowId()));
                                databaseImagePath.deleteDatabasePath(Long.parseLong(data.get(0).getRowId()));
                                if (!databaseImagePath.checkPathExists(data.get(0).getLocalPath())) {
                                    deleteImages(data.get(0).getLocalPath());
                                }
                                databaseImagePath.close();
                                uploadImages(context);
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                Map<String, Object> error = new HashMap<>();
                                error.put("error", "UrlUpdateonFailureListener" + e.toString());
                                error.put("url", imgUrl);

                            }
                        });
                    }

                }
            }

            // A cancelled read leaves the row queued and ends the chain.
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Appends a record under temp/complaint/<BizId>/<GroupId>/noupload with a push key. The error
     * entries are merged last, so an error key named dt, path or imgRef would replace the value
     * set above.
     */
    private static void saveNoUploadImages(ImagePath path, SharedPreferences loginSp, Map<String, Object> error) {
        DatabaseReference ref=PersistentDatabase.getSecondaryDatabase().getReference().child("temp")
                .child("complaint").child(loginSp.getString("BizId","")).child(loginSp.getString("GroupId",""))
                .child("noupload");
        Map<String, Object> data=new HashMap<>();
        data.put("dt",System.currentTimeMillis());
        data.put("path",path.getLocalPath());
        data.put("imgRef",path.getStoragePath());
        data.putAll(error);
        ref.push().updateChildren(data);
    }

    /**
     * Builds a centered toast but does not show it; the caller must call show().
     */
    public static Toast showToast(Context context, String msg, int duration) {
        Toast toast = Toast.makeText(context, msg, duration);
        toast.setGravity(Gravity.CENTER, 0, 0);
        return toast;
    }

    /**
     * First reads only the image bounds, then decodes a downscaled copy in RGB_565, which uses two
     * bytes per pixel and has no alpha.
     */
    public static Bitmap decodeSampledBitmapFromFile(String imageFile, int reqWidth,
                                                     int reqHeight) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imageFile, options);

        final int height = options.outHeight;
        final int width = options.outWidth;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        int inSampleSize = 1;

        // The scale is first set from the height. If the width still exceeds the target, it is
        // replaced by the width ratio alone. For example, 4000x1000 into 800x600 gives
        // round(1000/600)=2, then the width is 2000 > 800, so the scale becomes round(4000/800)=5.
        if (height > reqHeight) {
            inSampleSize = Math.round((float)height / (float)reqHeight);
        }
        int expectedWidth = width / inSampleSize;

        if (expectedWidth > reqWidth) {
            inSampleSize = Math.round((float)width / (float)reqWidth);
        }

        options.inSampleSize = inSampleSize;

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeFile(imageFile, options);

    }

    /**
     * Reads the EXIF orientation from the file at path and rotates the bitmap to match. Flipped or
     * normal orientations leave the angle at 0.
     */
    public static Bitmap rotateBitmap(String path, Bitmap source,String time,Context context) {
        int rotate = 0;
        try {
            File imageFile = new File(path);
            ExifInterface exif = new ExifInterface(
                    imageFile.getAbsolutePath());
            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
            }
        } catch (Exception e) {
            writeToLogFile(e.toString());
        }

        Matrix matrix = new Matrix();
        matrix.postRotate(rotate);
        // createBitmap with filtering returns a new rotated bitmap and leaves the source
        // unchanged.
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(),
                source.getHeight(), matrix, true);
    }

    /**
     * Appends a timestamp line and the message to Complaint/log on external storage, creating the
     * directory on first use. I/O errors are only printed.
     */
    public static void writeToLogFile(String msg) {

        try {
            File logDir = new File(Environment.getExternalStorageDirectory(), "Complaint");
            if (!logDir.exists()) {
                logDir.mkdirs();
            }

            File logFile = new File(logDir, "log");
            FileWriter writer = new FileWriter(logFile, true);
            writer.append("dt: " + Calendar.getInstance().getTime() + "\n" + msg + "\n");
            writer.flush();
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts the gap to whole minutes, truncating toward zero. For example, 119,999 ms gives 1,
     * and a 'to' earlier than 'from' gives a negative count.
     */
    public long getMinDiff(long from, long to){
        long diff = to - from;
        long diffMinutes = TimeUnit.MILLISECONDS.toMinutes(diff);
        return diffMinutes;
    }

    /**
     * Maps the one-letter status codes O, W and C to display labels; any other code is shown as
     * "Open".
     */
    public String getStatus(String status) {

        String valueStatus="";
        switch (status){
            case "O":
                valueStatus="Open";
                break;
            case "W":
                valueStatus="Fixing";
                break;
            case "C":
                valueStatus="Close";
                break;
            default:
                valueStatus="Open";
                break;

        }
        return valueStatus;
    }
}
