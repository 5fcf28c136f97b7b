/*
 * Runs one system camera capture, either a photo or a video, and hands the result back through
 * EventBus. onCreate picks the mode from the CAMERA_TYPE extra and starts the camera app with a
 * FileProvider URI that points to a new temp file, whose path is kept in currentFilePath.
 * onActivityResult reads that file. A photo is decoded, narrowed to at most 1200 pixels and posted
 * as a PhotoTakenEvent before the file is deleted. A video posts its path as a VideoRecordEvent.
 * The camera type and currentFilePath survive recreation through the saved instance state.
 */
package com.zaltavik.ondago.engine.camera;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.zaltavik.ondago.OndagoApplication;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.engine.activity.OndagoActivity;
import com.zaltavik.ondago.utils.BitmapUtils;
import com.zaltavik.shared.mobile.engine.activity.ActivityEx;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CameraControlActivity extends OndagoActivity {

    private static final int CAPTURE_PHOTO_REQUEST_CODE = 1;
    private static final int RECORDING_VIDEO_REQUEST_CODE = 2;
    /**
     * Absolute path of the temp file the camera app writes to. It is set only when createImageFile
     * or createVideoFile succeeds and is restored after recreation, because onActivityResult needs
     * it to find the output.
     */
    private String currentFilePath;
    public static final String RETURN_VALUE_PHOTO_BITMAP = "photoBitmap";
    private static final String STATE_CURRENT_FILE_PATH = "currentFilePath";
    /**
     * Only CAMERA_TYPE_VIDEO selects video recording; any other value, null included, selects a
     * photo.
     */
    private String choiceCameraType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_control);
        if (getSupportActionBar() != null) {
           getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        Bundle extras=getIntent().getExtras();
        choiceCameraType=null;
        // Only a fresh start launches the camera; a recreated activity restores its state and
        // returns.
        if (savedInstanceState == null) {
            if(extras==null){
                choiceCameraType = null;
            }
            else{
                choiceCameraType= extras.getString(CameraSystemImpl.CAMERA_TYPE);
            }
        } else {
            // The type was saved with putString, and a String is Serializable, so this cast reads
            // it back.
            choiceCameraType= (String) savedInstanceState.getSerializable(CameraSystemImpl.CAMERA_TYPE);
            currentFilePath = savedInstanceState.getString(STATE_CURRENT_FILE_PATH);
            // The capture was already started before recreation; its result arrives in onActivityResult.
            return;
        }

        // equals runs only after the null check, so a missing extra falls through to photo
        // capture.
        if (choiceCameraType!=null&&choiceCameraType.equals(CameraSystemImpl.CAMERA_TYPE_VIDEO)) {
            dispatchRecordVideoIntent();
        } else {
            dispatchTakePictureIntent();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both values are saved so that the recreated activity can still find the file written by
        // the camera app.
        outState.putString(CameraSystemImpl.CAMERA_TYPE, choiceCameraType);
        outState.putString(STATE_CURRENT_FILE_PATH, currentFilePath);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code ties each result back to the dispatch method that started the capture.
        if (requestCode == CAPTURE_PHOTO_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                Bitmap tmpBitmap = null;
                try {
                    // If the helper throws IOException, the file is decoded again without sampling
                    // or rotation. decodeFile may return null, and that null is passed on.
                    tmpBitmap = BitmapUtils.handleSamplingAndRotationBitmap(this, currentFilePath);
                } catch (IOException e) {
                    tmpBitmap = BitmapFactory.decodeFile(currentFilePath);
                }
                // Width is capped at 1200 while keeping the aspect ratio. For example, 3000x2000
                // gives 1200 x (2000*1200/3000) = 1200x800. Narrower bitmaps and null pass
                // unchanged.
                final Bitmap finalBitmap = (tmpBitmap != null && tmpBitmap.getWidth() > 1200) ? Bitmap.createScaledBitmap(tmpBitmap, 1200, Math.round(tmpBitmap.getHeight() * 1200 / tmpBitmap.getWidth()), false) : tmpBitmap;
                // Posting, deleting the temp file and finishing all happen in the runnable given
                // to executeOnMainThread. The file is deleted only after the event carrying the
                // decoded bitmap has been posted.
                ondagoEngine().asyncManager().executeOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        EventBus.getDefault().post(new PhotoTakenEvent(finalBitmap));
                        ondagoEngine().fileManager().deleteFile(currentFilePath);
                        finish();
                    }
                });

            } else {
                // A cancelled or failed photo still posts an event with a null bitmap, so a
                // pending callback is told.
                EventBus.getDefault().post(new PhotoTakenEvent(null));
            }
        }
        else if (requestCode == RECORDING_VIDEO_REQUEST_CODE) {
            // Only RESULT_OK posts a video event; any other result posts nothing. The recording
            // stays at currentFilePath.
            if (resultCode == RESULT_OK) {
                System.out.println("currentFilePath-----"+currentFilePath);
                EventBus.getDefault().post(new VideoRecordEvent(currentFilePath));
            }
        }
        // Closes the activity for every result, unknown request codes included.
        finish();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_camera_control, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow enabled in onCreate closes the activity without posting any event.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Creates the output file, exposes it through the provider authority built from the package
     * name plus ".fileprovider", and starts the camera app for a result. If no file was created,
     * nothing is started and the activity stays open. A SecurityException while creating the file
     * asks for storage permission with code 22; one from the rest of the method asks for CAMERA on
     * the application's current activity.
     */
    private void dispatchTakePictureIntent() {
        try {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                ex.printStackTrace();
            } catch (SecurityException ex) {
                if(OndagoApplication.sharedInstance().getCurrentActivity()!=null) ActivityCompat.requestPermissions(OndagoApplication.sharedInstance().getCurrentActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 22);
            }

            if (photoFile != null) {
                Uri photoURI = FileProvider.getUriForFile(this,
                        this.getApplicationContext().getPackageName() + ".fileprovider",
                        photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, CAPTURE_PHOTO_REQUEST_CODE);
            }
        } catch (SecurityException ex) {
            if (OndagoApplication.sharedInstance().getCurrentActivity() != null)
                ActivityCompat.requestPermissions(OndagoApplication.sharedInstance().getCurrentActivity(), new String[]{Manifest.permission.CAMERA}, ActivityEx.ACCESS_CAMERA_REQUEST_CODE);
        }
    }

    /**
     * Same flow as dispatchTakePictureIntent, but uses ACTION_VIDEO_CAPTURE, a video file and
     * RECORDING_VIDEO_REQUEST_CODE.
     */
    private void dispatchRecordVideoIntent() {
        try {
            Intent recordVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            File videoFile = null;
            Uri videoURI;
            try {
                videoFile = createVideoFile();
            } catch (IOException ex) {
                ex.printStackTrace();
            } catch (SecurityException ex) {
                if(OndagoApplication.sharedInstance().getCurrentActivity()!=null) ActivityCompat.requestPermissions(OndagoApplication.sharedInstance().getCurrentActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 22);
            }

            if (videoFile != null) {

                videoURI = FileProvider.getUriForFile(this,
                        this.getApplicationContext().getPackageName() + ".fileprovider",
                        videoFile);

                recordVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, videoURI);
                startActivityForResult(recordVideoIntent, RECORDING_VIDEO_REQUEST_CODE);
            }
        } catch (SecurityException ex) {
            if (OndagoApplication.sharedInstance().getCurrentActivity() != null)
                ActivityCompat.requestPermissions(OndagoApplication.sharedInstance().getCurrentActivity(), new String[]{Manifest.permission.CAMERA}, ActivityEx.ACCESS_CAMERA_REQUEST_CODE);
        }
    }


    /**
     * Names the file "JPEG_" plus a yyyyMMdd_HHmmss stamp. createTempFile adds a unique part, so
     * two calls in the same second still get different files. The file goes in the app-specific
     * external Pictures directory. Any exception returns null instead of propagating, and
     * currentFilePath is set only on success.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        try {
            File image = File.createTempFile(
                    imageFileName,  /* prefix */
                    ".jpg",         /* suffix */
                    getExternalFilesDir(Environment.DIRECTORY_PICTURES)      /* directory */
            );

            currentFilePath = image.getAbsolutePath();
            return image;
        }
        catch (Exception ex){
            return null;
        }
    }

    /**
     * Same as createImageFile but with a "VID_" prefix, an .mp4 suffix and the internal
     * appData/records directory. Any failure returns null.
     */
    private File createVideoFile() throws IOException {
        // Create a video file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String videoFileName = "VID_" + timeStamp + "_";
        try {
            File video = File.createTempFile(
                    videoFileName,
                    ".mp4",
                    new File(getFilesDir() + "/appData/records/")
            );
            currentFilePath = video.getAbsolutePath();
            return video;
        } catch (Exception ex) {
            return null;
        }
    }
}
