/*
 * Holds the settings for a detail screen that shows one record. These cover how its title is
 * built, where the record is loaded from and saved to (network requests, an Evouala datasource and
 * record, or Firebase paths), which form and map objects it uses, a foreign-list field filter, and
 * the messages shown after validation or saving. It is a mutable, serializable bean: callers fill
 * it through setters, or get a partly filled one from fromDeepLinkInfo. equals and hashCode use
 * the same 15 of the 22 fields, so the two stay consistent with each other.
 */
package com.raldelio.ondagocommon.model.ui;

import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.model.form.Form;
import com.raldelio.ondagocommon.navigation.DeepLinkInfo;
import com.raldelio.ondagocommon.network.NetworkRequest;
import com.raldelio.ondagocommon.resource.TextResource;

import java.io.Serializable;

public class GenericDetailConfig implements Serializable {

	/**
	 * Fixed stream version. Changing it makes instances serialized earlier fail to deserialize.
	 * Serializing only succeeds if every non-null field value is itself serializable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Part of equality, like dataTitleFieldId below. dataTitleTemplate is not, so two configs that
	 * differ only in their template count as equal.
	 */
	private MultiValue<String> customNewDataTitle;
	private String dataTitleFieldId;
	private String dataTitleTemplate;

	/**
	 * Both requests take part in equals and hashCode. A null value matches only another null.
	 */
	private NetworkRequest loadRequest;
	private NetworkRequest saveRequest;

	/**
	 * Server name and API route are left out of equals and hashCode, while the datasource id and
	 * record UUID are included. The id is a boxed Integer and may be null. fromDeepLinkInfo fills
	 * it by parsing a string.
	 */
	private String evoualaServerName;
	private Integer evoualaDatasourceId;
	private String evoualaAPIRoute;
	private String evoualaRecordUUID;

	/**
	 * Both Firebase paths take part in equality.
	 */
	private String loadFromFirebasePath;
	private String saveToFirebasePath;

	/**
	 * formType is compared with != in equals, while every other field here uses equals().
	 */
	private Form form;
	private String formPublisherId;
	private String formQualifier;
	private Form.Type formType;

	private String mapBundleId;
	private String mapId;
	private String mapObjectId;

	/**
	 * The foreign-list id and value pair is not part of equals or hashCode.
	 */
	private String foreignListForeignFieldId;
	private String foreignListForeignFieldValue;

	/**
	 * Neither message affects equality or the hash, so changing a message leaves a config equal to
	 * its earlier copy.
	 */
	private TextResource messageForInvalidForm;
	private TextResource messageAfterSuccessfulSave;

	public MultiValue<String> getCustomNewDataTitle() {
		return customNewDataTitle;
	}

	public void setCustomNewDataTitle(MultiValue<String> customNewDataTitle) {
		this.customNewDataTitle = customNewDataTitle;
	}

	public String getDataTitleFieldId() {
		return dataTitleFieldId;
	}

	public void setDataTitleFieldId(String dataTitleFieldId) {
		this.dataTitleFieldId = dataTitleFieldId;
	}

	public String getDataTitleTemplate() {
		return dataTitleTemplate;
	}

	public void setDataTitleTemplate(String dataTitleTemplate) {
		this.dataTitleTemplate = dataTitleTemplate;
	}

	public NetworkRequest getLoadRequest() {
		return loadRequest;
	}

	public void setLoadRequest(NetworkRequest loadRequest) {
		this.loadRequest = loadRequest;
	}

	public NetworkRequest getSaveRequest() {
		return saveRequest;
	}

	public void setSaveRequest(NetworkRequest saveRequest) {
		this.saveRequest = saveRequest;
	}

	public String getEvoualaServerName() {
		return evoualaServerName;
	}

	public void setEvoualaServerName(String evoualaServerName) {
		this.evoualaServerName = evoualaServerName;
	}

	public Integer getEvoualaDatasourceId() {
		return evoualaDatasourceId;
	}

	public void setEvoualaDatasourceId(Integer evoualaDatasourceId) {
		this.evoualaDatasourceId = evoualaDatasourceId;
	}

	public String getEvoualaAPIRoute() {
		return evoualaAPIRoute;
	}

	public void setEvoualaAPIRoute(String evoualaAPIRoute) {
		this.evoualaAPIRoute = evoualaAPIRoute;
	}

	public String getLoadFromFirebasePath() {
		return loadFromFirebasePath;
	}

	public void setLoadFromFirebasePath(String loadFromFirebasePath) {
		this.loadFromFirebasePath = loadFromFirebasePath;
	}

	public String getSaveToFirebasePath() {
		return saveToFirebasePath;
	}

	public void setSaveToFirebasePath(String saveToFirebasePath) {
		this.saveToFirebasePath = saveToFirebasePath;
	}

	public String getFormPublisherId() {
		return formPublisherId;
	}

	public void setFormPublisherId(String formPublisherId) {
		this.formPublisherId = formPublisherId;
	}

	/**
	 * Written with the fully qualified name, but this is the same Form.Type as the imported one
	 * used elsewhere in the class.
	 */
	public com.raldelio.ondagocommon.model.form.Form.Type getFormType() {
		return formType;
	}

	public void setFormType(com.raldelio.ondagocommon.model.form.Form.Type formType) {
		this.formType = formType;
	}

	public String getFormQualifier() {
		return formQualifier;
	}

	public void setFormQualifier(String formQualifier) {
		this.formQualifier = formQualifier;
	}

	public String getMapBundleId() {
		return mapBundleId;
	}

	public void setMapBundleId(String mapBundleId) {
		this.mapBundleId = mapBundleId;
	}

	public String getMapId() {
		return mapId;
	}

	public void setMapId(String mapId) {
		this.mapId = mapId;
	}

	public String getMapObjectId() {
		return mapObjectId;
	}

	public void setMapObjectId(String mapObjectId) {
		this.mapObjectId = mapObjectId;
	}

	public String getEvoualaRecordUUID() {
		return evoualaRecordUUID;
	}

	public void setEvoualaRecordUUID(String evoualaRecordUUID) {
		this.evoualaRecordUUID = evoualaRecordUUID;
	}

	public Form getForm() {
		return form;
	}

	public void setForm(Form form) {
		this.form = form;
	}

	public String getForeignListForeignFieldId() {
		return foreignListForeignFieldId;
	}

	public void setForeignListForeignFieldId(String foreignListForeignFieldId) {
		this.foreignListForeignFieldId = foreignListForeignFieldId;
	}

	public String getForeignListForeignFieldValue() {
		return foreignListForeignFieldValue;
	}

	public void setForeignListForeignFieldValue(String foreignListForeignFieldValue) {
		this.foreignListForeignFieldValue = foreignListForeignFieldValue;
	}

	public TextResource getMessageForInvalidForm() {
		return messageForInvalidForm;
	}

	public void setMessageForInvalidForm(TextResource messageForInvalidForm) {
		this.messageForInvalidForm = messageForInvalidForm;
	}

	public TextResource getMessageAfterSuccessfulSave() {
		return messageAfterSuccessfulSave;
	}

	public void setMessageAfterSuccessfulSave(TextResource messageAfterSuccessfulSave) {
		this.messageAfterSuccessfulSave = messageAfterSuccessfulSave;
	}

	@Override
	public int hashCode() {
		// Each of the 15 fields changes the running value by result = 31 * result + fieldHash,
		// with a null field adding 0. When all fields are null, the result is 31 raised to the
		// 15th power with int overflow silently wrapping. Changing the field order changes the
		// hash, but equality is unaffected.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((customNewDataTitle == null) ? 0 : customNewDataTitle.hashCode());
		result = prime * result + ((dataTitleFieldId == null) ? 0 : dataTitleFieldId.hashCode());
		result = prime * result + ((evoualaDatasourceId == null) ? 0 : evoualaDatasourceId.hashCode());
		result = prime * result + ((evoualaRecordUUID == null) ? 0 : evoualaRecordUUID.hashCode());
		result = prime * result + ((form == null) ? 0 : form.hashCode());
		result = prime * result + ((formPublisherId == null) ? 0 : formPublisherId.hashCode());
		result = prime * result + ((formQualifier == null) ? 0 : formQualifier.hashCode());
		result = prime * result + ((formType == null) ? 0 : formType.hashCode());
		result = prime * result + ((loadFromFirebasePath == null) ? 0 : loadFromFirebasePath.hashCode());
		result = prime * result + ((loadRequest == null) ? 0 : loadRequest.hashCode());
		result = prime * result + ((mapBundleId == null) ? 0 : mapBundleId.hashCode());
		result = prime * result + ((mapId == null) ? 0 : mapId.hashCode());
		result = prime * result + ((mapObjectId == null) ? 0 : mapObjectId.hashCode());
		result = prime * result + ((saveRequest == null) ? 0 : saveRequest.hashCode());
		result = prime * result + ((saveToFirebasePath == null) ? 0 : saveToFirebasePath.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		// Takes the identity shortcut first, then rejects null.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Uses exact class comparison rather than instanceof, so a subclass instance is never
		// equal to a GenericDetailConfig, and the check stays symmetric.
		if (getClass() != obj.getClass())
			return false;
		GenericDetailConfig other = (GenericDetailConfig) obj;
		// For each field, a null on this side requires a null on the other side. Otherwise the
		// field's own equals decides. The first mismatch returns false without checking the
		// remaining fields.
		if (customNewDataTitle == null) {
			if (other.customNewDataTitle != null)
				return false;
		} else if (!customNewDataTitle.equals(other.customNewDataTitle))
			return false;
		if (dataTitleFieldId == null) {
			if (other.dataTitleFieldId != null)
				return false;
		} else if (!dataTitleFieldId.equals(other.dataTitleFieldId))
			return false;
		if (evoualaDatasourceId == null) {
			if (other.evoualaDatasourceId != null)
				return false;
		} else if (!evoualaDatasourceId.equals(other.evoualaDatasourceId))
			return false;
		if (evoualaRecordUUID == null) {
			if (other.evoualaRecordUUID != null)
				return false;
		} else if (!evoualaRecordUUID.equals(other.evoualaRecordUUID))
			return false;
		if (form == null) {
			if (other.form != null)
				return false;
		} else if (!form.equals(other.form))
			return false;
		if (formPublisherId == null) {
			if (other.formPublisherId != null)
				return false;
		} else if (!formPublisherId.equals(other.formPublisherId))
			return false;
		if (formQualifier == null) {
			if (other.formQualifier != null)
				return false;
		} else if (!formQualifier.equals(other.formQualifier))
			return false;
		// Reference comparison also handles null on either side without a separate branch.
		if (formType != other.formType)
			return false;
		if (loadFromFirebasePath == null) {
			if (other.loadFromFirebasePath != null)
				return false;
		} else if (!loadFromFirebasePath.equals(other.loadFromFirebasePath))
			return false;
		if (loadRequest == null) {
			if (other.loadRequest != null)
				return false;
		} else if (!loadRequest.equals(other.loadRequest))
			return false;
		if (mapBundleId == null) {
			if (other.mapBundleId != null)
				return false;
		} else if (!mapBundleId.equals(other.mapBundleId))
			return false;
		if (mapId == null) {
			if (other.mapId != null)
				return false;
		} else if (!mapId.equals(other.mapId))
			return false;
		if (mapObjectId == null) {
			if (other.mapObjectId != null)
				return false;
		} else if (!mapObjectId.equals(other.mapObjectId))
			return false;
		if (saveRequest == null) {
			if (other.saveRequest != null)
				return false;
		} else if (!saveRequest.equals(other.saveRequest))
			return false;
		if (saveToFirebasePath == null) {
			if (other.saveToFirebasePath != null)
				return false;
		} else if (!saveToFirebasePath.equals(other.saveToFirebasePath))
			return false;
		// Reached only when all 15 compared fields match. The 7 fields left out of hashCode are
		// also ignored here.
		return true;
	}

	/**
	 * Builds a config only from a deep link that reports it is for a generic detail. deepLinkInfo
	 * must not be null, because the first call on it would throw. Only the server name, datasource
	 * id, publisher id and form type are filled in; every other field stays null.
	 */
	public static GenericDetailConfig fromDeepLinkInfo(DeepLinkInfo deepLinkInfo) {
		if (deepLinkInfo.isForGenericDetail()) {
			GenericDetailConfig genericDetailConfig = new GenericDetailConfig();
			genericDetailConfig.setEvoualaServerName(deepLinkInfo.getEvoualaServerName());
			// Integer.parseInt throws NumberFormatException for a null or non-numeric id, and that
			// exception propagates to the caller. For example, "12" becomes 12, while "abc" or
			// null throws before the remaining setters run.
			genericDetailConfig.setEvoualaDatasourceId(Integer.parseInt(deepLinkInfo.getSaveToEvoualaDatasourceId()));
			genericDetailConfig.setFormPublisherId(deepLinkInfo.getFormPublisherId());
			// The code allows for fromString returning null, so the next check replaces null with
			// GENERIC. A link with no usable form type therefore still yields a usable type.
			genericDetailConfig.setFormType(Form.Type.fromString(deepLinkInfo.getFormType()));
			if (genericDetailConfig.getFormType() == null) {
				genericDetailConfig.setFormType(Form.Type.GENERIC);
			}

			return genericDetailConfig;
		} else {
			// Any other kind of deep link gives null rather than an empty config, so callers must
			// check the result before using it.
			return null;
		}
	}
}
