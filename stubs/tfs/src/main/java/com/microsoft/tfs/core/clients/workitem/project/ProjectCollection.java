// Stand-in for the TFS SDK for Java, not the real SDK.
package com.microsoft.tfs.core.clients.workitem.project;

import com.fasterxml.jackson.databind.JsonNode;
import com.microsoft.tfs.core.clients.workitem.WorkItemClient;

public class ProjectCollection {
    private final WorkItemClient client;
    private final JsonNode state;

    public ProjectCollection(WorkItemClient client, JsonNode state) {
        this.client = client;
        this.state = state;
    }

    /** By name, case ignored; null if the server has no such project. */
    public Project get(String name) {
        for (JsonNode p : state.path("projects")) if (p.path("name").asText().equalsIgnoreCase(name)) return new Project(client, p);
        return null;
    }
}
