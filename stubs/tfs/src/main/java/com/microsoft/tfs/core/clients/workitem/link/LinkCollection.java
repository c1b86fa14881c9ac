// Stand-in for the TFS SDK for Java, not the real SDK.
package com.microsoft.tfs.core.clients.workitem.link;

import java.util.ArrayList;

/** The live links of a work item; WorkItem.save() writes the changes. */
public class LinkCollection extends ArrayList<Link> {
}
