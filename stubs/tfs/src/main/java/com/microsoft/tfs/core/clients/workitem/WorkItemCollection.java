// Stand-in for the TFS SDK for Java, not the real SDK.
package com.microsoft.tfs.core.clients.workitem;

import java.util.ArrayList;

public class WorkItemCollection extends ArrayList<WorkItem> {
    public WorkItem getWorkItem(int index) { return get(index); }
}
