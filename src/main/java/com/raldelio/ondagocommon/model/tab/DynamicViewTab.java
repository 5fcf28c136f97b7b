/*
 * Tab variant carrying a single string id, stored and read through one setter and getter pair.
 */
package com.raldelio.ondagocommon.model.tab;

@Deprecated
public class DynamicViewTab extends Tab
{
	private static final long serialVersionUID = 1L;
	private String dynamicViewId;
	
	public String getDynamicViewId()
	{
		return dynamicViewId;
	}
	public void setDynamicViewId(String landmarkId)
	{
		this.dynamicViewId = landmarkId;
	}
}
