// Stand-in for the TFS SDK for Java, not the real SDK.
package com.microsoft.tfs.core.clients.workitem;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.microsoft.tfs.core.TFSTeamProjectCollection;
import com.microsoft.tfs.core.clients.workitem.link.WorkItemLinkTypeCollection;
import com.microsoft.tfs.core.clients.workitem.project.Project;
import com.microsoft.tfs.core.clients.workitem.project.ProjectCollection;
import com.microsoft.tfs.core.clients.workitem.query.Query;
import com.microsoft.tfs.core.clients.workitem.wittype.WorkItemType;
import com.microsoft.tfs.core.standin.Server;
import com.microsoft.tfs.core.standin.Wiql;

import java.util.*;

/** Every call reads the state file again. */
public class WorkItemClient {
    private final TFSTeamProjectCollection collection;
    public WorkItemClient(TFSTeamProjectCollection collection) { this.collection = collection; }
    public ProjectCollection getProjects() { return new ProjectCollection(this, read()); }
    public WorkItemLinkTypeCollection getLinkTypes() { return new WorkItemLinkTypeCollection(read().path("linkTypes")); }

    /** Null if the server has no work item with this ID. */
    public WorkItem getWorkItemByID(int id) {
        ObjectNode state = read();
        ObjectNode item = Server.findItem(state, id);
        return item == null ? null : load(state, item);
    }

    /** A new, unsaved work item (ID 0) of the type; save() gives it its ID. */
    public WorkItem newWorkItem(WorkItemType type) { return new WorkItem(this, type, null, Server.timeZone(read())); }

    /** Runs a "FROM WorkItems" WIQL query. The context and day precision are not used by the stand-in. */
    public WorkItemCollection query(String wiql, Map<String, Object> context, boolean dayPrecision) {
        ObjectNode state = read();
        WorkItemCollection items = new WorkItemCollection();
        for (ObjectNode item : Wiql.queryItems(this, state, wiql)) items.add(load(state, item));
        return items;
    }

    public Query createQuery(String wiql) { return new Query(this, wiql); }

    public TFSTeamProjectCollection getStandinCollection() { return collection; }

    /** Stand-in only: the type of a work item of the state, null if its project or type is unknown. */
    public WorkItemType typeOf(JsonNode state, JsonNode item) {
        JsonNode f = item.path("fields");
        Project p = new ProjectCollection(this, state).get(f.path("System.TeamProject").asText());
        return p == null ? null : p.getWorkItemTypes().get(f.path("System.WorkItemType").asText());
    }

    private ObjectNode read() { return collection.getStandinServer().read(); }

    private WorkItem load(JsonNode state, ObjectNode item) {
        WorkItemType type = typeOf(state, item);
        if (type == null) throw new RuntimeException("TFS stand-in: work item " + item.path("id") + " has an unknown team project or type.");
        return new WorkItem(this, type, item.deepCopy(), Server.timeZone(state));
    }
}
