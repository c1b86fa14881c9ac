// Stand-in for the TFS SDK for Java, not the real SDK.
package com.microsoft.tfs.core.clients.framework.catalog;

import com.microsoft.tfs.util.GUID;

public class CatalogService {
    public CatalogResource[] queryResourcesByType(GUID[] resourceTypes, CatalogQueryOptions options) { return new CatalogResource[0]; }
}
