// Stand-in for the TFS SDK for Java, not the real SDK.
package com.microsoft.tfs.core.clients.workitem.link;

/** A link of a work item: a RelatedLink to another work item or a Hyperlink. */
public interface Link {
    String getComment();
}
