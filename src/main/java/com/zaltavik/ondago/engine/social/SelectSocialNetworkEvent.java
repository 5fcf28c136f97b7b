/*
 * Immutable event carrying the social network provider the user picked; SocialSystemImpl receives
 * it through EventBus and maps it to a network name.
 */
package com.zaltavik.ondago.engine.social;

import org.brickred.socialauth.android.SocialAuthAdapter;

public class SelectSocialNetworkEvent
{
	private final SocialAuthAdapter.Provider selectedProvider;

	public SelectSocialNetworkEvent(SocialAuthAdapter.Provider selectedProvider)
	{
		this.selectedProvider = selectedProvider;
	}

	public SocialAuthAdapter.Provider getSelectedProvider()
	{
		return this.selectedProvider;
	}
}
