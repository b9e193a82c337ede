/*
 * Expects RetryingTasks.task to retry a task that throws a checked exception until it succeeds. It
 * should rethrow an IllegalArgumentException or an Error on the first call, without retrying.
 */
package com.altelin.connectors.common.util.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class RetryingTasksTest {

    /**
     * The timeout covers the waits between attempts, so a retry loop that never ends fails the
     * test instead of hanging it.
     */
    @Test(timeout = 10000)
    public void failingTasksAreRetriedButNotOnIllegalArgumentsOrErrors() throws Throwable {
        AtomicInteger calls = new AtomicInteger();
        assertEquals("done", RetryingTasks.task(() -> {
            if (calls.incrementAndGet() < 3) {
                throw new IOException("busy");
            }
            return "done";
        }));
        // Two failures and then a success make three calls.
        assertEquals(3, calls.get());

        calls.set(0);
        assertThrows(IllegalArgumentException.class, () -> RetryingTasks.task(() -> {
            calls.incrementAndGet();
            throw new IllegalArgumentException("bad");
        }));
        // A single call shows that the exception was not retried.
        assertEquals(1, calls.get());

        calls.set(0);
        assertThrows(StackOverflowError.class, () -> RetryingTasks.task(() -> {
            calls.incrementAndGet();
            throw new StackOverflowError();
        }));
        assertEquals(1, calls.get());
    }
}
