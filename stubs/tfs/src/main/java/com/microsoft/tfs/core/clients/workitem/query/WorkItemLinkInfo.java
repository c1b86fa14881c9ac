// Stand-in for the TFS SDK for Java, not the real SDK.
package com.microsoft.tfs.core.clients.workitem.query;

/** One row of a link query; equal when source, target and link type end are. */
public class WorkItemLinkInfo {
    private final int sourceId;
    private final int targetId;
    private final int linkTypeId;

    public WorkItemLinkInfo(int sourceId, int targetId, int linkTypeId) {
        this.sourceId = sourceId;
        this.targetId = targetId;
        this.linkTypeId = linkTypeId;
    }

    public int getSourceID() { return sourceId; }
    public int getTargetID() { return targetId; }

    @Override public boolean equals(Object o) {
        if (!(o instanceof WorkItemLinkInfo)) return false;
        WorkItemLinkInfo i = (WorkItemLinkInfo) o;
        return i.sourceId == sourceId && i.targetId == targetId && i.linkTypeId == linkTypeId;
    }

    @Override public int hashCode() { return (sourceId * 31 + targetId) * 31 + linkTypeId; }
}
