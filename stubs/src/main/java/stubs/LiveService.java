/*
 * A stand-in for the live-streaming service's back end, for tests and examples. It serves the HTTP
 * requests of both parts on 127.0.0.1 from state kept in memory (activities, users, sessions,
 * comments, page events), and its IM side through ImServer. The licence server (im_validate)
 * always refuses; the sign-in services (login_by_other, oauth2) are plain stand-ins.
 */
package stubs;

import io.nats.client.Connection;
import io.nats.client.Nats;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.Fields;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveService extends Handler.Abstract {
    static final String SESSION_COOKIE = "MUDUTVSESSIONID";
    static final String TOKEN_COOKIE = "Token";
    /**
     * IM modules and their topics, with the placeholders that the client fills.
     */
    static final String[][] MODULES = {
            {"comment", "mudu.comments.(act_id)"},
            {"like", "activity.like.(act_id)"},
            {"donate", "activity.donate.(act_id)"},
            {"doc", "activity.mududoc.(act_id)"},
            {"commodity", "activity.commodity.(act_id)"},
            {"vote", "activity.vote.(act_id)"},
            {"questionaire", "activity.questionaire.(act_id)"},
            {"init_redpack", "activity.qa_redpack_change.(act_id)"},
            {"cash_redpack", "activity.qa_redpack_result.(redpacket_hash_id)"},
            {"award_redpack", "activity.qa_redpack_award_result.(redpacket_hash_id)"},
            {"menu", "activity.menu.(act_info_id)"},
            {"steam_event", "activity.stream-event.(stream)"},
    };
    /**
     * Paths with a segment that varies, written as *.
     */
    static final String[] ROUTES = {"user/api/session/start/*", "user/api/logout/*", "activity/v1/watch/*/list_live/addr",
            "activity/v1/*/videos", "comments/api/activities/*/comments", "comments/api/activities/*/comment",
            "activity/*/setcomment"};
    private static LiveService shared;

    private final Server server = new Server();
    final ImServer im = new ImServer();
    private final Map<String, Activity> activities = new ConcurrentHashMap<>();
    /**
     * Users by token, and live sessions by id (the session cookie's value).
     */
    private final Map<String, JSONObject> users = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> sessions = new ConcurrentHashMap<>();
    public final List<JSONObject> pageEvents = new CopyOnWriteArrayList<>();
    private final AtomicInteger ids = new AtomicInteger(1000);
    private Connection nats;
    private int port;
    /**
     * While set, part 2's start_session starts no session, as when the service takes no more.
     */
    public volatile boolean sessionsClosed;

    public static class Activity {
        public final String actId;
        public final int infoId;
        final boolean listLive;
        final String imVersion;
        public final List<JSONObject> comments = new CopyOnWriteArrayList<>();

        Activity(String actId, int infoId, boolean listLive, String imVersion) {
            this.actId = actId;
            this.infoId = infoId;
            this.listLive = listLive;
            this.imVersion = imVersion;
        }
    }

    /**
     * Starts the stand-in once per class loader and points both parts' host settings at it.
     */
    public static synchronized LiveService shared() throws Exception {
        if (shared == null) {
            shared = new LiveService();
            ServerConnector connector = new ServerConnector(shared.server);
            connector.setHost("127.0.0.1");
            shared.server.addConnector(connector);
            shared.server.setHandler(shared);
            shared.server.start();
            shared.im.begin();
            shared.port = connector.getLocalPort();
            System.setProperty("commentlib.host", shared.url());
            System.setProperty("commentlib.host_v2", shared.url());
            System.setProperty("commentlib.legacy_host", shared.url());
        }
        return shared;
    }

    public String url() {
        return "http://127.0.0.1:" + port + "/";
    }

    /**
     * An activity; listLive picks the list-style pull address, imVersion "1.0" the text protocol.
     * An infoId of 0 is an activity whose act_info is not set up yet.
     */
    public Activity addActivity(String actId, int infoId, boolean listLive, String imVersion) {
        Activity activity = new Activity(actId, infoId, listLive, imVersion);
        activities.put(actId, activity);
        return activity;
    }

    /**
     * Part 2's comments are published on this NATS server.
     */
    public void connectNats(String natsUrl) throws Exception {
        nats = Nats.connect(natsUrl);
    }

    /**
     * The console's part: delivers the bodies to the subscribers of the module's topics, one
     * message each on the text protocol and one op 9 batch on the binary one.
     */
    public void deliver(String actId, String module, JSONObject... bodies) throws JSONException {
        List<JSONObject> packets = new ArrayList<>();
        for (JSONObject body : bodies) {
            packets.add(imJson(module, "MD:CustomMsg", body));
        }
        im.deliver(activities.get(actId), module, bodies, packets);
    }

    /**
     * Whether some IM connection has subscribed to the module's topics in this activity.
     */
    public boolean subscribed(String actId, String module) {
        return im.subscribed(activities.get(actId), module);
    }

    public void dropConnections() {
        im.dropAll();
    }

    public void endSession(String sessionId) {
        sessions.remove(sessionId);
    }

    public boolean isLive(String sessionId) {
        return sessions.containsKey(sessionId);
    }

    @Override
    public boolean handle(Request request, Response response, Callback callback) throws Exception {
        String path = request.getHttpURI().getPath().substring(1);
        Fields query = Request.extractQueryParameters(request);
        String text = Content.Source.asString(request, StandardCharsets.UTF_8);
        JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
        Map<String, String> cookies = new HashMap<>();
        String header = request.getHeaders().get("Cookie");
        if (header != null) {
            for (String pair : header.split(";")) {
                String[] kv = pair.trim().split("=", 2);
                if (kv.length == 2) {
                    cookies.put(kv[0], kv[1]);
                }
            }
        }
        JSONObject answer = answer(path.split("/"), query, body, cookies, response);
        response.getHeaders().put("Content-Type", "application/json; charset=utf-8");
        Content.Sink.write(response, true, answer.toString(), callback);
        return true;
    }

    private JSONObject answer(String[] path, Fields query, JSONObject body, Map<String, String> cookies,
                              Response response) throws Exception {
        String joined = String.join("/", path);
        Activity activity = activities.get(query.getValue("act_id") == null ? "" : query.getValue("act_id"));
        JSONObject session = sessions.get(String.valueOf(cookies.get(SESSION_COOKIE)));
        JSONObject user = users.get(String.valueOf(cookies.get(TOKEN_COOKIE)));
        String route = joined;
        for (String template : ROUTES) {
            if (joined.matches(template.replace("*", "[^/]+"))) {
                route = template;
            }
        }
        switch (route) {
            case "v2/micro-act/view/base_info":
                if (activity == null) {
                    return error(4004, "活动不存在");
                }
                JSONObject actInfo = new JSONObject().put("id", activity.infoId)
                        .put("list_live_status", activity.listLive ? 1 : 0);
                return ok().put("data", new JSONObject().put("act_id", activity.actId)
                        .putOpt("act_info", activity.infoId == 0 ? null : actInfo));
            case "v2/admin/view/im_validate":
                return error(4003, "License无效");
            case "v2/admin/view/im_config":
                if (activity == null) {
                    return error(4004, "活动不存在");
                }
                JSONArray modules = new JSONArray();
                for (String[] module : MODULES) {
                    modules.put(new JSONObject().put("id", module[0]).put("name", module[0])
                            .put("topics", new JSONArray().put(module[1])));
                }
                return ok().put("config", new JSONObject().put("version", activity.imVersion)
                        .put("address", im.address()).put("modules", modules));
            case "v2/oauth2/authorize":
                if (query.getValue("ticket") == null || query.getValue("ticket").isEmpty()) {
                    return error(4002, "ticket无效");
                }
                return ok().put("token", newUser("oauth2", "", null));
            case "user/api/login_by_other":
                if (body.optString("user_id").isEmpty()) {
                    return error(4002, "user_id无效");
                }
                String token = newUser(body.optString("nick"), body.optString("avatar"), response);
                return ok().put("user_id", users.get(token).getString("hash_id")).put("token", token);
            case "user/api/login/anonymous":
                if (activity == null) {
                    return error(4004, "活动不存在");
                }
                token = newUser(body.optString("nick"), body.optString("avatar"), response);
                user = users.get(token);
                return ok().put("user", user).put("token", token).put("session_id", newSession(user, response));
            case "user/api/session/start/*":
                if (user == null) {
                    return error(4001, "未登录");
                }
                return ok().put("user", user).put("session_id", newSession(user, response));
            case "user/api/logout/*":
                sessions.remove(String.valueOf(cookies.get(SESSION_COOKIE)));
                return ok();
            case "m/api/visitor-event-tracking/v1/activity/visitor/page_online":
            case "user/api/keep_alive":
                return session == null ? error(6403, "会话已结束") : ok();
            case "m/api/visitor-event-tracking/v1/activity/visitor/page_event":
                pageEvents.add(body.put("act_id", query.getValue("act_id")));
                return ok();
            case "activity/v1/watch/*/list_live/addr":
                activity = activities.get(path[3]);
                if (activity == null) {
                    return error(4004, "活动不存在");
                }
                if (!activity.listLive) {
                    return ok();
                }
                return ok().put("data", new JSONObject().put("address", "http://127.0.0.1/list/" + activity.actId + ".m3u8"));
            case "activity/v1/*/videos":
                activity = byInfoId(path[2]);
                if (activity == null) {
                    return error(4004, "活动不存在");
                }
                JSONArray resolutions = new JSONArray();
                for (String resolution : new String[]{"720p", "1080p"}) {
                    // These RTMP addresses are built only from the infoId and resolution, and
                    // nothing here serves them, so unlike the live service's pull addresses they
                    // carry no stream.
                    resolutions.put(new JSONObject().put("resolution", resolution)
                            .put("pull_address", "rtmp://127.0.0.1/live/" + activity.infoId + "_" + resolution));
                }
                JSONObject line = new JSONObject().put("line_name", "line1").put("resolutions", resolutions);
                return ok().put("data", new JSONArray().put(new JSONObject()
                        .put("internal", new JSONObject().put("sign_list", new JSONArray().put(line)))));
            case "comments/api/activities/*/comments":
                activity = activities.get(path[3]);
                if (activity == null) {
                    return error(4004, "活动不存在");
                }
                int size = 20;
                int page = Integer.parseInt(query.getValue("page_index"));
                JSONArray data = new JSONArray();
                for (int i = activity.comments.size() - 1 - (page - 1) * size; i >= 0 && data.length() < size; i--) {
                    data.put(activity.comments.get(i));
                }
                return ok().put("size", size).put("total", activity.comments.size()).put("page_index", page).put("data", data);
            case "comments/api/activities/*/comment":
                activity = activities.get(path[3]);
                if (session == null || activity == null) {
                    return error(4001, "未登录");
                }
                JSONObject comment = new JSONObject().put("id", ids.incrementAndGet())
                        .put("user_id", session.getString("hash_id")).put("userid", session.getInt("id"))
                        .put("username", session.getString("nick")).put("avatar", session.getString("avatar"))
                        .put("message", body.optString("message")).put("priority", 10).put("msg_type", 10)
                        .put("dateline", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(new Date()));
                activity.comments.add(comment);
                JSONObject textMessage = new JSONObject().put("msg_type", "txt_msg").put("service_type", "comment")
                        .put("action", "comment").put("content", comment);
                List<JSONObject> packets = new ArrayList<>();
                packets.add(imJson("comment", "MD:TxtMsg", comment));
                im.deliver(activity, "comment", new JSONObject[]{textMessage}, packets);
                return ok().put("data", comment);
            case "user/api/start_session":
                if (sessionsClosed) {
                    return error(5003, "会话已满");
                }
                newSession(new JSONObject(), response);
                return ok();
            case "user/api/login_by_anonymous":
                if (session == null) {
                    return error(4001, "未开始会话");
                }
                user = users.get(newUser(body.optString("nick"), body.optString("avatar"), null));
                sessions.put(cookies.get(SESSION_COOKIE), user);
                return ok().put("user", user);
            case "activity/*/setcomment":
                if (session == null || nats == null) {
                    return error(4001, "未登录");
                }
                nats.publish("comment-" + path[1], body.put("dateline", System.currentTimeMillis() / 1000)
                        .toString().getBytes(StandardCharsets.UTF_8));
                return ok();
            default:
                return error(404, "not found: " + joined);
        }
    }

    private Activity byInfoId(String infoId) {
        for (Activity activity : activities.values()) {
            if (String.valueOf(activity.infoId).equals(infoId)) {
                return activity;
            }
        }
        return null;
    }

    /**
     * A new user with a numeric id; sets the token cookie when a response is given.
     *
     * @return the user's token
     */
    private String newUser(String nick, String avatar, Response response) throws JSONException {
        int id = ids.incrementAndGet();
        String token = UUID.randomUUID().toString();
        users.put(token, new JSONObject().put("id", id).put("nick", nick).put("avatar", avatar)
                .put("hash_id", Integer.toHexString(id * 31 + 7)));
        if (response != null) {
            response.getHeaders().add("Set-Cookie", TOKEN_COOKIE + "=" + token);
        }
        return token;
    }

    private String newSession(JSONObject user, Response response) {
        String sessionId = UUID.randomUUID().toString();
        sessions.put(sessionId, user);
        response.getHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + sessionId);
        return sessionId;
    }

    /**
     * A message as the binary protocol carries it.
     */
    static JSONObject imJson(String module, String type, JSONObject data) throws JSONException {
        return new JSONObject().put("action", module).put("type", type).put("event", module).put("action_data", data);
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("errcode", 1000);
    }

    private static JSONObject error(int code, String msg) throws JSONException {
        return new JSONObject().put("errcode", code).put("msg", msg);
    }
}
