/*
 * Holds application-wide settings in plain fields: a startup lock with message and date window,
 * catalog JSON URLs, an allowed-servers switch with its prefix map, a startup video flag, a
 * landing page and two server-name mappings. Beyond the accessors, one method looks up a server
 * name by workspace in the JSONMap mapping. equals and hashCode both cover every field, so two
 * configs compare by value.
 */
package com.raldelio.ondagocommon.model;

import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.model.landingpage.LandingPage;
import com.raldelio.tundra.utils.ObjectUtils;

import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class AppConfig {

	/**
	 * The lock message, start date, end date and enabled flag are separate fields; nothing here
	 * checks that the dates are ordered or ties them to the flag.
	 */
	private MultiValue<String> startupLockMessage;
	private Date startupLockStartDate;
	private Date startupLockEndDate;
	private boolean startupLockEnabled;

	private String catalogBundlesJSONUrl;
	private String catalogSectionsJSONUrl;

	private boolean connectOnlyToAllowedServers;
	/**
	 * Stored independently of connectOnlyToAllowedServers; the getter returns this same map
	 * reference, so a caller that changes it changes this config.
	 */
	private Map<String,String> allowedServersToConnectWithPrefixes;

	private boolean startupVideoActivated;
	
	/**
	 * Each value is read by getAuthenticationServerNameForWorkspace as a nested map with
	 * "workspace" and "serverName" strings; the outer keys are used only to reach those nested
	 * maps.
	 */
	private JSONMap authenticationServerNameWorkspaceMapping;
	
	private LandingPage landingPage;

    private Map<String,String> evoualaServerNameMapping;

	public MultiValue<String> getStartupLockMessage() {
		return startupLockMessage;
	}

	public void setStartupLockMessage(MultiValue<String> startupLockMessage) {
		this.startupLockMessage = startupLockMessage;
	}

	public Date getStartupLockStartDate() {
		return startupLockStartDate;
	}

	public void setStartupLockStartDate(Date startupLockStartDate) {
		this.startupLockStartDate = startupLockStartDate;
	}

	public Date getStartupLockEndDate() {
		return startupLockEndDate;
	}

	public void setStartupLockEndDate(Date startupLockEndDate) {
		this.startupLockEndDate = startupLockEndDate;
	}

	public boolean isStartupLockEnabled() {
		return startupLockEnabled;
	}

	public void setStartupLockEnabled(boolean startupLockEnabled) {
		this.startupLockEnabled = startupLockEnabled;
	}

	public String getCatalogBundlesJSONUrl() {
		return catalogBundlesJSONUrl;
	}

	public void setCatalogBundlesJSONUrl(String catalogBundlesJSONUrl) {
		this.catalogBundlesJSONUrl = catalogBundlesJSONUrl;
	}

	public String getCatalogSectionsJSONUrl() {
		return catalogSectionsJSONUrl;
	}

	public void setCatalogSectionsJSONUrl(String catalogSectionsJSONUrl) {
		this.catalogSectionsJSONUrl = catalogSectionsJSONUrl;
	}

	public boolean isConnectOnlyToAllowedServers() {
		return connectOnlyToAllowedServers;
	}

	public void setConnectOnlyToAllowedServers(boolean connectOnlyToAllowedServers) {
		this.connectOnlyToAllowedServers = connectOnlyToAllowedServers;
	}

	public Map<String,String> getAllowedServersToConnectWithPrefixes() {
		return allowedServersToConnectWithPrefixes;
	}

	public void setAllowedServersToConnectWithPrefixes(Map<String,String> allowedServersToConnectWith) {
		this.allowedServersToConnectWithPrefixes = allowedServersToConnectWith;
	}
		
	public void setStartupVideoActivated(boolean startupVideoActivated) {
		this.startupVideoActivated = startupVideoActivated;
	}

	public boolean isStartupVideoActivated() {
		return startupVideoActivated;
	}

	public JSONMap getAuthenticationServerNameWorkspaceMapping() {
		return authenticationServerNameWorkspaceMapping;
	}

	public void setAuthenticationServerNameWorkspaceMapping(
			JSONMap authenticationServerNameWorkspaceMapping) {
		this.authenticationServerNameWorkspaceMapping = authenticationServerNameWorkspaceMapping;
	}

	/**
	 * Scans the entries and returns the "serverName" of the first nested map whose "workspace"
	 * equals the argument, compared through ObjectUtils.areValuesEqual. It returns null when the
	 * mapping or the workspace is null, or when nothing matches. For example, with {"x":
	 * {"workspace": "w1", "serverName": "s1"}}, asking for "w1" yields "s1" and asking for "w2"
	 * yields null. If several entries share a workspace, the one met first in keySet iteration
	 * order wins.
	 */
	public String getAuthenticationServerNameForWorkspace(String workspace){
		if (authenticationServerNameWorkspaceMapping!=null){
			if (workspace!=null){
				Set<String> keys = authenticationServerNameWorkspaceMapping.keySet();
				for(String key : keys){
					JSONMap serverNameWorkspaceMappingMap = authenticationServerNameWorkspaceMapping.getMap(key);
					if (ObjectUtils.areValuesEqual(serverNameWorkspaceMappingMap.getString("workspace"), workspace)){
						return serverNameWorkspaceMappingMap.getString("serverName");
					}
				}
			}
		}
		return null;
	}
	
	public LandingPage getLandingPage() {
		return landingPage;
	}

	public void setLandingPage(LandingPage landingPage) {
		this.landingPage = landingPage;
	}

    public Map<String, String> getEvoualaServerNameMapping() {
        return evoualaServerNameMapping;
    }

    public void setEvoualaServerNameMapping(Map<String, String> evoualaServerNameMapping) {
        this.evoualaServerNameMapping = evoualaServerNameMapping;
    }

    @Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;

		AppConfig other = (AppConfig) obj;

		// Joins a "differs" test for each field with ||, so the ternary yields false as soon as
		// one field differs and true only when all twelve match. Primitives are compared with !=,
		// and references with the null-tolerant Objects.equals.
		return startupLockEnabled != other.startupLockEnabled ||
				connectOnlyToAllowedServers != other.connectOnlyToAllowedServers ||
				startupVideoActivated!= other.startupVideoActivated ||
				!Objects.equals(startupLockMessage, other.startupLockMessage) ||
				!Objects.equals(startupLockStartDate, other.startupLockStartDate) ||
				!Objects.equals(startupLockEndDate, other.startupLockEndDate) ||
				!Objects.equals(catalogBundlesJSONUrl, other.catalogBundlesJSONUrl) ||
				!Objects.equals(catalogSectionsJSONUrl, other.catalogSectionsJSONUrl) ||
				!Objects.equals(allowedServersToConnectWithPrefixes, other.allowedServersToConnectWithPrefixes) ||
				!Objects.equals(authenticationServerNameWorkspaceMapping, other.authenticationServerNameWorkspaceMapping) ||
				!Objects.equals(landingPage, other.landingPage) ||
                !Objects.equals(evoualaServerNameMapping, other.evoualaServerNameMapping)? false : true;
	}

	@Override
	public int hashCode() {
		// Hashes the same twelve fields that equals compares, so equal configs get equal hash
		// codes; a new field belongs in both methods.
		return Objects.hash(startupLockMessage, startupLockStartDate, startupLockEndDate, 
				startupLockEnabled, catalogBundlesJSONUrl, catalogSectionsJSONUrl,
				connectOnlyToAllowedServers, allowedServersToConnectWithPrefixes, startupVideoActivated, authenticationServerNameWorkspaceMapping, landingPage, evoualaServerNameMapping);
	}

}
