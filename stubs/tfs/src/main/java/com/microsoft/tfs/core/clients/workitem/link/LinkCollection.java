// Stand-in for the TFS SDK for Java, not the real SDK: only what this project calls.
package com.microsoft.tfs.core.clients.workitem.link;

import java.util.Iterator;
import java.util.List;

/** The live links of a work item; changes are written by WorkItem.save(). */
public class LinkCollection implements Iterable<Link> {
    private final List<Link> links;
    public LinkCollection(List<Link> links) { this.links = links; }
    public Iterator<Link> iterator() { return links.iterator(); }
    public boolean add(Link link) { return !links.contains(link) && links.add(link); }
    public boolean remove(Link link) { return links.remove(link); }
}
