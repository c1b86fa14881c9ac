// Stand-in for the TFS SDK for Java, not the real SDK.
package com.microsoft.tfs.core.clients.framework.catalog;

import java.util.HashMap;
import java.util.Map;

public class CatalogResource {
    private final Map<String, String> properties = new HashMap<String, String>();
    public Map<String, String> getProperties() { return properties; }
}
