// Stand-in for the TFS SDK for Java, not the real SDK.
package com.microsoft.tfs.core;

import com.microsoft.tfs.core.clients.framework.catalog.CatalogService;
import com.microsoft.tfs.util.GUID;

/** The stand-in has no catalog: it lists no collections. */
public class TFSConfigurationServer {
    public CatalogService getCatalogService() { return new CatalogService(); }
    public TFSTeamProjectCollection getTeamProjectCollection(GUID instanceId) { return null; }
}
