// Stand-in for the TFS SDK for Java, not the real SDK: only what this project calls.
package com.microsoft.tfs.core.clients.workitem;

import java.util.List;

public class WorkItemCollection {
    private final List<WorkItem> workItems;
    public WorkItemCollection(List<WorkItem> workItems) { this.workItems = workItems; }
    public int size() { return workItems.size(); }
    public WorkItem getWorkItem(int index) { return workItems.get(index); }
}
