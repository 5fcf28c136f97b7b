/*
 * Wraps a single image resource name, stored as its id and returned unchanged by getId; the class
 * is deprecated and serializable.
 */
package com.raldelio.ondagocommon.resource;

import java.io.Serializable;

@Deprecated
public class ImageResource implements Serializable {
    
    private static final long serialVersionUID = 1L;
    
    private final String id;
    
    /**
     * @param imageName Image resource name
     */
    public ImageResource(String imageName) {
        // The name is stored as given without any check, so a null name comes back as a null id.
        this.id = imageName;
    }

    public String getId() {
        return id;
    }
    
}
