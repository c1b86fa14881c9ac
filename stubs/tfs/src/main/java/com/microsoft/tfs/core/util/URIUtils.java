// Stand-in for the TFS SDK for Java, not the real SDK.
package com.microsoft.tfs.core.util;

import java.net.URI;

public final class URIUtils {
    private URIUtils() { }
    public static URI newURI(String uri) { return URI.create(uri); }
}
