package tv.ixtavik.commentlib;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.LiveService;
import stubs.NatsServer;

/**
 * Part 2 used as an app would, against nats-server and the stand-in of stubs/, with Robolectric as
 * the host. Run: mvn -q -pl stubs,tv,commentlib test -Dtest=Part2Example -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Part2Example {
    private volatile boolean arrived;

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(20);
    }

    @Test
    public void run() throws Exception {
        NatsServer nats = NatsServer.start(NatsServer.freePort());
        // Set before Commenter is first used, because it reads this setting when it loads.
        System.setProperty("commentlib.nats_url", nats.url);
        LiveService.shared().connectNats(nats.url);
        // A one-element array, so the lambdas can assign the result.
        final String[] answer = new String[1];

        Commenter commenter = new Commenter(42, "viewer");
        commenter.connectToChannel(err -> answer[0] = "connectToChannel: " + (err == null ? "connected" : err));
        while (answer[0] == null) {
            idle();
        }
        System.out.println(answer[0]);
        answer[0] = null;
        commenter.login("", response -> answer[0] = "login: " + response);
        while (answer[0] == null) {
            idle();
        }
        System.out.println(answer[0]);
        System.out.println("startSubscribe: " + commenter.startSubscribe((msg, sub) -> {
            System.out.println("comment arrived on " + sub + ": " + msg);
            arrived = true;
        }));
        answer[0] = null;
        commenter.pubilsh("大家好", response -> answer[0] = "pubilsh: " + response);
        // Both the publish answer and the delivered comment must be seen before moving on; none of
        // these loops has a timeout.
        while (!arrived || answer[0] == null) {
            idle();
        }
        System.out.println(answer[0]);
        commenter.close();
        nats.stop();
    }
}
