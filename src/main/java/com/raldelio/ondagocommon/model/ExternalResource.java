package com.raldelio.ondagocommon.model;

import java.io.Serializable;

/**
 * Localized resource location whose meaning depends on type. The no-argument constructor leaves
 * type 0, which is TYPE_URL, and value null.
 */
@Deprecated
public class ExternalResource implements Serializable {
    /**
     * Changing it makes previously serialized instances unreadable.
     */
    private static final long serialVersionUID = 1L;
    public final static int TYPE_APP_DEFAULT      = -1;
    public final static int TYPE_URL              = 0;
    public final static int TYPE_FILENAME         = 1;

    private int type;
    private MultiValue<String> value;
    private String basePath;

    public ExternalResource() {}

    public ExternalResource(final int type, final String value) {
        this();
        this.type = type;
        // The single string is wrapped in a MultiValue.
        this.value = new MultiValue<String>(value);
    }

    /**
     * @return true if type == TYPE_APP_DEFAULT
     */
    public boolean isAppDefault() {
        return type == TYPE_APP_DEFAULT;
    }

    /**
     * @return true if type == TYPE_URL
     */
    public boolean isUrl() {
        return type == TYPE_URL;
    }

    /**
     * @return true if type == TYPE_FILENAME
     */
    public boolean isFilename() {
        return type == TYPE_FILENAME;
    }

    public int getType() {
        return type;
    }
    /**
     * Any int is accepted. getUrl treats every type other than TYPE_FILENAME the same way.
     */
    public void setType(final int type) {
        this.type = type;
    }
    public MultiValue<String> getValue() {
        return value;
    }
    public void setValue(final MultiValue<String> value) {
        this.value = value;
    }
    public String getBasePath() {
        return basePath;
    }
    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }
    /**
     * Constructs the full path of the resource by prepending the base path to the value.
     *
     * @param languageCode the language code for the resolution of the value
     * @return the base path followed by the value for the given language
     */
    public String getFullPath(String languageCode) {
        // Throws NullPointerException when value is null. A null base path is joined as the text
        // "null". Example: base path "docs/" and value "a.html" give "docs/a.html".
        return getBasePath()+getValue().get(languageCode);
    }
    /**
     * Constructs the location of a resource depending on its type.
     *
     * @param languageCode the language code for the resolution of the value
     * @return null if there is no value; the full path for TYPE_FILENAME; otherwise the value for the given language
     */
    public String getUrl(String languageCode) {
        // Only TYPE_FILENAME gets the base path. URL and app-default values are returned as
        // resolved for the language.
        return (value == null) ? null : (isFilename() ? getFullPath(languageCode) : getValue().get(languageCode));
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((basePath == null) ? 0 : basePath.hashCode());
        result = prime * result + type;
        result = prime * result + ((value == null) ? 0 : value.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        ExternalResource other = (ExternalResource) obj;
        if (basePath == null) {
            if (other.basePath != null) return false;
        } else if (!basePath.equals(other.basePath)) return false;
        if (type != other.type) return false;
        if (value == null) {
            if (other.value != null) return false;
        } else if (!value.equals(other.value)) return false;
        return true;
    }
}
