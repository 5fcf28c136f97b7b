/*
 * Manages image and video attachments stored under a Firestore document's "media" subcollection,
 * with the binary content kept at a matching storage path. Loading converts the subcollection's
 * documents into Media objects and points each one at its stored content. Adding uploads the bytes
 * first and writes the metadata document only after that; removing deletes the stored file first
 * and the metadata document only after that. Each operation drops one leading slash from the
 * document path to build the storage path, while Firestore calls keep the path as given. Results
 * and errors reach the caller only through the callback interfaces declared here.
 */
package com.raldelio.ondagocommon.service;

import com.raldelio.ondagocommon.Environment;
import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.database.firebase.FirebaseManager;
import com.raldelio.ondagocommon.datasource.converter.V2.V2MediaConverter;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.model.Media;
import com.raldelio.ondagocommon.network.NetworkManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

public class MediaService extends BaseOndagoAPIService {
    /**
     * Receives the whole list of Media read from a document's media subcollection, or the error
     * that stopped the read.
     */
    public interface MediaDownloadCallback {
        void handleSuccess(List<Media> media);
        void handleFailure(OndagoError ondagoError);
    }

    /**
     * Receives the saved Media once both the upload and the metadata write succeed; the add
     * methods here never call handleProgress.
     */
    public interface MediaSavedCallback {
        void handleSuccess(Media media);
        void handleFailure(OndagoError ondagoError);
        void handleProgress(double progress);
    }

    /**
     * Receives success only after both the stored file and its metadata document are deleted.
     */
    public interface MediaRemovedCallback {
        void handleSuccess();
        void handleFailure(OndagoError ondagoError);
    }

    // ------------------------------------------------------------------
    // private
    // ------------------------------------------------------------------

    private GenericBitmapFactory bitmapFactory;
    /**
     * Converts in both directions: a JSONList into a List of Media when loading, and a single
     * Media into a JSONMap when saving.
     */
    private final V2MediaConverter mediaConverter;

    // ------------------------------------------------------------------
    // constructor
    // ------------------------------------------------------------------

    public MediaService(NetworkManager networkManager,
                        Environment environment,
                        FirebaseManager firebaseManager,
                        AsyncManager asyncManager,
                        GenericBitmapFactory bitmapFactory,
                        ApplicationConfiguration applicationConfiguration) {

        super(networkManager, environment, firebaseManager, asyncManager, applicationConfiguration);

        this.bitmapFactory = bitmapFactory;
        this.mediaConverter = new V2MediaConverter();
    }

    // ------------------------------------------------------------------
    // public
    // ------------------------------------------------------------------

    public void loadMediaForFirebaseDocument(String documentPath,
                                             final MediaDownloadCallback callback) {

        // A null path reports "missing_document_path" and performs no read.
        if (documentPath != null) {

            // Reads every document under "<documentPath>/media"; any leading slash is kept for
            // Firestore and is stripped below only for storage references.
            getCollectionFromFirestore(documentPath + "/media", new ReadCallback<JSONList>() {
                public void handleSuccess(JSONList docs) {

                    List<Media> results = mediaConverter.convert(docs);

                    String path;
                    // Storage references must not start with a slash, so one leading slash is
                    // dropped: "/trips/42" becomes "trips/42", while "trips/42" is used unchanged.
                    if (documentPath.startsWith("/")) {
                        path = documentPath.substring(1);
                    } else {
                        path = documentPath;
                    }

                    for (Media m : results) {
                        // Each item's storage reference is built from its own id, e.g.
                        // "trips/42/media/abc" for id "abc", which matches the path the add
                        // methods upload to.
                        String refPath = new StringBuilder()
                                .append(path)
                                .append("/media/")
                                .append(m.getId())
                                .toString();
                        if (m.getType().equals(Media.Type.IMAGE)) {
                            GenericBitmap b = bitmapFactory.createFromUrl("f_storage://" + refPath, 0, 0, false, true, null);
                            m.setBitmap(b);
                        } else if (m.getType().equals(Media.Type.VIDEO)) {
                            // Videos record only the bare storage reference, without the prefix;
                            // items of any other type are returned with neither a bitmap nor a
                            // video path.
                            m.setVideoPath(refPath);
                        }
                    }

                    // The list is handed back after every item is processed, including types left
                    // untouched, so it holds exactly what the converter produced.
                    callback.handleSuccess(results);

                }

                public void handleFailure(OndagoError error) {
                    callback.handleFailure(error);
                }
            });
        } else {
            if (callback != null) {
                callback.handleFailure(new OndagoError("missing_document_path", null));
            }
        }

    }

    public void addImageToFirebaseDocument(final String documentPath,
                                           GenericBitmap image,
                                           String ownerUserId,
                                           final MediaSavedCallback callback) {

        // The checks run in order, so a null path is reported even when the image is also null,
        // and neither failure starts an upload.
        if (documentPath == null) {

            if (callback != null) {
                callback.handleFailure(new OndagoError("missing_document_path", null));
            }

        } else if (image == null) {

            if (callback != null) {
                callback.handleFailure(new OndagoError("missing_image", null));
            }

        } else {

            // One random UUID serves as id, file name and last path segment, so the stored file
            // and its metadata document share a key and removeMediaFromFirebaseDocument can find
            // both from the id alone.
            final String mediaId = UUID.randomUUID().toString();

            String path;
            if (documentPath.startsWith("/")) {
                path = documentPath.substring(1);
            } else {
                path = documentPath;
            }

            // For "/trips/42" and id "abc" this yields "trips/42/media/abc"; the Firestore write
            // below uses "/trips/42/media/abc" instead.
            final String refPath = new StringBuilder()
                    .append(path)
                    .append("/media/").append(mediaId)
                    .toString();

            image.toByteArray();

            // The metadata is built before the upload so the same object can be returned to the
            // caller on success; the owner id is set only when one is given.
            final Media media = new Media();
            media.setId(mediaId);
            media.setFilename(mediaId);
            media.setType(Media.Type.IMAGE);
            if (ownerUserId != null) {
                media.setOwnerUserId(ownerUserId);
            }

            // The JSON is converted once here and captured by the callbacks, so what is written
            // matches the Media that is returned.
            final JSONMap json = mediaConverter.convert(media);

            // The upload comes first, and the metadata document is written only when the upload
            // succeeds, so a failed upload adds no entry to the media subcollection.
            uploadBitmap(refPath, image, new FirebaseManager.UploadCallback() {
                @Override
                public void handleSuccess(String filePath) {
                    // The Firestore path keeps the caller's original form, including any leading
                    // slash.
                    writeDocumentToFirestore(documentPath + "/media/" + mediaId, json, new WriteCallback() {
                        @Override
                        public void handleSuccess() {
                            if (callback != null) {
                                callback.handleSuccess(media);
                            }
                        }

                        @Override
                        public void handleFailure(OndagoError error) {
                            if (callback != null) {
                                callback.handleFailure(error);
                            }
                        }
                    });
                }

                @Override
                public void handleFailure(OndagoError error) {
                    if (callback != null) {
                        callback.handleFailure(error);
                    }
                }
            });
        }
    }

    public void addVideoToFirebaseDocument(final String documentPath,
                                           String videoPath,
                                           String ownerUserId,
                                           final MediaSavedCallback callback) {

        // The checks run in the same order as for images: document path first, then video path.
        if (documentPath == null) {

            if (callback != null) {
                callback.handleFailure(new OndagoError("missing_document_path", null));
            }

        } else if (videoPath == null) {

            if (callback != null) {
                callback.handleFailure(new OndagoError("missing_vide", null));
            }

        } else {

            // As for images, the UUID names both the storage file and the metadata document.
            final String mediaId = UUID.randomUUID().toString();

            String path;
            if (documentPath.startsWith("/")) {
                path = documentPath.substring(1);
            } else {
                path = documentPath;
            }

            final String refPath = new StringBuilder()
                    .append(path)
                    .append("/media/").append(mediaId)
                    .toString();

            // The file is read on the calling thread before the upload starts. If reading fails,
            // the failure is reported and nothing is uploaded.
            final byte[] data = convertVideoToBytes(videoPath);
            // A null here means the file could not be opened or read; it is reported with the same
            // code as a null video path.
            if (data == null) {
                if (callback != null) {
                    callback.handleFailure(new OndagoError("missing_vide", null));
                }
                return;
            }

            final Media media = new Media();
            media.setId(mediaId);
            media.setFilename(mediaId);
            media.setType(Media.Type.VIDEO);
            if (ownerUserId != null) {
                media.setOwnerUserId(ownerUserId);
            }

            final JSONMap json = mediaConverter.convert(media);

            // Upload first and metadata second, as in addImageToFirebaseDocument; all the bytes
            // read above are sent in one call.
            uploadFile(refPath, data, new FirebaseManager.UploadCallback() {
                @Override
                public void handleSuccess(String filePath) {
                    writeDocumentToFirestore(documentPath + "/media/" + mediaId, json, new WriteCallback() {
                        @Override
                        public void handleSuccess() {
                            if (callback != null) {
                                callback.handleSuccess(media);
                            }
                        }

                        @Override
                        public void handleFailure(OndagoError error) {
                            if (callback != null) {
                                callback.handleFailure(error);
                            }
                        }
                    });
                }

                @Override
                public void handleFailure(OndagoError error) {
                    if (callback != null) {
                        callback.handleFailure(error);
                    }
                }
            });
        }
    }

    public void removeMediaFromFirebaseDocument(final String documentPath,
                                                final String mediaId,
                                                final MediaRemovedCallback callback) {
        // A null path is checked before the media id, and either failure stops before anything is
        // deleted.
        if (documentPath == null) {

            if (callback != null) {
                callback.handleFailure(new OndagoError("missing_document_path", null));
            }

        } else if (mediaId == null) {

            if (callback != null) {
                callback.handleFailure(new OndagoError("missing_media_id", null));
            }

        } else {

            String path;
            if (documentPath.startsWith("/")) {
                path = documentPath.substring(1);
            } else {
                path = documentPath;
            }

            // Rebuilds the same storage key the add methods used, e.g. "trips/42/media/abc".
            final String refPath = new StringBuilder()
                    .append(path)
                    .append("/media/").append(mediaId)
                    .toString();

            // The stored file is deleted first, and the metadata document only if that succeeds,
            // so after a failed file deletion the entry is still listed by
            // loadMediaForFirebaseDocument.
            deleteFile(refPath, new WriteCallback() {
                @Override
                public void handleSuccess() {

                    deleteDocumentFromFirestore(documentPath + "/media/" + mediaId, new WriteCallback() {
                        @Override
                        public void handleSuccess() {
                            if (callback != null) {
                                callback.handleSuccess();
                            }
                        }

                        @Override
                        public void handleFailure(OndagoError error) {
                            if (callback != null) {
                                callback.handleFailure(error);
                            }
                        }
                    });

                }

                @Override
                public void handleFailure(OndagoError error) {
                    if (callback != null) {
                        callback.handleFailure(error);
                    }
                }
            });
        }
    }

    // ------------------------------------------------------------------
    // utils for video
    // ------------------------------------------------------------------

    public static byte[] convertVideoToBytes(String videoPath) {
        // Reads the file at videoPath into an array sized from File.length(), using a single read
        // call. Returns null when opening or reading throws an IOException, e.g. for a path that
        // does not exist.
        File fileVideo = new File(videoPath);
        FileInputStream fis = null;
        byte[] bArray = null;
        try {
            fis = new FileInputStream(fileVideo);
            bArray = new byte[(int) fileVideo.length()];
            fis.read(bArray);
        } catch(IOException ioExp) {
            ioExp.printStackTrace();
            // Any partly filled array is discarded, so callers see null on an I/O failure.
            bArray = null;
        }finally {
            // The stream is null when opening failed, so close is tried only on an opened stream;
            // an error while closing is printed and does not change the returned array.
            if(fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bArray;
    }
}
