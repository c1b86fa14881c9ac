// Stand-in for the TFS SDK for Java, not the real SDK.
package com.microsoft.tfs.core.clients.workitem.query;

import com.microsoft.tfs.core.clients.workitem.WorkItemClient;
import com.microsoft.tfs.core.standin.Wiql;

import java.util.List;

public class Query {
    private final WorkItemClient client;
    private final String wiql;

    public Query(WorkItemClient client, String wiql) {
        this.client = client;
        this.wiql = wiql;
    }

    /** Runs a "FROM WorkItemLinks" query: one row per link of each matching source work item. */
    public WorkItemLinkInfo[] runLinkQuery() {
        List<WorkItemLinkInfo> links = Wiql.queryLinks(client, client.getStandinCollection().getStandinServer().read(), wiql);
        return links.toArray(new WorkItemLinkInfo[0]);
    }
}
