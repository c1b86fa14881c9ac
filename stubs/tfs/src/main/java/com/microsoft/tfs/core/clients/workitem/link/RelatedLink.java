// Stand-in for the TFS SDK for Java, not the real SDK.
package com.microsoft.tfs.core.clients.workitem.link;

/** A link to another work item; the link type ID is the ID of this side's link type end. */
public class RelatedLink implements Link {
    private final int linkTypeId;
    private final int targetId;
    private final String comment;

    public RelatedLink(int linkTypeId, int targetId, String comment) {
        this.linkTypeId = linkTypeId;
        this.targetId = targetId;
        this.comment = comment;
    }

    public int getWorkItemLinkTypeID() { return linkTypeId; }
    public int getTargetWorkItemID() { return targetId; }
    public String getComment() { return comment; }
}
