// Stand-in for the TFS SDK for Java, not the real SDK.
package com.microsoft.tfs.core.clients.workitem.wittype;

import java.util.Iterator;
import java.util.List;

public class WorkItemTypeCollection implements Iterable<WorkItemType> {
    private final List<WorkItemType> types;
    public WorkItemTypeCollection(List<WorkItemType> types) { this.types = types; }
    public Iterator<WorkItemType> iterator() { return types.iterator(); }
    public WorkItemType[] getTypes() { return types.toArray(new WorkItemType[0]); }

    public WorkItemType get(int id) {
        for (WorkItemType t : types) if (t.getID() == id) return t;
        return null;
    }

    /** By name, case ignored; null if none. */
    public WorkItemType get(String name) {
        for (WorkItemType t : types) if (t.getName().equalsIgnoreCase(name)) return t;
        return null;
    }
}
