// Part of the replacement of the vendor's backend of 美题 (meiti): notes on questions (one per user and
// question, with likes), "my notes" per course, and the question and app feedback, kept in memory.
package com.cylefen.meiti.server;

import com.cylefen.meiti.server.MeitiServer.Fail;
import com.cylefen.meiti.server.MeitiServer.Req;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Notes {

    private static final class Note {
        long id, question, course, user, date;
        String text;
        final Set<Long> likes = new HashSet<>();
    }

    private final List<Note> notes = new ArrayList<>(); // newest first
    private final List<Map<String, Object>> questionFeedback = new ArrayList<>();
    private final List<Map<String, Object>> appFeedback = new ArrayList<>();
    private long nextId = 1;

    private Note note(long id) {
        for (Note n : notes) if (n.id == id) return n;
        throw new Fail(4004, "笔记不存在");
    }

    /** Note2 as the app reads it; "like" tells whether the viewer liked it. */
    private Map<String, Object> note2(Note n, long viewer) {
        Accounts.User author = MeitiServer.accounts.get(n.user);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", n.id);
        m.put("noteText", n.text);
        m.put("noteDate", n.date);
        m.put("likeCount", n.likes.size());
        m.put("like", n.likes.contains(viewer));
        m.put("userName", author.nickName);
        m.put("userHead", author.headImg);
        return m;
    }

    /** note/v2/question/{q}[?u=user] {pageIndex, pageSize}: DataPage of Note2, newest first. */
    Map<String, Object> page(long question, Req r) {
        MeitiServer.catalogue.question(question);
        long viewer = -1;
        try {
            viewer = r.query("u") == null ? -1 : Long.parseLong(r.query("u"));
        } catch (NumberFormatException ignored) {
            // a guest
        }
        List<Map<String, Object>> list = new ArrayList<>();
        for (Note n : notes) if (n.question == question) list.add(note2(n, viewer));
        return MeitiServer.page(list, r);
    }

    /** note/v2/question/{q}/user/{user}: that user's note on the question, or null. */
    Map<String, Object> mine(long question, long user) {
        for (Note n : notes) if (n.question == question && n.user == user) return note2(n, user);
        return null;
    }

    /** note/v2/course/{course}/user/{user} {pageIndex, pageSize}: DataPage of MyNote. */
    Map<String, Object> byCourse(long course, long user, Req r) {
        MeitiServer.catalogue.course(course);
        List<Map<String, Object>> list = new ArrayList<>();
        for (Note n : notes) {
            if (n.course != course || n.user != user) continue;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", String.valueOf(n.id));
            m.put("question", n.question);
            m.put("questionTitle", MeitiServer.catalogue.question(n.question).get("title").getAsString());
            m.put("noteText", n.text);
            m.put("noteDate", n.date);
            list.add(m);
        }
        return MeitiServer.page(list, r);
    }

    /** note/v2/save {question, userName, noteText, note?}: edits the note, or the user's note on the question, or adds one. */
    Map<String, Object> save(Req r) {
        long question = r.lng("question");
        Accounts.User u = MeitiServer.accounts.byName(r.need("userName"));
        String text = r.str("noteText");
        if (MeitiServer.blank(text)) throw new Fail(4000, "笔记内容不能为空");
        long course = MeitiServer.catalogue.question(question).get("course").getAsLong();
        Note n = null;
        if (!MeitiServer.blank(r.str("note"))) {
            n = note(r.lng("note"));
            if (n.user != u.id || n.question != question) throw new Fail(4004, "笔记不存在");
        } else {
            for (Note each : notes) if (each.question == question && each.user == u.id) n = each;
        }
        if (n == null) {
            n = new Note();
            n.id = nextId++;
            n.question = question;
            n.course = course;
            n.user = u.id;
        }
        notes.remove(n);
        n.text = text.trim();
        n.date = System.currentTimeMillis();
        notes.add(0, n);
        return MeitiServer.result(true);
    }

    /** note/v2/del {question, userName, note}. */
    Map<String, Object> delete(Req r) {
        Note n = note(r.lng("note"));
        if (n.user != MeitiServer.accounts.byName(r.need("userName")).id) throw new Fail(4004, "笔记不存在");
        notes.remove(n);
        return MeitiServer.result(true);
    }

    /** note/v2/like | unlike {user, note}. */
    Map<String, Object> like(Req r, boolean like) {
        long user = MeitiServer.accounts.get(r.lng("user")).id;
        Note n = note(r.lng("note"));
        if (like) n.likes.add(user);
        else n.likes.remove(user);
        return MeitiServer.result(true);
    }

    /** feedback/question {question, content, type (1 text wrong, 0 answer wrong), auditing, user (name)}. */
    Map<String, Object> questionFeedback(Req r) {
        MeitiServer.catalogue.question(r.lng("question"));
        Map<String, Object> f = feedback(r);
        f.put("question", r.lng("question"));
        f.put("type", r.lng("type", 0));
        f.put("user", r.str("user"));
        questionFeedback.add(f);
        return MeitiServer.result(true);
    }

    /** feedback/app {user (id, -1 for a guest), content, email}. */
    Map<String, Object> appFeedback(Req r) {
        Map<String, Object> f = feedback(r);
        f.put("user", r.lng("user", -1));
        f.put("email", r.str("email"));
        appFeedback.add(f);
        return MeitiServer.result(true);
    }

    private static Map<String, Object> feedback(Req r) {
        String content = r.str("content");
        if (MeitiServer.blank(content)) throw new Fail(4000, "反馈内容不能为空");
        Map<String, Object> f = new LinkedHashMap<>();
        f.put("content", content.trim());
        f.put("time", System.currentTimeMillis());
        return f;
    }

    Map<String, Object> allFeedback() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("question", questionFeedback);
        m.put("app", appFeedback);
        return m;
    }
}
