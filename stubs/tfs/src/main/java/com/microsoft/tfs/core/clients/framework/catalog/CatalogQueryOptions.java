// Stand-in for the TFS SDK for Java, not the real SDK.
package com.microsoft.tfs.core.clients.framework.catalog;

public final class CatalogQueryOptions {
    public static final CatalogQueryOptions NONE = new CatalogQueryOptions();
    private CatalogQueryOptions() { }
}
