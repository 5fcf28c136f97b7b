/*
 * Keeps an image gallery row in step with the media stored under a Firebase document path that the
 * delegate supplies, using MediaService to load, add and remove photos. loadPhotos rebuilds the
 * row from the downloaded Media, saveAddedPhoto uploads a bitmap and appends it, and removePhoto
 * deletes by row position. The medias list and the row share indexes, so row position N is meant
 * to be medias.get(N). Each operation changes both only inside its service callback. Service
 * failures, apart from a missing file on removal, end in an OK alert built from
 * PhotoControllerHelperResources strings.
 */
package com.raldelio.ondagocommon.application.helper;

import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.camera.CameraManager;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.model.Media;
import com.raldelio.ondagocommon.network.NetworkManager;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.service.MediaService;
import com.raldelio.ondagocommon.ui.alert.AlertManager;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLImageGalleryRow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaServicePhotoControllerHelper extends BasePhotoControllerHelper {
  private final MediaService mediaService;
  private final AlertManager alertManager;
  private final ResourceManager resourceManager;
  private final NetworkManager networkManager;
  private final String ownerUserId;
  private final VSLImageGalleryRow vslImageGalleryRow;
  private final MediaPhotoControllerHelperDelegate delegate;

  /**
   * Holds, in row order, only the Media whose images are in the gallery row. loadPhotos replaces
   * the whole list, and the save and remove callbacks change it in place.
   */
  private List<Media> medias = new ArrayList<>();
  /**
   * Maps every downloaded Media to its bitmap, including Media whose bitmap is null. loadPhotos
   * never clears it, so entries from earlier loads remain.
   */
  private Map<Media, GenericBitmap> photoForMedias = new HashMap<>();

  public MediaServicePhotoControllerHelper(MediaService mediaService,
                                           CameraManager cameraManager,
                                           AlertManager alertManager,
                                           ResourceManager resourceManager,
                                           NetworkManager networkManager,
                                           String ownerUserId,
                                           VSLImageGalleryRow vslImageGalleryRow,
                                           MediaPhotoControllerHelperDelegate delegate,
                                           GenericBitmapFactory genericBitmapFactory,
                                           AsyncManager asyncManager) {
    // The same alert manager, resource manager and row are also kept in this class's own fields,
    // and the callbacks below read those fields.
    super(resourceManager, alertManager, cameraManager, vslImageGalleryRow,
        genericBitmapFactory, asyncManager);
    this.mediaService = mediaService;
    this.alertManager = alertManager;
    this.resourceManager = resourceManager;
    this.networkManager = networkManager;
    this.ownerUserId = ownerUserId;
    this.vslImageGalleryRow = vslImageGalleryRow;
    this.delegate = delegate;
  }

  /**
   * Returns the field itself rather than a copy, so callers see later additions and removals and
   * can change the list.
   */
  public List<Media> getMedias() {
    return medias;
  }

  /**
   * Returns null for a Media that was never loaded, or whose downloaded bitmap was null.
   */
  public GenericBitmap getPhotoForMedia(Media media) {
    return this.photoForMedias.get(media);
  }

  @Override
  public void loadPhotos() {
    // The list is emptied before the request goes out, so until the callback runs removePhoto
    // finds no media for any non-negative position.
    this.medias = new ArrayList<>();
    if (delegate != null && vslImageGalleryRow != null) {
      final String firebaseMediaPath = delegate.getFirebaseMediaPath();
      // With a null path no request is made and no alert is shown, and medias stays empty.
      if (firebaseMediaPath != null) {
        mediaService.loadMediaForFirebaseDocument(firebaseMediaPath, new MediaService.MediaDownloadCallback() {
          @Override
          public void handleSuccess(List<Media> medias) {
            // A null or empty result leaves the row untouched. For example, with three downloads
            // where the second has a null bitmap, the row shows two images, medias becomes [first,
            // third], photoForMedias gains three entries, and row index 1 maps to the third Media.
            if (medias != null && medias.size() > 0) {
              // The row is cleared only when there is something to rebuild it from. Clearing it
              // first keeps row indexes starting at zero, in step with shownMedias.
              vslImageGalleryRow.removeAllImages();

              GenericBitmap bitmapForMedia = null;
              List<Media> shownMedias = new ArrayList<>();
              for (Media media: medias) {
                bitmapForMedia = media.getBitmap();
                photoForMedias.put(media, bitmapForMedia);
                if (bitmapForMedia != null) {
                  vslImageGalleryRow.addImage(bitmapForMedia);
                  shownMedias.add(media);
                }
              }

              // This is assigned after the row is rebuilt and holds only the Media shown in the row.
              MediaServicePhotoControllerHelper.this.medias = shownMedias;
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
      // Reached when the delegate or the row is null, before any request is made.
      alertManager.showAlertWithOKButton(
          resourceManager.getString(PhotoControllerHelperResources.ERROR_HAS_OCCURRED),
          resourceManager.getString(PhotoControllerHelperResources.ERROR_LOADING_PHOTOS),
          null);
    }
  }

  @Override
  protected void saveAddedPhoto(final GenericBitmap photo) {
    if (delegate != null) {
      final String firebaseMediaPath = delegate.getFirebaseMediaPath();
      if (firebaseMediaPath != null) {
        if (vslImageGalleryRow != null) {
          // Progress starts at zero before the upload. handleProgress moves it, and both success
          // and failure hide it.
          vslImageGalleryRow.showProgress(0.0);
        }
        mediaService.addImageToFirebaseDocument(
            firebaseMediaPath,
            photo,
            ownerUserId,
            new MediaService.MediaSavedCallback() {

              @Override
              public void handleSuccess(Media media) {
                // The Media is appended at the end, which matches addImage appending the bitmap,
                // so list and row indexes stay aligned.
                MediaServicePhotoControllerHelper.this.medias.add(media);
                if (vslImageGalleryRow != null) {
                  vslImageGalleryRow.addImage(photo);
                  // Selects the image just added, which is the last one, at index count minus one.
                  vslImageGalleryRow.selectImage(vslImageGalleryRow.getImageCount() - 1);
                  vslImageGalleryRow.hideProgress();
                  // After a successful save, a network check runs. Any quality other than GOOD, or
                  // a failed check, shows the notice that the photo is kept on the device and sent
                  // later.
                  networkManager.checkNetworkQuality(NetworkManager.TYPICAL_GOOD_QUALITY_PING_REQUEST_TIMEOUT_DELAY, new NetworkManager.NetworkQualityCallback() {
                    @Override
                    public void handleSuccess(NetworkManager.NetworkConnectionQuality networkConnectionQuality) {
                      if (!NetworkManager.NetworkConnectionQuality.GOOD.equals(networkConnectionQuality)) {
                        alertManager.showAlertWithOKButton(
                            resourceManager.getString(PhotoControllerHelperResources.PHOTO_SAVED_LOCALLY_TITLE),
                            resourceManager.getString(PhotoControllerHelperResources.PHOTO_SAVED_LOCALLY_MESSAGE),
                            null);
                      }
                    }

                    @Override
                    public void handleFailure(OndagoError ondagoError) {
                      alertManager.showAlertWithOKButton(
                          resourceManager.getString(PhotoControllerHelperResources.PHOTO_SAVED_LOCALLY_TITLE),
                          resourceManager.getString(PhotoControllerHelperResources.PHOTO_SAVED_LOCALLY_MESSAGE),
                          null);
                    }
                  });
                }
              }

              @Override
              public void handleProgress(double percentageCompleted) {
                if (vslImageGalleryRow != null) {
                  vslImageGalleryRow.showProgress(percentageCompleted);
                }
              }

              // On failure medias and the row are left unchanged, and only the progress indicator
              // is removed.
              @Override
              public void handleFailure(OndagoError ondagoError) {
                if (vslImageGalleryRow != null) {
                  vslImageGalleryRow.hideProgress();
                }

                alertManager.showAlertWithOKButton(
                    resourceManager.getString(PhotoControllerHelperResources.ERROR_HAS_OCCURRED),
                    resourceManager.getString(PhotoControllerHelperResources.ERROR_ADDING_PHOTO),
                    null);
              }
            });
      } else {
        // A null path means no upload and no progress indicator, only the error alert.
        alertManager.showAlertWithOKButton(
            resourceManager.getString(PhotoControllerHelperResources.ERROR_HAS_OCCURRED),
            resourceManager.getString(PhotoControllerHelperResources.ERROR_ADDING_PHOTO),
            null);
      }
    } else {
      alertManager.showAlertWithOKButton(
          resourceManager.getString(PhotoControllerHelperResources.ERROR_HAS_OCCURRED),
          resourceManager.getString(PhotoControllerHelperResources.ERROR_ADDING_PHOTO),
          null);
    }
  }

  @Override
  protected void removePhoto(final int position) {
    // With no row nothing happens at all, not even an alert.
    if (vslImageGalleryRow != null) {
      // A position with no matching Media is ignored silently, and no progress is shown.
      if (position < medias.size()) {
        Media media = medias.get(position);
        if (vslImageGalleryRow != null) {
          vslImageGalleryRow.showProgress(0.0);
        }
        if (delegate != null) {
          final String firebaseMediaPath = delegate.getFirebaseMediaPath();
          if (firebaseMediaPath != null) {
            mediaService.removeMediaFromFirebaseDocument(
                firebaseMediaPath,
                media.getId(),
                new MediaService.MediaRemovedCallback() {

                  @Override
                  public void handleSuccess() {
                    // Uses the position captured when the request started, and removes that same
                    // index from both the list and the row.
                    medias.remove(position);
                    if (vslImageGalleryRow != null) {
                      vslImageGalleryRow.hideProgress();
                      vslImageGalleryRow.removeImage(position);
                    }
                  }

                  @Override
                  public void handleFailure(OndagoError ondagoError) {
                    if (vslImageGalleryRow != null) {
                      vslImageGalleryRow.hideProgress();
                    }

                    // A missing file is treated as already removed.
                    if ("firebase_file_not_found".equals(ondagoError.getCode())) {
                      // The size is checked again because medias may have been replaced by a
                      // reload while the request was running.
                      if (position < medias.size()) {
                        medias.remove(position);
                      }
                      if (vslImageGalleryRow != null) {
                        vslImageGalleryRow.removeImage(position);
                      }
                    } else {
                      alertManager.showAlertWithOKButton(
                          resourceManager.getString(PhotoControllerHelperResources.ERROR_HAS_OCCURRED),
                          resourceManager.getString(PhotoControllerHelperResources.ERROR_REMOVING_PHOTO),
                          null);
                    }
                  }
                });
          } else {
            // Hides the progress shown above, since no request was sent.
            vslImageGalleryRow.hideProgress();
            alertManager.showAlertWithOKButton(
                resourceManager.getString(PhotoControllerHelperResources.ERROR_HAS_OCCURRED),
                resourceManager.getString(PhotoControllerHelperResources.ERROR_REMOVING_PHOTO),
                null);
          }
        } else {
          vslImageGalleryRow.hideProgress();
          alertManager.showAlertWithOKButton(
              resourceManager.getString(PhotoControllerHelperResources.ERROR_HAS_OCCURRED),
              resourceManager.getString(PhotoControllerHelperResources.ERROR_REMOVING_PHOTO),
              null);
        }
      }
    }
  }

  /**
   * Supplies the document path. Each operation asks for it again rather than caching it, so it may
   * change between calls.
   */
  public interface MediaPhotoControllerHelperDelegate {
    String getFirebaseMediaPath();
  }
}
