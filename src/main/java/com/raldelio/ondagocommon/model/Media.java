/*
 * Describes one image or video item: its id, owner, media type, file name, video path and
 * localized title, credits and description, plus an in-memory bitmap. Equality and hashing cover
 * id, owner, type, file name and the three localized texts; the video path and bitmap take no
 * part, so two items differing only there compare equal.
 */
package com.raldelio.ondagocommon.model;

import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.utils.EnumUtils;

public class Media {

    public static enum Type {
        IMAGE,
        VIDEO;
        
        /**
         * Maps a string to a constant through EnumUtils, so the matching rules and the result for
         * unknown or null input come from that helper.
         */
        public static Type fromString(String value) {
            return EnumUtils.getEnumFromString(Type.class, value);
        }
    }
    
    private String id;
    private String ownerUserId;
    private Type type;
    private String filename;

    private String videoPath;

    /**
     * Localized texts keyed by language code; reads through MultiValue.get fall back to the
     * default entry, then English, then any entry.
     */
    private MultiValue<String> title;

    private MultiValue<String> credits;
    private MultiValue<String> description;

    /**
     * Marked transient so serialization that honors the modifier skips the decoded image; after
     * such a round trip it comes back null until setBitmap is called.
     */
    private transient GenericBitmap bitmap;
    
    public String getVideoPath() {
        return videoPath;
    }
    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }
    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public String getOwnerUserId() {
        return ownerUserId;
    }
    public void setOwnerUserId(String ownerUserId) {
        this.ownerUserId = ownerUserId;
    }
    public Type getType() {
        return type;
    }
    public void setType(Type type) {
        this.type = type;
    }
    public MultiValue<String> getTitle() {
        return title;
    }
    public void setTitle(MultiValue<String> title) {
        this.title = title;
    }
    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public MultiValue<String> getCredits() {
        return credits;
    }
    public void setCredits(MultiValue<String> credits) {
        this.credits = credits;
    }
    public MultiValue<String> getDescription() {
        return description;
    }
    public void setDescription(MultiValue<String> description) {
        this.description = description;
    }
    public GenericBitmap getBitmap() {
        return bitmap;
    }
    public void setBitmap(GenericBitmap bitmap) {
        this.bitmap = bitmap;
    }
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((credits == null) ? 0 : credits.hashCode());
        result = prime * result + ((description == null) ? 0 : description.hashCode());
        result = prime * result + ((filename == null) ? 0 : filename.hashCode());
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        result = prime * result + ((ownerUserId == null) ? 0 : ownerUserId.hashCode());
        result = prime * result + ((title == null) ? 0 : title.hashCode());
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        return result;
    }
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class match keeps subclasses from comparing equal to a plain Media.
        if (getClass() != obj.getClass())
            return false;
        Media other = (Media) obj;
        if (credits == null) {
            if (other.credits != null)
                return false;
        } else if (!credits.equals(other.credits))
            return false;
        if (description == null) {
            if (other.description != null)
                return false;
        } else if (!description.equals(other.description))
            return false;
        if (filename == null) {
            if (other.filename != null)
                return false;
        } else if (!filename.equals(other.filename))
            return false;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        if (ownerUserId == null) {
            if (other.ownerUserId != null)
                return false;
        } else if (!ownerUserId.equals(other.ownerUserId))
            return false;
        // Titles compare through MultiValue.equals, so a MultiDynamicValue title never equals a
        // plain MultiValue with the same entries.
        if (title == null) {
            if (other.title != null)
                return false;
        } else if (!title.equals(other.title))
            return false;
        // Enum constants are singletons, so identity comparison suffices and handles null on
        // either side.
        if (type != other.type)
            return false;
        return true;
    }

    
    
}
