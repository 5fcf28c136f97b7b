package com.raldelio.ondagocommon.network;

import com.raldelio.ondagocommon.error.OndagoError;

@Deprecated
public interface NetworkSystem {

	/**
	 * Passed to send; the request's outcome is reported through these methods.
	 */
	public static interface NetworkSystemCallback {

		public abstract void handleSuccess(NetworkResponse response);

		/**
		 * A failure carries both the error and the response.
		 */
		public abstract void handleFailure(OndagoError error, NetworkResponse response);

		/**
		 * Progress is counted in bytes, held as int values.
		 */
		public abstract void handleProgress(int totalBytesReceivedSoFar, int totalBytesExpected);
	}


	/**
	 * Registered through addListenerForNetworkConnectionChange and removed with
	 * removeListenerForNetworkConnectionChange.
	 */
	public static interface NetworkChangeListener {
		public abstract void handleNetworkChanged();
	}

	/** check http access **/
	public abstract boolean isNetworkConnectionAvailable();
	
	/** check type of connectivity **/
	public abstract NetworkManager.NetworkConnectionType getConnectionType();

	public abstract String getIPAddress();

	/** does the actual networking work and relies on callbacks in case of success, progress, or failure **/
	public abstract void send(NetworkRequest request, NetworkSystemCallback callback);
	
	/** cancel network download request if any in progress **/
	public abstract void cancel(NetworkRequest request);
	
	/** check temporary directory to see if a file was already temporarily downloaded on the disk **/
	public abstract boolean isTemporaryDownloadFileAvailableLocally(String remoteUrl);
	/** check if a file is being downloaded **/
	public abstract boolean isDownloadInProgress(String remoteUrl);
	
	public abstract void addListenerForNetworkConnectionChange(NetworkChangeListener listener);
	public abstract void removeListenerForNetworkConnectionChange(NetworkChangeListener listener);
	
}
