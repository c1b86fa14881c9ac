// Stand-in for the TFS SDK for Java, not the real SDK.
package com.microsoft.tfs.core.clients.framework.catalog;

import com.microsoft.tfs.util.GUID;

public final class CatalogResourceTypes {
    /** A stand-in identifier, not the real server's. */
    public static final GUID PROJECT_COLLECTION = new GUID("00000000-0000-0000-0000-00000000c011");
    private CatalogResourceTypes() { }
}
