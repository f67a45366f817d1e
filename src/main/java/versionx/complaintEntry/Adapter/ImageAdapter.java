/*
 * Shows the images attached to a complaint and lets the user zoom and delete them. A value without
 * "https:" is treated as a local file path and decoded as a bitmap, and anything else is loaded
 * from its URL by Glide. Tapping a thumbnail opens a full-screen dialog with a delete button, and
 * confirming the delete removes the entry from the list. For a stored complaint with an https
 * image, the delete also removes the image's database record and storage object. Otherwise it
 * deletes the local file and its row in the local FirebaseImagePath store. Login values kept in
 * the "LoginSp" preferences supply the database path.
 */
package versionx.complaintEntry.Adapter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.io.File;
import java.util.ArrayList;

import versionx.complaintEntry.Firebase.PersistentDatabase;
import versionx.complaintEntry.GetterSetter.ImagePath;
import versionx.complaintEntry.OfflineDataBase.FirebaseImagePath;
import versionx.complaintEntry.R;
import versionx.complaintEntry.Utils.CommonMethods;
import versionx.complaintEntry.Utils.TouchImageView;

public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ImageViewHolder> {

    private Context context;

    private ArrayList<ImagePath> imgList;
    private ArrayList<Integer> pos;
    private SharedPreferences loginSp;
    private  String compKey;

    public ImageAdapter(Context context, ArrayList<ImagePath> imgList, String compKey) {
        this.imgList = imgList;
        this.context =  context;
        pos = new ArrayList<>();
        this.compKey = compKey;
        loginSp = this.context.getSharedPreferences("LoginSp",Context.MODE_PRIVATE);
    }

    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.image_row, parent, false);
        ImageViewHolder imageViewHolder = new ImageViewHolder(view);
        return imageViewHolder;
    }

    @Override
    public void onBindViewHolder(ImageViewHolder holder, int position) {
      // Local files are decoded at a sampled size near 90 by 120 to limit memory use. Any decode
      // error shows the default picture instead.
      if(!imgList.get(position).getVal().contains("https:")){
        try {
// Local file: set image as bitmap in ImageView .
            Bitmap bitmap = CommonMethods.decodeSampledBitmapFromFile(imgList.get(position).getVal(),90, 120);
            holder.in_image.setImageBitmap(bitmap);
        }catch (Exception e){
            holder.in_image.setImageResource( R.drawable.default_user_picture);
        }
    }else{
        // Remote images are scaled to fit 200 by 200. DiskCacheStrategy.RESULT caches that resized
        // result on disk, so scrolling back does not refetch the full image.
        Glide.with(context)
                .load(imgList.get(position).getVal())
                .fitCenter().override(200,200).diskCacheStrategy(DiskCacheStrategy.RESULT)
                .into(holder.in_image);
    }
    }

    /**
     * The position, key and URL are fixed when the dialog opens and passed unchanged to the delete
     * confirmation.
     */
    private void zoomImg(final String url, final String imgKey, final int position, final Context context){
        final Dialog dialogImg = new Dialog(context,android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialogImg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogImg.setContentView(R.layout.dialog_img);
        dialogImg.setCancelable(true);


        final TouchImageView iv_idProof = dialogImg.findViewById(R.id.iv_dialog_idProof);
        final ImageView deleteImg = dialogImg.findViewById(R.id.deleteImg);
        // For a local file, the delete button is made visible only once Glide delivers the bitmap
        // to onResourceReady. The https branch never changes the button's visibility.
        if(!url.contains("https:")) {
            try {
                Glide.with(this.context)
                        .load(url)
                        .asBitmap()
                        .fitCenter()
                        .override(500, 600)
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                                iv_idProof.setImageBitmap(bitmap);
                                deleteImg.setVisibility(View.VISIBLE);
                            }
                        });
            }catch (Exception e){
                deleteImg.setVisibility(View.GONE);
                iv_idProof.setImageResource(R.drawable.default_user_picture);
            }
        }else{

            Glide.with(this.context)
                    .load(url)
                    .asBitmap()
                    .fitCenter()
                    .override(500,600)
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                            iv_idProof.setImageBitmap(bitmap);

                        }
                    });
        }

        dialogImg.show();

        // The listener is attached after show(), which is harmless because it only runs when the
        // button is tapped.
        deleteImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showConfirmationDialog(ImageAdapter.this.context,url, imgKey,  position,dialogImg);
            }
        });
    }

    /**
     * Used inside the dialog's click listener, where this refers to the listener rather than the
     * adapter.
     */
    private Context getContext(){

        return this.context;
    }

    @Override
    public int getItemCount() {
        return imgList.size();
    }

    class  ImageViewHolder extends RecyclerView.ViewHolder {

        ImageView in_image;

        ImageViewHolder(View itemView) {
            super(itemView);

            in_image = itemView.findViewById(R.id.in_image);

            in_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // getAdapterPosition is read at tap time so the correct entry is used after
                    // earlier rows have been removed.
                    zoomImg(imgList.get(getAdapterPosition()).getVal(),imgList.get(getAdapterPosition()).getKey(),getAdapterPosition(), context);
                }
            });

        }
    }

    private void showConfirmationDialog(Context context, final String imgUrl, final String imgKey, final int position, final Dialog dialogImg) {
        new AlertDialog.Builder(context)
                .setTitle("Delete Image")
                .setMessage("Are you sure?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // notifyItemRemoved lets the RecyclerView animate only that row instead of
                        // redrawing the whole list.
                        imgList.remove(position);
                        notifyItemRemoved(position);

                        // Remote deletion needs both a complaint key and an https URL. The record
                        // is removed at
                        // complaint/log/<BizId>/<GroupId>/open/<compKey>/img/<imgKey> in the
                        // secondary database, and the storage object is found from the URL itself.
                        // BizId and GroupId fall back to "" when missing from preferences.
                        if(compKey!=null &&
                                imgUrl.startsWith("https")) {
                            DatabaseReference fDb = PersistentDatabase.getSecondaryDatabase().getReference("complaint/log/")
                                    .child(loginSp.getString("BizId", "")).child(loginSp.getString("GroupId", ""))
                                    .child("open").child(compKey).child("img");
                            FirebaseStorage mStorage = FirebaseStorage.getInstance();
                            final StorageReference storageRef = mStorage.getReferenceFromUrl(imgUrl);

                            fDb.child(imgKey).removeValue();
                            storageRef.delete().addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception exception) {
                                    // deletion failures are ignored
                                }
                            });
                        }else {
                            // Every other case treats the value as a file path. The file is
                            // deleted if present, then its stored row is looked up by the same
                            // path.
                            File file = new File(imgUrl);

                            if(file.exists()){
                                file.delete();
                            }

                            FirebaseImagePath firebaseImagePath = new FirebaseImagePath(getContext());

                            try {
                                firebaseImagePath.open();
                                ArrayList<ImagePath> data = firebaseImagePath.getRowDataByFilePath(imgUrl);
                                if(data.size()!=0) {
                                    // Only the first row matching the path is used. Its id removes
                                    // both the storage-path entry and the database-path entry.
                                    long rowId = Long.parseLong(data.get(0).getRowId());
                                    System.out.println("ImageAdapter" + (data.get(0).getRowId()));
                                    long storageDeletionResult = firebaseImagePath.deleteStoragePath(rowId);
                                    long databaseDeletionResult = firebaseImagePath.deleteDatabasePath(rowId);
                                    System.out.println("DatabaseRowDeleted  " + String.valueOf(storageDeletionResult + "  =   " + databaseDeletionResult));
                                    System.out.println();
                                }
                            }catch (Exception e){
                            } finally {
                                // close runs in finally so the local store is closed even when
                                // opening, lookup or parsing throws. Those exceptions are
                                // otherwise ignored.
                                firebaseImagePath.close();
                            }

                        }
                        // Both the confirmation and the full-screen dialog are dismissed,
                        // returning the user to the image list.
                        dialog.dismiss();
                        dialogImg.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling also closes the zoom dialog, so the user returns to the list
                        // either way.
                        dialog.dismiss();
                        dialogImg.dismiss();
                    }
                })
                .show();
    }
}
