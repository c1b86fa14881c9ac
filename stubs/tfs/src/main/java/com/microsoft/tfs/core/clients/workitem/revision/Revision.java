// Stand-in for the TFS SDK for Java, not the real SDK.
package com.microsoft.tfs.core.clients.workitem.revision;

import com.fasterxml.jackson.databind.JsonNode;
import com.microsoft.tfs.core.clients.workitem.fields.*;
import com.microsoft.tfs.core.clients.workitem.wittype.WorkItemType;
import com.microsoft.tfs.core.standin.Server;

import java.util.TimeZone;

/**
 * One entry of a work item's "revisions": the fields changed in it. A field's value at this revision
 * is its last change up to here; History only holds the comment made in this revision.
 */
public class Revision {
    private final WorkItemType type;
    private final JsonNode revisions;
    private final int index;
    private final TimeZone timeZone;

    public Revision(WorkItemType type, JsonNode revisions, int index, TimeZone timeZone) {
        this.type = type;
        this.revisions = revisions;
        this.index = index;
        this.timeZone = timeZone;
    }

    public Field getField(String name) {
        FieldDefinition d = type.getFieldDefinitions().get(name);
        if (d == null) return null;
        for (int i = index; i >= 0; i--) {
            JsonNode v = revisions.get(i).path("fields").get(d.getReferenceName());
            if (v != null) return new Field(d, Server.fromJson(v, d.getFieldType(), timeZone));
            if (d.getFieldType() == FieldType.HISTORY) break;
        }
        return new Field(d, (Object) null);
    }
}
