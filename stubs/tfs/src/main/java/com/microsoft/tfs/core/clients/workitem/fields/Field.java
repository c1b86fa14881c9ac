// Stand-in for the TFS SDK for Java, not the real SDK.
package com.microsoft.tfs.core.clients.workitem.fields;

import com.microsoft.tfs.core.clients.workitem.WorkItem;

/** A field of a work item, or (read-only) of one of its revisions. */
public class Field {
    private final FieldDefinition definition;
    private final WorkItem workItem;
    private final Object revisionValue;

    public Field(FieldDefinition definition, WorkItem workItem) {
        this.definition = definition;
        this.workItem = workItem;
        this.revisionValue = null;
    }

    public Field(FieldDefinition definition, Object revisionValue) {
        this.definition = definition;
        this.workItem = null;
        this.revisionValue = revisionValue;
    }

    public Object getValue() { return workItem == null ? revisionValue : workItem.getStandinValue(definition); }

    /** Converts to the field's type; a value outside the allowed values throws IllegalArgumentException. */
    public void setValue(Object value) {
        if (workItem == null) throw new IllegalStateException("A revision's field can't be set.");
        workItem.setStandinValue(definition, value);
    }

    public boolean isEditable() { return workItem != null && definition.isEditable(); }
    public String getReferenceName() { return definition.getReferenceName(); }
    public FieldDefinition getFieldDefinition() { return definition; }
}
