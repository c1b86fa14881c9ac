// Stand-in for the TFS SDK for Java, not the real SDK.
package com.microsoft.tfs.core.config;

import java.util.Locale;
import java.util.TimeZone;

/** Holds the locale and time zone only; the stand-in connects to no server. */
public class DefaultConnectionAdvisor {
    public DefaultConnectionAdvisor(Locale locale, TimeZone timeZone) { }
}
