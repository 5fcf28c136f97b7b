/*
 * A mutable record of one history entry: an id, the creator's id and display name, a creation
 * timestamp, a kind and a text. It is filled in through setters after default construction.
 * Equality and hashing both cover all six fields, so two entries match only when every field
 * matches, with null matching null. The nested Type enum lists the entry kinds and turns strings
 * into constants through a shared helper.
 */
package com.raldelio.ondagocommon.model.history;

import com.raldelio.ondagocommon.utils.EnumUtils;

public class HistoryItem {

	private String 		id;
	private String		creatorUserId;
	private String 		creatorUserDisplayName;
	private long 		creationTimestamp;
	
	private Type 		type;
	private String 		message;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCreatorUserId() {
		return creatorUserId;
	}

	public void setCreatorUserId(String creatorUserId) {
		this.creatorUserId = creatorUserId;
	}

	public String getCreatorUserDisplayName() {
		return creatorUserDisplayName;
	}
	
	public void setCreatorUserDisplayName(String creatorUserDisplayName) {
		this.creatorUserDisplayName = creatorUserDisplayName;
	}

	public long getCreationTimestamp() {
		return creationTimestamp;
	}

	/**
	 * The timestamp is a raw long with no unit enforced here, and a new item holds 0 until this is
	 * called.
	 */
	public void setCreationTimestamp(long creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
	}

	/**
	 * @return the type
	 */
	public Type getType() {
		return type;
	}

	/**
	 * @param type the type to set
	 */
	public void setType(Type type) {
		this.type = type;
	}

	/**
	 * @return the message
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * @param message the message to set
	 */
	public void setMessage(String message) {
		this.message = message;
	}

    /**
     * Combines all six fields in a fixed order, multiplying the running value by 31 before each
     * addition and adding 0 for a null field. It covers the same fields as equals, so equal items
     * hash alike. Setters change these fields, so an item must not be changed while it sits in a
     * HashSet or serves as a HashMap key.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the 64-bit timestamp into 32 bits by XORing its high half onto its low half, so
        // 0x100000002 becomes 0x100000003 and the int cast keeps 3.
        result = prime * result + (int) (creationTimestamp ^ (creationTimestamp >>> 32));
        result = prime * result + ((creatorUserDisplayName == null) ? 0 : creatorUserDisplayName.hashCode());
        result = prime * result + ((creatorUserId == null) ? 0 : creatorUserId.hashCode());
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        result = prime * result + ((message == null) ? 0 : message.hashCode());
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        return result;
    }

    /**
     * Matches only another object of exactly this class, comparing the timestamp by value, the
     * four strings with null matching null, and the type by identity, which enum constants allow.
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
        HistoryItem other = (HistoryItem) obj;
        if (creationTimestamp != other.creationTimestamp) {
            return false;
        }
        if (creatorUserDisplayName == null) {
            if (other.creatorUserDisplayName != null) {
                return false;
            }
        } else if (!creatorUserDisplayName.equals(other.creatorUserDisplayName)) {
            return false;
        }
        if (creatorUserId == null) {
            if (other.creatorUserId != null) {
                return false;
            }
        } else if (!creatorUserId.equals(other.creatorUserId)) {
            return false;
        }
        if (id == null) {
            if (other.id != null) {
                return false;
            }
        } else if (!id.equals(other.id)) {
            return false;
        }
        if (message == null) {
            if (other.message != null) {
                return false;
            }
        } else if (!message.equals(other.message)) {
            return false;
        }
        if (type != other.type) {
            return false;
        }
        return true;
    }

    public static enum Type {

        COMMENT,
        UNKNOWN;
        
        /**
         * Parsing is left to EnumUtils, which returns a Type constant or null.
         */
        public static Type fromString(String type) {
            return EnumUtils.getEnumFromString(Type.class, type);
        }
    }
}
