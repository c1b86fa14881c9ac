// Stand-in for the TFS SDK for Java, not the real SDK: only what this project calls.
package com.microsoft.tfs.core.clients.workitem;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.microsoft.tfs.core.TFSTeamProjectCollection;
import com.microsoft.tfs.core.clients.workitem.fields.FieldCollection;
import com.microsoft.tfs.core.clients.workitem.fields.FieldDefinition;
import com.microsoft.tfs.core.clients.workitem.fields.FieldType;
import com.microsoft.tfs.core.clients.workitem.files.Attachment;
import com.microsoft.tfs.core.clients.workitem.files.AttachmentCollection;
import com.microsoft.tfs.core.clients.workitem.link.Hyperlink;
import com.microsoft.tfs.core.clients.workitem.link.Link;
import com.microsoft.tfs.core.clients.workitem.link.LinkCollection;
import com.microsoft.tfs.core.clients.workitem.link.RelatedLink;
import com.microsoft.tfs.core.clients.workitem.link.WorkItemLinkTypeCollection;
import com.microsoft.tfs.core.clients.workitem.link.WorkItemLinkTypeEnd;
import com.microsoft.tfs.core.clients.workitem.link.WorkItemLinkTypeEndCollection;
import com.microsoft.tfs.core.clients.workitem.project.Project;
import com.microsoft.tfs.core.clients.workitem.revision.Revision;
import com.microsoft.tfs.core.clients.workitem.revision.RevisionCollection;
import com.microsoft.tfs.core.clients.workitem.wittype.WorkItemType;
import com.microsoft.tfs.core.standin.Server;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * A copy of one work item of the state, with the edits not yet saved. save() re-reads the state,
 * applies the edits (fields, links on both ends, hyperlinks, attachments), stamps the change and
 * writes the state back.
 */
public class WorkItem {
    private final WorkItemClient client;
    private final WorkItemType type;
    private final TimeZone timeZone;
    private ObjectNode data;
    private final Map<String, Object> edits = new LinkedHashMap<String, Object>();
    private final List<Link> links = new ArrayList<Link>();
    private final List<Link> savedLinks = new ArrayList<Link>();
    private final List<Attachment> attachments = new ArrayList<Attachment>();
    private final List<Attachment> savedAttachments = new ArrayList<Attachment>();

    WorkItem(WorkItemClient client, WorkItemType type, ObjectNode data, TimeZone timeZone) {
        this.client = client;
        this.type = type;
        this.timeZone = timeZone;
        if (data == null) {
            data = Server.MAPPER.createObjectNode();
            data.put("id", 0);
            ObjectNode f = data.putObject("fields");
            f.put("System.TeamProject", type.getProject().getName());
            f.put("System.WorkItemType", type.getName());
        }
        load(data);
    }

    private void load(ObjectNode item) {
        data = item;
        edits.clear();
        links.clear();
        attachments.clear();
        for (JsonNode l : item.path("links")) {
            links.add(new RelatedLink(l.path("type").asInt(), l.path("target").asInt(), l.path("comment").asText(null)));
        }
        for (JsonNode h : item.path("hyperlinks")) {
            links.add(new Hyperlink(h.path("location").asText(), h.path("comment").asText(null)));
        }
        String base = client.getStandinCollection().getStandinServer().uri.toString().replaceAll("/+$", "") + "/attachments/";
        for (JsonNode a : item.path("attachments")) {
            int id = a.path("id").asInt();
            String name = a.path("name").asText();
            try {
                URL url = new URL(base + id + "/" + URLEncoder.encode(name, "UTF-8").replace("+", "%20"));
                attachments.add(new Attachment(id, name, a.path("comment").asText(null),
                        Base64.getMimeDecoder().decode(a.path("content").asText("")), url));
            } catch (MalformedURLException | UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }
        savedLinks.clear();
        savedLinks.addAll(links);
        savedAttachments.clear();
        savedAttachments.addAll(attachments);
    }

    public int getID() { return data.path("id").asInt(); }
    public String getURI() { return "vstfs:///WorkItemTracking/WorkItem/" + getID(); }
    public WorkItemType getType() { return type; }
    public Project getProject() { return type.getProject(); }
    public FieldCollection getFields() { return new FieldCollection(this); }
    public LinkCollection getLinks() { return new LinkCollection(links); }
    public AttachmentCollection getAttachments() { return new AttachmentCollection(attachments); }

    public RevisionCollection getRevisions() {
        List<Revision> list = new ArrayList<Revision>();
        JsonNode revisions = data.path("revisions");
        for (int i = 0; i < revisions.size(); i++) {
            list.add(new Revision(type, revisions, i, timeZone));
        }
        return new RevisionCollection(list);
    }

    /** Stand-in only (Field.getValue). History reads as null until a comment is set. */
    public Object getStandinValue(FieldDefinition d) {
        String ref = d.getReferenceName();
        if (edits.containsKey(ref)) {
            return edits.get(ref);
        } else if (ref.equals("System.Id")) {
            return getID();
        } else if (d.getFieldType() == FieldType.HISTORY) {
            return null;
        }
        return Server.fromJson(data.path("fields").get(ref), d.getFieldType(), timeZone);
    }

    /** Stand-in only (Field.setValue). */
    public void setStandinValue(FieldDefinition d, Object value) {
        Object v = value;
        if (v != null) {
            switch (d.getFieldType()) {
                case INTEGER:
                    v = v instanceof Number ? Integer.valueOf(((Number) v).intValue()) : Integer.valueOf(v.toString().trim());
                    break;
                case DOUBLE:
                    v = v instanceof Number ? Double.valueOf(((Number) v).doubleValue()) : Double.valueOf(v.toString().trim());
                    break;
                case DATETIME:
                    if (v instanceof Number) { v = new Date(((Number) v).longValue()); } else if (!(v instanceof Date)) {
                        throw new IllegalArgumentException("Not a date: " + v);
                    }
                    break;
                default:
                    v = v.toString();
            }
            String[] allowed = d.getAllowedValues();
            if (allowed.length > 0 && !v.toString().isEmpty() && !Arrays.asList(allowed).contains(v.toString())) {
                throw new IllegalArgumentException("'" + v + "' is not an allowed value of " + d.getReferenceName());
            }
        }
        edits.put(d.getReferenceName(), v);
    }

    public boolean isDirty() { return getID() == 0 || !links.equals(savedLinks) || !attachments.equals(savedAttachments) || !changedFields().isEmpty(); }

    /** The edited fields whose values differ from the saved ones, and a non-empty History. */
    private Map<String, Object> changedFields() {
        Map<String, Object> changed = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, Object> e : edits.entrySet()) {
            FieldDefinition d = type.getFieldDefinitions().get(e.getKey());
            Object v = e.getValue();
            boolean history = d.getFieldType() == FieldType.HISTORY;
            if (!d.isComputed() && (history ? v != null && !v.toString().isEmpty()
                    : v == null ? data.path("fields").hasNonNull(e.getKey()) : !v.equals(getSaved(d)))) {
                changed.put(e.getKey(), v);
            }
        }
        return changed;
    }

    private Object getSaved(FieldDefinition d) { return Server.fromJson(data.path("fields").get(d.getReferenceName()), d.getFieldType(), timeZone); }

    /** Does nothing if nothing changed; otherwise stamps System.ChangedDate, System.Rev and a new revision. */
    public void save() {
        if (!isDirty()) {
            return;
        }
        TFSTeamProjectCollection tpc = client.getStandinCollection();
        String user = tpc.getStandinUser();
        Server server = tpc.getStandinServer();
        synchronized (Server.LOCK) {
            ObjectNode state = server.read();
            long now = System.currentTimeMillis();
            String nowText = Server.formatDate(new Date(now));
            int id = getID();
            ObjectNode item;
            if (id == 0) {
                for (JsonNode i : state.path("workItems")) {
                    id = Math.max(id, i.path("id").asInt());
                }
                item = state.withArray("workItems").addObject();
                item.put("id", ++id);
                ObjectNode f = item.putObject("fields");
                f.setAll((ObjectNode) data.get("fields"));
                f.put("System.CreatedDate", nowText);
                f.put("System.CreatedBy", user);
            } else if ((item = Server.findItem(state, id)) == null) {
                throw new RuntimeException("TFS stand-in: work item " + id + " no longer exists.");
            }
            ObjectNode revision = Server.MAPPER.createObjectNode();
            for (Map.Entry<String, Object> e : changedFields().entrySet()) {
                JsonNode v = Server.toJson(e.getValue());
                if (type.getFieldDefinitions().get(e.getKey()).getFieldType() != FieldType.HISTORY) {
                    item.with("fields").set(e.getKey(), v);
                }
                revision.set(e.getKey(), v);
            }
            WorkItemLinkTypeEndCollection ends = new WorkItemLinkTypeCollection(state.path("linkTypes")).getLinkTypeEnds();
            Set<ObjectNode> others = Collections.newSetFromMap(new IdentityHashMap<ObjectNode, Boolean>());
            for (Link l : savedLinks) {
                if (links.contains(l)) {
                    continue;
                }
                if (l instanceof Hyperlink) { removeWhere(item.withArray("hyperlinks"), "location", ((Hyperlink) l).getLocation(), null, 0, 0); } else {
                    RelatedLink r = (RelatedLink) l;
                    removeWhere(item.withArray("links"), "target", null, "type", r.getTargetWorkItemID(), r.getWorkItemLinkTypeID());
                    ObjectNode target = Server.findItem(state, r.getTargetWorkItemID());
                    if (target != null) {
                        removeWhere(target.withArray("links"), "target", null, "type", id, opposite(ends, r.getWorkItemLinkTypeID()));
                        others.add(target);
                    }
                }
            }
            for (Link l : links) {
                if (savedLinks.contains(l)) {
                    continue;
                }
                if (l instanceof Hyperlink) {
                    ObjectNode h = item.withArray("hyperlinks").addObject();
                    h.put("location", ((Hyperlink) l).getLocation());
                    h.put("comment", l.getComment());
                    h.put("added", nowText);
                } else {
                    RelatedLink r = (RelatedLink) l;
                    ObjectNode target = Server.findItem(state, r.getTargetWorkItemID());
                    if (target == null) { throw new RuntimeException("TFS stand-in: link target work item " + r.getTargetWorkItemID() + " does not exist."); }
                    int back = opposite(ends, r.getWorkItemLinkTypeID());
                    addLink(item, r.getWorkItemLinkTypeID(), r.getTargetWorkItemID(), l.getComment(), nowText);
                    addLink(target, back, id, l.getComment(), nowText);
                    others.add(target);
                }
            }
            int attachmentId = 0;
            for (JsonNode i : state.path("workItems")) {
                for (JsonNode a : i.path("attachments")) {
                    attachmentId = Math.max(attachmentId, a.path("id").asInt());
                }
            }
            for (Attachment a : savedAttachments) {
                if (!attachments.contains(a)) {
                    removeWhere(item.withArray("attachments"), "id", null, null, a.getFileID(), 0);
                }
            }
            for (Attachment a : attachments) {
                if (!savedAttachments.contains(a)) {
                    ObjectNode n = item.withArray("attachments").addObject();
                    n.put("id", ++attachmentId);
                    n.put("name", a.getFileName());
                    n.put("comment", a.getComment());
                    n.put("added", nowText);
                    n.put("content", Base64.getEncoder().encodeToString(a.getStandinContent()));
                }
            }
            Server.touch(item, user, now, revision, timeZone);
            others.remove(item);
            for (ObjectNode other : others) { Server.touch(other, user, now, Server.MAPPER.createObjectNode(), timeZone); }
            server.write(state);
            load(item.deepCopy());
        }
    }

    private static int opposite(WorkItemLinkTypeEndCollection ends, int linkTypeId) {
        WorkItemLinkTypeEnd end = ends.getByID(linkTypeId);
        if (end == null) { throw new RuntimeException("TFS stand-in: unknown link type end " + linkTypeId + "."); }
        return end.getOppositeEnd().getID();
    }

    private static void addLink(ObjectNode item, int linkTypeId, int target, String comment, String added) {
        ArrayNode links = item.withArray("links");
        removeWhere(links, "target", null, "type", target, linkTypeId);
        ObjectNode l = links.addObject();
        l.put("type", linkTypeId);
        l.put("target", target);
        l.put("comment", comment);
        l.put("added", added);
    }

    /** Removes the entries whose key has the text (if text is not null) or the number, and key2 the number2 (if key2 is not null). */
    private static void removeWhere(ArrayNode array, String key, String text, String key2, int number, int number2) {
        for (int i = array.size() - 1; i >= 0; i--) {
            JsonNode n = array.get(i);
            if ((text != null ? text.equals(n.path(key).asText()) : n.path(key).asInt() == number)
                    && (key2 == null || n.path(key2).asInt() == number2)) {
                array.remove(i);
            }
        }
    }
}
