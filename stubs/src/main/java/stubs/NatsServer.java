/*
 * Starts Debian's nats-server (a real message server, not a stand-in) on 127.0.0.1 and a free port
 * for part 2's tests and example, and stops it after.
 */
package stubs;

import java.net.ServerSocket;
import java.net.Socket;

public class NatsServer {
    private final Process process;
    public final String url;

    private NatsServer(Process process, int port) {
        this.process = process;
        this.url = "nats://127.0.0.1:" + port;
    }

    public static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public static NatsServer start(int port) throws Exception {
        Process process = new ProcessBuilder("nats-server", "-a", "127.0.0.1", "-p", String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        for (int i = 0; i < 100; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return new NatsServer(process, port);
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        process.destroy();
        throw new IllegalStateException("nats-server did not start");
    }

    public void stop() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }
}
