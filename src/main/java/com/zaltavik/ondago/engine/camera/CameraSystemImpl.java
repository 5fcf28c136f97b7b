/*
 * Singleton that links CameraSystem callers to the platform camera and gallery. Photo and video
 * capture must first pass the canRecord gate and a CAMERA permission check. They then start
 * CameraControlActivity, whose result comes back as EventBus events handled by the onEvent
 * methods. Gallery picks start ACTION_PICK on the application's current activity.
 * handlePhotoSelectedFromGallery and handleVideoSelectedFromGallery take the picked URI, decode or
 * copy it, and call the stored callback. Each kind of request keeps one pending callback field, so
 * a new request replaces the earlier one.
 */
package com.zaltavik.ondago.engine.camera;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.raldelio.ondagocommon.camera.CameraManager;
import com.raldelio.ondagocommon.camera.CameraSystem;
import com.raldelio.ondagocommon.error.OndagoError;
import com.zaltavik.ondago.OndagoApplication;
import com.zaltavik.ondago.engine.audio.RecordingSystemImpl;
import com.zaltavik.ondago.engine.file.GenericFileImpl;
import com.zaltavik.ondago.engine.graphics.GenericBitmapImpl;
import com.zaltavik.ondago.utils.BitmapUtils;
import com.zaltavik.shared.mobile.application.base.activity.BaseActivity;
import com.zaltavik.shared.mobile.engine.activity.ActivityEx;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CameraSystemImpl implements CameraSystem {
    /**
     * Holds the activity that was current when photo capture started. onEvent makes it the
     * application's current activity again when the photo arrives.
     */
    private BaseActivity currentActivity=null;
    /**
     * Intent extra key and values that CameraControlActivity reads to choose photo or video mode.
     */
    public static String CAMERA_TYPE = "CameraType";
    public static String CAMERA_TYPE_PHOTO = "CameraTypePhoto";
    public static String CAMERA_TYPE_VIDEO = "CameraTypeVideo";

    public CameraManager.PictureGalleryManagerCallback selectCallback;

    private static CameraSystemImpl INSTANCE;
    /**
     * Registering here lets both onEvent methods receive posted events. It happens once, when
     * instance() first creates the object.
     */
    private CameraSystemImpl(){
        EventBus.getDefault().register(this);
    }

    /**
     * Creates the object on first call and returns the same one afterwards, so callbacks stored
     * through one caller are shared by all.
     */
    public static CameraSystemImpl instance() {
        if (INSTANCE == null) {
            INSTANCE = new CameraSystemImpl();
        }
        return INSTANCE;
    }

    @Override
    public void startPhotoCapture(CameraSystemCallback callback) {
        // If canRecord is false, the request is dropped: the callback is not stored and is never
        // called. If permission is missing, checkPermission only asks for it. The callback stays
        // stored, so a later continueWithPhotoCapture call can still deliver to it.
        if (RecordingSystemImpl.getInstance().canRecord()) {
            takePictureCurrentCallback = callback;
            if (checkPermission(ActivityEx.ACCESS_CAMERA_REQUEST_CODE)) {
                continueWithPhotoCapture();
            }
        }
    }

    @Override
    public void startVideoRecord(CameraVideoSystemCallback callback) {
        // Same gating as startPhotoCapture, applied to video.
        if (RecordingSystemImpl.getInstance().canRecord()) {
            recordVideoCurrentCallback = callback;
            if (checkPermission(ActivityEx.ACCESS_CAMERA_REQUEST_CODE)) {
                continueWithVideoRecord();
            }
        }
    }

    private CameraSystemCallback takePictureCurrentCallback;
    private CameraVideoSystemCallback recordVideoCurrentCallback;
    private CameraManager.PictureGalleryManagerCallback pictureGalleryCurrentCallback;
    private CameraManager.VideoGalleryManagerCallback videoGalleryCurrentCallback;
    /**
     * Set by saveVideoFromUri when copying throws. It lets handleVideoSelectedFromGallery skip the
     * not-selected callback, because the error callback has already run.
     */
    private boolean videoCopyFailed;

    /**
     * EventBus matches subscribers by parameter type, so this runs for every PhotoTakenEvent. It
     * is ignored when no capture callback is pending, and the callback is not cleared after use.
     */
    public void onEvent(PhotoTakenEvent event) {
        Log.i("CameraSystemImpl", "event received");
        if (takePictureCurrentCallback != null) {
            OndagoApplication.sharedInstance().setCurrentActivity(currentActivity);
            if (event.getPhoto() != null) {
                Bitmap tmpBitmap = event.getPhoto();
                // Applies the same 1200-pixel cap, e.g. 4000x3000 becomes 1200x900. Bitmaps posted
                // by CameraControlActivity are already capped and pass through unchanged.
                Bitmap finalBitmap = (tmpBitmap.getWidth() > 1200) ? Bitmap.createScaledBitmap(tmpBitmap, 1200, Math.round(tmpBitmap.getHeight() * 1200 / tmpBitmap.getWidth()), false) : tmpBitmap;
                takePictureCurrentCallback.handlePhotoTaken(new GenericBitmapImpl(null, finalBitmap));
            } else {
                takePictureCurrentCallback.handlePhotoTaken(null);
            }
        }
    }

    public void onEvent(VideoRecordEvent event) {
        Log.i("CameraSystemImpl", "event received");
        System.out.println(event.getVideoPath());
        if (recordVideoCurrentCallback != null) {
            // A null or empty path reports to the callback that there is no video.
            if (event.getVideoPath() != null && !event.getVideoPath().isEmpty()) {
                GenericFileImpl file = new GenericFileImpl(new File(event.getVideoPath()));
                recordVideoCurrentCallback.handleVideoRecord(file);
            } else {
                recordVideoCurrentCallback.handleVideoRecord(null);
            }
        }
    }

    /**
     * Saves the current activity before launching so onEvent can restore it. Does nothing when
     * there is no current activity.
     */
    public void continueWithPhotoCapture(){
        currentActivity = OndagoApplication.sharedInstance().getCurrentActivity();
        if (currentActivity != null) {
            Intent intent = new Intent(currentActivity, CameraControlActivity.class);
            intent.putExtra(CAMERA_TYPE, CAMERA_TYPE_PHOTO);
            currentActivity.startActivity(intent);
        }
    }

    /**
     * Unlike photo capture, this does not update currentActivity.
     */
    public void continueWithVideoRecord(){
        BaseActivity activity = OndagoApplication.sharedInstance().getCurrentActivity();
        if (activity != null) {
            Intent intent = new Intent(activity, CameraControlActivity.class);
            intent.putExtra(CAMERA_TYPE, CAMERA_TYPE_VIDEO);
            activity.startActivity(intent);
        }
    }

    /**
     * The picked image is returned to the current activity's onActivityResult under request code
     * SELECT_PHOTO_FROM_LIBRARY.
     */
    public void continueWithSelectPhotoFromGallery(){
        Activity act;
        if (RecordingSystemImpl.getInstance().canRecord()) {

            // Nothing is started when canRecord is false or there is no current activity.
            Intent intentPicture = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            act = OndagoApplication.sharedInstance().getCurrentActivity();
            if (act != null) act.startActivityForResult(intentPicture, ActivityEx.SELECT_PHOTO_FROM_LIBRARY);
        }
    }

    public void continueWithSelectVideoFromGallery(){
        Activity act;
        if (RecordingSystemImpl.getInstance().canRecord()) {

            Intent intentVideo = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
            intentVideo.setType("video/*");
            act = OndagoApplication.sharedInstance().getCurrentActivity();
            if (act != null) act.startActivityForResult(intentVideo, ActivityEx.SELECT_VIDEO_FROM_LIBRARY);
        }
    }

    public void handlePhotoSelectedFromGallery(Uri selectedPicture) {


        // Needs both a callback and a URI. A null URI reports that nothing was selected.
        // Exceptions other than IOException propagate.
        if (pictureGalleryCurrentCallback != null && selectedPicture != null) {
            try {
                Context context = OndagoApplication.sharedInstance().getApplicationContext();
                Bitmap tmpBitmap;
                // On Android O and later the content is copied locally and decoded with sampling
                // and rotation. Otherwise the picture's stream is opened and decoded directly. Only
                // IOException leads to the error callback.
                String realPathNew = getImageFilePath(context, selectedPicture);
                if (realPathNew != null) {
                    tmpBitmap = BitmapUtils.handleSamplingAndRotationBitmap(context, realPathNew);
                } else {
                    try (InputStream imageStream = context.getContentResolver().openInputStream(selectedPicture)) {
                        tmpBitmap = BitmapFactory.decodeStream(imageStream);
                    }
                }
                // Applies the same 1200-pixel cap. A null decode result is still wrapped and
                // handed to the callback.
                Bitmap finalBitmap = (tmpBitmap != null && tmpBitmap.getWidth() > 1200) ? Bitmap.createScaledBitmap(tmpBitmap, 1200, Math.round(tmpBitmap.getHeight() * 1200 / tmpBitmap.getWidth()), false) : tmpBitmap;
                pictureGalleryCurrentCallback.handlePhotoSelected(new GenericBitmapImpl(null, finalBitmap));
            } catch (IOException e) {
                pictureGalleryCurrentCallback.handleErrorWhileSelectingPhoto(new OndagoError("error_selecting_photo", null));
            }
        } else {
            pictureGalleryCurrentCallback.handlePhotoNotSelected();
        }
    }

    public void handleVideoSelectedFromGallery(Uri selectedVideo) {
        // A null URI produces no callback at all. The not-selected callback runs when the copy
        // returned no path without throwing, for example when the resolver gave no stream.
        if (selectedVideo != null) {
            String videoPath = saveVideoFromUri(OndagoApplication.sharedInstance().getApplicationContext(), selectedVideo);
            GenericFileImpl file = videoPath != null ? new GenericFileImpl(new File(videoPath)) : null;
            if (videoGalleryCurrentCallback != null && file != null && file.getPath() != null) {
                videoGalleryCurrentCallback.handleVideoSelected(file);
            } else if (!videoCopyFailed) {
                videoGalleryCurrentCallback.handleVideoNotSelected();
            }
        }
    }
    /**
     * Returns true only when CAMERA is already granted. Otherwise it asks for the permission on
     * the current activity, using the given request id, and returns false so callers do not
     * proceed.
     */
    private boolean checkPermission(int requestId) {
        switch (ContextCompat.checkSelfPermission(OndagoApplication.sharedInstance().getApplicationContext(), Manifest.permission.CAMERA)) {
            case PackageManager.PERMISSION_GRANTED:
                return true;
            default:
                if (OndagoApplication.sharedInstance().getCurrentActivity() != null)
                    ActivityCompat.requestPermissions(OndagoApplication.sharedInstance().getCurrentActivity(), new String[]{Manifest.permission.CAMERA}, requestId);
                return false;
        }
    }
    /**
     * Copies the content into a new video_*.mp4 under files/appData/records, creating the
     * directory if missing, and returns its absolute path. Returns null when the resolver gives no
     * stream or the copy throws. A failure while closing also calls the error callback, but the
     * path is still returned.
     */
    private String saveVideoFromUri(Context context, Uri videoUri) {
        String filePath = null;
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        // Reset on every call so that a failure from an earlier pick does not suppress the
        // not-selected callback.
        videoCopyFailed = false;
        try {

            ContentResolver contentResolver = context.getContentResolver();
            inputStream = contentResolver.openInputStream(videoUri);
            if (inputStream != null) {

                File recordsDir = new File(context.getFilesDir() + "/appData/records/");
                if (!recordsDir.exists()) {
                    recordsDir.mkdirs();
                }

                File videoFile = File.createTempFile("video_", ".mp4", recordsDir);
                outputStream = new FileOutputStream(videoFile);

                byte[] buffer = new byte[4096];
                int bytesRead;

                // read returns -1 at end of stream. Only bytesRead bytes are written because the
                // last chunk is usually shorter than 4096.
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }

                filePath = videoFile.getAbsolutePath();
            }
        } catch (IOException e) {
            e.printStackTrace();
            videoCopyFailed = true;
            videoGalleryCurrentCallback.handleErrorWhileSelectingVideo(new OndagoError("error_selecting_video", null));
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                videoGalleryCurrentCallback.handleErrorWhileSelectingVideo(new OndagoError("error_selecting_video", null));
            }
        }

        return filePath;
    }
    @Override
    public void selectPicture(CameraManager.PictureGalleryManagerCallback callback) {
        // Stored before the permission check, so a later continueWithSelectPhotoFromGallery can
        // report to it.
        pictureGalleryCurrentCallback = callback;
        // Gallery picks also require CAMERA permission and use request code
        // ACCESS_PHOTO_GALLERY_REQUEST_CODE.
        if (checkPermission(ActivityEx.ACCESS_PHOTO_GALLERY_REQUEST_CODE)) {
            continueWithSelectPhotoFromGallery();
        }
    }

    @Override
    public void selectVideo(CameraManager.VideoGalleryManagerCallback callback) {
        videoGalleryCurrentCallback = callback;
        if (checkPermission(ActivityEx.ACCESS_PHOTO_GALLERY_REQUEST_CODE)) {
            // hasGalleryPermission returns true in every case, so only the CAMERA check gates the
            // picker.
            if (hasGalleryPermission()) {
                continueWithSelectVideoFromGallery();
            }
        }
    }

    /**
     * On Android O and later, copies the content to files/<display name>, with the name taken from
     * the first cursor row, and returns that path. Earlier versions always return null. A failed
     * copy also returns null, and a partly written file may remain.
     */
    public String getImageFilePath(Context context, Uri uri) {
        String filePath = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null);
            cursor.moveToFirst();
            String fileName = cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
            cursor.close();
            // Keep only the last path segment so a provider-supplied name cannot leave the files directory
            File output = new File(context.getFilesDir() + "/" + (fileName != null ? new File(fileName).getName() : fileName));
            try (FileOutputStream outputStream = new FileOutputStream(output);
                 InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
                byte[] buffer = new byte[1024];
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
                filePath = output.getPath();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return filePath;
    }

    private boolean hasGalleryPermission() {
        return true;
    }
}
