package tv.ixtavik.commentlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.LiveService;
import stubs.NatsServer;

@RunWith(RobolectricTestRunner.class)
public class CommenterTest {
    /**
     * Entries are added from Commenter callbacks while the test thread streams over the list and
     * removes from it, hence a copy-on-write list.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private NatsServer nats;
    private int natsPort;

    /**
     * The settings are read when Commenter loads, so the NATS port stays the same for every test.
     */
    @Before
    public void pointTheSettingsAtThisMachine() throws Exception {
        LiveService.shared();
        // Set only once per JVM, so later tests reuse the address Commenter already read.
        if (System.getProperty("commentlib.nats_url") == null) {
            System.setProperty("commentlib.nats_url", "nats://127.0.0.1:" + NatsServer.freePort());
        }
        natsPort = Integer.parseInt(System.getProperty("commentlib.nats_url").replaceAll(".*:", ""));
    }

    @After
    public void stopNats() throws Exception {
        if (nats != null) {
            nats.stop();
        }
    }

    private void startNats() throws Exception {
        // Uses the port from the property, so the URL Commenter read now has a server behind it;
        // until this runs, nothing listens there.
        nats = NatsServer.start(natsPort);
        LiveService.shared().connectNats(nats.url);
    }

    /**
     * Each round runs the tasks queued on Robolectric's main looper, so callbacks posted there can
     * fire, then sleeps 20 ms to let network threads progress. After 15 s it fails, and the
     * message includes state's text, for example the events seen so far.
     */
    private static void idleUntil(Object state, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out; " + state);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private String await(String prefix) throws InterruptedException {
        idleUntil(events, () -> events.stream().anyMatch(e -> e.startsWith(prefix)));
        // findFirst takes the oldest match in insertion order, and remove(Object) drops its first
        // equal occurrence, so duplicate results are consumed one at a time.
        String found = events.stream().filter(e -> e.startsWith(prefix)).findFirst().get();
        events.remove(found);
        return found;
    }

    @Test
    public void loginStartsASessionAsANewUser() throws Exception {
        Commenter commenter = new Commenter(7, "viewer");
        commenter.login("//img/a.png", response -> events.add("login:" + response));
        assertEquals("login:OK", await("login:"));
        assertEquals("viewer", commenter.getUserInfo().getString("nick"));
        assertEquals("//img/a.png", commenter.getUserInfo().getString("avatar"));

        LiveService.shared().sessionsClosed = true;
        commenter.login("", response -> events.add("login:" + response));
        assertEquals("login:会话已满", await("login:"));
        LiveService.shared().sessionsClosed = false;
        commenter.login("", response -> events.add("login:" + response));
        for (int i = 0; i < 500 && RequestHttp.getSession() == null; i++) {
            Thread.sleep(20);
        }
        LiveService.shared().endSession(RequestHttp.getSession().replace("MUDUTVSESSIONID=", ""));
        assertEquals("login:未开始会话", await("login:"));
        commenter.close();
    }

    @Test
    public void connectToChannelReportsTheOutcome() throws Exception {
        Commenter commenter = new Commenter(8, "viewer");
        commenter.connectToChannel(err -> events.add("connect:" + err));
        // No NATS server is running yet, so the connection error's text is expected to name an
        // exception.
        assertTrue(await("connect:").contains("Exception"));
        assertFalse(commenter.isConnected());

        startNats();
        commenter.connectToChannel(err -> events.add("connect:" + err));
        assertEquals("connect:null", await("connect:"));
        assertTrue(commenter.isConnected());
    }

    @Test
    public void publishedCommentsReachSubscribersUntilTheyUnsubscribe() throws Exception {
        startNats();
        Commenter commenter = new Commenter(9, "viewer");
        Commenter other = new Commenter(9, "other");
        // pubilsh before connectToChannel is expected to answer "Uninitialized".
        commenter.pubilsh("too early", response -> events.add("publish:" + response));
        assertEquals("publish:Uninitialized", await("publish:"));

        commenter.connectToChannel(err -> events.add("connect:" + err));
        other.connectToChannel(err -> events.add("connect:" + err));
        // Two awaits consume both connection results, whichever commenter finishes first.
        await("connect:null");
        await("connect:null");
        // A null return is success; the subscriber is given the message and its subject, here
        // "comment-9" from the activity id.
        assertNull(commenter.startSubscribe((msg, sub) -> events.add("mine:" + sub + ":" + msg)));
        assertNull(other.startSubscribe((msg, sub) -> events.add("other:" + sub + ":" + msg)));
        commenter.login("", response -> events.add("login:" + response));
        assertEquals("login:OK", await("login:"));

        commenter.pubilsh("你好", response -> events.add("publish:" + response));
        assertEquals("publish:OK", await("publish:"));
        // Both commenters subscribe to the same subject, so one publish must reach each of them.
        assertTrue(await("mine:comment-9:").contains("\"message\":\"你好\""));
        assertTrue(await("other:comment-9:").contains("\"user_id\":\"" + commenter.getUserInfo().getString("id") + "\""));

        commenter.unsubscribe();
        commenter.pubilsh("after", response -> events.add("publish:" + response));
        assertTrue(await("other:comment-9:").contains("after"));
        // The earlier "mine:" entry was removed by await, so any left here arrived after
        // unsubscribe, by which time other has already received "after".
        assertFalse(events.stream().anyMatch(e -> e.startsWith("mine:")));
        commenter.close();
    }
}
