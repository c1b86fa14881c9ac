// Stand-in for the TFS SDK for Java, not the real SDK.
package com.microsoft.tfs.core.clients.workitem.fields;

import com.microsoft.tfs.core.clients.workitem.WorkItem;

public class FieldCollection {
    private final WorkItem workItem;
    public FieldCollection(WorkItem workItem) { this.workItem = workItem; }

    /** By reference name or name, case ignored; null if the work item's type has no such field. */
    public Field getField(String name) {
        FieldDefinition d = workItem.getType().getFieldDefinitions().get(name);
        return d == null ? null : new Field(d, workItem);
    }

    public boolean contains(String name) { return getField(name) != null; }
}
