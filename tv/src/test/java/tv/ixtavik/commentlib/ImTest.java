/*
 * Tests Commenter's message connection: topics appended after login get subscribed, each delivered
 * message reaches the Recorder as onOtherMessage text or a MessageEntity, and the connection comes
 * back after drops and explicit reconnects. Every test logs in to its own activity, with imVersion
 * 1.0 for the text protocol and 2.0 for the binary one.
 */
package tv.ixtavik.commentlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import stubs.LiveService;
import tv.ixtavik.commentlib.entity.MessageEntity;

@RunWith(RobolectricTestRunner.class)
public class ImTest {
    private final Recorder recorder = new Recorder();
    private Commenter commenter;
    private LiveService service;

    @After
    public void destroyCommenter() {
        // Destroying after each test keeps one test's Commenter from running on into the next.
        commenter.destroy();
    }

    private void login(String actId, String imVersion) throws Exception {
        service = LiveService.shared();
        // The info id is 40 plus the id's length, for example 47 for im-text.
        Recorder.activity(actId, 40 + actId.length(), false, imVersion);
        commenter = Recorder.loggedIn(recorder);
    }

    @Test
    public void textProtocolDispatchesByTopic() throws Exception {
        login("im-text", "1.0");
        commenter.appendVoteTopic();
        commenter.appendMenuTopic();
        // Delivery starts only once the service reports both topics subscribed.
        Recorder.awaitSubscribed("vote");
        Recorder.awaitSubscribed("menu");
        service.deliver("im-text", "vote", new JSONObject().put("vote_id", 5).put("vote_name", "best").put("type", 1));
        // The expected vote text moves type to the top and puts the other fields under data, while
        // the menu payload below comes through as sent.
        assertEquals("other:vote:{\"type\":1,\"data\":{\"vote_id\":5,\"vote_name\":\"best\"}}", recorder.await("other:vote"));
        service.deliver("im-text", "menu", new JSONObject().put("items", 2));
        assertEquals("other:menu:{\"items\":2}", recorder.await("other:menu"));

        JSONObject hidden = new JSONObject().put("msg_type", "txt_msg").put("content", new JSONObject().put("message", "hidden"));
        JSONObject shown = new JSONObject().put("msg_type", "txt_msg").put("content", new JSONObject().put("message", "shown").put("priority", 10));
        service.deliver("im-text", "comment", hidden, shown);
        MessageEntity message = recorder.await(e -> e instanceof MessageEntity);
        assertEquals("shown", message.getContent().getMessage());
        // Only the priority 10 comment becomes a MessageEntity; the count shows the one without
        // priority had produced none by then.
        assertEquals(1, recorder.events.stream().filter(e -> e instanceof MessageEntity).count());
    }

    @Test
    public void binaryProtocolAuthenticatesAndUnpacksBatches() throws Exception {
        login("im-binary", "2.0");
        // Polls Commenter's private heartbeatTimer by reflection until it is set, taken here as
        // the binary login having finished, before subscribing.
        Recorder.idleUntil("heartbeat", () -> {
            try {
                java.lang.reflect.Field heartbeat = Commenter.class.getDeclaredField("heartbeatTimer");
                heartbeat.setAccessible(true);
                return heartbeat.get(commenter) != null;
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        commenter.appendVoteTopic();
        Recorder.awaitSubscribed("vote");
        service.deliver("im-binary", "vote", new JSONObject().put("vote_id", 1), new JSONObject().put("vote_id", 2));
        Recorder.idleUntil(recorder.events, () -> recorder.events.stream().filter(e -> e.toString().startsWith("other:vote:")).count() == 2);
        // Both payloads of one delivery must come out as separate events; in the binary form type
        // is the topic name and type_v2 is added to data.
        assertTrue(recorder.events.contains("other:vote:{\"type\":\"vote\",\"data\":{\"vote_id\":2,\"type_v2\":\"MD:CustomMsg\"}}"));
    }

    @Test
    public void appendedTopicsFillTheirPlaceholders() throws Exception {
        login("im-append", "1.0");
        commenter.appendCashQARedpackTopic("h1");
        commenter.appendSteamEventTopic("s1");
        Recorder.awaitSubscribed("cash_redpack");
        Recorder.awaitSubscribed("steam_event");
        service.deliver("im-append", "cash_redpack", new JSONObject().put("amount", 3));
        // Appended topics surface under other event names: cash_redpack as qa_redpack_result with
        // the payload as sent, steam_event as stream-event wrapped with type event.
        assertEquals("other:qa_redpack_result:{\"amount\":3}", recorder.await("other:qa_redpack_result"));
        service.deliver("im-append", "steam_event", new JSONObject().put("event", 7));
        assertEquals("other:stream-event:{\"type\":\"event\",\"data\":{\"event\":7}}", recorder.await("other:stream-event"));
    }

    @Test
    public void aDroppedSocketReconnectsWithItsTopics() throws Exception {
        login("im-reconnect", "1.0");
        commenter.appendVoteTopic();
        Recorder.awaitSubscribed("vote");
        service.dropConnections();
        // The reconnect is driven only after Commenter reports itself disconnected.
        Recorder.idleUntil("closed", () -> !commenter.isConnected());
        // the reconnect waits 1 s on the work thread's looper, whose clock is Robolectric's
        Recorder.idleUntil(recorder.events, () -> {
            // At 200 ms per poll the 1 s delay passes after about five polls; a second login:OK
            // marks the reconnect.
            ShadowSystemClock.advanceBy(Duration.ofMillis(200));
            return recorder.count("login:OK") == 2;
        });
        assertTrue(commenter.isConnected());
        Recorder.awaitSubscribed("vote");
        service.deliver("im-reconnect", "vote", new JSONObject().put("vote_id", 9).put("vote_name", "again").put("type", 2));
        assertTrue(recorder.await("other:vote").contains("again"));
    }

    @Test
    public void oneReconnectOnAnOpenSocketReconnectsOnce() throws Exception {
        login("im-again", "1.0");
        commenter.appendVoteTopic();
        Recorder.awaitSubscribed("vote");
        commenter.reconnect();
        // Waiting for exactly the second login:OK confirms that reconnect on an open socket logged
        // in again.
        Recorder.idleUntil(recorder.events, () -> recorder.count("login:OK") == 2);
        Recorder.awaitSubscribed("vote");
        service.deliver("im-again", "vote", new JSONObject().put("vote_id", 3).put("vote_name", "once").put("type", 2));
        assertTrue(recorder.await("other:vote").contains("once"));
        int[] ticks = {0};
        Recorder.idleUntil(recorder.events, () -> {
            ShadowSystemClock.advanceBy(Duration.ofMillis(200));
            // Forty polls of 200 ms move Robolectric's clock 8 s, room for any delayed extra
            // reconnect, yet the count must stay at two.
            return ++ticks[0] == 40;
        });
        assertEquals(2, recorder.count("login:OK"));
    }
}
