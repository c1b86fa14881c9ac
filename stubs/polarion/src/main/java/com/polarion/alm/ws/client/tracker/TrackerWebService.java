// Stand-in for the Polarion web-service client (not the real one): work items, their comments,
// attachments, links, hyperlinks, categories and assignees; queries; enum options and custom field
// types. Everything is read from and written to the server's JSON state (see StandIn).
package com.polarion.alm.ws.client.tracker;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.polarion.alm.ws.client.StandIn;
import com.polarion.alm.ws.client.WebServiceFactory;
import com.polarion.alm.ws.client.projects.ProjectWebService;
import com.polarion.alm.ws.client.types.Text;
import com.polarion.alm.ws.client.types.projects.User;
import com.polarion.alm.ws.client.types.tracker.*;

import javax.xml.namespace.QName;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import static com.polarion.alm.ws.client.StandIn.*;

public class TrackerWebService {
  static final String WI = "${WorkItem}", COMMENT = "/comment/";
  static final JsonNodeFactory NF = JsonNodeFactory.instance;
  private final WebServiceFactory f;

  public TrackerWebService(WebServiceFactory f) { this.f = f; }

  /** Runs fn on the state after giving hand-written items a missing id, created or updated. */
  private <T> T run(Function<ObjectNode, T> fn) {
    f.user();
    return StandIn.with(f.key, st -> {
      for (JsonNode n : st.path("workItems")) {
        ObjectNode it = (ObjectNode) n;
        if (txt(it, "id") == null) it.put("id", nextId(st, txt(it, "project")));
        if (txt(it, "created") == null) it.put("created", now());
        if (txt(it, "updated") == null) it.put("updated", txt(it, "created"));
      }
      return fn.apply(st);
    });
  }

  /** Runs fn on the item with this uri (or the item of this comment uri), then stamps it updated. */
  private <T> T change(String uri, Function<ObjectNode, T> fn) {
    return run(st -> {
      ObjectNode it = item(st, uri);
      if (it == null) throw new RuntimeException("No work item " + uri);
      T r = fn.apply(it);
      it.put("updated", now());
      return r;
    });
  }

  public static String uri(String project, String id) {
    return "subterra:data-service:objects:/default/" + project + WI + id;
  }

  static ObjectNode item(ObjectNode st, String uri) {
    int i = uri == null ? -1 : uri.indexOf(WI);
    if (i < 0) return null;
    String project = uri.substring(uri.lastIndexOf('/', i) + 1, i), id = uri.substring(i + WI.length()).split("/")[0];
    for (JsonNode n : st.path("workItems"))
      if (project.equals(txt(n, "project")) && id.equals(txt(n, "id"))) return (ObjectNode) n;
    return null;
  }

  static String nextId(ObjectNode st, String project) {
    ObjectNode p = find(st.get("projects"), "id", project);
    String prefix = p != null && p.has("prefix") ? txt(p, "prefix") : project;
    int max = 0;
    for (JsonNode n : st.path("workItems")) {
      String id = n.path("id").asText("");
      if (id.startsWith(prefix + "-") && id.substring(prefix.length() + 1).matches("\\d+"))
        max = Math.max(max, Integer.parseInt(id.substring(prefix.length() + 1)));
    }
    return prefix + "-" + (max + 1);
  }

  // ---- queries and reading

  /** The uris of the items matching the query, sorted ascending by the sort field. */
  public String[] queryWorkItemUris(String query, String sort) {
    return run(st -> {
      Predicate<JsonNode> p = new Query(query).parse();
      List<JsonNode> hits = new ArrayList<>();
      for (JsonNode n : st.path("workItems")) if (p.test(n)) hits.add(n);
      if (sort != null && !sort.isEmpty()) hits.sort(Comparator.comparing(n -> sortKey(values(n, sort))));
      String[] r = new String[hits.size()];
      for (int i = 0; i < r.length; i++) r[i] = uri(txt(hits.get(i), "project"), txt(hits.get(i), "id"));
      return r;
    });
  }

  public WorkItem getWorkItemByUri(String uri) { return getWorkItemByUriWithFields(uri, null); }

  /** The item with only the named fields filled ("customFields.x" for one custom field); uri always. */
  public WorkItem getWorkItemByUriWithFields(String uri, String[] fields) {
    Set<String> fs = fields == null ? null : new HashSet<>(Arrays.asList(fields));
    return run(st -> {
      ObjectNode it = item(st, uri);
      if (it != null) return toBean(st, it, fs);
      WorkItem w = new WorkItem();
      w.setUri(uri);
      w.setUnresolvable(true);
      return w;
    });
  }

  private static boolean w(Set<String> fs, String f) { return fs == null || fs.contains(f); }

  private static EnumOptionId eid(JsonNode it, String f) { return txt(it, f) == null ? null : new EnumOptionId(txt(it, f)); }

  private static User user(ObjectNode st, String id) {
    if (id == null) return null;
    User u = new User();
    u.setId(id);
    ObjectNode n = find(st.get("users"), "id", id);
    u.setName(n == null ? id : n.path("name").asText(id));
    return u;
  }

  private static Text text(JsonNode n) {
    if (n == null || n.isNull()) return null;
    return n.isObject() ? new Text(n.path("type").asText("text/html"), txt(n, "content"), false) : new Text("text/html", n.asText(), false);
  }

  private static JsonNode json(Text t) {
    ObjectNode o = NF.objectNode();
    o.put("type", t.getType());
    o.put("content", t.getContent());
    return o;
  }

  private WorkItem toBean(ObjectNode st, ObjectNode it, Set<String> fs) {
    WorkItem w = new WorkItem();
    String project = txt(it, "project"), id = txt(it, "id"), uri = uri(project, id);
    w.setUri(uri);
    if (w(fs, "id")) w.setId(id);
    if (w(fs, "project.id") || w(fs, "project.name") || w(fs, "project")) w.setProject(ProjectWebService.project(st, project));
    if (w(fs, "title")) w.setTitle(txt(it, "title"));
    if (w(fs, "description")) w.setDescription(text(it.get("description")));
    if (w(fs, "type")) w.setType(eid(it, "type"));
    if (w(fs, "status")) w.setStatus(eid(it, "status"));
    if (w(fs, "severity")) w.setSeverity(eid(it, "severity"));
    if (w(fs, "resolution")) w.setResolution(eid(it, "resolution"));
    if (w(fs, "priority") && txt(it, "priority") != null) w.setPriority(new PriorityOptionId(txt(it, "priority")));
    if (w(fs, "author")) w.setAuthor(user(st, txt(it, "author")));
    if (w(fs, "created")) w.setCreated(cal(txt(it, "created")));
    if (w(fs, "updated")) w.setUpdated(cal(txt(it, "updated")));
    if (w(fs, "plannedStart")) w.setPlannedStart(cal(txt(it, "plannedStart")));
    if (w(fs, "plannedEnd")) w.setPlannedEnd(cal(txt(it, "plannedEnd")));
    if (w(fs, "resolvedOn")) w.setResolvedOn(cal(txt(it, "resolvedOn")));
    if (w(fs, "dueDate")) w.setDueDate(day(txt(it, "dueDate")));
    if (w(fs, "initialEstimate")) w.setInitialEstimate(txt(it, "initialEstimate"));
    if (w(fs, "remainingEstimate")) w.setRemainingEstimate(txt(it, "remainingEstimate"));
    if (w(fs, "timeSpent")) w.setTimeSpent(txt(it, "timeSpent"));
    if (w(fs, "outlineNumber")) w.setOutlineNumber(txt(it, "outlineNumber"));
    if (w(fs, "module")) w.setModuleURI(txt(it, "module"));
    if (w(fs, "timePoint") && txt(it, "timePoint") != null) {
      w.setTimePoint(new TimePoint());
      w.getTimePoint().setId(txt(it, "timePoint"));
    }
    if (w(fs, "assignee")) {
      List<User> l = new ArrayList<>();
      for (JsonNode n : it.path("assignee")) l.add(user(st, n.asText()));
      w.setAssignee(l.toArray(new User[0]));
    }
    if (w(fs, "categories")) {
      List<Category> l = new ArrayList<>();
      ObjectNode p = find(st.get("projects"), "id", project);
      for (JsonNode n : it.path("categories")) {
        Category c = new Category();
        c.setId(n.asText());
        ObjectNode d = p == null ? null : find(p.get("categories"), "id", n.asText());
        c.setName(d == null ? n.asText() : d.path("name").asText(n.asText()));
        l.add(c);
      }
      w.setCategories(l.toArray(new Category[0]));
    }
    if (w(fs, "linkedWorkItems") || w(fs, "links")) {
      List<LinkedWorkItem> l = new ArrayList<>();
      for (JsonNode n : it.path("links")) {
        LinkedWorkItem lw = new LinkedWorkItem();
        lw.setRole(eid(n, "role"));
        lw.setWorkItemURI(txt(n, "uri"));
        l.add(lw);
      }
      w.setLinkedWorkItems(l.toArray(new LinkedWorkItem[0]));
    }
    if (w(fs, "hyperlinks")) {
      List<Hyperlink> l = new ArrayList<>();
      for (JsonNode n : it.path("hyperlinks")) {
        Hyperlink h = new Hyperlink();
        h.setRole(eid(n, "role"));
        h.setUri(txt(n, "uri"));
        l.add(h);
      }
      w.setHyperlinks(l.toArray(new Hyperlink[0]));
    }
    if (w(fs, "comments")) {
      List<Comment> l = new ArrayList<>();
      for (JsonNode n : it.path("comments")) {
        Comment c = new Comment();
        c.setId(txt(n, "id"));
        c.setUri(uri + COMMENT + c.getId());
        c.setTitle(txt(n, "title"));
        c.setText(text(n.get("text")));
        c.setAuthor(user(st, txt(n, "author")));
        c.setCreated(cal(txt(n, "created")));
        if (txt(n, "parent") != null) c.setParentCommentURI(uri + COMMENT + txt(n, "parent"));
        l.add(c);
      }
      w.setComments(l.toArray(new Comment[0]));
    }
    if (w(fs, "attachments")) {
      List<Attachment> l = new ArrayList<>();
      for (JsonNode n : it.path("attachments")) {
        Attachment a = new Attachment();
        a.setId(txt(n, "id"));
        a.setFileName(txt(n, "fileName"));
        a.setTitle(txt(n, "title"));
        User au = user(st, n.has("author") ? txt(n, "author") : txt(it, "author"));
        a.setAuthor(au != null ? au : new User());
        a.setUrl(attachmentUrl(f.key, project, id, a.getId()));
        l.add(a);
      }
      w.setAttachments(l.toArray(new Attachment[0]));
    }
    Map<String, String> types = customTypes(st, txt(it, "type"));
    List<Custom> cs = new ArrayList<>();
    Iterator<Map.Entry<String, JsonNode>> i = it.path("customFields").fields();
    while (i.hasNext()) {
      Map.Entry<String, JsonNode> e = i.next();
      if (w(fs, "customFields") || w(fs, "customFields." + e.getKey())) {
        Custom c = new Custom();
        c.setKey(e.getKey());
        c.setValue(fromJson(e.getValue(), types.get(e.getKey())));
        cs.add(c);
      }
    }
    w.setCustomFields(cs.toArray(new Custom[0]));
    return w;
  }

  // ---- custom fields

  static Map<String, String> customTypes(ObjectNode st, String type) {
    Map<String, String> m = new HashMap<>();
    for (JsonNode n : st.path("customFieldTypes").path(type == null ? "" : type)) m.put(txt(n, "id"), n.path("type").asText("string"));
    return m;
  }

  static Object fromJson(JsonNode n, String t) {
    if (n == null || n.isNull()) return null;
    switch (t == null ? "" : t) {
      case "Text": return text(n);
      case "EnumOptionId": return new EnumOptionId(n.asText());
      case "ArrayOfEnumOptionId":
        List<EnumOptionId> l = new ArrayList<>();
        for (JsonNode e : n) l.add(new EnumOptionId(e.asText()));
        return l.toArray(new EnumOptionId[0]);
      case "int": return n.asInt();
      case "float": return (float) n.asDouble();
      case "Currency": return new BigDecimal(n.asText());
      case "dateTime": return cal(n.asText());
      case "date": return day(n.asText());
      case "boolean": return n.isBoolean() ? n.asBoolean() : Boolean.valueOf(n.asText());
      default: return n.isObject() ? text(n) : n.asText();
    }
  }

  static JsonNode toJson(Object v, String t) {
    if (v == null) return null;
    if (v instanceof Text) return json((Text) v);
    if (v instanceof EnumOptionId) return NF.textNode(((EnumOptionId) v).getId());
    if (v instanceof EnumOptionId[]) {
      ArrayNode a = NF.arrayNode();
      for (EnumOptionId e : (EnumOptionId[]) v) a.add(e.getId());
      return a;
    }
    if (v instanceof Calendar) return NF.textNode(time((Calendar) v));
    if (v instanceof Date) return NF.textNode(date((Date) v));
    if ("boolean".equals(t)) return NF.booleanNode(Boolean.parseBoolean(v.toString()));
    if (v instanceof Number) return NF.numberNode(new BigDecimal(v.toString()));
    return NF.textNode(v.toString());
  }

  // ---- writing

  private static void put(ObjectNode it, String f, Object v) {
    if (v instanceof EnumOptionId) it.put(f, ((EnumOptionId) v).getId());
    else if (v instanceof PriorityOptionId) it.put(f, ((PriorityOptionId) v).getId());
    else if (v instanceof TimePoint) it.put(f, ((TimePoint) v).getId());
    else if (v instanceof Calendar) it.put(f, time((Calendar) v));
    else if (v instanceof Date) it.put(f, date((Date) v));
    else if (v instanceof Text) it.set(f, json((Text) v));
    else if (v != null) it.put(f, v.toString());
  }

  /** Copies the set (non-null) fields of w onto the stored item; id, author, created, updated are the server's. */
  private void fromBean(ObjectNode st, ObjectNode it, WorkItem w) {
    if (w.getType() != null) put(it, "type", w.getType());
    put(it, "title", w.getTitle());
    put(it, "description", w.getDescription());
    put(it, "status", w.getStatus());
    put(it, "priority", w.getPriority());
    put(it, "severity", w.getSeverity());
    put(it, "resolution", w.getResolution());
    put(it, "dueDate", w.getDueDate());
    put(it, "plannedStart", w.getPlannedStart());
    put(it, "plannedEnd", w.getPlannedEnd());
    put(it, "resolvedOn", w.getResolvedOn());
    put(it, "initialEstimate", w.getInitialEstimate());
    put(it, "remainingEstimate", w.getRemainingEstimate());
    put(it, "timeSpent", w.getTimeSpent());
    put(it, "timePoint", w.getTimePoint());
    if (w.getLinkedWorkItems() != null) {
      ArrayNode a = it.putArray("links");
      for (LinkedWorkItem l : w.getLinkedWorkItems()) a.addObject().put("role", l.getRole().getId()).put("uri", l.getWorkItemURI());
    }
    if (w.getCustomFields() != null) {
      Map<String, String> types = customTypes(st, txt(it, "type"));
      ObjectNode cf = obj(it, "customFields");
      for (Custom c : w.getCustomFields()) {
        JsonNode v = toJson(c.getValue(), types.get(c.getKey()));
        if (v == null) cf.remove(c.getKey());
        else cf.set(c.getKey(), v);
      }
    }
  }

  /** Creates the item in w's project (required) and returns its uri; its id is PREFIX-n. */
  public String createWorkItem(WorkItem w) {
    if (w.getProject() == null || w.getProject().getId() == null) throw new RuntimeException("createWorkItem: the work item has no project.");
    return run(st -> {
      String project = w.getProject().getId();
      if (find(st.get("projects"), "id", project) == null) throw new RuntimeException("No project " + project);
      ObjectNode it = arr(st, "workItems").addObject();
      it.put("id", nextId(st, project));
      it.put("project", project);
      it.put("author", f.user);
      it.put("created", now());
      it.put("updated", txt(it, "created"));
      fromBean(st, it, w);
      return uri(project, txt(it, "id"));
    });
  }

  public void updateWorkItem(WorkItem w) {
    run(st -> {
      ObjectNode it = item(st, w.getUri());
      if (it == null) throw new RuntimeException("No work item " + w.getUri());
      fromBean(st, it, w);
      return it.put("updated", now());
    });
  }

  /** Removes the named fields (standard or custom) from the item. */
  public void setFieldsNull(String uri, String[] fields) {
    change(uri, it -> {
      for (String n : fields) {
        it.remove(n);
        obj(it, "customFields").remove(n);
      }
      return null;
    });
  }

  private static void remove(ArrayNode a, Predicate<JsonNode> p) {
    for (int i = a.size() - 1; i >= 0; i--) if (p.test(a.get(i))) a.remove(i);
  }

  private void addTo(String uri, String f, String v) {
    change(uri, it -> {
      ArrayNode a = arr(it, f);
      for (JsonNode n : a) if (n.asText().equals(v)) return null;
      return a.add(v);
    });
  }

  private void removeFrom(String uri, String f, String v) {
    change(uri, it -> { remove(arr(it, f), n -> n.asText().equals(v)); return null; });
  }

  public void addCategory(String uri, String categoryId) { addTo(uri, "categories", categoryId); }

  public void removeCategory(String uri, String categoryId) { removeFrom(uri, "categories", categoryId); }

  public void addAssignee(String uri, String userId) { addTo(uri, "assignee", userId); }

  public void removeAssignee(String uri, String userId) { removeFrom(uri, "assignee", userId); }

  public void addLinkedItem(String uri, String targetUri, EnumOptionId role) {
    change(uri, it -> {
      ArrayNode a = arr(it, "links");
      remove(a, n -> targetUri.equals(txt(n, "uri")) && role.getId().equals(txt(n, "role")));
      return a.addObject().put("role", role.getId()).put("uri", targetUri);
    });
  }

  public void removeLinkedItem(String uri, String targetUri, EnumOptionId role) {
    change(uri, it -> { remove(arr(it, "links"), n -> targetUri.equals(txt(n, "uri")) && role.getId().equals(txt(n, "role"))); return null; });
  }

  public void addHyperlink(String uri, String url, EnumOptionId role) {
    change(uri, it -> arr(it, "hyperlinks").addObject().put("role", role.getId()).put("uri", url));
  }

  /** Adds a comment to the work item with this uri, or a reply when the uri is a comment's; returns its uri. */
  public String createCommentNew(String parentUri, String title, Text text, String[] visibleTo) {
    // The visibleTo argument is ignored in this stub, so every comment is stored and returned to
    // every reader; in Polarion the value restricts which users can see the new comment.
    return change(parentUri, it -> {
      ArrayNode a = arr(it, "comments");
      int n = 0;
      for (JsonNode c : a) n = Math.max(n, c.path("id").asInt(0));
      ObjectNode c = a.addObject().put("id", String.valueOf(n + 1)).put("title", title);
      if (text != null) c.set("text", json(text));
      c.put("author", f.user).put("created", now());
      int i = parentUri.indexOf(COMMENT);
      if (i >= 0) c.put("parent", parentUri.substring(i + COMMENT.length()));
      return uri(txt(it, "project"), txt(it, "id")) + COMMENT + (n + 1);
    });
  }

  /** Adds an attachment; its id is "n-fileName", n one more than the highest number among the item's attachment ids. */
  public void createAttachment(String uri, String fileName, String title, byte[] data) {
    change(uri, it -> {
      ArrayNode a = arr(it, "attachments");
      int n = 0;
      for (JsonNode x : a) {
        String id = x.path("id").asText("");
        if (id.matches("\\d+-.*")) n = Math.max(n, Integer.parseInt(id.substring(0, id.indexOf('-'))));
      }
      return a.addObject().put("id", (n + 1) + "-" + fileName).put("fileName", fileName).put("title", title)
        .put("author", f.user).put("content", Base64.getEncoder().encodeToString(data));
    });
  }

  public void updateAttachment(String uri, String attachmentId, String fileName, String title, byte[] data) {
    change(uri, it -> {
      ObjectNode a = find(it.get("attachments"), "id", attachmentId);
      if (a == null) throw new RuntimeException("No attachment " + attachmentId + " on " + uri);
      return a.put("fileName", fileName).put("title", title).put("content", Base64.getEncoder().encodeToString(data));
    });
  }

  public void deleteAttachment(String uri, String attachmentId) {
    change(uri, it -> { remove(arr(it, "attachments"), n -> attachmentId.equals(txt(n, "id"))); return null; });
  }

  // ---- project configuration

  public Category[] getCategories(String projectId) {
    return run(st -> {
      List<Category> l = new ArrayList<>();
      ObjectNode p = find(st.get("projects"), "id", projectId);
      for (JsonNode n : p == null ? NF.arrayNode() : p.path("categories")) {
        Category c = new Category();
        c.setId(txt(n, "id"));
        c.setName(n.path("name").asText(c.getId()));
        l.add(c);
      }
      return l.toArray(new Category[0]);
    });
  }

  /** The options under "enums" → key in the state (the same for every project and control). */
  public EnumOption[] getEnumOptionsForKeyWithControl(String projectId, String key, String control) {
    return run(st -> {
      List<EnumOption> l = new ArrayList<>();
      for (JsonNode n : st.path("enums").path(key)) {
        EnumOption o = new EnumOption();
        o.setId(txt(n, "id"));
        o.setName(n.path("name").asText(o.getId()));
        l.add(o);
      }
      return l.toArray(new EnumOption[0]);
    });
  }

  public EnumOption[] getEnumOptionsForIdWithControl(String projectId, String enumId, String control) {
    return getEnumOptionsForKeyWithControl(projectId, enumId, control);
  }

  public EnumOptionId[] getAllEnumOptionIdsForKey(String projectId, String key) {
    EnumOption[] os = getEnumOptionsForKeyWithControl(projectId, key, null);
    EnumOptionId[] r = new EnumOptionId[os.length];
    for (int i = 0; i < os.length; i++) r[i] = new EnumOptionId(os[i].getId());
    return r;
  }

  /** The custom fields of the work item type under "customFieldTypes" → typeId. */
  public CustomFieldType[] getDefinedCustomFieldTypes(String projectId, String typeId) {
    return run(st -> {
      List<CustomFieldType> l = new ArrayList<>();
      for (JsonNode n : st.path("customFieldTypes").path(typeId)) {
        CustomFieldType c = new CustomFieldType();
        c.setId(txt(n, "id"));
        c.setName(n.path("name").asText(c.getId()));
        c.setType(new QName(n.path("type").asText("string")));
        l.add(c);
      }
      return l.toArray(new CustomFieldType[0]);
    });
  }

  // ---- query language: field:value, field:"a b", field:[lo TO hi], AND, OR, NOT, ( ), * wildcards

  static final Pattern STORED_TIME = Pattern.compile("\\d{4}-\\d\\d-\\d\\d.*");

  /** The values of a field of an item as text: standard field, array elements, Text content, or custom field. */
  static List<String> values(JsonNode it, String field) {
    String fl = field.replaceAll("\\.\\d+$", "");
    JsonNode n = fl.equals("project.id") ? it.get("project") : it.has(fl) ? it.get(fl) : it.path("customFields").get(fl);
    List<String> r = new ArrayList<>();
    if (n == null || n.isNull()) return r;
    for (JsonNode e : n.isArray() ? n : Collections.singletonList(n)) r.add(e.isObject() ? e.path("content").asText("") : e.asText());
    return r;
  }

  static String sortKey(List<String> v) {
    if (v.isEmpty()) return "";
    String s = v.get(0);
    return STORED_TIME.matcher(s).matches() ? String.format("%020d", millis(s)) : s;
  }

  /**
   * The Polarion server runs these queries as Lucene queries over its index, with tokenized text
   * matching and more syntax than this stub parses. Here a term matches only when one whole stored
   * value of the field equals the value case-insensitively, with * as the only wildcard.
   */
  static final class Query {
    final List<String> t = new ArrayList<>();
    int pos;

    Query(String q) {
      int i = 0;
      while (i < q.length()) {
        char c = q.charAt(i);
        if (Character.isWhitespace(c)) { i++; continue; }
        if (c == '(' || c == ')') { t.add(String.valueOf(c)); i++; continue; }
        int j = i;
        while (j < q.length() && !Character.isWhitespace(q.charAt(j)) && q.charAt(j) != '(' && q.charAt(j) != ')') {
          char d = q.charAt(j);
          int k = d == '"' ? q.indexOf('"', j + 1) : d == '[' ? q.indexOf(']', j) : j;
          j = k < 0 ? q.length() : k + 1;
        }
        t.add(q.substring(i, j));
        i = j;
      }
    }

    Predicate<JsonNode> parse() {
      Predicate<JsonNode> p = or();
      if (pos < t.size()) throw new RuntimeException("Query parse error at '" + t.get(pos) + "'");
      return p;
    }

    boolean at(String s) { return pos < t.size() && t.get(pos).equals(s); }

    Predicate<JsonNode> or() {
      Predicate<JsonNode> p = and();
      while (at("OR")) { pos++; p = p.or(and()); }
      return p;
    }

    Predicate<JsonNode> and() {
      Predicate<JsonNode> p = not();
      while (pos < t.size() && !at(")") && !at("OR")) {
        if (at("AND")) pos++;
        p = p.and(not());
      }
      return p;
    }

    Predicate<JsonNode> not() {
      if (pos >= t.size()) throw new RuntimeException("Query ends too early");
      if (at("NOT")) { pos++; return not().negate(); }
      if (at("(")) {
        pos++;
        Predicate<JsonNode> p = or();
        if (!at(")")) throw new RuntimeException("Query misses ')'");
        pos++;
        return p;
      }
      return term(t.get(pos++));
    }

    static Predicate<JsonNode> term(String s) {
      int c = s.indexOf(':');
      if (c < 0) throw new RuntimeException("Query term '" + s + "' is not field:value");
      String field = s.substring(0, c), v = s.substring(c + 1);
      if (v.startsWith("[") && v.endsWith("]") && v.contains(" TO ")) {
        String[] b = v.substring(1, v.length() - 1).split(" TO ");
        String lo = pad(b[0].trim(), '0'), hi = pad(b[1].trim(), '9');
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss"); // the server's time zone
        return it -> values(it, field).stream().anyMatch(x -> {
          String k = STORED_TIME.matcher(x).matches() ? df.format(new Date(millis(x))) : x;
          return ("*".equals(lo) || k.compareTo(lo) >= 0) && ("*".equals(hi) || k.compareTo(hi) <= 0);
        });
      }
      String val = v.length() > 1 && v.startsWith("\"") && v.endsWith("\"") ? v.substring(1, v.length() - 1) : v;
      Pattern p = Pattern.compile(("\\Q" + val + "\\E").replace("*", "\\E.*\\Q"), Pattern.CASE_INSENSITIVE);
      return it -> values(it, field).stream().anyMatch(x -> p.matcher(x).matches());
    }

    static String pad(String s, char c) {
      StringBuilder b = new StringBuilder(s);
      while (s.matches("\\d+") && b.length() < 14) b.append(c);
      return b.toString();
    }
  }
}
