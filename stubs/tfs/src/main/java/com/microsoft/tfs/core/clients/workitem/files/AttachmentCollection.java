// Stand-in for the TFS SDK for Java, not the real SDK: only what this project calls.
package com.microsoft.tfs.core.clients.workitem.files;

import java.util.Iterator;
import java.util.List;

/** The live attachments of a work item; changes are written by WorkItem.save(). */
public class AttachmentCollection implements Iterable<Attachment> {
    private final List<Attachment> attachments;
    public AttachmentCollection(List<Attachment> attachments) { this.attachments = attachments; }
    public Iterator<Attachment> iterator() { return attachments.iterator(); }
    public boolean add(Attachment attachment) { return !attachments.contains(attachment) && attachments.add(attachment); }
    public boolean remove(Attachment attachment) { return attachments.remove(attachment); }
}
