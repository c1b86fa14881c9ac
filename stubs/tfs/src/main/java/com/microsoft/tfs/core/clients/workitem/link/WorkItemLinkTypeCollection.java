// Stand-in for the TFS SDK for Java, not the real SDK.
package com.microsoft.tfs.core.clients.workitem.link;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

/** The "linkTypes" of the state file. */
public class WorkItemLinkTypeCollection {
    private final List<WorkItemLinkType> types = new ArrayList<WorkItemLinkType>();

    public WorkItemLinkTypeCollection(JsonNode linkTypes) {
        for (JsonNode t : linkTypes) types.add(new WorkItemLinkType(t));
    }

    public WorkItemLinkTypeEndCollection getLinkTypeEnds() {
        WorkItemLinkTypeEndCollection ends = new WorkItemLinkTypeEndCollection();
        for (WorkItemLinkType t : types) {
            ends.add(t.getForwardEnd());
            if (t.isDirectional()) ends.add(t.getReverseEnd());
        }
        return ends;
    }

    public int getCount() { return types.size(); }

    /** The name of the i-th type's forward end. */
    public String getDisplayName(int index) { return types.get(index).getForwardEnd().getName(); }
}
