// Stand-in for the TFS SDK for Java, not the real SDK.
package com.microsoft.tfs.core.clients.workitem.fields;

import java.util.ArrayList;

public class FieldDefinitionCollection extends ArrayList<FieldDefinition> {
    /** By reference name or name, case ignored; null if none. */
    public FieldDefinition get(String name) {
        for (FieldDefinition d : this) if (d.getReferenceName().equalsIgnoreCase(name) || d.getName().equalsIgnoreCase(name)) return d;
        return null;
    }
}
