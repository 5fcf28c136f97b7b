/*
 * Describes which bundles a load should return. It is built with `create()` and chained `with...`
 * setters that change this instance and return it, so a query can be built in one expression. By
 * default both sources are included and there is no name filter. `equals` and `hashCode` compare
 * the three settings by value.
 */
package com.raldelio.ondagocommon.datasource;

public class MapBundleQuery {

    private boolean includeRemoteBundles;
    private boolean includeLocalBundles;
    /**
     * Null means no name filter.
     */
    private String nameStartingWith;

    /**
     * Private, so `create()` is the only way to get an instance.
     */
    private MapBundleQuery() {
        this.includeRemoteBundles = true;
        this.includeLocalBundles = true;
    }

    public static MapBundleQuery create() {
        return new MapBundleQuery();
    }

    public MapBundleQuery withIncludeRemoteBundles(boolean includeRemoteBundles) {
        this.includeRemoteBundles = includeRemoteBundles;
        return this;
    }

    public MapBundleQuery withIncludeLocalBundles(boolean includeLocalBundles) {
        this.includeLocalBundles = includeLocalBundles;
        return this;
    }

    public MapBundleQuery withNameStartingWith(String nameStartingWith) {
        this.nameStartingWith = nameStartingWith;
        return this;
    }

    public boolean isIncludeRemoteBundles() {
        return this.includeRemoteBundles;
    }

    public boolean isIncludeLocalBundles() {
        return this.includeLocalBundles;
    }

    public String getNameStartingWith() {
        return nameStartingWith;
    }


    @Override
    public boolean equals(Object object) {
        boolean equals = false;
        if (object instanceof MapBundleQuery) {
            MapBundleQuery query = (MapBundleQuery) object;
            // The null check lets two queries that both lack a prefix count as equal.
            equals = this.includeRemoteBundles == query.includeRemoteBundles
                    && this.includeLocalBundles == query.includeLocalBundles
                    && (this.nameStartingWith == null ? query.nameStartingWith == null : this.nameStartingWith.equals(query.nameStartingWith));
        }
        return equals;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as `equals`. Both flags true with no prefix give 1, then 31*1+1 =
        // 32, then 31*32+0 = 992.
        int result = this.includeRemoteBundles ? 1 : 0;
        result = 31 * result + (this.includeLocalBundles ? 1 : 0);
        result = 31 * result + (this.nameStartingWith == null ? 0 : this.nameStartingWith.hashCode());
        return result;
    }

}
