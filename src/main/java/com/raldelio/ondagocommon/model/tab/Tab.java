/*
 * Serializable base for the tab types, holding the fields they share: a string id, a
 * MultiValue<String> name, two ExternalResource icons for the normal and selected state, and a
 * list of access codes. Each subclass adds its own content fields and declares its own
 * serialVersionUID of 1. Each setter stores the reference it is given, so a caller that keeps the
 * list passed to setAccessCodes can still change this tab's codes later.
 */
package com.raldelio.ondagocommon.model.tab;

import com.raldelio.ondagocommon.model.ExternalResource;
import com.raldelio.ondagocommon.model.MultiValue;

import java.io.Serializable;
import java.util.List;

@Deprecated
public class Tab implements Serializable
{
	private static final long serialVersionUID = 1L;
	private String id;
	private MultiValue<String> name;
	private ExternalResource iconFileName;
	private ExternalResource selectedIconFileName;
	private List<String> accessCodes;
	
	public String getId()
	{
		return id;
	}
	
	public void setId(String id)
	{
		this.id = id;
	}
	
	public MultiValue<String> getName()
	{
		return name;
	}
	
	public void setName(MultiValue<String> name)
	{
		this.name = name;
	}

	public ExternalResource getIconFileName()
	{
		return iconFileName;
	}

	public void setIconFileName(ExternalResource iconFileName)
	{
		this.iconFileName = iconFileName;
	}

	public ExternalResource getSelectedIconFileName()
	{
		return selectedIconFileName;
	}

	public void setSelectedIconFileName(ExternalResource selectedIconFileName)
	{
		this.selectedIconFileName = selectedIconFileName;
	}

	public List<String> getAccessCodes()
	{
		return accessCodes;
	}

	public void setAccessCodes(List<String> accessCodes)
	{
		this.accessCodes = accessCodes;
	}
}
