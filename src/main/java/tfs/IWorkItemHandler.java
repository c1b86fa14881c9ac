package tfs;

import com.microsoft.tfs.core.clients.workitem.WorkItem;
import com.microsoft.tfs.core.clients.workitem.query.WorkItemLinkInfo;

import java.util.Collection;

/**
 * @brief IWorkItemHandler interface provides methods to communicate with TFS.
 *
 */
public interface IWorkItemHandler {
    /**
     * Creates a WorkItem to store all its properties.
     * @param workItemType the name of the WorkItem type.
     * @return a new WorkItem object.
     */
    public WorkItem createWorkItem(String workItemType);

    /**
     * Updates an existent WorkItem.
     * @param workItem the WorkItem with its properties updated
     * @param comment a comment about the update, new revision.
     * @throws Exception saving the WorkItem could throw an exception.
     */
    public void updateWorkItem(WorkItem workItem, String comment) throws Exception;

    /**
     * Returns a WorkItem using its id.
     * @param id the id of the WorkItem
     * @return the WorkItem object for the id parameter.
     */
    public WorkItem getWorkItem(int id);

    /**
     * Returns a WorkItem using its uri from a project.
     * @param uri the uri of the WorkItem
     * @return the WorkItem object for the uri parameter.
     */
    public WorkItem getWorkItemByUri(String uri);
    
    /**
     * Returns a WorkItem id using its uri from a project.
     * @param uri the uri of the WorkItem
     * @return the WorkItem id for the uri parameter.
     */
    public int getWorkItemId(String uri);

    /**
     * Returns all WorkItems that fulfill the conditions
     * @param query Query that contains conditions WorkItems should fulfill
     * @param projectId Id of the project the WorkItems belong to
     */
    public Collection<WorkItem> queryWorkItemsIds(String query, Long projectId);
    
    /**
     * Get all links for work items fulfilling certain conditions
     * @param query WIQL query expressing specific search criteria
     * @return Array with all WorkItemLinkInfos
     */
    public WorkItemLinkInfo[] queryWorkItemLinks(String query);
    
    /**
     * Get name of work item link relation
     * @param id ID of link type
     * @return Name of link type
     */
    public String getLinkName(int id);
}
