package com.raldelio.ondagocommon.database.firebase;

import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.json.JSON;

import java.util.List;
import java.util.Map;

/**
 * Interface which defines the basic Firebase BackEnd functions.
 */
@Deprecated
public interface FirebaseSystem {

    /**
     * The path is a list of elements, as in FirebaseQuery.getReadPath.
     */
    void keepSynced(List<String> path, boolean keepSynced);

    /**
     * Tells the Firebase system to download a file and return its content as a <code>byte[]</code> array.
     * @param url The URL of the file to download.
     * @param callback A <code>DownloadCallback</code> for when the operation fails or is completed.
     */
    void downloadFile(String url, DownloadCallback callback);
    /**
     * Results arrive only through the callback. Upload failures are a plain String, unlike the
     * OndagoError of downloads and functions.
     */
    void uploadFile(String fileName, byte[] data, UploadCallback callback);
    void uploadFileFromLocalFile(String fileName, String localFileLocation, UploadCallback callback);
    /**
     * Deleting a file reports through WriteCallback, the same interface used for database writes.
     */
    void deleteFile(String url, WriteCallback callback);

    void readCollectionFromFirestore(String collectionPath, ReadCallback callback);
    void readDocumentFromFirestore(String documentPath, ReadCallback callback);
    void writeToFirestore(String path, JSON data, WriteCallback callback);
    void deleteFromFirestore(String path, WriteCallback callback);
    /**
     * The start point is given as a field, a flag and a value, the same three parts FirestoreQuery
     * exposes through getStartFieldId, isStartAfter and getStartValue.
     */
    void queryFirestore(String collection, List<FirestoreQuery.QueryFilter> filters, String orderByField,
                        boolean orderByAsc, String moreThanField, boolean startAfterField, Object moreThanValue,
                        int limit, ReadCallback callback);

    void callFunction(String functionName, Map<String, Object> parameters, FunctionCallback callback);

    /**
     * When readOnce is false, reading keeps listening, so the callback may be invoked more than
     * once. Pass the same callback instance to removeReadCallback to stop it.
     */
    void read(List<String> path, String orderBy, FirebaseOrderByType orderByType, String equalTo,
              boolean readOnce, ReadCallback callback);
    /**
     * Takes the same Map shape as FirebaseQuery.getWrites.
     */
    void write(Map<String, JSON> values, WriteCallback callback);
    /**
     * Takes the same path shape as FirebaseQuery.getDeletePath.
     */
    void delete(List<String> path, WriteCallback callback);

    void removeReadCallback(ReadCallback callback);
    void enableNetwork(FirebaseManager.DoneCallback callback);
    void disableNetwork(FirebaseManager.DoneCallback callback);


    /**
     * Read errors carry a code and a message. Write errors add a third String with details.
     */
    interface ReadCallback {
        void onDataChanged(JSON data);
        void onReadFailed(int errorCode, String errorMessage);
    }

    interface WriteCallback {
        void handleWriteCompleted();
        void handleWriteFailed(int errorCode, String errorMessage, String errorDetails);
    }

    /**
     * Interface which must be passed when requesting a download.<br/>
     * It contains two methods, one which will be invoked when the download has been completed and one
     * which will be invoked if an error occurred during download.
     */
    interface DownloadCallback {
        /**
         * Method invoked when the download has been completed.
         * @param result The downloaded data as a <code>byte[]</code>.
         */
        void handleCompleted(byte[] result);

        /**
         * Method invoked when an error occured during the download.
         * @param error The error which occured.
         */
        void handleFailure(OndagoError error);
    }

    interface UploadCallback {
        void handleCompleted(String url);
        void handleFailure(String error);
    }

    /**
     * Interface which must be passed when calling a remote function.<br/>
     * It contains two methods, one which will be invoked when the call has been completed and one
     * which will be invoked if an error occurred during call.
     */
    interface FunctionCallback {
        /**
         * Method invoked when the function call has been completed.
         * @param resultObject The returned value. May be <code>null</code>
         */
        void handleCompleted(JSON resultObject);

        /**
         * Method invoked when an error occured during the function call.
         * @param error The error which occured.
         */
        void handleFailure(OndagoError error);
    }
}
