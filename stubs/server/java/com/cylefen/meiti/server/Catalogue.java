// Part of the replacement of the vendor's backend of 美题 (meiti): the catalogue read from the data folder
// (categories, courses, chapters, outlines, questions, notices, app version), the course zip and the
// incremental change sets. Data files (UTF-8 JSON):
//   categories.json  [{id, name, parent (0 = top level)}]
//   courses.json     [{id, name, category, subcategory, uindex, trial, price (yuan)}]
//   course_<id>.json {"chapters": [...], "outlines": [...], "questions": [...]}, rows in the app's model
//                    fields plus "changeTime" (ms) and "stopped" (true = withdrawn); question texts in plain
//   notices.json     [{id, title, content, publishTime (ms)}]
//   app.json         {versionCode, versionName}; apk/meiti_<versionName>.apk is served at /apk/
package com.cylefen.meiti.server;

import com.cylefen.meiti.server.MeitiServer.Bin;
import com.cylefen.meiti.server.MeitiServer.Fail;
import com.cylefen.meiti.server.MeitiServer.Req;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class Catalogue {

    private static final String[] KINDS = {"chapters", "outlines", "questions"};
    private static final String[] SECRET = {"title", "question", "description"};
    private static final Map<String, JsonObject> DEFAULTS = new LinkedHashMap<>();

    static {
        DEFAULTS.put("chapters", JsonParser.parseString("{\"code\":\"\",\"name\":\"\",\"type\":0,\"trial\":false,"
                + "\"level\":0,\"leaf\":true,\"count\":0,\"limitTime\":0}").getAsJsonObject());
        DEFAULTS.put("outlines", JsonParser.parseString("{\"code\":\"\",\"name\":\"\",\"type\":0,\"content\":\"\","
                + "\"url\":\"\",\"level\":0,\"leaf\":true}").getAsJsonObject());
        DEFAULTS.put("questions", JsonParser.parseString("{\"type\":0,\"title\":\"\",\"question\":\"\",\"answer\":\"\","
                + "\"description\":\"\",\"uindex\":0,\"answerCount\":0,\"score\":1.0,\"mytype\":\"\",\"chapter\":0,"
                + "\"chapterType\":0}").getAsJsonObject());
    }

    private final File dir;
    private final List<JsonObject> categories = new ArrayList<>();
    private final Map<Long, JsonObject> courses = new LinkedHashMap<>();
    /** course id -> kind -> row id -> row (plain texts, with changeTime and stopped). */
    private final Map<Long, Map<String, Map<Long, JsonObject>>> rows = new LinkedHashMap<>();
    private final List<JsonObject> notices = new ArrayList<>();
    private final JsonObject version;

    Catalogue(File dir) throws IOException {
        this.dir = dir;
        for (JsonElement e : read("categories.json").getAsJsonArray()) categories.add(e.getAsJsonObject());
        for (JsonElement e : read("notices.json").getAsJsonArray()) notices.add(e.getAsJsonObject());
        notices.sort(Comparator.comparingLong((JsonObject n) -> n.get("publishTime").getAsLong()).reversed());
        version = read("app.json").getAsJsonObject();
        for (JsonElement e : read("courses.json").getAsJsonArray()) {
            JsonObject course = e.getAsJsonObject();
            long id = course.get("id").getAsLong();
            courses.put(id, course);
            Map<String, Map<Long, JsonObject>> kinds = new LinkedHashMap<>();
            rows.put(id, kinds);
            File file = new File(dir, "course_" + id + ".json");
            JsonObject content = file.isFile() ? read(file.getName()).getAsJsonObject() : new JsonObject();
            for (String kind : KINDS) {
                Map<Long, JsonObject> byId = new LinkedHashMap<>();
                kinds.put(kind, byId);
                if (content.has(kind)) {
                    for (JsonElement r : content.getAsJsonArray(kind)) {
                        JsonObject row = complete(kind, id, r.getAsJsonObject());
                        byId.put(row.get("id").getAsLong(), row);
                    }
                }
            }
        }
    }

    private JsonElement read(String name) throws IOException {
        try (Reader in = new InputStreamReader(Files.newInputStream(new File(dir, name).toPath()), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in);
        }
    }

    private static JsonObject complete(String kind, long course, JsonObject given) {
        JsonObject row = DEFAULTS.get(kind).deepCopy();
        for (Map.Entry<String, JsonElement> e : given.entrySet()) row.add(e.getKey(), e.getValue());
        row.addProperty("course", course);
        if (!row.has("stopped")) row.addProperty("stopped", false);
        if (!row.has("changeTime")) row.addProperty("changeTime", 0L);
        return row;
    }

    // ---------------------------------------------------------------- lookups used by the other parts

    JsonObject course(long id) {
        JsonObject c = courses.get(id);
        if (c == null) throw new Fail(4004, "课程不存在");
        return c;
    }

    /** The plain question row, or a failure when there is none. */
    JsonObject question(long id) {
        for (Map<String, Map<Long, JsonObject>> kinds : rows.values()) {
            JsonObject q = kinds.get("questions").get(id);
            if (q != null) return q;
        }
        throw new Fail(4004, "题目不存在");
    }

    JsonObject chapter(long course, long id) {
        return rows.get(course).get("chapters").get(id);
    }

    // ---------------------------------------------------------------- catalogue endpoints

    List<Map<String, Object>> categories(long parent) {
        boolean known = parent == 0;
        List<Map<String, Object>> out = new ArrayList<>();
        for (JsonObject c : categories) {
            long id = c.get("id").getAsLong();
            known |= id == parent;
            if ((c.has("parent") ? c.get("parent").getAsLong() : 0) == parent) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", id);
                m.put("name", c.get("name").getAsString());
                out.add(m);
            }
        }
        if (!known) throw new Fail(4004, "分类不存在");
        return out;
    }

    /** Courses of a sub-category; "activated" tells whether the caller (by token) has paid for it. */
    List<Map<String, Object>> courses(Req r) {
        long category = r.lng("category", -1), sub = r.lng("subcategory");
        Accounts.User caller = MeitiServer.accounts.byToken(r.header("Authorization"));
        List<Map<String, Object>> out = new ArrayList<>();
        for (JsonObject c : courses.values()) {
            if (c.get("subcategory").getAsLong() != sub
                    || (category != -1 && c.get("category").getAsLong() != category)) continue;
            long id = c.get("id").getAsLong();
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", id);
            m.put("name", c.get("name").getAsString());
            m.put("activated", caller != null && MeitiServer.orders.paid(caller.id, id));
            m.put("uindex", c.has("uindex") ? c.get("uindex").getAsInt() : 0);
            m.put("trial", c.has("trial") && c.get("trial").getAsBoolean());
            out.add(m);
        }
        out.sort(Comparator.comparingInt(m -> (Integer) m.get("uindex")));
        return out;
    }

    Map<String, Object> notices(Req r) {
        return MeitiServer.page(notices, r);
    }

    JsonObject version() {
        return version;
    }

    Bin apk(String name) {
        File f = new File(new File(dir, "apk"), name);
        if (!name.matches("[\\w.\\-]+\\.apk") || !f.isFile()) throw new Fail(404, "文件不存在");
        try {
            return new Bin(Files.readAllBytes(f.toPath()), "application/vnd.android.package-archive");
        } catch (IOException e) {
            throw new Fail(404, "文件不存在");
        }
    }

    // ---------------------------------------------------------------- course data: zip and changes

    private Map<String, Map<Long, JsonObject>> data(long course) {
        course(course);
        return rows.get(course);
    }

    private long newest(long course) {
        long max = 0;
        for (Map<Long, JsonObject> byId : data(course).values()) {
            for (JsonObject row : byId.values()) max = Math.max(max, row.get("changeTime").getAsLong());
        }
        return max;
    }

    Map<String, Object> lastUpdate(long course) {
        return java.util.Collections.<String, Object>singletonMap("lastUpdatetime", newest(course));
    }

    /** The row as the app reads it: no changeTime, question texts encrypted, chapter counts computed. */
    private JsonObject wire(String kind, JsonObject row, boolean withStop) {
        JsonObject out = row.deepCopy();
        out.remove("changeTime");
        boolean stopped = out.remove("stopped").getAsBoolean();
        if ("questions".equals(kind)) {
            for (String k : SECRET) out.addProperty(k, Des.encrypt(out.get(k).getAsString()));
            out.addProperty("stopped", stopped);
        } else if (withStop) {
            out.addProperty("stopFlag", stopped);
        }
        if ("chapters".equals(kind)) out.addProperty("count", count(row));
        return out;
    }

    /** Questions (not withdrawn) in the chapter or below it (by code prefix, same practice/exam type). */
    private int count(JsonObject chapter) {
        Map<String, Map<Long, JsonObject>> d = rows.get(chapter.get("course").getAsLong());
        String code = chapter.get("code").getAsString();
        int type = chapter.get("type").getAsInt(), n = 0;
        for (JsonObject q : d.get("questions").values()) {
            JsonObject ch = d.get("chapters").get(q.get("chapter").getAsLong());
            if (!q.get("stopped").getAsBoolean() && ch != null && !ch.get("stopped").getAsBoolean()
                    && q.get("chapterType").getAsInt() == type && ch.get("code").getAsString().startsWith(code)) n++;
        }
        return n;
    }

    /** FILE_URI/{course}.zip: outlines/, chapters/ (+exam/), questions/ (+exam/), each a JSON array. */
    Bin zip(String courseName) {
        if (!courseName.matches("\\d+") || !courses.containsKey(Long.parseLong(courseName))) {
            throw new Fail(404, "文件不存在");
        }
        Map<String, Map<Long, JsonObject>> d = rows.get(Long.parseLong(courseName));
        Map<String, JsonArray> files = new LinkedHashMap<>();
        for (String f : new String[]{"outlines/outlines.json", "chapters/chapters.json", "chapters/exam/chapters.json",
                "questions/questions.json", "questions/exam/questions.json"}) files.put(f, new JsonArray());
        for (String kind : KINDS) {
            for (JsonObject row : d.get(kind).values()) {
                if (row.get("stopped").getAsBoolean()) continue;
                String typeKey = "questions".equals(kind) ? "chapterType" : "type";
                boolean exam = !"outlines".equals(kind) && row.get(typeKey).getAsInt() == 1;
                files.get(kind + "/" + (exam ? "exam/" : "") + kind + ".json").add(wire(kind, row, false));
            }
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                for (Map.Entry<String, JsonArray> f : files.entrySet()) {
                    zip.putNextEntry(new ZipEntry(f.getKey()));
                    zip.write(MeitiServer.GSON.toJson(f.getValue()).getBytes(StandardCharsets.UTF_8));
                    zip.closeEntry();
                }
            }
            return new Bin(bytes.toByteArray(), "application/zip");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private Map<String, List<JsonObject>> changedSince(long course, Req r) {
        long since = r.query("last_change_time") == null ? 0 : parseTime(r.query("last_change_time"));
        Map<String, List<JsonObject>> out = new LinkedHashMap<>();
        for (String kind : KINDS) {
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject row : data(course).get(kind).values()) {
                if (row.get("changeTime").getAsLong() > since) list.add(wire(kind, row, true));
            }
            out.put(kind, list);
        }
        return out;
    }

    private static long parseTime(String v) {
        try {
            return Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            throw new Fail(4000, "参数错误: last_change_time");
        }
    }

    /** Course4Update: the rows changed after last_change_time, withdrawn ones flagged. */
    Map<String, Object> changes(long course, Req r) {
        Map<String, List<JsonObject>> changed = changedSince(course, r);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("course", course);
        out.put("response_time", newest(course));
        out.putAll(changed);
        return out;
    }

    Map<String, Object> changeCount(long course, Req r) {
        Map<String, List<JsonObject>> changed = changedSince(course, r);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("chapter", changed.get("chapters").size());
        out.put("outline", changed.get("outlines").size());
        out.put("question", changed.get("questions").size());
        return out;
    }

    // ---------------------------------------------------------------- admin: change or add a row

    /** Changes the row with the given id (or adds one) and stamps it; a question also stamps its chapters. */
    JsonObject upsert(String kind, JsonObject given) {
        JsonObject existing = null;
        long course = given.has("course") ? given.get("course").getAsLong() : -1, id = -1;
        if (given.has("id")) {
            id = given.get("id").getAsLong();
            for (Map.Entry<Long, Map<String, Map<Long, JsonObject>>> c : rows.entrySet()) {
                JsonObject row = c.getValue().get(kind).get(id);
                if (row != null && (course == -1 || course == c.getKey())) {
                    existing = row;
                    course = c.getKey();
                }
            }
        }
        Map<String, Map<Long, JsonObject>> d = data(course);
        if (id == -1) {
            for (Map<String, Map<Long, JsonObject>> kinds : rows.values()) {
                for (long other : kinds.get(kind).keySet()) id = Math.max(id, other);
            }
            id = Math.max(id + 1, 1);
        }
        JsonObject row = existing != null ? existing.deepCopy() : complete(kind, course, new JsonObject());
        for (Map.Entry<String, JsonElement> e : given.entrySet()) row.add(e.getKey(), e.getValue());
        row.addProperty("id", id);
        row.addProperty("course", course);
        if ("questions".equals(kind) && !d.get("chapters").containsKey(row.get("chapter").getAsLong())) {
            throw new Fail(4000, "章节不存在");
        }
        long stamp = Math.max(System.currentTimeMillis(), newest(course) + 1);
        row.addProperty("changeTime", stamp);
        d.get(kind).put(id, row);
        if ("questions".equals(kind)) {
            touchChapters(d, row.get("chapter").getAsLong(), stamp);
            if (existing != null) touchChapters(d, existing.get("chapter").getAsLong(), stamp);
        }
        return row;
    }

    /** The chapter and its ancestors (codes that prefix its code) changed: their counts may differ. */
    private static void touchChapters(Map<String, Map<Long, JsonObject>> d, long chapterId, long stamp) {
        JsonObject chapter = d.get("chapters").get(chapterId);
        if (chapter == null) return;
        String code = chapter.get("code").getAsString();
        for (JsonObject ch : d.get("chapters").values()) {
            if (code.startsWith(ch.get("code").getAsString()) && ch.get("type").equals(chapter.get("type"))) {
                ch.addProperty("changeTime", stamp);
            }
        }
    }
}
