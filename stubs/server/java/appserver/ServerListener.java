// Part of the replacement for the app's PHP web server, written for this project: surefire registers this
// JUnit listener (pom.xml, property "listener") so that the server starts once in each test JVM, in the
// system class loader outside Robolectric's sandbox, before any test runs.
package appserver;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import java.nio.file.Paths;

public class ServerListener extends RunListener {
    @Override
    public void testRunStarted(Description description) {
        start();
    }

    @Override
    public void testStarted(Description description) {
        start();
    }

    private static void start() {
        try {
            AppServer.start(Paths.get("."));
        } catch (Exception e) {
            throw new IllegalStateException("app server did not start on 127.0.0.1:443", e);
        }
    }
}
