// Stand-in for the TFS SDK for Java, not the real SDK.
package com.microsoft.tfs.core.clients.workitem.fields;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.*;

public class FieldDefinition {
    private final String referenceName;
    private final String name;
    private final FieldType type;
    private final String[] allowedValues;
    private final boolean computed;
    private final boolean editable;

    public FieldDefinition(String referenceName, String name, FieldType type, String[] allowedValues, boolean computed, boolean editable) {
        this.referenceName = referenceName;
        this.name = name;
        this.type = type;
        this.allowedValues = allowedValues;
        this.computed = computed;
        this.editable = editable;
    }

    /** Stand-in only: a field of a type in the state file. */
    public static FieldDefinition fromJson(JsonNode n) {
        String ref = n.path("referenceName").asText();
        List<String> allowed = new ArrayList<String>();
        for (JsonNode v : n.path("allowedValues")) allowed.add(v.asText());
        boolean computed = n.path("computed").asBoolean(false);
        // Missing "type" means String, and a name that is not a FieldType makes valueOf throw;
        // missing "editable" follows !computed, and missing "name" takes the reference name.
        return new FieldDefinition(ref, n.path("name").asText(ref),
                FieldType.valueOf(n.path("type").asText("String").toUpperCase(Locale.ROOT)),
                allowed.toArray(new String[0]), computed, n.path("editable").asBoolean(!computed));
    }

    public String getReferenceName() { return referenceName; }
    public String getName() { return name; }
    public FieldType getFieldType() { return type; }
    public String[] getAllowedValues() { return allowedValues.clone(); }
    public boolean isComputed() { return computed; }

    public boolean isEditable() { return editable && !computed; }
}
