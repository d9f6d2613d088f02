/*
 * A stand-in for the live-streaming service's IM server, for tests and examples. It speaks both of
 * part 1's socket protocols: the text one (CONNECT, SUB, PING/PONG, MSG) and the binary one
 * (16-byte big-endian headers; op 7 auth answered by op 8, op 18 subscribe, op 2 heartbeat, op 9
 * batches of inner packets).
 */
package stubs;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Pattern;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;

class ImServer extends WebSocketServer {
    private final CountDownLatch started = new CountDownLatch(1);

    /**
     * What one connection subscribed: text topics by sid, binary "room|event" pairs.
     */
    static class Peer {
        final Map<String, String> topics = new ConcurrentHashMap<>();
        final Set<String> events = ConcurrentHashMap.newKeySet();
    }

    ImServer() {
        super(new InetSocketAddress("127.0.0.1", 0));
        setReuseAddr(true);
    }

    void begin() throws InterruptedException {
        start();
        started.await();
    }

    String address() {
        return "ws://127.0.0.1:" + getPort() + "/";
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        conn.setAttachment(new Peer());
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        Peer peer = conn.getAttachment();
        for (String line : message.split("\r?\n")) {
            String[] parts = line.trim().split(" ");
            // Only the three-word SUB form (subject, sid) and PING are acted on, so a SUB with a
            // queue group and UNSUB are ignored, whereas the NATS text protocol defines both.
            if (parts[0].equals("SUB") && parts.length == 3) {
                peer.topics.put(parts[2], parts[1]);
            } else if (parts[0].equals("PING")) {
                conn.send("PONG\r\n");
            }
        }
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer bytes) {
        Peer peer = conn.getAttachment();
        while (bytes.remaining() >= 16) {
            int start = bytes.position();
            int length = bytes.getInt(start);
            int op = bytes.getInt(start + 8);
            byte[] body = new byte[length - 16];
            bytes.position(start + 16);
            bytes.get(body);
            try {
                JSONObject json = body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
                if (op == 7) {
                    conn.send(packet(8, new byte[0]));
                } else if (op == 18) {
                    JSONArray events = json.getJSONArray("events");
                    for (int i = 0; i < events.length(); i++) {
                        peer.events.add(json.getString("room_id") + "|" + events.getString(i));
                    }
                }
            } catch (Exception e) {
                conn.close(1002, "bad packet");
                return;
            }
        }
    }

    /**
     * Sends texts to the text subscribers of the module's topics in this activity and packets, as one
     * op 9 batch, to its binary subscribers.
     */
    void deliver(LiveService.Activity activity, String module, JSONObject[] texts, List<JSONObject> packets) {
        byte[] batch = new byte[0];
        for (JSONObject json : packets) {
            batch = concat(batch, packet(5, json.toString().getBytes(StandardCharsets.UTF_8)));
        }
        for (WebSocket conn : getConnections()) {
            Peer peer = conn.getAttachment();
            for (Map.Entry<String, String> sub : textSubscriptions(peer, activity, module)) {
                for (JSONObject text : texts) {
                    String body = text.toString();
                    conn.send("MSG " + sub.getValue() + " " + sub.getKey() + " "
                            + body.getBytes(StandardCharsets.UTF_8).length + "\r\n" + body + "\r\n");
                }
            }
            if (binarySubscribed(peer, activity, module)) {
                conn.send(packet(9, batch));
            }
        }
    }

    boolean subscribed(LiveService.Activity activity, String module) {
        for (WebSocket conn : getConnections()) {
            Peer peer = conn.getAttachment();
            if (!textSubscriptions(peer, activity, module).isEmpty() || binarySubscribed(peer, activity, module)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The text topics of this peer that the module's template gives for this activity; a hash id or
     * stream placeholder matches any filled-in value.
     */
    private static List<Map.Entry<String, String>> textSubscriptions(Peer peer, LiveService.Activity activity, String module) {
        Pattern topic = Pattern.compile(Pattern.quote(template(module).replace("(act_id)", activity.actId)
                .replace("(act_info_id)", String.valueOf(activity.infoId)))
                .replace("(redpacket_hash_id)", "\\E[^ ()]+\\Q").replace("(stream)", "\\E[^ ()]+\\Q"));
        List<Map.Entry<String, String>> found = new ArrayList<>();
        for (Map.Entry<String, String> sub : peer.topics.entrySet()) {
            if (topic.matcher(sub.getValue()).matches()) {
                found.add(sub);
            }
        }
        return found;
    }

    /**
     * Binary subscriptions name the template itself, in the activity's room unless a hash id or
     * stream names the room.
     */
    private static boolean binarySubscribed(Peer peer, LiveService.Activity activity, String module) {
        String template = template(module);
        boolean anyRoom = template.contains("(redpacket_hash_id)") || template.contains("(stream)");
        for (String event : peer.events) {
            if (event.endsWith("|" + template) && (anyRoom || event.startsWith(activity.infoId + "|"))) {
                return true;
            }
        }
        return false;
    }

    private static String template(String module) {
        for (String[] entry : LiveService.MODULES) {
            if (entry[0].equals(module)) {
                return entry[1];
            }
        }
        throw new IllegalArgumentException(module);
    }

    void dropAll() {
        for (WebSocket conn : getConnections()) {
            conn.close(1001, "dropped");
        }
    }

    /**
     * A packet: length, header length 16, version 1, op, seq 0, then the body.
     */
    static byte[] packet(int op, byte[] body) {
        ByteBuffer buffer = ByteBuffer.allocate(16 + body.length);
        buffer.putInt(16 + body.length).putShort((short) 16).putShort((short) 1).putInt(op).putInt(0).put(body);
        return buffer.array();
    }

    private static byte[] concat(byte[] a, byte[] b) {
        return ByteBuffer.allocate(a.length + b.length).put(a).put(b).array();
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
    }
}
