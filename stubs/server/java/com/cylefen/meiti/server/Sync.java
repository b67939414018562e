// Part of the replacement of the vendor's backend of 美题 (meiti): practice data (answers, mistakes,
// favourites) uploaded and downloaded per user and course, kept in memory, one record per question.
package com.cylefen.meiti.server;

import com.cylefen.meiti.server.MeitiServer.Fail;
import com.cylefen.meiti.server.MeitiServer.Req;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Sync {

    /** "user:course" -> question id -> PracticeData record. */
    private final Map<String, Map<Long, JsonObject>> records = new HashMap<>();

    private static String key(Req r) {
        long user = MeitiServer.accounts.get(r.lng("user")).id, course = r.lng("course");
        MeitiServer.catalogue.course(course);
        return user + ":" + course;
    }

    /**
     * sync/upload {user, course, overwrite (1 = replace all), data: [{question, favorite, correct, wrongTimes,
     * myAnswers?, myScore, myAnswerTime}]}: chapter and chapterCode come from the question table.
     * Answers {"result": true}, or {"save_record_error": [ids]} (nothing kept) for questions not in the course.
     */
    Map<String, Object> upload(Req r) {
        String key = key(r);
        long course = r.lng("course");
        JsonElement data = r.json().get("data");
        if (data == null || !data.isJsonArray()) throw new Fail(4000, "缺少参数: data");
        List<JsonObject> incoming = new ArrayList<>();
        List<Long> unknown = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (JsonElement e : (JsonArray) data) {
            JsonObject item = e.getAsJsonObject();
            long id = item.get("question").getAsLong();
            JsonObject q;
            try {
                q = MeitiServer.catalogue.question(id);
            } catch (Fail notFound) {
                q = null;
            }
            JsonObject chapter = q == null || q.get("course").getAsLong() != course ? null
                    : MeitiServer.catalogue.chapter(course, q.get("chapter").getAsLong());
            if (chapter == null) {
                unknown.add(id);
                continue;
            }
            JsonObject rec = new JsonObject();
            rec.addProperty("chapter", chapter.get("id").getAsLong());
            rec.addProperty("chapterCode", chapter.get("code").getAsString());
            rec.addProperty("question", id);
            rec.addProperty("correct", item.has("correct") ? item.get("correct").getAsInt() : -1);
            rec.addProperty("favorite", item.has("favorite") ? item.get("favorite").getAsInt() : 0);
            rec.addProperty("myAnswerTime", item.has("myAnswerTime") ? item.get("myAnswerTime").getAsLong() : -1);
            if (item.has("myAnswers") && !item.get("myAnswers").isJsonNull()) rec.add("myAnswers", item.get("myAnswers"));
            rec.addProperty("myScore", item.has("myScore") ? item.get("myScore").getAsDouble() : 0);
            rec.addProperty("wrongTimes", item.has("wrongTimes") ? item.get("wrongTimes").getAsInt() : 0);
            rec.addProperty("updateTime", now);
            incoming.add(rec);
        }
        if (!unknown.isEmpty()) return java.util.Collections.<String, Object>singletonMap("save_record_error", unknown);
        Map<Long, JsonObject> kept = records.computeIfAbsent(key, k -> new LinkedHashMap<>());
        if (r.lng("overwrite", 0) == 1) kept.clear();
        for (JsonObject rec : incoming) kept.put(rec.get("question").getAsLong(), rec);
        return MeitiServer.result(true);
    }

    /** sync/download {user, course}: [PracticeData]. */
    List<JsonObject> download(Req r) {
        Map<Long, JsonObject> kept = records.get(key(r));
        return kept == null ? new ArrayList<JsonObject>() : new ArrayList<>(kept.values());
    }
}
