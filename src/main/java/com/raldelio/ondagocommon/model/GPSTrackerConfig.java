package com.raldelio.ondagocommon.model;

import com.raldelio.ondagocommon.model.form.Form;
import com.raldelio.ondagocommon.workflow.Workflow;

import java.util.List;

/**
 * Configuration for the GPS tracker. Equality and hashing cover every field except
 * backtraceDotsLength, so two configs that differ only there compare equal.
 */
public class GPSTrackerConfig {
	
	private List<Form> forms;
	private Workflow startWorkflow;
	private Workflow stopWorkflow;
	private Workflow beforeSyncWorkflow;
	private Workflow afterSyncWorkflow;
	private int networkTransmissionInterval;
	private int minimumDistanceInterval;
	private int minimumHeadingInterval;
	private int minimumMillisecondsBetweenPoints;
	/**
	 * The flags are boxed so that an unset value (null) can be told apart from false. The is*
	 * getters read null as false, and the get* getters return the raw value.
	 */
	private Boolean syncToTraccarActivated;
	private Boolean syncToEvoualaActivated;
	private int minimumTimeInterval;
	private List<String> userIdsWithActivatedLogs;
	private String traccarServerUrl;
	private Boolean allowSettingsEdition;
	/**
	 * This flag is a primitive, so unlike the boxed flags it defaults to false and cannot be left
	 * unset.
	 */
	private boolean traccarServerUrlVisible;

	/**
	 * This field is left out of hashCode and equals.
	 */
	private int backtraceDotsLength;

	/**
	 * Whether the gps tracker will sync to traccar server or not, false when unset.
	 */
	public boolean isSyncToTraccarActivated() {
		// A null flag reads as off. For example, a config never given this flag returns false here
		// but null from getSyncToTraccarActivated.
		return (syncToTraccarActivated != null) ? syncToTraccarActivated.booleanValue() : false; 
	}

	/**
	 * Whether traccar sync is activated or not.
	 */
	public Boolean getSyncToTraccarActivated() {
		// May return null. Use isSyncToTraccarActivated where null should count as false.
		return syncToTraccarActivated;
	}

	/**
	 * Sets the status of traccar syncing to a value of true or false.
	 */
	public void setSyncToTraccarActivated(Boolean syncToTraccarActivated) {
		this.syncToTraccarActivated = syncToTraccarActivated;
	}

	/**
	 * Whether ondago is syncing to evouala server or not.
	 */
	public boolean isSyncToEvoualaActivated() {
		// A null flag reads as off, the same as for traccar sync.
		return (syncToEvoualaActivated != null) ? syncToEvoualaActivated.booleanValue() : false; 	}

	/**
	 *  Whether evouala sync is activated or not.
	 */
	public Boolean getSyncToEvoualaActivated() {
		// May return null. Use isSyncToEvoualaActivated where null should count as false.
		return syncToEvoualaActivated;
	}

	/**
	 * Used to set the evouala activation to true or false.
	 */
	public void setSyncToEvoualaActivated(Boolean syncToEvoualaActivated) {
		this.syncToEvoualaActivated = syncToEvoualaActivated;
	}

	/**
	 * The user can modify the settings of ondago if permission is activated.
	 */
	public boolean isAllowSettingsEdition() {
		// A null permission reads as not allowed.
		return (allowSettingsEdition != null) ? allowSettingsEdition.booleanValue() : false; 
	}

	/**
	 * Whether the users are allowed to change the settings or not.
	 */
	public Boolean getAllowSettingsEdition() {
		// May return null. Use isAllowSettingsEdition where null should count as false.
		return allowSettingsEdition;
	}

	/**
	 * True or false, used to set whether settings changes are allowed or not.
	 */
	public void setAllowSettingsEdition(Boolean allowSettingsEdition) {
		this.allowSettingsEdition = allowSettingsEdition;
	}

	/**
	 * The url of the traccar server.
	 */
	public String getTraccarServerUrl() {
		return traccarServerUrl;
	}

	/**
	 * Used to set the traccar server url.
	 */
	public void setTraccarServerUrl(String traccarServerUrl) {
		this.traccarServerUrl = traccarServerUrl;
	}

	/**
	 * Users with logs activated in ondago.
	 */
	public List<String> getUserIdsWithActivatedLogs() {
		return userIdsWithActivatedLogs;
	}

	/**
	 * Used to set users with logs activated.
	 */
	public void setUserIdsWithActivatedLogs(List<String> userIdsWithActivatedLogs) {
		this.userIdsWithActivatedLogs = userIdsWithActivatedLogs;
	}

	/**
	 * Get forms.
	 */
	public List<Form> getForms() {
		return forms;
	}

	/**
	 * Use to set forms.
	 */
	public void setForms(List<Form> forms) {
		this.forms = forms;
	}

	/**
	 * Used to get start workflow.
	 */
	public Workflow getStartWorkflow() {
		return startWorkflow;
	}

	/**
	 * Used to set start workflow.
	 */
	public void setStartWorkflow(Workflow startWorkflow) {
		this.startWorkflow = startWorkflow;
	}

	/**
	 * Used to get the stop workflow.
	 */
	public Workflow getStopWorkflow() {
		return stopWorkflow;
	}

	/**
	 * Used to set the stop workflow.
	 */
	public void setStopWorkflow(Workflow stopWorkflow) {
		this.stopWorkflow = stopWorkflow;
	}

	/**
	 * Used to get workflow before sync.
	 */
	public Workflow getBeforeSyncWorkflow() {
		return beforeSyncWorkflow;
	}

	/**
	 * Used to set the workflow before syncing.
	 */
	public void setBeforeSyncWorkflow(Workflow beforeSyncWorkflow) {
		this.beforeSyncWorkflow = beforeSyncWorkflow;
	}

	/**
	 * Get workflow that activated after sync.
	 */
	public Workflow getAfterSyncWorkflow() {
		return afterSyncWorkflow;
	}

	/**
	 * Used to set workflow after sync.
	 */
	public void setAfterSyncWorkflow(Workflow afterSyncWorkflow) {
		this.afterSyncWorkflow = afterSyncWorkflow;
	}

	/**
	 * Interval to wait before transmit across the network.
	 */
	public int getNetworkTransmissionInterval() {
		return networkTransmissionInterval;
	}

	/**
	 * Set how long it will wait transmission across networks.
	 */
	public void setNetworkTransmissionInterval(int networkTransmissionInterval) {
		this.networkTransmissionInterval = networkTransmissionInterval;
	}
	
	public int getBacktraceDotsLength() {
		return backtraceDotsLength;
	}

	public void setBacktraceDotsLength(int backtraceDotsLength) {
		this.backtraceDotsLength = backtraceDotsLength;
	}

	/**
	 * Minimum distance required while moving before sending update.
	 */
	public int getMinimumDistanceInterval() {
		return minimumDistanceInterval;
	}

	/**
	 * Used to set the minimum distance required for moving before next update.
	 */
	public void setMinimumDistanceInterval(int minimumDistanceInterval) {
		this.minimumDistanceInterval = minimumDistanceInterval;
	}

	/**
	 * Minimum heading degrees interval between positions while moving.
	 */
	public int getMinimumHeadingInterval() {
		return minimumHeadingInterval;
	}

	/**
	 * Set minimum heading interval between positions while moving.
	 */
	public void setMinimumHeadingInterval(int minimumHeadingInterval) {
		this.minimumHeadingInterval = minimumHeadingInterval;
	}

	/**
	 * Minimum time interval for next update to take place.
	 */
	public int getMinimumTimeInterval() {
		return minimumTimeInterval;
	}

	/**
	 * Set the minimum time interval for next update.
	 */
	public void setMinimumTimeInterval(int minimumTime) {
		this.minimumTimeInterval = minimumTime;
	}

	/**
	 * Traccar server url visible or not.
	 */
	public boolean isTraccarServerUrlVisible() {
		return traccarServerUrlVisible;
	}

	/**
	 * If traccar server url is visible or not.
	 */
	public void setTraccarServerUrlVisible(boolean traccarServerUrlVisible) {
		this.traccarServerUrlVisible = traccarServerUrlVisible;
	}

	/**
	 * Minimum number of milliseconds between two points.
	 */
	public int getMinimumMillisecondsBetweenPoints() {
		return minimumMillisecondsBetweenPoints;
	}

	/**
	 * Set minimum number of milliseconds between two points.
	 */
	public void setMinimumMillisecondsBetweenPoints(int minimumMillisecondsBetweenPoints) {
		this.minimumMillisecondsBetweenPoints = minimumMillisecondsBetweenPoints;
	}

	/**
	 * Uses the same fields as equals so equal configs hash alike. A null field adds 0, and
	 * backtraceDotsLength is not included.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((afterSyncWorkflow == null) ? 0 : afterSyncWorkflow.hashCode());
		result = prime * result
				+ ((allowSettingsEdition == null) ? 0 : allowSettingsEdition.hashCode());
		result = prime * result
				+ ((beforeSyncWorkflow == null) ? 0 : beforeSyncWorkflow.hashCode());
		result = prime * result + ((forms == null) ? 0 : forms.hashCode());
		result = prime * result + minimumDistanceInterval;
		result = prime * result + minimumHeadingInterval;
		result = prime * result + minimumMillisecondsBetweenPoints;
		result = prime * result + minimumTimeInterval;
		result = prime * result + networkTransmissionInterval;
		result = prime * result
				+ ((startWorkflow == null) ? 0 : startWorkflow.hashCode());
		result = prime * result
				+ ((stopWorkflow == null) ? 0 : stopWorkflow.hashCode());
		result = prime
				* result
				+ ((syncToEvoualaActivated == null) ? 0 : syncToEvoualaActivated
						.hashCode());
		result = prime
				* result
				+ ((syncToTraccarActivated == null) ? 0 : syncToTraccarActivated
						.hashCode());
		result = prime * result
				+ ((traccarServerUrl == null) ? 0 : traccarServerUrl.hashCode());
		// 1231 and 1237 are the values Boolean.hashCode gives for true and false.
		result = prime * result + (traccarServerUrlVisible ? 1231 : 1237);
		result = prime
				* result
				+ ((userIdsWithActivatedLogs == null) ? 0 : userIdsWithActivatedLogs
						.hashCode());
		return result;
	}

	/**
	 * The getClass check means an instance of a subclass never equals a plain GPSTrackerConfig. A
	 * null field equals only null.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		GPSTrackerConfig other = (GPSTrackerConfig) obj;
		if (afterSyncWorkflow == null) {
			if (other.afterSyncWorkflow != null)
				return false;
		} else if (!afterSyncWorkflow.equals(other.afterSyncWorkflow))
			return false;
		if (allowSettingsEdition == null) {
			if (other.allowSettingsEdition != null)
				return false;
		} else if (!allowSettingsEdition.equals(other.allowSettingsEdition))
			return false;
		if (beforeSyncWorkflow == null) {
			if (other.beforeSyncWorkflow != null)
				return false;
		} else if (!beforeSyncWorkflow.equals(other.beforeSyncWorkflow))
			return false;
		if (forms == null) {
			if (other.forms != null)
				return false;
		} else if (!forms.equals(other.forms))
			return false;
		if (minimumDistanceInterval != other.minimumDistanceInterval)
			return false;
		if (minimumHeadingInterval != other.minimumHeadingInterval)
			return false;
		if (minimumMillisecondsBetweenPoints != other.minimumMillisecondsBetweenPoints)
			return false;
		if (minimumTimeInterval != other.minimumTimeInterval)
			return false;
		if (networkTransmissionInterval != other.networkTransmissionInterval)
			return false;
		if (startWorkflow == null) {
			if (other.startWorkflow != null)
				return false;
		} else if (!startWorkflow.equals(other.startWorkflow))
			return false;
		if (stopWorkflow == null) {
			if (other.stopWorkflow != null)
				return false;
		} else if (!stopWorkflow.equals(other.stopWorkflow))
			return false;
		// The boxed values are compared here, so null and FALSE are unequal even though
		// isSyncToEvoualaActivated returns false for both.
		if (syncToEvoualaActivated == null) {
			if (other.syncToEvoualaActivated != null)
				return false;
		} else if (!syncToEvoualaActivated.equals(other.syncToEvoualaActivated))
			return false;
		// The same rule applies: null and FALSE differ here, unlike in isSyncToTraccarActivated.
		if (syncToTraccarActivated == null) {
			if (other.syncToTraccarActivated != null)
				return false;
		} else if (!syncToTraccarActivated.equals(other.syncToTraccarActivated))
			return false;
		if (traccarServerUrl == null) {
			if (other.traccarServerUrl != null)
				return false;
		} else if (!traccarServerUrl.equals(other.traccarServerUrl))
			return false;
		if (traccarServerUrlVisible != other.traccarServerUrlVisible)
			return false;
		// List equality depends on order, so the same user ids in a different order make the
		// configs unequal.
		if (userIdsWithActivatedLogs == null) {
			if (other.userIdsWithActivatedLogs != null)
				return false;
		} else if (!userIdsWithActivatedLogs.equals(other.userIdsWithActivatedLogs))
			return false;
		return true;
	}

}
