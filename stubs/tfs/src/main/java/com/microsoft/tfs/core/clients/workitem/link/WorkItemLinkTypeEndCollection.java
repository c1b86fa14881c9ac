// Stand-in for the TFS SDK for Java, not the real SDK.
package com.microsoft.tfs.core.clients.workitem.link;

import java.util.ArrayList;

public class WorkItemLinkTypeEndCollection extends ArrayList<WorkItemLinkTypeEnd> {
    public WorkItemLinkTypeEnd getByID(int id) {
        for (WorkItemLinkTypeEnd e : this) if (e.getID() == id) return e;
        return null;
    }

    /** By immutable name, else by name (case ignored); null if none. */
    public WorkItemLinkTypeEnd get(String name) {
        for (WorkItemLinkTypeEnd e : this) if (e.getImmutableName().equalsIgnoreCase(name)) return e;
        for (WorkItemLinkTypeEnd e : this) if (e.getName().equalsIgnoreCase(name)) return e;
        return null;
    }
}
