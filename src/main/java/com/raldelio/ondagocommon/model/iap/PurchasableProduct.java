/*
 * Describes one purchasable product: its own id, ids for the iOS App Store and Google Play, a
 * Type, a subscription unit and duration, two flags, and four contribution values held as
 * MultiValue objects. An instance is created from an id alone and filled in through setters.
 * Equality and hashing cover all twelve fields. Sorting through compareTo looks at the id alone
 * and puts products without an id first.
 */
package com.raldelio.ondagocommon.model.iap;

import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.network.NetworkUrl;
import com.raldelio.ondagocommon.utils.EnumUtils;

public class PurchasableProduct implements Comparable<PurchasableProduct> {

    /**
     * Product kinds. fromString maps text to a constant through EnumUtils, and the result is cast
     * back to Type.
     */
    public static enum Type {

        CONSUMABLE, 
        NON_CONSUMABLE, 
        SUBSCRIPTION;

        public static Type fromString(String type) {
            return (Type) EnumUtils.getEnumFromString(Type.class, type);
        }
    }

    /**
     * Calendar units for subscriptions, parsed from text the same way as Type.
     */
    public static enum SubscriptionUnit {

        DAY, WEEK, MONTH, YEAR;

        public static SubscriptionUnit fromString(String subscriptionUnit) {
            return (SubscriptionUnit) EnumUtils.getEnumFromString(SubscriptionUnit.class, subscriptionUnit);
        }
    }

    private String id;

    private String iosAppStoreId;
    private String googlePlayStoreId;

    private Type type;
    private SubscriptionUnit subscriptionUnit;
    /**
     * Stays 0 until set. As a primitive it has no unset state apart from zero, and equals and
     * hashCode both use it as a plain number.
     */
    private int subscriptionDuration;
    
    /**
     * Both flags are false after construction and take part in equals and hashCode.
     */
    private boolean contributionEnabled;
    private boolean freeDownloadAllowed;
    
    private MultiValue<NetworkUrl> contributionIconUrl;
    private MultiValue<String> contributionSummary;
    private MultiValue<String> contributionHtml;
    private MultiValue<NetworkUrl> contributionUrl;

    /**
     * Sets only the id, which may itself be null. The store ids, Type, unit and contribution
     * values stay null, the duration 0 and both flags false until their setters run.
     */
    public PurchasableProduct(String id) {
        super();
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * Changing the id also changes where this product sorts and its hash, so do it only while the
     * product is not held in a sorted or hash-based collection.
     */
    public void setId(String id) {
        this.id = id;
    }

    public String getIosAppStoreId() {
        return iosAppStoreId;
    }

    public void setIosAppStoreId(String iosAppStoreId) {
        this.iosAppStoreId = iosAppStoreId;
    }

    public String getGooglePlayStoreId() {
        return googlePlayStoreId;
    }

    public void setGooglePlayStoreId(String googlePlayStoreId) {
        this.googlePlayStoreId = googlePlayStoreId;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public SubscriptionUnit getSubscriptionUnit() {
        return subscriptionUnit;
    }

    public void setSubscriptionUnit(SubscriptionUnit subscriptionUnit) {
        this.subscriptionUnit = subscriptionUnit;
    }

    public int getSubscriptionDuration() {
        return subscriptionDuration;
    }

    public void setSubscriptionDuration(int subscriptionDuration) {
        this.subscriptionDuration = subscriptionDuration;
    }

    public boolean isContributionEnabled() {
        return contributionEnabled;
    }

    public void setContributionEnabled(boolean contributionEnabled) {
        this.contributionEnabled = contributionEnabled;
    }

    public boolean isFreeDownloadAllowed() {
        return freeDownloadAllowed;
    }

    public void setFreeDownloadAllowed(boolean freeDownloadAllowed) {
        this.freeDownloadAllowed = freeDownloadAllowed;
    }

    public MultiValue<NetworkUrl> getContributionIconUrl() {
        return contributionIconUrl;
    }

    public void setContributionIconUrl(MultiValue<NetworkUrl> contributionIconUrl) {
        this.contributionIconUrl = contributionIconUrl;
    }

    public MultiValue<String> getContributionSummary() {
        return contributionSummary;
    }

    public void setContributionSummary(MultiValue<String> contributionSummary) {
        this.contributionSummary = contributionSummary;
    }

    public MultiValue<String> getContributionHtml() {
        return contributionHtml;
    }

    public void setContributionHtml(MultiValue<String> contributionHtml) {
        this.contributionHtml = contributionHtml;
    }

    public MultiValue<NetworkUrl> getContributionUrl() {
        return contributionUrl;
    }

    public void setContributionUrl(MultiValue<NetworkUrl> contributionUrl) {
        this.contributionUrl = contributionUrl;
    }

	/**
	 * Folds each field into a running value, multiplying by 31 before every addition, so the field
	 * order matters. Null fields add 0, and the flags add 1231 for true or 1237 for false, the
	 * values Boolean.hashCode uses. With contributionEnabled true, the first step gives 31 * 1 +
	 * 1231 = 1262. Keep the field set the same as in equals, so equal products always hash alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ (contributionEnabled ? 1231 : 1237);
		result = prime
				* result
				+ ((contributionHtml == null) ? 0 : contributionHtml.hashCode());
		result = prime
				* result
				+ ((contributionIconUrl == null) ? 0 : contributionIconUrl
						.hashCode());
		result = prime
				* result
				+ ((contributionSummary == null) ? 0 : contributionSummary
						.hashCode());
		result = prime
				* result
				+ ((contributionUrl == null) ? 0 : contributionUrl.hashCode());
		result = prime * result + (freeDownloadAllowed ? 1231 : 1237);
		result = prime
				* result
				+ ((googlePlayStoreId == null) ? 0 : googlePlayStoreId
						.hashCode());
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result
				+ ((iosAppStoreId == null) ? 0 : iosAppStoreId.hashCode());
		result = prime * result + subscriptionDuration;
		result = prime
				* result
				+ ((subscriptionUnit == null) ? 0 : subscriptionUnit.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		return result;
	}

	/**
	 * Returns true only when the other object has exactly this class and all twelve fields match,
	 * with null matching null. The MultiValue fields are compared by their own equals.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		PurchasableProduct other = (PurchasableProduct) obj;
		if (contributionEnabled != other.contributionEnabled) {
			return false;
		}
		if (contributionHtml == null) {
			if (other.contributionHtml != null) {
				return false;
			}
		} else if (!contributionHtml.equals(other.contributionHtml)) {
			return false;
		}
		if (contributionIconUrl == null) {
			if (other.contributionIconUrl != null) {
				return false;
			}
		} else if (!contributionIconUrl.equals(other.contributionIconUrl)) {
			return false;
		}
		if (contributionSummary == null) {
			if (other.contributionSummary != null) {
				return false;
			}
		} else if (!contributionSummary.equals(other.contributionSummary)) {
			return false;
		}
		if (contributionUrl == null) {
			if (other.contributionUrl != null) {
				return false;
			}
		} else if (!contributionUrl.equals(other.contributionUrl)) {
			return false;
		}
		if (freeDownloadAllowed != other.freeDownloadAllowed) {
			return false;
		}
		if (googlePlayStoreId == null) {
			if (other.googlePlayStoreId != null) {
				return false;
			}
		} else if (!googlePlayStoreId.equals(other.googlePlayStoreId)) {
			return false;
		}
		if (id == null) {
			if (other.id != null) {
				return false;
			}
		} else if (!id.equals(other.id)) {
			return false;
		}
		if (iosAppStoreId == null) {
			if (other.iosAppStoreId != null) {
				return false;
			}
		} else if (!iosAppStoreId.equals(other.iosAppStoreId)) {
			return false;
		}
		if (subscriptionDuration != other.subscriptionDuration) {
			return false;
		}
		// Enum constants are single instances, so != compares them correctly and treats two nulls
		// as equal.
		if (subscriptionUnit != other.subscriptionUnit) {
			return false;
		}
		if (type != other.type) {
			return false;
		}
		return true;
	}

	/**
	 * Orders by id alone. A null id sorts before any non-null id, two null ids compare as 0, and
	 * otherwise String.compareTo decides, so ids "a" and "b" give a negative result. Because the
	 * other fields are ignored, two products with the same id compare as 0 even when equals is
	 * false, and a sorted set keeps only one of them. A null argument throws NullPointerException
	 * at o.getId().
	 */
	@Override
	public int compareTo(PurchasableProduct o) {
		if(this.getId() == null || o.getId() == null) {
			if(this.getId() != null && o.getId() == null) {
				return 1;
			}
			if(this.getId() == null && o.getId() != null) {
				return -1;
			}
			// Reached only when both ids are null.
			return 0;
		}
		return this.getId().compareTo(o.getId());
	}

}
