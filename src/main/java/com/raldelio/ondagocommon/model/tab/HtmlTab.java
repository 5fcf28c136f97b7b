/*
 * Tab variant describing web content: an ExternalResource to load, a Rect of inset corrections and
 * two boolean flags that default to false until set. The getters return the stored references as
 * set. As a Tab subclass it is Serializable, so a non-null resource or Rect must also be
 * serializable for serialization to succeed.
 */
package com.raldelio.ondagocommon.model.tab;

import com.raldelio.ondagocommon.model.ExternalResource;
import com.raldelio.ondagocommon.model.Rect;

@Deprecated
public class HtmlTab extends Tab
{
	private static final long serialVersionUID = 1L;
	private ExternalResource resource;
	private Rect insetsCorrection;
	private boolean redirectNavigationToDefaultBrowser;
	private boolean isDetail;
	
	public ExternalResource getResource()
	{
		return resource;
	}
	public void setResource(ExternalResource resource)
	{
		this.resource = resource;
	}
	public Rect getInsetsCorrection()
	{
		return insetsCorrection;
	}
	public void setInsetsCorrection(Rect insetsCorrection)
	{
		this.insetsCorrection = insetsCorrection;
	}
	public boolean isRedirectNavigationToDefaultBrowser()
	{
		return redirectNavigationToDefaultBrowser;
	}
	public void setRedirectNavigationToDefaultBrowser(boolean redirectNavigationToDefaultBrowser)
	{
		this.redirectNavigationToDefaultBrowser = redirectNavigationToDefaultBrowser;
	}
	public boolean isDetail()
	{
		return isDetail;
	}
	public void setDetail(boolean isDetail)
	{
		this.isDetail = isDetail;
	}
}
