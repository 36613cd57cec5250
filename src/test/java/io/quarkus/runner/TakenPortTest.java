/*
 * Holds a port open on all interfaces and points the service's HTTP port at it. It then checks
 * that starting the application fails with the HTTP recorder's message and that a BindException
 * lies at the bottom of the cause chain.
 */
package io.quarkus.runner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

class TakenPortTest {

    @Test
    void startOnATakenPortFailsWithTheBindException() throws Exception {
        // Port 0 lets the system pick a free port. The socket stays bound for the whole try block,
        // so the service's own bind on that port must fail.
        try (ServerSocket taken = new ServerSocket(0, 1, InetAddress.getByName("0.0.0.0"))) {
            System.setProperty("quarkus.http.port", String.valueOf(taken.getLocalPort()));
            // the recorder's own exception arrives unwrapped; the lifecycle manager reports its root cause
            Throwable failure = assertThrows(RuntimeException.class, () -> new ApplicationImpl().start(new String[0]));
            assertEquals("Unable to start HTTP server", failure.getMessage());
            // The chain is followed to its end because the BindException may be wrapped any number
            // of times.
            while (failure.getCause() != null) {
                failure = failure.getCause();
            }
            assertEquals(BindException.class, failure.getClass());
        }
    }
}
