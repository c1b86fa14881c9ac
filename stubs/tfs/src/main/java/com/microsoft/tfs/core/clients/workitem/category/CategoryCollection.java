// Stand-in for the TFS SDK for Java, not the real SDK.
package com.microsoft.tfs.core.clients.workitem.category;

/** The stand-in has no work item categories. */
public class CategoryCollection {
}
