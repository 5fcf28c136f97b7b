/*
 * Ties a video record gallery row to the media stored under the delegate's Firebase document path,
 * using MediaService. loadVideos downloads the Media, records each one's video path in
 * videoForMedias and then replaces medias, but it adds nothing to the row. saveAddedVideo uploads
 * a recorded file by its path, appends the new Media and the file to the row, and reports progress
 * and failures in the same way as MediaServicePhotoControllerHelper. Load errors reuse the photo
 * strings, while save messages come from VideoControllerHelperResources.
 */
package com.raldelio.ondagocommon.application.helper;

import com.raldelio.ondagocommon.camera.CameraManager;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.file.GenericFile;
import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.model.Media;
import com.raldelio.ondagocommon.network.NetworkManager;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.service.MediaService;
import com.raldelio.ondagocommon.ui.alert.AlertManager;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLVideoRecordGalleryRow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaServiceVideoRecordControllerHelper extends BaseVideoRecordControllerHelper {
  private final MediaService mediaService;
  private final AlertManager alertManager;
  private final ResourceManager resourceManager;
  private final NetworkManager networkManager;
  private final String ownerUserId;
  private final VSLVideoRecordGalleryRow vslVideoRecordGalleryRow;
  private final MediaVideoRecordControllerHelperDelegate delegate;

  /**
   * After a load this holds exactly the list the service returned. Each successful save appends to
   * it.
   */
  private List<Media> medias = new ArrayList<>();
  private Map<Media, GenericBitmap> photoForMedias = new HashMap<>();
  /**
   * Maps each downloaded Media to its video path, which may be null. It is never cleared, so
   * entries from earlier loads remain.
   */
  private Map<Media, String> videoForMedias = new HashMap<>();

  public MediaServiceVideoRecordControllerHelper(MediaService mediaService,
                                                 CameraManager cameraManager,
                                                 AlertManager alertManager,
                                                 ResourceManager resourceManager,
                                                 NetworkManager networkManager,
                                                 String ownerUserId,
                                                 VSLVideoRecordGalleryRow vslVideoRecordGalleryRow,
                                                 MediaVideoRecordControllerHelperDelegate delegate) {
    super(resourceManager, alertManager, cameraManager, vslVideoRecordGalleryRow);
    this.mediaService = mediaService;
    this.alertManager = alertManager;
    this.resourceManager = resourceManager;
    this.networkManager = networkManager;
    this.ownerUserId = ownerUserId;
    this.vslVideoRecordGalleryRow = vslVideoRecordGalleryRow;
    this.delegate = delegate;
  }

  /**
   * Returns the live field rather than a copy.
   */
  public List<Media> getMedias() {
    return medias;
  }

  public GenericBitmap getPhotoForMedia(Media media) {
    return this.photoForMedias.get(media);
  }

  @Override
  protected void removeVideo() {

  }

  @Override
  public void loadVideos() {
    // Emptied before the request, so it stays empty if the path is null or the download fails.
    this.medias = new ArrayList<>();
    if (delegate != null && vslVideoRecordGalleryRow != null) {
      final String firebaseMediaPath = delegate.getFirebaseMediaPath();
      // A null path makes no request and shows no alert.
      if (firebaseMediaPath != null) {
        mediaService.loadMediaForFirebaseDocument(firebaseMediaPath, new MediaService.MediaDownloadCallback() {
          @Override
          public void handleSuccess(List<Media> medias) {
            // A null or empty result leaves medias as the empty list set above.
            if (medias != null && medias.size() > 0) {
              for (Media media: medias) {
                videoForMedias.put(media, media.getVideoPath());
                media.getVideoPath();
              }

              // Keeps the service's own list, so every downloaded Media is included, with or
              // without a video path.
              MediaServiceVideoRecordControllerHelper.this.medias = medias;
            }
          }

          @Override
          public void handleFailure(OndagoError ondagoError) {
            alertManager.showAlertWithOKButton(
                resourceManager.getString(PhotoControllerHelperResources.ERROR_HAS_OCCURRED),
                resourceManager.getString(PhotoControllerHelperResources.ERROR_LOADING_PHOTOS),
                null);
          }
        });
      }
    } else {
      alertManager.showAlertWithOKButton(
          resourceManager.getString(PhotoControllerHelperResources.ERROR_HAS_OCCURRED),
          resourceManager.getString(PhotoControllerHelperResources.ERROR_LOADING_PHOTOS),
          null);
    }
  }

  @Override
  protected void saveAddedVideo(final GenericFile videoFile) {
    if (delegate != null) {
      final String firebaseMediaPath = delegate.getFirebaseMediaPath();
      if (firebaseMediaPath != null) {
        if (vslVideoRecordGalleryRow != null) {
          // Progress starts at zero. handleProgress moves it, and success and failure hide it.
          vslVideoRecordGalleryRow.showProgress(0.0);
        }
        mediaService.addVideoToFirebaseDocument(
            firebaseMediaPath,
            videoFile.getPath(),
            ownerUserId,
            new MediaService.MediaSavedCallback() {

              @Override
              public void handleSuccess(Media media) {
                // The Media is appended at the end, matching addVideo appending to the row. Unlike
                // the photo helper, no item is selected afterwards.
                MediaServiceVideoRecordControllerHelper.this.medias.add(media);
                if (vslVideoRecordGalleryRow != null) {
                  vslVideoRecordGalleryRow.addVideo(videoFile);
                  vslVideoRecordGalleryRow.hideProgress();
                  // A quality other than GOOD, or a failed check, shows the notice that the video
                  // is kept on the device.
                  networkManager.checkNetworkQuality(NetworkManager.TYPICAL_GOOD_QUALITY_PING_REQUEST_TIMEOUT_DELAY, new NetworkManager.NetworkQualityCallback() {
                    @Override
                    public void handleSuccess(NetworkManager.NetworkConnectionQuality networkConnectionQuality) {
                      if (!NetworkManager.NetworkConnectionQuality.GOOD.equals(networkConnectionQuality)) {
                        alertManager.showAlertWithOKButton(
                            resourceManager.getString(VideoControllerHelperResources.VIDEO_SAVED_LOCALLY_TITLE),
                            resourceManager.getString(VideoControllerHelperResources.VIDEO_SAVED_LOCALLY_MESSAGE),
                            null);
                      }
                    }

                    @Override
                    public void handleFailure(OndagoError ondagoError) {
                      alertManager.showAlertWithOKButton(
                          resourceManager.getString(VideoControllerHelperResources.VIDEO_SAVED_LOCALLY_TITLE),
                          resourceManager.getString(VideoControllerHelperResources.VIDEO_SAVED_LOCALLY_MESSAGE),
                          null);
                    }
                  });
                }
              }

              @Override
              public void handleProgress(double percentageCompleted) {
                if (vslVideoRecordGalleryRow != null) {
                  vslVideoRecordGalleryRow.showProgress(percentageCompleted);
                }
              }

              // On failure medias and the row are unchanged, and only the progress indicator is
              // removed.
              @Override
              public void handleFailure(OndagoError ondagoError) {
                if (vslVideoRecordGalleryRow != null) {
                  vslVideoRecordGalleryRow.hideProgress();
                }

                alertManager.showAlertWithOKButton(
                    resourceManager.getString(VideoControllerHelperResources.ERROR_HAS_OCCURRED),
                    resourceManager.getString(VideoControllerHelperResources.ERROR_ADDING_VIDEO),
                    null);
              }
            });
      } else {
        // A null path means no upload and no progress indicator is shown.
        alertManager.showAlertWithOKButton(
            resourceManager.getString(VideoControllerHelperResources.ERROR_HAS_OCCURRED),
            resourceManager.getString(VideoControllerHelperResources.ERROR_ADDING_VIDEO),
            null);
      }
    } else {
      // Reached when the delegate is null.
      alertManager.showAlertWithOKButton(
          resourceManager.getString(VideoControllerHelperResources.ERROR_HAS_OCCURRED),
          resourceManager.getString(VideoControllerHelperResources.ERROR_ADDING_VIDEO),
          null);
    }
  }

  /**
   * Supplies the document path. Both loadVideos and saveAddedVideo read it again on each call.
   */
  public interface MediaVideoRecordControllerHelperDelegate {
    String getFirebaseMediaPath();
  }
}
