/*
 * Holds the settings for a generic data-list screen as one mutable, serializable bean: texts to
 * show, on/off flags for add, delete, icon and sign-out actions, where the data comes from (a
 * NetworkRequest or an Evoualà server, datasource or application list), which response fields or
 * templates give each item's id, title, summary and icon, and what is used when moving to or from
 * a detail screen. The plain accessors only read and write the fields, with no checks.
 * fromDeepLinkInfo is the one factory: it copies a subset of values from a DeepLinkInfo and leaves
 * the rest null or false. Equality and hashing are value-based over nearly all fields.
 */
package com.raldelio.ondagocommon.model.ui;

import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.model.form.Form;
import com.raldelio.ondagocommon.navigation.DeepLinkInfo;
import com.raldelio.ondagocommon.network.NetworkRequest;
import com.raldelio.ondagocommon.service.evouala.filter.EvoualaFilter;

import java.io.Serializable;
import java.util.List;

/**
 * Setters store the reference they are given without copying or checking it, so a MultiValue,
 * Form, NetworkRequest or list passed in stays shared with the caller, and later changes on either
 * side are seen by both.
 */
public class GenericListConfig implements Serializable{

	/**
	 * Java serialization matches streams on this number; while it stays 1, data written by an
	 * older shape of the class still reads back, with any fields the stream lacks left at their
	 * defaults. For writing to succeed, every non-null field value at runtime, including whatever
	 * object sits in foreignListForeignFieldValue, must itself be serializable, or writeObject
	 * throws NotSerializableException.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * A unique "internal" identifier that can be set by the developer.
	 */
	private String id;

	/**
	 * Screen title; fromDeepLinkInfo fills it from the deep link's screen title.
	 */
	private MultiValue<String> title;
	
	/** 
	 * The message to be shown when data list is empty.
	 */
	private MultiValue<String> customEmptyListMessage;
	
	/** 
	 * The message to be shown when we couldn't load the given data list.
	 */
	private MultiValue<String> customErrorWhileLoadingDataMessage;
	
	/**
	 * Shows an "add" button.
	 */
	private boolean canAddData;
	
	/**
	 * Shows a "delete" icon for each item in the list. 
	 */
	private boolean canDeleteData;
	
	/**
	 * Shows the icon image of each data item.
	 */
	private boolean canShowIconImage;
	
	/**
	 * Shows the sign out button.
	 */
	private boolean canSignOut;

	//region data source
	/** The request used to load data. */
	private NetworkRequest loadDataRequest;

	/** Loads data from an Evoualà datasource. */
	private String loadFromEvoualaServerName;
	/**
	 * Boxed so that null can mean "no datasource given"; fromDeepLinkInfo leaves it null when the
	 * deep link carries no id.
	 */
	private Integer loadFromEvoualaDatasourceId;
	/**
	 * Primitive flag, so it reads false until set.
	 */
	private boolean loadEvoualaApplicationList;
	
	/** 
	 * Field holding the data id in the loaded response.
	 */
	private String dataIdFieldId;
	
	/**
	 * Field holding the data title in the loaded response. Optional.
	 */
	private String dataTitleFieldId;
	
	/**
	 * Field holding the data summary in the loaded response. Optional.
	 */
	private String dataSummaryFieldId;

	/**
	 * Defines what displays as data item title. Optional.
	 */
	private String dataTitleTemplate;

	/** Defines what displays as data item summary. Optional. */
	private String dataSummaryTemplate;


	/** Field holding the icon image url of a data item. */
	private String dataIconImageUrlFieldId;
	//---  end data source

	//region navigation to detail screen	
	private MultiValue<String> navigateToDetailButtonLabel;
	
	/**
	 * The field whose value is used to filter the foreign list.
	 */
	private String foreignListForeignFieldId;
	
	/**
	 * Used in combo with foreignListForeignFieldId.
	 */
	private Object foreignListForeignFieldValue;
	
	/**
	 * Used in combo with foreignListForeignFieldId.
	 */
	private String foreignListGetUrl;
	
	/**
	 * Used in combo with foreignListForeignFieldId.
	 */
	private String foreignListFormUrl;
	//endregion navigation to detail screen

	//region navigation from detail screen
	/**Default to show in details form for new record.*/
	private Form detailForm;

	/**Default application id.*/
	private String defaultApplicationId;

	/**Evoualà form id.*/
	private String evoualaFormId;

	/**Evoualà filters.*/
	private List<EvoualaFilter> evoualaFilters;
	//endregion navigation from detail screen

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public MultiValue<String> getTitle() {
		return title;
	}

	public void setTitle(MultiValue<String> title) {
		this.title = title;
	}

	public MultiValue<String> getCustomEmptyListMessage() {
		return customEmptyListMessage;
	}

	public void setCustomEmptyListMessage(MultiValue<String> customEmptyListMessage) {
		this.customEmptyListMessage = customEmptyListMessage;
	}

	public MultiValue<String> getCustomErrorWhileLoadingDataMessage() {
		return customErrorWhileLoadingDataMessage;
	}

	public void setCustomErrorWhileLoadingDataMessage(MultiValue<String> customErrorWhileLoadingDataMessage) {
		this.customErrorWhileLoadingDataMessage = customErrorWhileLoadingDataMessage;
	}

	/**
	 * This accessor has no is/get prefix, so JavaBeans-style introspection will not report
	 * canAddData as a readable property; the same holds for canDeleteData, canShowIconImage and
	 * canSignOut below.
	 */
	public boolean canAddData() {
		return canAddData;
	}

	public void setCanAddData(boolean canAddData) {
		this.canAddData = canAddData;
	}

	public boolean canDeleteData() {
		return canDeleteData;
	}

	public void setCanDeleteData(boolean canDeleteData) {
		this.canDeleteData = canDeleteData;
	}

	public boolean canShowIconImage() {
		return canShowIconImage;
	}

	public void setCanShowIconImage(boolean canShowIconImage) {
		this.canShowIconImage = canShowIconImage;
	}

	public boolean canSignOut() {
		return canSignOut;
	}

	public void setCanSignOut(boolean canSignOut) {
		this.canSignOut = canSignOut;
	}

	public NetworkRequest getLoadDataRequest() {
		return loadDataRequest;
	}

	public void setLoadDataRequest(NetworkRequest loadDataRequest) {
		this.loadDataRequest = loadDataRequest;
	}

	public String getLoadFromEvoualaServerName() {
		return loadFromEvoualaServerName;
	}

	public void setLoadFromEvoualaServerName(String loadFromEvoualaServerName) {
		this.loadFromEvoualaServerName = loadFromEvoualaServerName;
	}

	/**
	 * May return null; assigning the result straight to an int unboxes it and throws
	 * NullPointerException in that case.
	 */
	public Integer getLoadFromEvoualaDatasourceId() {
		return loadFromEvoualaDatasourceId;
	}

	public void setLoadFromEvoualaDatasourceId(Integer loadFromEvoualaDatasourceId) {
		this.loadFromEvoualaDatasourceId = loadFromEvoualaDatasourceId;
	}

	/**
	 * Unlike the four can* flags, this one follows the isX naming convention.
	 */
	public boolean isLoadEvoualaApplicationList() {
		return loadEvoualaApplicationList;
	}

	public void setLoadEvoualaApplicationList(boolean loadEvoualaApplicationList) {
		this.loadEvoualaApplicationList = loadEvoualaApplicationList;
	}

	public String getDataIdFieldId() {
		return dataIdFieldId;
	}

	public void setDataIdFieldId(String dataIdFieldId) {
		this.dataIdFieldId = dataIdFieldId;
	}

	public String getDataTitleFieldId() {
		return dataTitleFieldId;
	}

	public void setDataTitleFieldId(String dataTitleFieldId) {
		this.dataTitleFieldId = dataTitleFieldId;
	}

	public String getDataSummaryFieldId() {
		return dataSummaryFieldId;
	}

	public void setDataSummaryFieldId(String dataSummaryFieldId) {
		this.dataSummaryFieldId = dataSummaryFieldId;
	}

	public String getDataTitleTemplate() {
		return dataTitleTemplate;
	}

	public void setDataTitleTemplate(String dataTitleTemplate) {
		this.dataTitleTemplate = dataTitleTemplate;
	}

	public String getDataSummaryTemplate() {
		return dataSummaryTemplate;
	}

	public void setDataSummaryTemplate(String dataSummaryTemplate) {
		this.dataSummaryTemplate = dataSummaryTemplate;
	}

	public String getDataIconImageUrlFieldId() {
		return dataIconImageUrlFieldId;
	}

	public void setDataIconImageUrlFieldId(String dataIconImageUrlFieldId) {
		this.dataIconImageUrlFieldId = dataIconImageUrlFieldId;
	}

	public String getForeignListForeignFieldId() {
		return foreignListForeignFieldId;
	}

	public void setForeignListForeignFieldId(String foreignListForeignFieldId) {
		this.foreignListForeignFieldId = foreignListForeignFieldId;
	}

	/**
	 * Typed as Object, so equals and hashCode on this config rely on the equals of whatever
	 * runtime type is stored here: an Integer 5 and a Long 5 are not equal.
	 */
	public Object getForeignListForeignFieldValue() {
		return foreignListForeignFieldValue;
	}

	public void setForeignListForeignFieldValue(Object foreignListForeignFieldValue) {
		this.foreignListForeignFieldValue = foreignListForeignFieldValue;
	}

	public String getForeignListGetUrl() {
		return foreignListGetUrl;
	}

	public void setForeignListGetUrl(String foreignListGetUrl) {
		this.foreignListGetUrl = foreignListGetUrl;
	}

	public String getForeignListFormUrl() {
		return foreignListFormUrl;
	}

	public void setForeignListFormUrl(String foreignListFormUrl) {
		this.foreignListFormUrl = foreignListFormUrl;
	}

	public MultiValue<String> getNavigateToDetailButtonLabel() {
		return navigateToDetailButtonLabel;
	}

	public void setNavigateToDetailButtonLabel(MultiValue<String> navigateToDetailButtonLabel) {
		this.navigateToDetailButtonLabel = navigateToDetailButtonLabel;
	}

	public Form getDetailForm() {
		return detailForm;
	}

	public void setDetailForm(Form detailForm) {
		this.detailForm = detailForm;
	}

	public String getDefaultApplicationId() {
		return defaultApplicationId;
	}

	public void setDefaultApplicationId(String defaultApplicationId) {
		this.defaultApplicationId = defaultApplicationId;
	}

	public String getEvoualaFormId() {
		return evoualaFormId;
	}

	public void setEvoualaFormId(String evoualaFormId) {
		this.evoualaFormId = evoualaFormId;
	}

	/**
	 * Returns the stored list itself, so adding to or removing from it changes this config
	 * directly.
	 */
	public List<EvoualaFilter> getEvoualaFilters() {
		return evoualaFilters;
	}

	public void setEvoualaFilters(List<EvoualaFilter> evoualaFilters) {
		this.evoualaFilters = evoualaFilters;
	}

	/**
	 * equals and hashCode must read the same set of fields so that equal configurations hash
	 * equally. Both leave out evoualaFormId and evoualaFilters, so
	 * configurations that differ only there compare equal. A field added to one method has to be
	 * added to the other.
	 */
	@Override
	public int hashCode() {
		// Each step multiplies the running value by 31 and adds one field's hash; int overflow
		// wraps silently, which only changes the hash, never throws.
		final int prime = 31;
		int result = 1;
		// 1231 and 1237 are the values Boolean.hashCode gives for true and false. Worked start:
		// result 1, canAddData true gives 31*1+1231 = 1262; canDeleteData false then gives
		// 31*1262+1237 = 40359.
		result = prime * result + (canAddData ? 1231 : 1237);
		result = prime * result + (canDeleteData ? 1231 : 1237);
		result = prime * result + (canShowIconImage ? 1231 : 1237);
		result = prime * result + (canSignOut ? 1231 : 1237);
		// A null field adds 0, the same as a non-null value whose hash is 0; equals still tells
		// those apart, which is allowed because only equal objects need equal hashes.
		result = prime * result + ((customEmptyListMessage == null) ? 0 : customEmptyListMessage.hashCode());
		result = prime * result + ((customErrorWhileLoadingDataMessage == null) ? 0 : customErrorWhileLoadingDataMessage.hashCode());
		result = prime * result + ((dataIconImageUrlFieldId == null) ? 0 : dataIconImageUrlFieldId.hashCode());
		result = prime * result + ((dataIdFieldId == null) ? 0 : dataIdFieldId.hashCode());
		result = prime * result + ((dataSummaryFieldId == null) ? 0 : dataSummaryFieldId.hashCode());
		result = prime * result + ((dataSummaryTemplate == null) ? 0 : dataSummaryTemplate.hashCode());
		result = prime * result + ((dataTitleFieldId == null) ? 0 : dataTitleFieldId.hashCode());
		result = prime * result + ((dataTitleTemplate == null) ? 0 : dataTitleTemplate.hashCode());
		result = prime * result + ((detailForm == null) ? 0 : detailForm.hashCode());
		result = prime * result + ((defaultApplicationId == null) ? 0 : defaultApplicationId.hashCode());
		result = prime * result + ((foreignListForeignFieldId == null) ? 0 : foreignListForeignFieldId.hashCode());
		result = prime * result + ((foreignListForeignFieldValue == null) ? 0 : foreignListForeignFieldValue.hashCode());
		result = prime * result + ((foreignListFormUrl == null) ? 0 : foreignListFormUrl.hashCode());
		result = prime * result + ((foreignListGetUrl == null) ? 0 : foreignListGetUrl.hashCode());
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + ((loadDataRequest == null) ? 0 : loadDataRequest.hashCode());
		result = prime * result + (loadEvoualaApplicationList ? 1231 : 1237);
		result = prime * result + ((loadFromEvoualaDatasourceId == null) ? 0 : loadFromEvoualaDatasourceId.hashCode());
		result = prime * result + ((loadFromEvoualaServerName == null) ? 0 : loadFromEvoualaServerName.hashCode());
		result = prime * result + ((navigateToDetailButtonLabel == null) ? 0 : navigateToDetailButtonLabel.hashCode());
		result = prime * result + ((title == null) ? 0 : title.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		// Same reference short-circuits without comparing any field.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// getClass rather than instanceof means an instance of a subclass is never equal to a
		// plain GenericListConfig, which keeps equals symmetric if subclasses add fields.
		if (getClass() != obj.getClass())
			return false;
		// Cast cannot fail here because the class check above passed.
		GenericListConfig other = (GenericListConfig) obj;
		// Primitive flags are compared first, so the cheap checks run before any delegated equals
		// call.
		if (canAddData != other.canAddData)
			return false;
		if (canDeleteData != other.canDeleteData)
			return false;
		if (canShowIconImage != other.canShowIconImage)
			return false;
		if (canSignOut != other.canSignOut)
			return false;
		// Null-safe comparison used for every reference field below: two nulls match, null against
		// non-null fails, otherwise the field's own equals decides.
		if (customEmptyListMessage == null) {
			if (other.customEmptyListMessage != null)
				return false;
		} else if (!customEmptyListMessage.equals(other.customEmptyListMessage))
			return false;
		if (customErrorWhileLoadingDataMessage == null) {
			if (other.customErrorWhileLoadingDataMessage != null)
				return false;
		} else if (!customErrorWhileLoadingDataMessage.equals(other.customErrorWhileLoadingDataMessage))
			return false;
		if (dataIconImageUrlFieldId == null) {
			if (other.dataIconImageUrlFieldId != null)
				return false;
		} else if (!dataIconImageUrlFieldId.equals(other.dataIconImageUrlFieldId))
			return false;
		if (dataIdFieldId == null) {
			if (other.dataIdFieldId != null)
				return false;
		} else if (!dataIdFieldId.equals(other.dataIdFieldId))
			return false;
		if (dataSummaryFieldId == null) {
			if (other.dataSummaryFieldId != null)
				return false;
		} else if (!dataSummaryFieldId.equals(other.dataSummaryFieldId))
			return false;
		if (dataSummaryTemplate == null) {
			if (other.dataSummaryTemplate != null)
				return false;
		} else if (!dataSummaryTemplate.equals(other.dataSummaryTemplate))
			return false;
		if (dataTitleFieldId == null) {
			if (other.dataTitleFieldId != null)
				return false;
		} else if (!dataTitleFieldId.equals(other.dataTitleFieldId))
			return false;
		if (dataTitleTemplate == null) {
			if (other.dataTitleTemplate != null)
				return false;
		} else if (!dataTitleTemplate.equals(other.dataTitleTemplate))
			return false;
		if (detailForm == null) {
			if (other.detailForm != null)
				return false;
		} else if (!detailForm.equals(other.detailForm))
			return false;
		if (defaultApplicationId == null) {
			if (other.defaultApplicationId != null)
				return false;
		} else if (!defaultApplicationId.equals(other.defaultApplicationId))
			return false;
		if (foreignListForeignFieldId == null) {
			if (other.foreignListForeignFieldId != null)
				return false;
		} else if (!foreignListForeignFieldId.equals(other.foreignListForeignFieldId))
			return false;
		// Delegates to the stored object's equals; if that type only has identity equality, two
		// configs built with separate but equal-looking values compare unequal.
		if (foreignListForeignFieldValue == null) {
			if (other.foreignListForeignFieldValue != null)
				return false;
		} else if (!foreignListForeignFieldValue.equals(other.foreignListForeignFieldValue))
			return false;
		if (foreignListFormUrl == null) {
			if (other.foreignListFormUrl != null)
				return false;
		} else if (!foreignListFormUrl.equals(other.foreignListFormUrl))
			return false;
		if (foreignListGetUrl == null) {
			if (other.foreignListGetUrl != null)
				return false;
		} else if (!foreignListGetUrl.equals(other.foreignListGetUrl))
			return false;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		if (loadDataRequest == null) {
			if (other.loadDataRequest != null)
				return false;
		} else if (!loadDataRequest.equals(other.loadDataRequest))
			return false;
		// Compared as a primitive, so no null branch is needed.
		if (loadEvoualaApplicationList != other.loadEvoualaApplicationList)
			return false;
		if (loadFromEvoualaDatasourceId == null) {
			if (other.loadFromEvoualaDatasourceId != null)
				return false;
		} else if (!loadFromEvoualaDatasourceId.equals(other.loadFromEvoualaDatasourceId))
			return false;
		if (loadFromEvoualaServerName == null) {
			if (other.loadFromEvoualaServerName != null)
				return false;
		} else if (!loadFromEvoualaServerName.equals(other.loadFromEvoualaServerName))
			return false;
		if (navigateToDetailButtonLabel == null) {
			if (other.navigateToDetailButtonLabel != null)
				return false;
		} else if (!navigateToDetailButtonLabel.equals(other.navigateToDetailButtonLabel))
			return false;
		if (title == null) {
			if (other.title != null)
				return false;
		} else if (!title.equals(other.title))
			return false;
		// Reached only when every compared field matched.
		return true;
	}



    /**
     * deepLinkInfo must not be null: the first call on it would throw NullPointerException. Each
     * call returns a new instance. id, both custom messages, loadDataRequest, dataIdFieldId, both
     * templates, the four foreign-list fields, detailForm, evoualaFormId and evoualaFilters are
     * never set here and stay null.
     */
    public static GenericListConfig fromDeepLinkInfo(DeepLinkInfo deepLinkInfo) {
        GenericListConfig configuration = new GenericListConfig();

		configuration.setLoadEvoualaApplicationList(deepLinkInfo.isLoadEvoualaApplicationsList());
        configuration.setLoadFromEvoualaServerName(deepLinkInfo.getEvoualaServerName());
        // The ternary mixes an int with null, so Java types it as Integer and a null id stays null
        // instead of being unboxed. A non-null string must be a plain decimal integer: "42"
        // becomes 42, while "" or "4x" makes parseInt throw NumberFormatException out of this
        // factory.
        configuration.setLoadFromEvoualaDatasourceId(deepLinkInfo.getLoadFromEvoualaDatasourceId() != null ? Integer.parseInt(deepLinkInfo.getLoadFromEvoualaDatasourceId()) : null);

        // The four action flags are copied one-to-one from the deep link's add, delete, icon and
        // sign-out flags.
        configuration.setCanAddData(deepLinkInfo.isCanAdd());
        configuration.setCanDeleteData(deepLinkInfo.isCanDelete());
        configuration.setCanShowIconImage(deepLinkInfo.isCanShowIcon());
        configuration.setCanSignOut(deepLinkInfo.isCanSignOut());

        // Stores the deep link's MultiValue reference, so the config and the DeepLinkInfo share
        // that object.
        configuration.setTitle(deepLinkInfo.getScreenTitle());

         // Only the title, summary and icon-URL field ids come from the deep link; dataIdFieldId
         // is not among them and must be set separately if the screen needs it.
         configuration.setDataTitleFieldId(deepLinkInfo.getTitleFieldId());
        configuration.setDataSummaryFieldId(deepLinkInfo.getSummaryFieldId());
        configuration.setDataIconImageUrlFieldId(deepLinkInfo.getIconUrlFieldId());

        // The detail-button label is likewise shared by reference with the deep link.
        configuration.setNavigateToDetailButtonLabel(deepLinkInfo.getNavigateToDetailButtonLabel());

		// Copies the deep link's application id as this config's default application id.
		configuration.setDefaultApplicationId(deepLinkInfo.getApplicationId());

        // Fields taken from the deep link may still be null if the deep link lacks them, and
        // callers must allow for that.
        return configuration;
    }
}
