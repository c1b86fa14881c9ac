// Stand-in for the TFS SDK for Java, not the real SDK.
package com.microsoft.tfs.core.clients.workitem.link;

public class WorkItemLinkTypeEnd {
    private final WorkItemLinkType linkType;
    private final int id;
    private final String name;
    private final boolean forward;

    WorkItemLinkTypeEnd(WorkItemLinkType linkType, int id, String name, boolean forward) {
        this.linkType = linkType;
        this.id = id;
        this.name = name;
        this.forward = forward;
    }

    public int getID() { return id; }
    public String getName() { return name; }

    /** The reference name, with "-Forward" or "-Reverse" for the ends of a directional type. */
    public String getImmutableName() { return linkType.isDirectional() ? linkType.getReferenceName() + (forward ? "-Forward" : "-Reverse") : linkType.getReferenceName(); }
    public boolean isForwardLink() { return forward; }
    public WorkItemLinkType getLinkType() { return linkType; }
    public WorkItemLinkTypeEnd getOppositeEnd() { return forward ? linkType.getReverseEnd() : linkType.getForwardEnd(); }
    @Override public boolean equals(Object o) { return o instanceof WorkItemLinkTypeEnd && ((WorkItemLinkTypeEnd) o).id == id; }
    @Override public int hashCode() { return id; }
}
