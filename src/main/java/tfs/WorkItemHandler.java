package tfs;

import com.microsoft.tfs.core.TFSTeamProjectCollection;
import com.microsoft.tfs.core.clients.workitem.WorkItem;
import com.microsoft.tfs.core.clients.workitem.WorkItemClient;
import com.microsoft.tfs.core.clients.workitem.WorkItemCollection;
import com.microsoft.tfs.core.clients.workitem.link.WorkItemLinkTypeEnd;
import com.microsoft.tfs.core.clients.workitem.project.Project;
import com.microsoft.tfs.core.clients.workitem.query.WorkItemLinkInfo;
import com.microsoft.tfs.core.clients.workitem.wittype.WorkItemType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import play.Logger;

/**
 * @brief WorkItemHandler reads, creates and saves the work items of one TFS project.
 *
 */
public class WorkItemHandler implements IWorkItemHandler {

    protected final TFSTeamProjectCollection tpc;
    protected final WorkItemClient client;
    protected final String projectName;

    /**
     * Connects at once; a failed connection (wrong URL or credentials) throws.
     */
    public WorkItemHandler(String projectUrl, String projectName, String username, String password) {
        this.tpc = Connector.connectToTFS(projectUrl, username, password);
        if (tpc == null) {
            throw new RuntimeException("Could not connect to TFS at " + projectUrl + ".");
        }
        this.client = tpc.getWorkItemClient();
        this.projectName = projectName;
    }

    public WorkItem createWorkItem(String workItemType) {
        Project project = client.getProjects().get(projectName);
        if (project == null) {
            throw new RuntimeException("TFS project " + projectName + " does not exist.");
        }
        WorkItemType type = project.getWorkItemTypes().get(workItemType);
        if (type == null) {
            throw new RuntimeException("Work item type " + workItemType + " does not exist in TFS project " + projectName + ".");
        }
        return client.newWorkItem(type);
    }

    /**
     * The comment is only logged: written to History it would become a comment of the item. An
     * item without changes is not saved, so no empty revision is made.
     */
    public void updateWorkItem(WorkItem workItem, String comment) throws Exception {
        if (workItem.isDirty()) {
            workItem.save();
            Logger.debug("TFS work item " + workItem.getID() + " saved: " + comment);
        }
    }

    public WorkItem getWorkItem(int id) {
        return client.getWorkItemByID(id);
    }

    /**
     * Null when the uri holds no work item ID or no such item exists.
     */
    public WorkItem getWorkItemByUri(String uri) {
        int id = getWorkItemId(uri);
        return id > 0 ? getWorkItem(id) : null;
    }

    /**
     * The ID is the number after the last "/" of the uri (vstfs:///WorkItemTracking/WorkItem/42);
     * 0 if there is none.
     */
    public int getWorkItemId(String uri) {
        if (uri == null) {
            return 0;
        }
        try {
            return Integer.parseInt(uri.substring(uri.lastIndexOf('/') + 1).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * projectId is not used: the query names its project. Times count (no day precision).
     */
    public Collection<WorkItem> queryWorkItemsIds(String query, Long projectId) {
        WorkItemCollection result = client.query(query, null, false);
        List<WorkItem> workItems = new ArrayList<WorkItem>();
        for (int i = 0; i < result.size(); i++) {
            workItems.add(result.getWorkItem(i));
        }
        return workItems;
    }

    public WorkItemLinkInfo[] queryWorkItemLinks(String query) {
        return client.createQuery(query).runLinkQuery();
    }

    /**
     * Null for an unknown ID.
     */
    public String getLinkName(int id) {
        WorkItemLinkTypeEnd end = client.getLinkTypes().getLinkTypeEnds().getByID(id);
        return end == null ? null : end.getName();
    }
}
