// Stand-in for the TFS SDK for Java, not the real SDK.
package com.microsoft.tfs.core.clients.workitem.files;

import java.util.ArrayList;

/** The live attachments of a work item; WorkItem.save() writes the changes. */
public class AttachmentCollection extends ArrayList<Attachment> {
}
