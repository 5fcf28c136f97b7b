/*
 * Plain mutable holder for one organization's activity snapshot: place names, web links, open
 * length and trail counts, alert text and snow readings. Each field starts at Java's default
 * (null, 0 or 0.0f) and changes only through its setter; no field is derived from another or
 * checked. equals and hashCode walk the same 34 fields, so two summaries built from identical
 * inputs compare equal and hash alike, which lets them be used in hashed collections. Unlike the
 * tab model classes, it is not Serializable.
 */
package com.raldelio.ondagocommon.model.trailhub;

import com.raldelio.tundra.utils.ObjectUtils;

import java.util.Arrays;
import java.util.Date;

public class TrailHubActivitySummary 
{
    /**
     * Place names from organization down to town; all five take part in equals and hashCode like
     * every other field.
     */
    private String organizationName;
    private String countryName;
    private String stateName;
    private String regionName;
    private String townName;
    private String activityName;
    /**
     * Link strings are stored verbatim; nothing here parses or checks them as URLs, so an empty or
     * malformed value is kept as given.
     */
    private String webSiteURL;
    private String buyPassURL;
    private String trailmapURL;
    private String foodMapURL;
    private String accomodationMapURL;
    private String facebookURL;
    private String twitterURL;
    private String openMeasure;
    /**
     * Stays 0.0f until set, so an unset length cannot be told apart from a reported zero.
     */
    private float openLength;
    private String organizationStatus;
    /**
     * Trail counts are independent ints: nothing ties totalTrails to openTrails + cautionTrails +
     * closeTrails, so 12 open, 3 caution and 25 closed can sit beside a total of 0 if
     * setTotalTrails is never called.
     */
    private int openTrails;
    private int closeTrails;
    private int totalTrails;
    /**
     * Kept as text rather than computed from the counts; with 12 open of 40 total it is still
     * whatever string was set, or null.
     */
    private String openTrailPercentage;
    private String alertInfo;
    private String alertInfoUrl;
    /**
     * Snow figures default to 0.0f, so a missing reading and a measured zero look the same to
     * callers.
     */
    private float snowNewToday;
    private float snowLastAmount;
    /**
     * Mutable Date held by reference; changing its time through a returned or passed-in reference
     * alters this summary's hashCode.
     */
    private Date snowLastDate;
    private float snowPast24Hr;
    private float snowPast48Hr;
    private float snowPast7Days;
    private float snowSeasonTotal;
    private float snowBaseDepth;
    private String snowMeasure;
    private String primarySurfaceCondition;
    private String loopTrailPickOfDay;
    /**
     * Declared last but placed right after openTrails in both equals and hashCode; moving it
     * within the hashCode array changes the hash values, so keep the two lists in step when
     * editing.
     */
    private int cautionTrails;
	
	/**
	 * Each setter changes a field that equals and hashCode read, so a summary must not be changed
	 * while it is a key in a HashMap or a member of a HashSet, or lookups stop finding it.
	 */
	public String getOrganizationName()
	{
		return organizationName;
	}
	public void setOrganizationName(String organizationName)
	{
		this.organizationName = organizationName;
	}
	public String getCountryName()
	{
		return countryName;
	}
	public void setCountryName(String countryName)
	{
		this.countryName = countryName;
	}
	public String getStateName()
	{
		return stateName;
	}
	public void setStateName(String stateName)
	{
		this.stateName = stateName;
	}
	public String getRegionName()
	{
		return regionName;
	}
	public void setRegionName(String regionName)
	{
		this.regionName = regionName;
	}
	public String getTownName()
	{
		return townName;
	}
	public void setTownName(String townName)
	{
		this.townName = townName;
	}
	public String getActivityName()
	{
		return activityName;
	}
	public void setActivityName(String activityName)
	{
		this.activityName = activityName;
	}
	public String getWebSiteURL()
	{
		return webSiteURL;
	}
	public void setWebSiteURL(String webSiteURL)
	{
		this.webSiteURL = webSiteURL;
	}
	public String getBuyPassURL()
	{
		return buyPassURL;
	}
	public void setBuyPassURL(String buyPassURL)
	{
		this.buyPassURL = buyPassURL;
	}
	public String getTrailmapURL()
	{
		return trailmapURL;
	}
	public void setTrailmapURL(String trailmapURL)
	{
		this.trailmapURL = trailmapURL;
	}
	public String getFoodMapURL()
	{
		return foodMapURL;
	}
	public void setFoodMapURL(String foodMapURL)
	{
		this.foodMapURL = foodMapURL;
	}
	public String getAccomodationMapURL()
	{
		return accomodationMapURL;
	}
	public void setAccomodationMapURL(String accomodationMapURL)
	{
		this.accomodationMapURL = accomodationMapURL;
	}
	public String getFacebookURL()
	{
		return facebookURL;
	}
	public void setFacebookURL(String facebookURL)
	{
		this.facebookURL = facebookURL;
	}
	public String getTwitterURL()
	{
		return twitterURL;
	}
	public void setTwitterURL(String twitterURL)
	{
		this.twitterURL = twitterURL;
	}
	public String getOpenMeasure()
	{
		return openMeasure;
	}
	public void setOpenMeasure(String openMeasure)
	{
		this.openMeasure = openMeasure;
	}
	public float getOpenLength()
	{
		return openLength;
	}
	public void setOpenLength(float openLength)
	{
		this.openLength = openLength;
	}
	public String getOrganizationStatus()
	{
		return organizationStatus;
	}
	public void setOrganizationStatus(String organizationStatus)
	{
		this.organizationStatus = organizationStatus;
	}
	public int getOpenTrails()
	{
		return openTrails;
	}
	public void setOpenTrails(int openTrails)
	{
		this.openTrails = openTrails;
	}
	public int getCloseTrails()
	{
		return closeTrails;
	}
	public void setCloseTrails(int closeTrails)
	{
		this.closeTrails = closeTrails;
	}
	public int getTotalTrails()
	{
		return totalTrails;
	}
	public void setTotalTrails(int totalTrails)
	{
		this.totalTrails = totalTrails;
	}
	public String getOpenTrailPercentage()
	{
		return openTrailPercentage;
	}
	public void setOpenTrailPercentage(String openTrailPercentage)
	{
		this.openTrailPercentage = openTrailPercentage;
	}
	public String getAlertInfo()
	{
		return alertInfo;
	}
	public void setAlertInfo(String alertInfo)
	{
		this.alertInfo = alertInfo;
	}
	public String getAlertInfoUrl()
	{
		return alertInfoUrl;
	}
	public void setAlertInfoUrl(String alertInfoUrl)
	{
		this.alertInfoUrl = alertInfoUrl;
	}
	public float getSnowNewToday()
	{
		return snowNewToday;
	}
	public void setSnowNewToday(float snowNewToday)
	{
		this.snowNewToday = snowNewToday;
	}
	public float getSnowLastAmount()
	{
		return snowLastAmount;
	}
	public void setSnowLastAmount(float snowLastAmount)
	{
		this.snowLastAmount = snowLastAmount;
	}
	/**
	 * Returns the stored Date itself, not a copy, so a caller that edits it edits this summary.
	 */
	public Date getSnowLastDate()
	{
		return snowLastDate;
	}
	/**
	 * Stores the caller's Date reference; later edits by the caller show up here and shift
	 * hashCode.
	 */
	public void setSnowLastDate(Date snowLastDate)
	{
		this.snowLastDate = snowLastDate;
	}
	public float getSnowPast24Hr()
	{
		return snowPast24Hr;
	}
	public void setSnowPast24Hr(float snowPast24Hr)
	{
		this.snowPast24Hr = snowPast24Hr;
	}
	public float getSnowPast48Hr()
	{
		return snowPast48Hr;
	}
	public void setSnowPast48Hr(float snowPast48Hr)
	{
		this.snowPast48Hr = snowPast48Hr;
	}
	public float getSnowPast7Days()
	{
		return snowPast7Days;
	}
	public void setSnowPast7Days(float snowPast7Days)
	{
		this.snowPast7Days = snowPast7Days;
	}
	public float getSnowSeasonTotal()
	{
		return snowSeasonTotal;
	}
	public void setSnowSeasonTotal(float snowSeasonTotal)
	{
		this.snowSeasonTotal = snowSeasonTotal;
	}
	public float getSnowBaseDepth()
	{
		return snowBaseDepth;
	}
	public void setSnowBaseDepth(float snowBaseDepth)
	{
		this.snowBaseDepth = snowBaseDepth;
	}
	public String getSnowMeasure()
	{
		return snowMeasure;
	}
	public void setSnowMeasure(String snowMeasure)
	{
		this.snowMeasure = snowMeasure;
	}
	public String getPrimarySurfaceCondition()
	{
		return primarySurfaceCondition;
	}
	public void setPrimarySurfaceCondition(String primarySurfaceCondition)
	{
		this.primarySurfaceCondition = primarySurfaceCondition;
	}
	public String getLoopTrailPickOfDay()
	{
		return loopTrailPickOfDay;
	}
	public void setLoopTrailPickOfDay(String loopTrailPickOfDay)
	{
		this.loopTrailPickOfDay = loopTrailPickOfDay;
	}
	public int getCautionTrails()
	{
		return cautionTrails;
	}
	public void setCautionTrails(int cautionTrails)
	{
		this.cautionTrails = cautionTrails;
	}
	
	/**
	 * Combines every field compared by equals, so equal summaries share a hash.
	 */
	public int hashCode()
	{
		// Arrays.hashCode starts from 1 and folds each element in order as 31*h plus the element's
		// hash, with null counting as 0. The int and float fields are boxed, so openTrails 5
		// contributes 5, and a float contributes its Float.floatToIntBits value, which makes 0.0f
		// and -0.0f hash differently. A field added to equals must be added here too, or equal
		// summaries could hash apart.
		return Arrays.hashCode(new Object[] {organizationName, countryName, stateName, regionName,
			townName, activityName, webSiteURL, buyPassURL, trailmapURL, foodMapURL,
			accomodationMapURL, facebookURL, twitterURL, openMeasure, openLength,
			organizationStatus, openTrails, cautionTrails, closeTrails, totalTrails,
			openTrailPercentage, alertInfo, alertInfoUrl, snowNewToday, snowLastAmount,
			snowLastDate, snowPast24Hr, snowPast48Hr, snowPast7Days, snowSeasonTotal,
			snowBaseDepth, snowMeasure, primarySurfaceCondition, loopTrailPickOfDay});
	}
	
	/**
	 * Compares the same 34 fields as hashCode, handing each pair to ObjectUtils.areValuesEqual and
	 * joining the results with &&, so the first differing field ends the check.
	 */
	public boolean equals(Object object)
	{
		// A subclass instance also passes this test and is compared on these fields alone; null
		// fails it.
		if (object instanceof TrailHubActivitySummary)
		{
			TrailHubActivitySummary summary = (TrailHubActivitySummary)object;
		    return ObjectUtils.areValuesEqual(organizationName, summary.organizationName) &&
			       ObjectUtils.areValuesEqual(countryName, summary.countryName) &&
			       ObjectUtils.areValuesEqual(stateName, summary.stateName) &&
			       ObjectUtils.areValuesEqual(regionName, summary.regionName) && 
			       ObjectUtils.areValuesEqual(townName, summary.townName) &&
			       ObjectUtils.areValuesEqual(activityName, summary.activityName) &&
			       ObjectUtils.areValuesEqual(webSiteURL, summary.webSiteURL) &&
                   ObjectUtils.areValuesEqual(buyPassURL, summary.buyPassURL) &&
                   ObjectUtils.areValuesEqual(trailmapURL, summary.trailmapURL) &&
                   ObjectUtils.areValuesEqual(foodMapURL, summary.foodMapURL) &&
                   ObjectUtils.areValuesEqual(accomodationMapURL, summary.accomodationMapURL) &&
                   ObjectUtils.areValuesEqual(facebookURL, summary.facebookURL) &&
                   ObjectUtils.areValuesEqual(twitterURL, summary.twitterURL) &&
                   ObjectUtils.areValuesEqual(openMeasure, summary.openMeasure) &&
                   ObjectUtils.areValuesEqual(openLength, summary.openLength) &&
                   ObjectUtils.areValuesEqual(organizationStatus, summary.organizationStatus) &&
                   ObjectUtils.areValuesEqual(openTrails, summary.openTrails) &&
                   ObjectUtils.areValuesEqual(cautionTrails, summary.cautionTrails) &&
                   ObjectUtils.areValuesEqual(closeTrails, summary.closeTrails) &&
                   ObjectUtils.areValuesEqual(totalTrails, summary.totalTrails) &&
                   ObjectUtils.areValuesEqual(openTrailPercentage, summary.openTrailPercentage) &&
                   ObjectUtils.areValuesEqual(alertInfo, summary.alertInfo) &&
                   ObjectUtils.areValuesEqual(alertInfoUrl, summary.alertInfoUrl) &&
                   ObjectUtils.areValuesEqual(snowNewToday, summary.snowNewToday) &&
                   ObjectUtils.areValuesEqual(snowLastAmount, summary.snowLastAmount) &&
                   ObjectUtils.areValuesEqual(snowLastDate, summary.snowLastDate) &&
                   ObjectUtils.areValuesEqual(snowPast24Hr, summary.snowPast24Hr) &&
                   ObjectUtils.areValuesEqual(snowPast48Hr, summary.snowPast48Hr) &&
                   ObjectUtils.areValuesEqual(snowPast7Days, summary.snowPast7Days) &&
                   ObjectUtils.areValuesEqual(snowSeasonTotal, summary.snowSeasonTotal) &&
                   ObjectUtils.areValuesEqual(snowBaseDepth, summary.snowBaseDepth) &&
                   ObjectUtils.areValuesEqual(snowMeasure, summary.snowMeasure) &&
                   ObjectUtils.areValuesEqual(primarySurfaceCondition, summary.primarySurfaceCondition) &&
                   ObjectUtils.areValuesEqual(loopTrailPickOfDay, summary.loopTrailPickOfDay);			
		}
		// Reached for null or any other type; Object.equals tests identity, so the result here is
		// false.
		return super.equals(object);		
	}
}
