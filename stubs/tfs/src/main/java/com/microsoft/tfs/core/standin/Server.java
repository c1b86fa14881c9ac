// Stand-in for the TFS SDK for Java, not the real SDK.
package com.microsoft.tfs.core.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.*;
import com.microsoft.tfs.core.clients.workitem.fields.FieldType;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.Date;
import java.util.TimeZone;

/**
 * Not part of the SDK: the state of one stand-in TFS server (host and port of the collection URL)
 * in ONE JSON file, {@code <tfs.standin.dir>/<host>_<port>.json} (default dir ./stubs-data/tfs),
 * read on each call and written after each change. Format: stubs/tfs/README.md.
 */
public final class Server {
    /** Guards read-modify-write of the state files in this JVM. */
    public static final Object LOCK = new Object();
    public static final ObjectMapper MAPPER = new ObjectMapper();
    public final URI uri;
    public final File file;

    public Server(URI uri) {
        this.uri = uri;
        int port = uri.getPort() != -1 ? uri.getPort() : "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
        file = new File(System.getProperty("tfs.standin.dir", "stubs-data/tfs"), uri.getHost() + "_" + port + ".json");
    }

    public ObjectNode read() {
        synchronized (LOCK) {
            if (!file.isFile()) throw new RuntimeException("TFS stand-in: no server state " + file.getAbsolutePath() + " for " + uri);
            try {
                return (ObjectNode) MAPPER.readTree(file);
            } catch (IOException e) {
                throw new RuntimeException("TFS stand-in: cannot read " + file.getAbsolutePath() + ": " + e.getMessage(), e);
            }
        }
    }

    public void write(ObjectNode state) {
        synchronized (LOCK) {
            try {
                MAPPER.writerWithDefaultPrettyPrinter().writeValue(file, state);
            } catch (IOException e) {
                throw new RuntimeException("TFS stand-in: cannot write " + file.getAbsolutePath(), e);
            }
        }
    }

    /** "timeZone" of the state, else the JVM's: for WIQL dates and dates without offset. */
    public static TimeZone timeZone(JsonNode state) {
        String tz = state.path("timeZone").asText("");
        return tz.isEmpty() ? TimeZone.getDefault() : TimeZone.getTimeZone(tz);
    }

    /** Parses 2024-05-01 and 2024-05-01T10:00[:00[.000]], with an optional Z or +02:00. */
    public static Date parseDate(String text, TimeZone tz) {
        String t = text.trim().length() == 10 ? text.trim() + "T00:00:00" : text.trim();
        TemporalAccessor ta = DateTimeFormatter.ISO_DATE_TIME.parseBest(t, OffsetDateTime::from, LocalDateTime::from);
        return Date.from(ta instanceof OffsetDateTime ? ((OffsetDateTime) ta).toInstant() : ((LocalDateTime) ta).atZone(tz.toZoneId()).toInstant());
    }

    public static String formatDate(Date date) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(date);
    }

    public static ObjectNode findItem(JsonNode state, int id) {
        for (JsonNode it : state.path("workItems")) if (it.path("id").asInt() == id) return (ObjectNode) it;
        return null;
    }

    /** Stamps a change: System.Rev + 1, System.ChangedDate (after the last), System.ChangedBy and a revision. */
    public static void touch(ObjectNode item, String user, long now, ObjectNode revFields, TimeZone tz) {
        ObjectNode f = item.with("fields");
        if (f.path("System.ChangedDate").isTextual()) now = Math.max(now, parseDate(f.get("System.ChangedDate").asText(), tz).getTime() + 1);
        String date = formatDate(new Date(now));
        int rev = f.path("System.Rev").asInt(0) + 1;
        f.put("System.Rev", rev);
        f.put("System.ChangedDate", date);
        f.put("System.ChangedBy", user);
        ObjectNode r = item.withArray("revisions").addObject();
        r.put("rev", rev);
        r.put("changedDate", date);
        r.put("changedBy", user);
        r.set("fields", revFields);
    }

    /** A field value of the state as the SDK hands it out: Integer, Double, Date or String. */
    public static Object fromJson(JsonNode v, FieldType type, TimeZone tz) {
        if (v == null || v.isNull() || v.isMissingNode()) return null;
        String s = v.asText().trim();
        if (type == FieldType.INTEGER) return v.isNumber() ? (Object) v.asInt() : s.isEmpty() ? null : Integer.valueOf(s);
        if (type == FieldType.DOUBLE) return v.isNumber() ? (Object) v.asDouble() : s.isEmpty() ? null : Double.valueOf(s);
        if (type == FieldType.DATETIME) return s.isEmpty() ? null : parseDate(s, tz);
        return v.asText();
    }

    public static JsonNode toJson(Object v) {
        if (v == null) return NullNode.instance;
        if (v instanceof Integer) return IntNode.valueOf((Integer) v);
        if (v instanceof Number) return DoubleNode.valueOf(((Number) v).doubleValue());
        return TextNode.valueOf(v instanceof Date ? formatDate((Date) v) : v.toString());
    }
}
