// Stand-in for the TFS SDK for Java, not the real SDK.
package com.microsoft.tfs.core.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.microsoft.tfs.core.clients.workitem.WorkItemClient;
import com.microsoft.tfs.core.clients.workitem.fields.FieldDefinition;
import com.microsoft.tfs.core.clients.workitem.fields.FieldType;
import com.microsoft.tfs.core.clients.workitem.query.WorkItemLinkInfo;
import com.microsoft.tfs.core.clients.workitem.wittype.WorkItemType;

import java.util.*;
import java.util.function.BiPredicate;

/** Not part of the SDK: evaluates the WIQL the bus builds (grammar in stubs/tfs/README.md). */
public final class Wiql {
    private static final List<String> OPS = Arrays.asList("=", "<>", "!=", ">", "<", ">=", "<=");
    private final WorkItemClient client;
    private final JsonNode state;
    private final TimeZone timeZone;
    private final List<String> tokens = new ArrayList<String>();
    private final Map<String, WorkItemType> types = new HashMap<String, WorkItemType>();
    private int pos;
    private String asOf;
    private BiPredicate<JsonNode, JsonNode> where = (s, t) -> true;
    private final boolean links;

    private Wiql(WorkItemClient client, JsonNode state, String wiql, boolean links) {
        this.client = client;
        this.state = state;
        this.timeZone = Server.timeZone(state);
        tokenize(wiql);
        if (!is("SELECT")) throw error("SELECT expected");
        while (!next().equalsIgnoreCase("FROM")) {
            // the selected columns do not matter
        }
        this.links = next().equalsIgnoreCase("WorkItemLinks");
        if (this.links != links) throw error(links ? "FROM WorkItemLinks expected" : "FROM WorkItems expected");
        if (is("WHERE")) where = or();
        // ORDER BY and MODE clauses are skipped here. Items and links therefore come in state-file
        // order, and no link mode is applied, unlike TFS, which sorts by ORDER BY and applies MODE
        // to link queries.
        while (pos < tokens.size()) {
            if (is("ASOF")) {
                asOf = next().substring(1);
            } else if (is("ORDER") || is("MODE")) {
                while (pos < tokens.size() && !tokens.get(pos).matches("(?i)ASOF|ORDER|MODE")) pos++;
            } else {
                throw error("unexpected '" + tokens.get(pos) + "'");
            }
        }
    }

    public static List<ObjectNode> queryItems(WorkItemClient client, JsonNode state, String wiql) {
        Wiql q = new Wiql(client, state, wiql, false);
        List<ObjectNode> result = new ArrayList<ObjectNode>();
        for (JsonNode item : state.path("workItems")) if (q.where.test(item, null)) result.add((ObjectNode) item);
        return result;
    }

    public static List<WorkItemLinkInfo> queryLinks(WorkItemClient client, JsonNode state, String wiql) {
        Wiql q = new Wiql(client, state, wiql, true);
        Date asOf = q.asOf == null ? null : Server.parseDate(q.asOf, q.timeZone);
        List<WorkItemLinkInfo> result = new ArrayList<WorkItemLinkInfo>();
        for (JsonNode source : state.path("workItems")) {
            for (JsonNode link : source.path("links")) {
                String added = link.path("added").asText("");
                JsonNode target = Server.findItem(state, link.path("target").asInt());
                if (target != null && (asOf == null || added.isEmpty() || !Server.parseDate(added, q.timeZone).after(asOf)) && q.where.test(source, target)) result.add(new WorkItemLinkInfo(source.path("id").asInt(), target.path("id").asInt(), link.path("type").asInt()));
            }
        }
        return result;
    }

    /** Tokens: [names], 'strings' (kept with their opening quote), words, numbers, operators, ( ) . , * */
    private void tokenize(String s) {
        for (int i = 0, j; i < s.length(); i = j) {
            char c = s.charAt(i);
            j = i + 1;
            if (Character.isWhitespace(c)) continue;
            if (c == '[') {
                j = s.indexOf(']', i) + 1;
                if (j == 0) throw error("missing ]");
            } else if (c == '\'' || c == '"') {
                StringBuilder b = new StringBuilder("'");
                for (; j < s.length() && (s.charAt(j) != c || j + 1 < s.length() && s.charAt(j + 1) == c); j++) b.append(s.charAt(s.charAt(j) == c ? j++ : j));
                if (j++ >= s.length()) throw error("unterminated string");
                tokens.add(b.toString());
                continue;
            } else if ("<>=!".indexOf(c) >= 0) {
                while (j < s.length() && "<>=".indexOf(s.charAt(j)) >= 0) j++;
            } else if (Character.isLetterOrDigit(c) || "@_-".indexOf(c) >= 0) {
                while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || "@_-:".indexOf(s.charAt(j)) >= 0
                        || s.charAt(j) == '.' && j + 1 < s.length() && Character.isDigit(s.charAt(j + 1)))) j++;
            }
            tokens.add(s.substring(i, j));
        }
    }

    private String next() {
        if (pos >= tokens.size()) throw error("unexpected end");
        return tokens.get(pos++);
    }

    private boolean is(String keyword) {
        boolean found = pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(keyword);
        if (found) pos++;
        return found;
    }

    private BiPredicate<JsonNode, JsonNode> or() {
        BiPredicate<JsonNode, JsonNode> p = and();
        while (is("OR")) p = p.or(and());
        return p;
    }

    private BiPredicate<JsonNode, JsonNode> and() {
        BiPredicate<JsonNode, JsonNode> p = term();
        while (is("AND")) p = p.and(term());
        return p;
    }

    private BiPredicate<JsonNode, JsonNode> term() {
        if (is("NOT")) return term().negate();
        if (is("(")) {
            BiPredicate<JsonNode, JsonNode> p = or();
            if (!is(")")) throw error(") expected");
            return p;
        }
        String field = next();
        final boolean onTarget = field.equalsIgnoreCase("Target");
        if (onTarget || field.equalsIgnoreCase("Source")) {
            if (!is(".")) throw error(". expected after " + field);
            field = next();
        }
        final String name = field.startsWith("[") ? field.substring(1, field.length() - 1) : field;
        final String op = next();
        // Only the comparison operators in OPS are accepted. TFS WIQL also has operators such as
        // CONTAINS, IN, UNDER and EVER, which this stub rejects with an IllegalArgumentException.
        if (!OPS.contains(op)) throw error("operator '" + op + "' is not supported");
        String value = next();
        // Macros such as @Me or @Today are kept as plain text, unlike TFS, which expands them. A
        // macro is compared exactly as written; against a date field it fails to parse and throws.
        final String literal = value.startsWith("'") ? value.substring(1) : value;
        return (s, t) -> compare(onTarget ? t : s, name, op, literal);
    }

    private boolean compare(JsonNode item, String name, String op, String literal) {
        if (item == null) return false;
        JsonNode f = item.path("fields");
        String key = f.path("System.TeamProject").asText() + "/" + f.path("System.WorkItemType").asText();
        if (!types.containsKey(key)) types.put(key, client.typeOf(state, item));
        FieldDefinition d = types.get(key) == null ? null : types.get(key).getFieldDefinitions().get(name);
        String ref = d == null ? name : d.getReferenceName();
        FieldType ft = d == null ? FieldType.STRING : d.getFieldType();
        JsonNode v = ref.equalsIgnoreCase("System.Id") ? item.path("id") : f.path(ref);
        int c;
        if (v.isMissingNode() || v.isNull() || v.asText().isEmpty()) {
            if (op.equals(">") || op.equals("<")) return false;
            c = literal.isEmpty() ? 0 : -1;
        } else if (ft == FieldType.DATETIME) {
            c = Server.parseDate(v.asText(), timeZone).compareTo(Server.parseDate(literal, timeZone));
        } else if (ft == FieldType.INTEGER || ft == FieldType.DOUBLE) {
            c = Double.compare(v.asDouble(), Double.parseDouble(literal));
        } else {
            c = v.asText().compareToIgnoreCase(literal);
        }
        return op.equals("=") ? c == 0 : op.equals(">") ? c > 0 : op.equals("<") ? c < 0 : op.equals(">=") ? c >= 0 : op.equals("<=") ? c <= 0 : c != 0;
    }

    private IllegalArgumentException error(String message) {
        return new IllegalArgumentException("WIQL (TFS stand-in): " + message + " in: " + tokens);
    }
}
