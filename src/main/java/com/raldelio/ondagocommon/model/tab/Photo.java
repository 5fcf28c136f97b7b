/*
 * Serializable record of one photo: an ExternalResource plus two MultiValue<String> texts for
 * credits and description. It is not a Tab itself; PhotoTab keeps an ArrayList of these. Java
 * serialization fails on any non-null field whose type is not serializable, so ExternalResource
 * and MultiValue must support it for a Photo to be written.
 */
package com.raldelio.ondagocommon.model.tab;

import com.raldelio.ondagocommon.model.ExternalResource;
import com.raldelio.ondagocommon.model.MultiValue;

import java.io.Serializable;

@Deprecated
public class Photo implements Serializable
{
	private static final long serialVersionUID = 1L;
	private ExternalResource resource;
	private MultiValue<String> credits;
	private MultiValue<String> description;
	
	public ExternalResource getResource()
	{
		return resource;
	}
	
	public void setResource(ExternalResource resource)
	{
		this.resource = resource;
	}
	
	public MultiValue<String> getCredits()
	{
		return credits;
	}
	
	public void setCredits(MultiValue<String> credits)
	{
		this.credits = credits;
	}
	
	public MultiValue<String> getDescription()
	{
		return description;
	}
	
	public void setDescription(MultiValue<String> description)
	{
		this.description = description;
	}
}
