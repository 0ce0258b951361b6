// Stand-in for the app's backend API server: the in-memory store behind every API path, seeded
// from seed.json. Every reply is computed here from the store and the request.
package standin.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Store {

    /** Every table; a param or field named {@code <table>_id} refers to a row of that table. */
    static final List<String> TABLES = Arrays.asList("category", "video", "partner", "user", "video_comment",
            "video_like", "video_favourite", "video_repost", "video_view", "video_vote", "wish", "activity",
            "activity_video", "category_subscribe", "partner_follow", "partner_like", "partner_comment", "section",
            "section_favourite", "topic", "replied_post", "search_hint", "version", "feedback");
    /** Params that only steer a request. */
    static final Set<String> RESERVED = new HashSet<>(Arrays.asList("offset", "page_size", "sort_fields",
            "sort_types", "sign", "cache_key", "check_version_code", "asynchronous"));
    static final List<String> KEYWORD_FIELDS = Arrays.asList("title", "name", "tag", "intro", "org",
            "professional_title", "search_key");
    static final String[] LEVELS = {"l", "m", "h", "xh"};
    /** Per table: fields a create must have, defaults of a new row, counters it moves, rows it nests. */
    static final JsonObject SCHEMA = JsonParser.parseString("{"
            + "video_comment:{req:[video_id,user_id,text],def:{status:12,likes_count:0,dislikes_count:0},"
            + "  count:[video,comments_count],nest:[user],open:video},"
            + "partner_comment:{req:[partner_id,user_id,text],def:{status:12,likes_count:0,dislikes_count:0},"
            + "  count:[partner,comments_count],nest:[user],open:partner},"
            + "video_like:{req:[video_id,user_id],unique:1,count:[video,likes_count]},"
            + "video_favourite:{req:[video_id,user_id],unique:1,count:[video,favourites_count],nest:[video]},"
            + "video_repost:{req:[video_id],count:[video,reposts_count]},"
            + "video_view:{req:[video_id]},"
            + "video_vote:{req:[video_id,activity_video_id],count:[activity_video,vote_count,activity,totle_vote_count]},"
            + "partner_follow:{req:[partner_id,user_id],unique:1,count:[partner,follows_count],nest:[partner]},"
            + "partner_like:{req:[partner_id,user_id],unique:1,count:[partner,likes_count]},"
            + "category_subscribe:{req:[category_id,user_id],unique:1,nest:[category]},"
            + "section_favourite:{req:[section_id,user_id],unique:1,count:[section,members_count],nest:[section]},"
            + "topic:{req:[section_id,user_id,title],def:{status:12,best:0,top:0,replies_count:0,"
            + "  topic_comment_available:1},count:[section,today_topics_count],nest:[user]},"
            + "replied_post:{req:[topic_id,user_id,content],def:{status:12},count:[topic,replies_count],nest:[user],open:topic},"
            + "feedback:{req:[content]},"
            + "video:{nest:[partner]}, wish:{nest:[user]}, activity_video:{nest:[video,activity]}}").getAsJsonObject();
    static final Map<String, String> NAMES = new HashMap<>();
    static {
        String[] n = {"video", "视频", "user", "用户", "partner", "专家", "section", "圈子", "topic", "帖子",
                "category", "分类", "activity", "活动", "activity_video", "参赛视频"};
        for (int i = 0; i < n.length; i += 2) {
            NAMES.put(n[i], n[i + 1]);
        }
    }

    private final Map<String, List<JsonObject>> tables = new LinkedHashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final Map<String, String> outbox = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int minVersionCode;

    /** Loads the seed: {settings:{min_version_code}, <table>:[[column names], [values]...] or [{...}]}. */
    public static Store load(Path seed) throws IOException {
        Store s = new Store();
        JsonObject root = JsonParser.parseString(new String(Files.readAllBytes(seed), StandardCharsets.UTF_8))
                .getAsJsonObject();
        s.minVersionCode = root.getAsJsonObject("settings").get("min_version_code").getAsInt();
        for (String t : TABLES) {
            List<JsonObject> rows = new ArrayList<>();
            JsonArray a = root.has(t) ? root.getAsJsonArray(t) : new JsonArray();
            JsonArray head = a.size() > 0 && a.get(0).isJsonArray() ? a.get(0).getAsJsonArray() : null;
            for (int i = head == null ? 0 : 1; i < a.size(); i++) {
                JsonObject r = new JsonObject();
                if (head == null) {
                    r = a.get(i).getAsJsonObject();
                } else {
                    for (int c = 0; c < head.size(); c++) {
                        r.add(head.get(c).getAsString(), a.get(i).getAsJsonArray().get(c));
                    }
                }
                for (String k : new ArrayList<>(r.keySet())) {
                    if (isIdKey(k) && r.get(k).isJsonPrimitive()) {
                        r.addProperty(k, r.get(k).getAsString());
                    }
                }
                rows.add(r);
            }
            s.tables.put(t, rows);
        }
        return s;
    }

    // ---- API for tests and the host ----

    public synchronized void setMinVersionCode(int code) {
        minVersionCode = code;
    }

    /** The live rows of a table (change them only while holding the store's lock). */
    public synchronized List<JsonObject> rows(String table) {
        return tables.get(table);
    }

    public synchronized JsonObject find(String table, String id) {
        return byId(table, id);
    }

    /** The last text "sent" by SMS to a mobile (identifying code, new password), or null. */
    public synchronized String lastMessageTo(String mobile) {
        return outbox.get(mobile);
    }

    synchronized String putUpload(String name, byte[] data) {
        String path = "files/upload/" + (uploads.size() + 1) + name.replaceAll("^.*?(\\.\\w+)?$", "$1");
        uploads.put(path, data);
        return path;
    }

    synchronized byte[] upload(String path) {
        return uploads.get(path);
    }

    // ---- request dispatch ----

    /** Answers {@code POST /api<path>}; p holds each param's values (files as stored paths). */
    public synchronized JsonObject handle(String path, Map<String, List<String>> p) {
        int check = num(one(p, "check_version_code"), 0);
        if (check > 0 && check < minVersionCode) {
            JsonObject v = newest();
            JsonObject r = new JsonObject();
            if (v != null) {
                r.addProperty("latest_version_uri", str(v, "uri"));
                r.addProperty("version_name", str(v, "version_name"));
                r.addProperty("version_code", num(str(v, "version_code"), 0));
            }
            return reply(8888, "当前版本已停止使用，请更新到最新版本", r);
        }
        switch (path) {
            case "/user/register": return register(p);
            case "/user/logon": return logon(p);
            case "/user/third_logon": return thirdLogon(p);
            case "/user/fetch": return fetchUser(p);
            case "/user/update": return updateUser(p);
            case "/user/update_password": return updatePassword(p);
            case "/user/reset_password": return resetPassword(p);
            case "/util/request_identifying_code": return identifyingCode(p);
            case "/search/global_search": return globalSearch(p);
            case "/search_hint/search": return searchHints(p);
            default:
        }
        String[] parts = path.split("/");
        String table = parts.length == 3 ? parts[1] : "";
        if (!tables.containsKey(table) || table.equals("user")) {
            return null;
        }
        switch (parts[2]) {
            case "fetch":
            case "search":
                return ok("获取成功", page(table, query(table, p), p));
            case "fetch_latest":
                return ok("获取成功", page(table, query(table, with(p, "sort_fields", "created_at", "sort_types", "desc")), p));
            case "fetch_recommended":
                Map<String, List<String>> q = p.containsKey("sort_fields") ? p
                        : with(p, "sort_fields", "created_at", "sort_types", "desc");
                return ok("获取成功", page(table, query(table, with(q, "best", "1")), p));
            case "create": return create(table, p);
            case "remove": return remove(table, p);
            case "count": return count(table, p);
            default: return null;
        }
    }

    // ---- generic table operations ----

    List<JsonObject> query(String table, Map<String, List<String>> p) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject r : tables.get(table)) {
            if (matches(table, r, p)) {
                out.add(r);
            }
        }
        List<String> fields = p.get("sort_fields");
        List<String> types = p.get("sort_types");
        Comparator<JsonObject> order = null;
        for (int i = 0; fields != null && i < fields.size(); i++) {
            String f = fields.get(i);
            Comparator<JsonObject> c = (a, b) -> compare(a.get(f), b.get(f));
            if (types != null && !types.isEmpty() && "desc".equals(types.get(Math.min(i, types.size() - 1)))) {
                c = c.reversed();
            }
            order = order == null ? c : order.thenComparing(c);
        }
        if (order != null) {
            out.sort(order);
        }
        return out;
    }

    private boolean matches(String table, JsonObject r, Map<String, List<String>> p) {
        for (Map.Entry<String, List<String>> e : p.entrySet()) {
            String k = e.getKey();
            List<String> v = e.getValue();
            if (k.equals("keyword")) {
                if (!hasKeyword(r, v.get(0))) {
                    return false;
                }
            } else if (RESERVED.contains(k)) {
                continue;
            } else if (k.equals("subscriber_id")) {
                Set<String> ids = new HashSet<>();
                for (JsonObject s : tables.get("category_subscribe")) {
                    if (v.contains(str(s, "user_id"))) {
                        ids.add(str(s, "category_id"));
                    }
                }
                if (!withChildren(ids).contains(str(r, "category_id"))) {
                    return false;
                }
            } else if (k.equals("follower_id")) {
                boolean followed = false;
                for (JsonObject f : tables.get("partner_follow")) {
                    followed |= v.contains(str(f, "user_id")) && str(f, "partner_id").equals(str(r, "id"));
                }
                if (!followed) {
                    return false;
                }
            } else if (k.equals("category_id") && !table.equals("category")) {
                if (!withChildren(v).contains(str(r, "category_id"))) {
                    return false;
                }
            } else {
                String value = field(r, k);
                if (value != null && !v.contains(value)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** A field of the row, else of the row it names by a prefix (video_status) or holds a key of. */
    private String field(JsonObject r, String k) {
        if (r.has(k)) {
            return str(r, k);
        }
        int i = k.indexOf('_');
        if (i > 0) {
            JsonObject o = byId(k.substring(0, i), str(r, k.substring(0, i) + "_id"));
            if (o != null && o.has(k.substring(i + 1))) {
                return str(o, k.substring(i + 1));
            }
        }
        for (String f : r.keySet()) {
            JsonObject o = f.endsWith("_id") ? byId(f.substring(0, f.length() - 3), str(r, f)) : null;
            if (o != null && o.has(k)) {
                return str(o, k);
            }
        }
        return null;
    }

    private boolean hasKeyword(JsonObject r, String keyword) {
        String w = keyword.trim().toLowerCase();
        for (String f : KEYWORD_FIELDS) {
            if (!w.isEmpty() && r.has(f) && str(r, f).toLowerCase().contains(w)) {
                return true;
            }
        }
        return false;
    }

    /** The categories given and all below them. */
    private Set<String> withChildren(Collection<String> ids) {
        Set<String> s = new HashSet<>(ids);
        boolean grew = true;
        while (grew) {
            grew = false;
            for (JsonObject c : tables.get("category")) {
                grew |= s.contains(str(c, "category_id")) && s.add(str(c, "id"));
            }
        }
        return s;
    }

    private JsonObject page(String table, List<JsonObject> rows, Map<String, List<String>> p) {
        int offset = Math.max(0, num(one(p, "offset"), 0));
        int size = Math.max(1, num(one(p, "page_size"), 10));
        JsonArray a = new JsonArray();
        for (int i = offset; i < Math.min(rows.size(), offset + size); i++) {
            a.add(out(table, rows.get(i)));
        }
        JsonObject r = new JsonObject();
        r.add(plural(table), a);
        r.addProperty("to_be_continued", offset + size < rows.size() ? 1 : 0);
        return r;
    }

    private JsonObject create(String table, Map<String, List<String>> p) {
        JsonObject schema = schema(table);
        for (JsonElement k : schema.has("req") ? schema.getAsJsonArray("req") : new JsonArray()) {
            String f = k.getAsString();
            if (one(p, f).trim().isEmpty()) {
                return fail(f.equals("text") || f.equals("content") ? "内容不能为空" : f.equals("title") ? "标题不能为空"
                        : "提交失败，缺少" + (f.endsWith("_id") ? NAMES.get(f.substring(0, f.length() - 3)) : f));
            }
        }
        String open = schema.has("open") ? schema.get("open").getAsString() : "";
        if (str(byId(open, one(p, open + "_id")), open + "_comment_available").equals("0")) {
            return fail("评论已关闭");
        }
        for (String k : p.keySet()) {
            String t = k.endsWith("_id") ? k.substring(0, k.length() - 3) : "";
            if (tables.containsKey(t) && !one(p, k).isEmpty() && byId(t, one(p, k)) == null) {
                return fail(NAMES.getOrDefault(t, t) + "不存在");
            }
        }
        if (schema.has("unique")) {
            for (JsonObject r : tables.get(table)) {
                boolean same = true;
                for (JsonElement k : schema.getAsJsonArray("req")) {
                    same &= str(r, k.getAsString()).equals(one(p, k.getAsString()));
                }
                if (same) {
                    return ok("已经添加过了", single(table, r));
                }
            }
        }
        JsonObject r = schema.has("def") ? schema.getAsJsonObject("def").deepCopy() : new JsonObject();
        r.addProperty("id", nextId(table));
        for (Map.Entry<String, List<String>> e : p.entrySet()) {
            if (RESERVED.contains(e.getKey())) {
                continue;
            } else if (e.getKey().equals("pic_file")) {
                JsonArray pics = new JsonArray();
                e.getValue().forEach(pics::add);
                r.add("pictures", pics);
            } else {
                r.addProperty(e.getKey(), e.getValue().get(0));
            }
        }
        r.addProperty("created_at", now());
        tables.get(table).add(r);
        bump(table, r, 1);
        return ok("提交成功", single(table, r));
    }

    private JsonObject remove(String table, Map<String, List<String>> p) {
        List<JsonObject> hit = new ArrayList<>();
        boolean keyed = false;
        for (String k : p.keySet()) {
            keyed |= !RESERVED.contains(k);
        }
        for (JsonObject r : tables.get(table)) {
            boolean all = keyed;
            for (Map.Entry<String, List<String>> e : p.entrySet()) {
                all &= RESERVED.contains(e.getKey()) || r.has(e.getKey()) && e.getValue().contains(str(r, e.getKey()));
            }
            if (all) {
                hit.add(r);
            }
        }
        tables.get(table).removeAll(hit);
        for (JsonObject r : hit) {
            bump(table, r, -1);
        }
        JsonObject res = new JsonObject();
        res.addProperty("affected_rows_count", hit.size());
        return ok(hit.isEmpty() ? "没有可删除的记录" : "删除成功", res);
    }

    private JsonObject count(String table, Map<String, List<String>> p) {
        JsonObject r = byId(table, one(p, "id"));
        String f = one(p, "count_field_name");
        if (r == null || !f.endsWith("_count")) {
            return fail("操作失败，记录不存在");
        }
        r.addProperty(f, Math.max(0, num(str(r, f), 0) + ("1".equals(one(p, "count_opt")) ? -1 : 1)));
        return ok("操作成功", single(table, r));
    }

    /** Moves the counters a row of this table adds to (video.likes_count for a video_like...). */
    private void bump(String table, JsonObject r, int by) {
        JsonArray c = schema(table).has("count") ? schema(table).getAsJsonArray("count") : new JsonArray();
        for (int i = 0; i < c.size(); i += 2) {
            String t = c.get(i).getAsString();
            JsonObject o = byId(t, str(r, t + "_id"));
            if (o != null) {
                String f = c.get(i + 1).getAsString();
                o.addProperty(f, Math.max(0, num(str(o, f), 0) + by));
            }
        }
    }

    // ---- users ----

    private JsonObject register(Map<String, List<String>> p) {
        String mobile = one(p, "mobile").trim();
        String nickname = one(p, "nickname").trim();
        if (mobile.isEmpty() || nickname.isEmpty() || one(p, "password").isEmpty()) {
            return fail("注册失败，请填写手机号、昵称和密码");
        }
        if (userBy("mobile", mobile) != null) {
            return fail("该手机号已注册");
        }
        if (userBy("nickname", nickname) != null) {
            return fail("该昵称已被使用");
        }
        JsonObject u = newUser(nickname);
        u.addProperty("mobile", mobile);
        setPassword(u, one(p, "password"));
        setHeadPhoto(u, one(p, "head_photo_file"));
        return ok("注册成功", single("user", u));
    }

    private JsonObject logon(Map<String, List<String>> p) {
        String name = one(p, "username").trim();
        JsonObject u = name.isEmpty() ? null : userBy("nickname", name);
        u = u != null ? u : name.isEmpty() ? null : userBy("mobile", name);
        if (u == null || !u.has("salt") || !hash(str(u, "salt"), one(p, "password")).equals(str(u, "password"))) {
            return fail("用户名或密码错误");
        }
        return ok("登录成功", single("user", u));
    }

    private JsonObject thirdLogon(Map<String, List<String>> p) {
        String key = !one(p, "weiboid").isEmpty() ? "weiboid" : "qq";
        String uid = one(p, key);
        if (uid.isEmpty()) {
            return reply(2, "登录失败，缺少第三方账号", null);
        }
        JsonObject u = userBy(key, uid);
        if (u == null) {
            String nickname = one(p, "nickname").trim();
            if (nickname.isEmpty() || userBy("nickname", nickname) != null) {
                return reply(1, "昵称已被使用，请换一个昵称", null);
            }
            u = newUser(nickname);
            u.addProperty(key, uid);
            u.addProperty("head_photo_uri", one(p, "head_photo_name"));
            u.addProperty("head_photo_thumbnail_uri", one(p, "head_photo_name"));
        }
        return ok("登录成功", single("user", u));
    }

    private JsonObject fetchUser(Map<String, List<String>> p) {
        String mobile = one(p, "mobile");
        JsonObject u = mobile.isEmpty() ? null : userBy("mobile", mobile);
        JsonObject res = u == null ? null : out("user", u);
        JsonObject r = new JsonObject();
        r.addProperty("status", 0);
        r.addProperty("message", res == null ? "用户不存在" : "获取成功");
        r.add("result", res == null ? JsonNull.INSTANCE : res);
        return r;
    }

    private JsonObject updateUser(Map<String, List<String>> p) {
        JsonObject u = byId("user", one(p, "id"));
        if (u == null) {
            return fail("用户不存在");
        }
        String nickname = one(p, "nickname").trim();
        if (p.containsKey("nickname")) {
            JsonObject other = userBy("nickname", nickname);
            if (nickname.isEmpty() || other != null && other != u) {
                return fail("该昵称已被使用");
            }
        }
        for (String k : Arrays.asList("nickname", "name", "location_name", "longitude", "latitude")) {
            if (p.containsKey(k)) {
                u.addProperty(k, one(p, k).trim());
            }
        }
        setHeadPhoto(u, one(p, "head_photo_file"));
        return ok("修改成功", single("user", u));
    }

    private JsonObject updatePassword(Map<String, List<String>> p) {
        JsonObject u = byId("user", one(p, "id"));
        if (u == null || !u.has("salt") || !hash(str(u, "salt"), one(p, "old_password")).equals(str(u, "password"))) {
            return fail("原密码错误");
        }
        if (one(p, "password").isEmpty()) {
            return fail("新密码不能为空");
        }
        setPassword(u, one(p, "password"));
        return ok("密码修改成功", null);
    }

    private JsonObject resetPassword(Map<String, List<String>> p) {
        JsonObject u = userBy("mobile", one(p, "mobile").trim());
        if (u == null) {
            return fail("该手机号未注册");
        }
        String pw = code();
        setPassword(u, pw);
        outbox.put(str(u, "mobile"), "您的新密码是" + pw + "，请登录后修改");
        return ok("新密码已发送到您的手机", null);
    }

    private JsonObject identifyingCode(Map<String, List<String>> p) {
        String mobile = one(p, "mobile").trim();
        if (mobile.isEmpty()) {
            return fail("手机号不能为空");
        }
        String c = code();
        outbox.put(mobile, "您的验证码是" + c);
        JsonObject r = new JsonObject();
        r.addProperty("identifying_code", c);
        return ok("验证码已发送", r);
    }

    private JsonObject newUser(String nickname) {
        JsonObject u = new JsonObject();
        u.addProperty("id", nextId("user"));
        for (String k : Arrays.asList("name", "mobile", "weiboid", "weixinid", "qq", "head_photo_uri",
                "head_photo_thumbnail_uri")) {
            u.addProperty(k, "");
        }
        u.addProperty("nickname", nickname);
        u.addProperty("status", 1);
        u.addProperty("created_at", now());
        tables.get("user").add(u);
        return u;
    }

    private void setHeadPhoto(JsonObject u, String path) {
        if (!path.isEmpty()) {
            u.addProperty("head_photo_uri", path);
            u.addProperty("head_photo_thumbnail_uri", path);
        }
    }

    private void setPassword(JsonObject u, String password) {
        byte[] salt = new byte[8];
        random.nextBytes(salt);
        String s = hex(salt);
        u.addProperty("salt", s);
        u.addProperty("password", hash(s, password));
    }

    private JsonObject userBy(String key, String value) {
        for (JsonObject u : tables.get("user")) {
            if (str(u, key).equals(value)) {
                return u;
            }
        }
        return null;
    }

    // ---- search ----

    private JsonObject globalSearch(Map<String, List<String>> p) {
        String keyword = one(p, "keyword").trim();
        JsonObject r = new JsonObject();
        // A kind with no hits is left out: the app reads a missing list as "no record".
        JsonArray videos = all("video", query("video", with(with(p, "status", "1321"), "sort_fields", "created_at",
                "sort_types", "desc")));
        JsonArray partners = all("partner", query("partner", with(p, "status", "2")));
        if (videos.size() > 0) {
            r.add("videos", videos);
        }
        if (partners.size() > 0) {
            r.add("partners", partners);
        }
        if (!keyword.isEmpty()) {
            JsonObject hint = null;
            for (JsonObject h : tables.get("search_hint")) {
                hint = str(h, "search_key").equals(keyword) ? h : hint;
            }
            if (hint == null) {
                hint = new JsonObject();
                hint.addProperty("id", nextId("search_hint"));
                hint.addProperty("search_key", keyword);
                hint.addProperty("search_count", 0);
                hint.addProperty("created_at", now());
                tables.get("search_hint").add(hint);
            }
            hint.addProperty("search_count", num(str(hint, "search_count"), 0) + 1);
        }
        return ok("搜索成功", r);
    }

    private JsonObject searchHints(Map<String, List<String>> p) {
        String w = one(p, "keyword").trim().toLowerCase();
        List<JsonObject> rows = query("search_hint", with(p, "sort_fields", "search_count", "sort_types", "desc"));
        rows.sort(Comparator.comparing(h -> !str(h, "search_key").toLowerCase().startsWith(w)));
        return ok("获取成功", page("search_hint", rows, p));
    }

    // ---- output ----

    /** A row as replied: no secrets, nested rows from the store, a video's file URIs. */
    JsonObject out(String table, JsonObject r) {
        JsonObject o = r.deepCopy();
        o.remove("password");
        o.remove("salt");
        if (o.has("pictures")) {
            JsonArray pics = new JsonArray();
            for (JsonElement e : o.getAsJsonArray("pictures")) {
                JsonObject pic = new JsonObject();
                pic.add("pic_uri", e);
                pics.add(pic);
            }
            o.add("pictures", pics);
        }
        JsonObject schema = schema(table);
        for (JsonElement n : schema.has("nest") ? schema.getAsJsonArray("nest") : new JsonArray()) {
            JsonObject x = byId(n.getAsString(), str(r, n.getAsString() + "_id"));
            o.add(n.getAsString(), x == null ? JsonNull.INSTANCE : out(n.getAsString(), x));
        }
        if (table.equals("video")) {
            String id = str(r, "id");
            o.addProperty("hls_uri", "files/hls/" + id + "/index.m3u8");
            for (int i = 0; i < resolution(r); i++) {
                o.addProperty(LEVELS[i] + "_hls_uri", "files/hls/" + id + "/" + LEVELS[i] + ".m3u8");
            }
            o.addProperty("original_uri", "files/video/" + id + ".mp4");
            o.addProperty("middle_poster_uri", "files/img/video" + id + "m.png");
            o.addProperty("thumbnail_poster_uri", "files/img/video" + id + "s.png");
            JsonObject partner = byId("partner", str(r, "partner_id"));
            for (String k : partner == null ? new String[0] : new String[]{"name", "org", "intro"}) {
                o.addProperty("actor_" + k, str(partner, k));
            }
        }
        if (table.equals("partner")) {
            JsonObject dept = byId("category", str(r, "category_id"));
            o.addProperty("dept", dept == null ? "" : str(dept, "name"));
        }
        return o;
    }

    int resolution(JsonObject video) {
        return Math.max(1, Math.min(4, num(str(video, "resolution"), 1)));
    }

    JsonObject newest() {
        JsonObject v = null;
        for (JsonObject r : tables.get("version")) {
            v = v == null || num(str(r, "version_code"), 0) > num(str(v, "version_code"), 0) ? r : v;
        }
        return v;
    }

    private JsonArray all(String table, List<JsonObject> rows) {
        JsonArray a = new JsonArray();
        rows.forEach(r -> a.add(out(table, r)));
        return a;
    }

    private JsonObject single(String table, JsonObject r) {
        JsonObject o = new JsonObject();
        o.add(table, out(table, r));
        return o;
    }

    static JsonObject ok(String message, JsonObject result) {
        return reply(0, message, result);
    }

    static JsonObject fail(String message) {
        return reply(1, message, null);
    }

    static JsonObject reply(int status, String message, JsonObject result) {
        JsonObject r = new JsonObject();
        r.addProperty("status", status);
        r.addProperty("message", message);
        r.add("result", result == null ? new JsonObject() : result);
        return r;
    }

    // ---- helpers ----

    JsonObject byId(String table, String id) {
        for (JsonObject r : tables.getOrDefault(table, Collections.emptyList())) {
            if (str(r, "id").equals(id)) {
                return r;
            }
        }
        return null;
    }

    private String nextId(String table) {
        long max = 0;
        for (JsonObject r : tables.get(table)) {
            max = Math.max(max, num(str(r, "id"), 0));
        }
        return String.valueOf(max + 1);
    }

    private JsonObject schema(String table) {
        return SCHEMA.has(table) ? SCHEMA.getAsJsonObject(table) : new JsonObject();
    }

    private static String plural(String table) {
        return table.endsWith("y") ? table.substring(0, table.length() - 1) + "ies"
                : table.endsWith("sh") ? table + "es" : table + "s";
    }

    private static boolean isIdKey(String k) {
        return k.equals("id") || k.endsWith("_id") || k.equals("weiboid") || k.equals("qq") || k.equals("weixinid");
    }

    /** A copy of the params with some set (name, value, name, value...). */
    private static Map<String, List<String>> with(Map<String, List<String>> p, String... kv) {
        Map<String, List<String>> m = new LinkedHashMap<>(p);
        for (int i = 0; i < kv.length; i += 2) {
            m.put(kv[i], Collections.singletonList(kv[i + 1]));
        }
        return m;
    }

    static String one(Map<String, List<String>> p, String k) {
        List<String> v = p.get(k);
        return v == null || v.isEmpty() ? "" : v.get(0);
    }

    static String str(JsonObject r, String k) {
        JsonElement e = r == null ? null : r.get(k);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static int num(String s, int fallback) {
        try {
            return (int) Double.parseDouble(s);
        } catch (NumberFormatException | NullPointerException e) {
            return fallback;
        }
    }

    private static int compare(JsonElement a, JsonElement b) {
        String x = a == null || a.isJsonNull() ? "" : a.isJsonPrimitive() ? a.getAsString() : a.toString();
        String y = b == null || b.isJsonNull() ? "" : b.isJsonPrimitive() ? b.getAsString() : b.toString();
        try {
            return Double.compare(Double.parseDouble(x), Double.parseDouble(y));
        } catch (NumberFormatException e) {
            return x.compareTo(y);
        }
    }

    private String code() {
        return String.format("%06d", random.nextInt(1000000));
    }

    private static String now() {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    }

    static String hash(String salt, String password) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest((salt + password).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }
}
