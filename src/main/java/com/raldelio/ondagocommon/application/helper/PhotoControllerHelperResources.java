/*
 * Holds the English and French texts that the helpers pass to ResourceManager.getString for dialog
 * titles, button labels and error messages. Each TextResource takes alternating language-code and
 * text arguments, and the three size entries also take a leading id string. The video helper reads
 * the loading-error texts from here, while its save texts come from
 * VideoControllerHelperResources.
 */
package com.raldelio.ondagocommon.application.helper;

import com.raldelio.ondagocommon.resource.TextResource;

public class PhotoControllerHelperResources {
  /**
   * Each size id is a separate constant that is also passed as the first argument of its
   * TextResource, so code can refer to the size by id and both places share one value.
   */
  public static final String SMALL_SIZE_ID = "300";
  public static final TextResource SMALL_SIZE = new TextResource(SMALL_SIZE_ID, "en", "SMALL", "fr", "PETIT");
  /**
   * The heading shown above the three size choices. It has no id.
   */
  public static final TextResource SCALING_THE_IMAGE_SIZE_TITLE = new TextResource("en", "You can resize the image to any of the sizes below : ", "fr", "Vous pouvez redimensionner l'image à l'une des tailles ci-dessous : ");
  public static final String MEDIUM_SIZE_ID = "600";
  public static final TextResource MEDIUM_SIZE = new TextResource(MEDIUM_SIZE_ID, "en", "MEDIUM", "fr", "MOYEN");
  public static final String LARGE_SIZE_ID = "1200";
  public static final TextResource LARGE_SIZE = new TextResource(LARGE_SIZE_ID, "en", "LARGE", "fr", "GRAND");


  /**
   * The texts for the dialog that chooses between taking a picture and picking one from the
   * gallery.
   */
  public static final TextResource CHOOSE_PHOTO_TITLE = new TextResource("en","Select photo source", "fr","Source de la photo");
  public static final TextResource CHANGE_PICTURE_MESSAGE = new TextResource("en","Do you want to take a picture or select one from your Gallery?", "fr","Voulez-vous prendre une photo ou en sélectionner une de votre bibliothèque ?");
  public static final TextResource TAKE_PHOTO = new TextResource("en","Take a picture", "fr","Prendre une photo");
  public static final TextResource USE_GALLERY_PICTURE = new TextResource("en","Select a picture", "fr","Sélectionner une photo");
  public static final TextResource CANCEL = new TextResource("en","Cancel", "fr","Annuler");

  /**
   * The confirmation texts shown before a photo is deleted.
   */
  public static final TextResource DELETE_PHOTO_CONFIRM_TITLE = new TextResource("en","Delete this photo?", "fr","Supprimer cette photo ?");
  public static final TextResource DELETE_PHOTO_CONFIRM_MESSAGE = new TextResource("en","Are you sure you want to delete this photo?", "fr","Voulez-vous vraiment supprimer cette photo ?");

  /**
   * The video delete confirmation lives here, although the video save and error texts live in
   * VideoControllerHelperResources.
   */
  public static final TextResource DELETE_VIDEO_CONFIRM_TITLE = new TextResource("en","Delete this video?", "fr","Supprimer cette vidéo ?");
  public static final TextResource DELETE_VIDEO_CONFIRM_MESSAGE = new TextResource("en","Are you sure you want to delete this video?", "fr","Voulez-vous vraiment supprimer cette vidéo ?");


  /**
   * saveAddedPhoto shows this pair after a save when the network check returns anything other than
   * GOOD, or when the check fails.
   */
  public static final TextResource PHOTO_SAVED_LOCALLY_TITLE = new TextResource("en","Photo saved.", "fr","La photo a été sauvegardée.");
  public static final TextResource PHOTO_SAVED_LOCALLY_MESSAGE = new TextResource("en",
      "Photo has been saved on your device. It will be transfered when a network connection is detected.",
      "fr","La photo a été sauvegardée sur votre appareil. Elle sera transférée lorsqu'une connexion réseau sera détectée.");

  /**
   * The common title paired with each error message below. The video helper also uses it when a
   * load fails.
   */
  public static final TextResource ERROR_HAS_OCCURRED = new TextResource("en", "An error has occurred.", "fr", "Une erreur est survenue.");
  /**
   * Shown when a load request fails, and when the delegate or gallery row is missing at load time.
   */
  public static final TextResource ERROR_LOADING_PHOTOS = new TextResource("en",
      "An error has occurred while loading photos. Please first check your network connection and try again. Contact technical support if the problem persists.",
      "fr",
      "Une erreur est survenue lors du chargement des photos. Veuillez vérifier votre connextion réseau et essayer à nouveau. Contactez le support technique si le problème persiste.");
  /**
   * Shown when an upload fails, and when the delegate or its path is null at save time.
   */
  public static final TextResource ERROR_ADDING_PHOTO = new TextResource("en",
      "An error has occurred while adding the photo. Please first check your network connection and try again. Contact technical support if the problem persists.",
      "fr",
      "Une erreur est survenue lors de l'ajout de la photo. Veuillez vérifier votre connextion réseau et essayer à nouveau. Contactez le support technique si le problème persiste.");
  /**
   * Not shown for the firebase_file_not_found error code, which removePhoto handles as a
   * successful removal.
   */
  public static final TextResource ERROR_REMOVING_PHOTO = new TextResource("en",
      "An error has occurred while removing the photo. Please first check your network connection and try again.",
      "fr",
      "Une erreur est survenue lors de la suppression de la photo. Veuillez vérifier votre connextion réseau et essayer à nouveau.");

}
