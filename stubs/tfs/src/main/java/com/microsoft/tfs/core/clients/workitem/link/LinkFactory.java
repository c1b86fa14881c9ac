// Stand-in for the TFS SDK for Java, not the real SDK.
package com.microsoft.tfs.core.clients.workitem.link;

import com.microsoft.tfs.core.clients.workitem.WorkItem;

public final class LinkFactory {
    private LinkFactory() { }
    /**
     * Both factories here ignore readOnly, which the SDK uses to mark the new link read-only.
     */
    public static Hyperlink newHyperlink(String location, String comment, boolean readOnly) { return new Hyperlink(location, comment); }

    public static RelatedLink newRelatedLink(WorkItem source, WorkItem target, int linkTypeId, String comment, boolean readOnly) {
        if (target == null) throw new IllegalArgumentException("The link target work item does not exist.");
        return new RelatedLink(linkTypeId, target.getID(), comment);
    }
}
