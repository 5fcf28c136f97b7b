/*
 * Maps a type name to a layer style, with a selected style, the id of the containing layer, and a
 * flag telling whether the status default style may be applied. It is deprecated. It is a plain
 * mutable bean, and its equals and hashCode compare all five fields.
 */
package com.raldelio.ondagocommon.model;

@Deprecated
public class EvoualaTypeMapping {

    /**
     * The type name that this mapping assigns a style to; it may be null, and equals handles that.
     */
    private String evoualaType;
    private String styleId;

    private boolean canApplyStatusDefaultStyle;
    /**
     * Kept apart from styleId, so a selected style can differ from the default style of the type.
     */
    private String selectedStyleId;
    private String containingLayerId;
    public String getEvoualaType() {
        return evoualaType;
    }
    public void setEvoualaType(String evoualaType) {
        this.evoualaType = evoualaType;
    }
    /**
     * @return the style of the layer, that is associated with a type
     */
    public String getStyleId() {
        return styleId;
    }
    public void setStyleId(final String styleId) {
        this.styleId = styleId;
    }
    public String getSelectedStyleId() {
        return selectedStyleId;
    }
    public void setSelectedStyleId(final String selectedStyleId) {
        this.selectedStyleId = selectedStyleId;
    }
    public String getContainingLayerId() {
        return containingLayerId;
    }
    public void setContainingLayerId(String containingLayerId) {
        this.containingLayerId = containingLayerId;
    }
    /**
     * Named without the usual is prefix, so tools that look for bean properties by naming
     * convention may not treat this as a property.
     */
    public boolean canApplyStatusDefaultStyle() {
        return canApplyStatusDefaultStyle;
    }
    public void setCanApplyStatusDefaultStyle(boolean canApplyStatusDefaultStyle) {
        this.canApplyStatusDefaultStyle = canApplyStatusDefaultStyle;
    }
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // 1231 and 1237 are the values Boolean.hashCode returns for true and false, so the flag
        // mixes in the same way a boxed Boolean would.
        result = prime * result + (canApplyStatusDefaultStyle ? 1231 : 1237);
        // Null strings add 0, which matches equals treating two nulls as equal.
        result = prime * result + ((containingLayerId == null) ? 0 : containingLayerId.hashCode());
        result = prime * result + ((evoualaType == null) ? 0 : evoualaType.hashCode());
        result = prime * result + ((selectedStyleId == null) ? 0 : selectedStyleId.hashCode());
        result = prime * result + ((styleId == null) ? 0 : styleId.hashCode());
        return result;
    }
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        EvoualaTypeMapping other = (EvoualaTypeMapping) obj;
        // The cheap primitive comparison comes first; each string field after it is compared
        // null-safely.
        if (canApplyStatusDefaultStyle != other.canApplyStatusDefaultStyle) return false;
        if (containingLayerId == null) {
            if (other.containingLayerId != null) return false;
        } else if (!containingLayerId.equals(other.containingLayerId)) return false;
        if (evoualaType == null) {
            if (other.evoualaType != null) return false;
        } else if (!evoualaType.equals(other.evoualaType)) return false;
        if (selectedStyleId == null) {
            if (other.selectedStyleId != null) return false;
        } else if (!selectedStyleId.equals(other.selectedStyleId)) return false;
        if (styleId == null) {
            if (other.styleId != null) return false;
        } else if (!styleId.equals(other.styleId)) return false;
        return true;
    }
}
