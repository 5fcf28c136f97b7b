/*
 * Holds the two API keys used for trail hub lookups, each set separately.
 */
package com.raldelio.ondagocommon.model.trailhub;

public class MapTrailHubInfo
{
	private String orgAPIAccessKey;
	private String activitySummaryAPIKey;
	
	public String getOrgAPIAccessKey()
	{
		return orgAPIAccessKey;
	}
	public void setOrgAPIAccessKey(String orgAPIAccessKey)
	{
		this.orgAPIAccessKey = orgAPIAccessKey;
	}
	public String getActivitySummaryAPIKey()
	{
		return activitySummaryAPIKey;
	}
	public void setActivitySummaryAPIKeys(String activitySummaryAPIKey)
	{
		this.activitySummaryAPIKey = activitySummaryAPIKey;
	}
	
	/**
	 * Valid once both keys are non-null; an empty string still passes, and only null fails.
	 */
	public boolean isValid()
	{
		return orgAPIAccessKey != null && activitySummaryAPIKey != null;
	}
}
