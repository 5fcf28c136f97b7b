/*
 * Serializable bean describing one map inside a bundle: localized name and description, the map
 * definition file name, and base64 icon and banner images. The images come in two shapes, plain
 * and keyed by a second level of localization. Equality combines id with description.
 */
package com.raldelio.ondagocommon.model;

import java.io.Serializable;

public class MapBundleItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private MultiValue<String> name;
	private MultiValue<String> description;
	private String mapDefinitionFileName;
	private MultiValue<String> mapIconBase64;
	private MultiValue<String> mapBannerBase64;
	/**
	 * Nested MultiValue: each outer entry holds its own MultiValue of strings.
	 */
	private MultiValue<MultiValue<String>> mapIconI18N;
	private MultiValue<MultiValue<String>> mapBannerI18N;

	public MapBundleItem() {
        super();
    }


    /**
     * Sets only the id; every other field starts null.
     */
    public MapBundleItem(String id) {
        this();
        setId(id);
    }


    public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public MultiValue<String> getName() {
		return name;
	}

	public void setName(MultiValue<String> name) {
		this.name = name;
	}

	public MultiValue<String> getDescription() {
		return description;
	}

	public void setDescription(MultiValue<String> description) {
		this.description = description;
	}

	public String getMapDefinitionFileName() {
		return mapDefinitionFileName;
	}

	public void setMapDefinitionFileName(String mapDefinitionFileName) {
		this.mapDefinitionFileName = mapDefinitionFileName;
	}

	public MultiValue<String> getMapBannerBase64() {
		return mapBannerBase64;
	}

	public void setMapBannerBase64(MultiValue<String> mapBannerBase64) {
		this.mapBannerBase64 = mapBannerBase64;
	}

	public MultiValue<String> getMapIconBase64() {
		return mapIconBase64;
	}

	public void setMapIconBase64(MultiValue<String> mapIconBase64) {
		this.mapIconBase64 = mapIconBase64;
	}

	public MultiValue<MultiValue<String>> getMapBannerI18N() {
		return mapBannerI18N;
	}

	public void setMapBannerI18N(MultiValue<MultiValue<String>> mapBannerI18N) {
		this.mapBannerI18N = mapBannerI18N;
	}

	public MultiValue<MultiValue<String>> getMapIconI18N() {
		return mapIconI18N;
	}

	public void setMapIconI18N(MultiValue<MultiValue<String>> mapIconI18N) {
		this.mapIconI18N = mapIconI18N;
	}

	@Override
	public int hashCode() {
		// Uses the same two fields as equals, description first: 31 * (31 + hash(description)) +
		// hash(id), with null counting as 0.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((description == null) ? 0 : description.hashCode());
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		// Matching ids are not enough: descriptions must also be equal by MultiValue.equals, or
		// both null. Name, images and file name are ignored.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MapBundleItem other = (MapBundleItem) obj;
		if (description == null) {
			if (other.description != null)
				return false;
		} else if (!description.equals(other.description))
			return false;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}
}
