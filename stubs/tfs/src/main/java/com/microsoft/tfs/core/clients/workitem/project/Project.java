// Stand-in for the TFS SDK for Java, not the real SDK.
package com.microsoft.tfs.core.clients.workitem.project;

import com.fasterxml.jackson.databind.JsonNode;
import com.microsoft.tfs.core.clients.workitem.WorkItemClient;
import com.microsoft.tfs.core.clients.workitem.category.CategoryCollection;
import com.microsoft.tfs.core.clients.workitem.fields.FieldDefinition;
import com.microsoft.tfs.core.clients.workitem.internal.WITContext;
import com.microsoft.tfs.core.clients.workitem.internal.fields.FieldDefinitionCollectionImpl;
import com.microsoft.tfs.core.clients.workitem.wittype.WorkItemType;
import com.microsoft.tfs.core.clients.workitem.wittype.WorkItemTypeCollection;

import java.util.*;

/** A project of the state file as read when it was looked up. */
public class Project {
    private final WorkItemClient client;
    private final JsonNode def;
    private WorkItemTypeCollection types;

    public Project(WorkItemClient client, JsonNode def) {
        this.client = client;
        this.def = def;
    }

    public String getName() { return def.path("name").asText(); }
    public WorkItemClient getWorkItemClient() { return client; }
    public CategoryCollection getCategories() { return new CategoryCollection(); }

    /** Types get the IDs 1, 2, … in the order of the state file. */
    public WorkItemTypeCollection getWorkItemTypes() {
        if (types == null) {
            List<WorkItemType> list = new ArrayList<WorkItemType>();
            for (JsonNode t : def.path("workItemTypes")) list.add(new WorkItemType(this, list.size() + 1, t));
            types = new WorkItemTypeCollection(list);
        }
        return types;
    }

    /** The fields of all types of this project. */
    public WITContext getWITContext() {
        Map<String, FieldDefinition> all = new LinkedHashMap<String, FieldDefinition>();
        for (WorkItemType t : getWorkItemTypes()) {
            for (FieldDefinition d : t.getFieldDefinitions()) {
                if (!all.containsKey(d.getReferenceName())) all.put(d.getReferenceName(), d);
            }
        }
        FieldDefinitionCollectionImpl fields = new FieldDefinitionCollectionImpl();
        fields.addAll(all.values());
        return new WITContext(fields);
    }
}
