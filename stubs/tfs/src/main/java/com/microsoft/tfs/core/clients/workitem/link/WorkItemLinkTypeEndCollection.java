// Stand-in for the TFS SDK for Java, not the real SDK: only what this project calls.
package com.microsoft.tfs.core.clients.workitem.link;

import java.util.Iterator;
import java.util.List;

public class WorkItemLinkTypeEndCollection implements Iterable<WorkItemLinkTypeEnd> {
    private final List<WorkItemLinkTypeEnd> ends;
    public WorkItemLinkTypeEndCollection(List<WorkItemLinkTypeEnd> ends) { this.ends = ends; }
    public Iterator<WorkItemLinkTypeEnd> iterator() { return ends.iterator(); }

    public WorkItemLinkTypeEnd getByID(int id) {
        for (WorkItemLinkTypeEnd e : ends) {
            if (e.getID() == id) {
                return e;
            }
        }
        return null;
    }

    /** By immutable name, else by name (case ignored); null if none. */
    public WorkItemLinkTypeEnd get(String name) {
        for (WorkItemLinkTypeEnd e : ends) {
            if (e.getImmutableName().equalsIgnoreCase(name)) {
                return e;
            }
        }
        for (WorkItemLinkTypeEnd e : ends) {
            if (e.getName().equalsIgnoreCase(name)) {
                return e;
            }
        }
        return null;
    }
}
