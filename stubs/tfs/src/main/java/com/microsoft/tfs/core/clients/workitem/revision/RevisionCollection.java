// Stand-in for the TFS SDK for Java, not the real SDK: only what this project calls.
package com.microsoft.tfs.core.clients.workitem.revision;

import java.util.Iterator;
import java.util.List;

public class RevisionCollection implements Iterable<Revision> {
    private final List<Revision> revisions;
    public RevisionCollection(List<Revision> revisions) { this.revisions = revisions; }
    public Iterator<Revision> iterator() { return revisions.iterator(); }
}
