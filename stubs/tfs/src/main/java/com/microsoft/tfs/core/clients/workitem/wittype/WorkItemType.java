// Stand-in for the TFS SDK for Java, not the real SDK.
package com.microsoft.tfs.core.clients.workitem.wittype;

import com.fasterxml.jackson.databind.JsonNode;
import com.microsoft.tfs.core.clients.workitem.fields.*;
import com.microsoft.tfs.core.clients.workitem.project.Project;

import java.util.*;

/** A type of the state file, its fields after the system fields every type has. */
public class WorkItemType {
    private static final String[][] SYSTEM_FIELDS = {
            {"System.Id", "ID", "INTEGER"}, {"System.Rev", "Rev", "INTEGER"},
            {"System.TeamProject", "Team Project", "STRING"}, {"System.WorkItemType", "Work Item Type", "STRING"},
            {"System.CreatedDate", "Created Date", "DATETIME"}, {"System.CreatedBy", "Created By", "STRING"},
            {"System.ChangedDate", "Changed Date", "DATETIME"}, {"System.ChangedBy", "Changed By", "STRING"}};
    private final Project project;
    private final int id;
    private final String name;
    private final FieldDefinitionCollection fieldDefinitions = new FieldDefinitionCollection();

    public WorkItemType(Project project, int id, JsonNode def) {
        this.project = project;
        this.id = id;
        this.name = def.path("name").asText();
        Map<String, FieldDefinition> fields = new LinkedHashMap<String, FieldDefinition>();
        // Unlike the SDK, which reads a type's fields from the server, this stub gives every type
        // these eight system fields plus History. A state-file field with the same reference name
        // replaces one of them in place.
        for (String[] f : SYSTEM_FIELDS) fields.put(f[0], new FieldDefinition(f[0], f[1], FieldType.valueOf(f[2]), new String[0], true, false));
        fields.put("System.History", new FieldDefinition("System.History", "History", FieldType.HISTORY, new String[0], false, true));
        for (JsonNode f : def.path("fields")) {
            FieldDefinition d = FieldDefinition.fromJson(f);
            fields.put(d.getReferenceName(), d);
        }
        fieldDefinitions.addAll(fields.values());
    }

    public int getID() { return id; }
    public String getName() { return name; }
    public Project getProject() { return project; }
    public FieldDefinitionCollection getFieldDefinitions() { return fieldDefinitions; }
}
