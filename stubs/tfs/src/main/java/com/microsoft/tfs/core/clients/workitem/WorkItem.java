// Stand-in for the TFS SDK for Java, not the real SDK.
package com.microsoft.tfs.core.clients.workitem;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.microsoft.tfs.core.TFSTeamProjectCollection;
import com.microsoft.tfs.core.clients.workitem.fields.*;
import com.microsoft.tfs.core.clients.workitem.files.*;
import com.microsoft.tfs.core.clients.workitem.link.*;
import com.microsoft.tfs.core.clients.workitem.project.Project;
import com.microsoft.tfs.core.clients.workitem.revision.*;
import com.microsoft.tfs.core.clients.workitem.wittype.WorkItemType;
import com.microsoft.tfs.core.standin.Server;

import java.net.URL;
import java.net.URLEncoder;
import java.util.*;

/**
 * A copy of one work item of the state plus unsaved edits. save() re-reads the state, applies the
 * edits (fields, links on both ends, hyperlinks, attachments), stamps the change and writes it back.
 */
public class WorkItem {
    private final WorkItemClient client;
    private final WorkItemType type;
    private final TimeZone timeZone;
    private ObjectNode data;
    private final Map<String, Object> edits = new LinkedHashMap<String, Object>();
    private final LinkCollection links = new LinkCollection();
    private final List<Link> savedLinks = new ArrayList<Link>();
    private final AttachmentCollection attachments = new AttachmentCollection();
    private final List<Attachment> savedAttachments = new ArrayList<Attachment>();

    WorkItem(WorkItemClient client, WorkItemType type, ObjectNode data, TimeZone timeZone) {
        this.client = client;
        this.type = type;
        this.timeZone = timeZone;
        if (data == null) {
            data = Server.MAPPER.createObjectNode().put("id", 0);
            data.putObject("fields").put("System.TeamProject", type.getProject().getName()).put("System.WorkItemType", type.getName());
        }
        load(data);
    }

    private void load(ObjectNode item) {
        data = item;
        edits.clear();
        links.clear();
        attachments.clear();
        for (JsonNode l : item.path("links")) links.add(new RelatedLink(l.path("type").asInt(), l.path("target").asInt(), l.path("comment").asText(null)));
        for (JsonNode h : item.path("hyperlinks")) links.add(new Hyperlink(h.path("location").asText(), h.path("comment").asText(null)));
        String base = client.getStandinCollection().getStandinServer().uri.toString().replaceAll("/+$", "") + "/attachments/";
        for (JsonNode a : item.path("attachments")) {
            String name = a.path("name").asText();
            try {
                URL url = new URL(base + a.path("id").asInt() + "/" + URLEncoder.encode(name, "UTF-8").replace("+", "%20"));
                attachments.add(new Attachment(a.path("id").asInt(), name, a.path("comment").asText(null),
                        Base64.getMimeDecoder().decode(a.path("content").asText("")), url));
            } catch (java.io.IOException e) {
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
    public LinkCollection getLinks() { return links; }
    public AttachmentCollection getAttachments() { return attachments; }

    public RevisionCollection getRevisions() {
        RevisionCollection list = new RevisionCollection();
        for (int i = 0; i < data.path("revisions").size(); i++) list.add(new Revision(type, data.path("revisions"), i, timeZone));
        return list;
    }

    /** Stand-in only (Field.getValue). History reads null until a comment is set. */
    public Object getStandinValue(FieldDefinition d) {
        String ref = d.getReferenceName();
        if (edits.containsKey(ref)) return edits.get(ref);
        if (ref.equals("System.Id")) return getID();
        return d.getFieldType() == FieldType.HISTORY ? null : Server.fromJson(data.path("fields").get(ref), d.getFieldType(), timeZone);
    }

    /** Stand-in only (Field.setValue): converts to the field's type, checks the allowed values. */
    public void setStandinValue(FieldDefinition d, Object value) {
        Object v = value;
        FieldType t = d.getFieldType();
        if (v instanceof Number && t == FieldType.DATETIME) v = new Date(((Number) v).longValue());
        else if (v != null && t == FieldType.INTEGER) v = v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString().trim());
        else if (v != null && t == FieldType.DOUBLE) v = v instanceof Number ? ((Number) v).doubleValue() : Double.valueOf(v.toString().trim());
        else if (v != null && t == FieldType.DATETIME && !(v instanceof Date)) throw new IllegalArgumentException("Not a date: " + v);
        else if (v != null && t != FieldType.DATETIME) v = v.toString();
        List<String> allowed = Arrays.asList(d.getAllowedValues());
        // A value outside the allowed list throws here at once; in the SDK, setValue accepts it,
        // the field's status becomes an invalid list value and the failure only comes at save().
        // In this stub, null, an empty string, or any value when the list is empty passes the
        // check.
        if (v != null && !allowed.isEmpty() && !v.toString().isEmpty() && !allowed.contains(v.toString())) throw new IllegalArgumentException("'" + v + "' is not an allowed value of " + d.getReferenceName());
        edits.put(d.getReferenceName(), v);
    }

    public boolean isDirty() {
        return getID() == 0 || !links.equals(savedLinks) || !attachments.equals(savedAttachments) || !changedFields().isEmpty();
    }

    /** Edited fields whose values differ from the saved ones, and a non-empty History. */
    private Map<String, Object> changedFields() {
        Map<String, Object> changed = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, Object> e : edits.entrySet()) {
            FieldDefinition d = type.getFieldDefinitions().get(e.getKey());
            Object v = e.getValue();
            Object saved = Server.fromJson(data.path("fields").get(e.getKey()), d.getFieldType(), timeZone);
            boolean history = d.getFieldType() == FieldType.HISTORY;
            if (!d.isComputed() && (history ? v != null && !v.toString().isEmpty() : !Objects.equals(v, saved))) changed.put(e.getKey(), v);
        }
        return changed;
    }

    /** Does nothing if nothing changed; otherwise stamps System.ChangedDate and System.Rev and adds a revision. */
    public void save() {
        if (!isDirty()) return;
        TFSTeamProjectCollection tpc = client.getStandinCollection();
        String user = tpc.getStandinUser();
        // Unlike the SDK, whose server refuses a save made from an outdated revision, this stub
        // re-reads the state and writes over it with no revision check. Fields another writer
        // changed since this copy was loaded are kept, except those changedFields() reports here,
        // where this save wins.
        synchronized (Server.LOCK) {
            ObjectNode state = tpc.getStandinServer().read();
            long now = System.currentTimeMillis();
            String nowText = Server.formatDate(new Date(now));
            int id = getID();
            ObjectNode item = Server.findItem(state, id);
            if (id == 0) {
                // This stub picks the new ID under the lock as one more than the highest in the
                // state (items 3 and 7 give 8), where the SDK gets it from the server.
                for (JsonNode i : state.path("workItems")) id = Math.max(id, i.path("id").asInt());
                item = state.withArray("workItems").addObject().put("id", ++id);
                ObjectNode fields = item.putObject("fields").put("System.CreatedDate", nowText).put("System.CreatedBy", user);
                fields.setAll((ObjectNode) data.get("fields"));
            } else if (item == null) {
                throw new RuntimeException("TFS stand-in: work item " + id + " no longer exists.");
            }
            ObjectNode revision = Server.MAPPER.createObjectNode();
            for (Map.Entry<String, Object> e : changedFields().entrySet()) {
                revision.set(e.getKey(), Server.toJson(e.getValue()));
                if (type.getFieldDefinitions().get(e.getKey()).getFieldType() != FieldType.HISTORY) item.with("fields").set(e.getKey(), Server.toJson(e.getValue()));
            }
            WorkItemLinkTypeEndCollection ends = new WorkItemLinkTypeCollection(state.path("linkTypes")).getLinkTypeEnds();
            Set<ObjectNode> others = Collections.newSetFromMap(new IdentityHashMap<ObjectNode, Boolean>());
            for (Link l : savedLinks) {
                if (links.contains(l)) continue;
                if (l instanceof Hyperlink) {
                    remove(item.withArray("hyperlinks"), "location", ((Hyperlink) l).getLocation(), null, 0);
                    continue;
                }
                RelatedLink r = (RelatedLink) l;
                remove(item.withArray("links"), "type", r.getWorkItemLinkTypeID(), "target", r.getTargetWorkItemID());
                ObjectNode target = Server.findItem(state, r.getTargetWorkItemID());
                if (target != null) remove(target.withArray("links"), "type", opposite(ends, r), "target", id);
                if (target != null) others.add(target);
            }
            for (Link l : links) {
                if (savedLinks.contains(l)) continue;
                if (l instanceof Hyperlink) {
                    item.withArray("hyperlinks").addObject().put("location", ((Hyperlink) l).getLocation()).put("comment", l.getComment()).put("added", nowText);
                    continue;
                }
                RelatedLink r = (RelatedLink) l;
                ObjectNode target = Server.findItem(state, r.getTargetWorkItemID());
                if (target == null) throw new RuntimeException("TFS stand-in: link target work item " + r.getTargetWorkItemID() + " does not exist.");
                int back = opposite(ends, r);
                addLink(item, r.getWorkItemLinkTypeID(), r.getTargetWorkItemID(), l.getComment(), nowText);
                addLink(target, back, id, l.getComment(), nowText);
                others.add(target);
            }
            int attachmentId = 0;
            for (JsonNode i : state.path("workItems")) for (JsonNode a : i.path("attachments")) attachmentId = Math.max(attachmentId, a.path("id").asInt());
            for (Attachment a : savedAttachments) if (!attachments.contains(a)) remove(item.withArray("attachments"), "id", a.getFileID(), null, 0);
            for (Attachment a : attachments) {
                if (savedAttachments.contains(a)) continue;
                item.withArray("attachments").addObject().put("id", ++attachmentId).put("name", a.getFileName()).put("comment", a.getComment())
                        .put("added", nowText).put("content", Base64.getEncoder().encodeToString(a.getStandinContent()));
            }
            Server.touch(item, user, now, revision, timeZone);
            others.remove(item);
            for (ObjectNode other : others) Server.touch(other, user, now, Server.MAPPER.createObjectNode(), timeZone);
            tpc.getStandinServer().write(state);
            load(item.deepCopy());
        }
    }

    private static int opposite(WorkItemLinkTypeEndCollection ends, RelatedLink r) {
        WorkItemLinkTypeEnd end = ends.getByID(r.getWorkItemLinkTypeID());
        if (end == null) throw new RuntimeException("TFS stand-in: unknown link type end " + r.getWorkItemLinkTypeID() + ".");
        return end.getOppositeEnd().getID();
    }

    private static void addLink(ObjectNode item, int linkTypeId, int target, String comment, String added) {
        remove(item.withArray("links"), "type", linkTypeId, "target", target);
        item.withArray("links").addObject().put("type", linkTypeId).put("target", target).put("comment", comment).put("added", added);
    }

    /** Removes the entries whose key has the value (text or number) and, if key2 is not null, key2 the number2. */
    private static void remove(ArrayNode array, String key, Object value, String key2, int number2) {
        for (int i = array.size() - 1; i >= 0; i--) {
            JsonNode n = array.get(i);
            if (n.path(key).asText().equals(value.toString()) && (key2 == null || n.path(key2).asInt() == number2)) array.remove(i);
        }
    }
}
