/*
 * Tests the event-thread dispatch helpers and the latches. Reflective calls run on the event
 * dispatch thread and either return a result or rethrow the target's exception. A short timeout
 * fails while a queued task holds that thread. The engine thread may wait only on a MatlabLatch.
 * The static methods where, boom and later are the reflective targets, resolved once into Method
 * fields. Engine-thread cases go through onEngineThread, which starts the engine and hands the
 * body to whenMatlabReady, collecting whatever it throws in a future. The last test holds the
 * latches' shared lock so that two threads reach a released MatlabWait together.
 */
package com.mathworks.jmi;

import static org.junit.Assert.*;

import com.mathworks.enginestandin.Engine;

import java.awt.EventQueue;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Calls on the event thread, and the latches that the engine thread waits on. */
public class AWTUtilitiesTest {

    /**
     * Reflective target that returns the prefix followed by whether the caller is on the event
     * thread, so "edt:" yields "edt:true" when it is dispatched there.
     */
    public static String where(String prefix) {
        return prefix + EventQueue.isDispatchThread();
    }

    /**
     * Reflective target whose exception the tests expect back unwrapped, as the same
     * IllegalStateException with message boom.
     */
    public static void boom() {
        throw new IllegalStateException("boom");
    }

    /**
     * Counted down by later only when it runs on the event thread. Being static with a count of
     * one, it stays released after the first success.
     */
    static final CountDownLatch sLater = new CountDownLatch(1);

    public static void later() {
        if (EventQueue.isDispatchThread())
            sLater.countDown();
    }

    /**
     * Resolved once in the static block; a missing method becomes ExceptionInInitializerError, so
     * a renamed target fails the class load instead of each test separately.
     */
    private static final Method WHERE, BOOM, LENGTH;
    static {
        try {
            WHERE = AWTUtilitiesTest.class.getMethod("where", String.class);
            BOOM = AWTUtilitiesTest.class.getMethod("boom");
            LENGTH = String.class.getMethod("length");
        } catch (NoSuchMethodException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Lets a body throw checked exceptions, so it can call acquire and the reflective helpers
     * directly.
     */
    interface Body {
        void run() throws Throwable;
    }

    /** Runs body on the engine thread (as the engine calls the library) and returns what it threw. */
    static Throwable onEngineThread(final Body body) throws Exception {
        Engine.start();
        // Completed with null on success or with the throwable, so a failure inside the body
        // becomes a return value instead of escaping on the engine thread.
        final CompletableFuture<Throwable> done = new CompletableFuture<Throwable>();
        Matlab.whenMatlabReady(new Runnable() {
            public void run() {
                try {
                    body.run();
                    done.complete(null);
                } catch (Throwable t) {
                    done.complete(t);
                }
            }
        });
        // If the engine never runs the body, get throws TimeoutException after twenty seconds and
        // the calling test fails.
        return done.get(20, TimeUnit.SECONDS);
    }

    @Test
    public void invokeAndWaitReturnsResultsAndRethrowsTheTargetsException() throws Throwable {
        // A null target with a static Method invokes it statically, and the result comes back as
        // the method returned it.
        assertEquals("edt:true", AWTUtilities.invokeAndWait(null, WHERE, "edt:"));
        assertEquals(Integer.valueOf(3), AWTUtilities.invokeAndWait(new AWTUtilities.InvocationRunnable() {
            public Object runWithOutput() {
                return EventQueue.isDispatchThread() ? 3 : -1;
            }
        }));
        try {
            AWTUtilities.invokeAndWait(null, BOOM);
            fail();
        } catch (IllegalStateException e) {
            assertEquals("boom", e.getMessage());
        }
        // the typed forms the engine calls convert nothing
        assertEquals(3, AWTUtilities.invokeAndWaitInt(false, "abc", LENGTH));
        try {
            // String.length returns an int; the long form is expected to refuse it instead of
            // widening, with the message pinned below.
            AWTUtilities.invokeAndWaitLong(false, "abc", LENGTH);
            fail();
        } catch (Exception e) {
            assertEquals("Improper return value conversion while dispatching java method.", e.getMessage());
        }
        // code that pumps events while it runs lets the watchdog run (and turn dispatching on)
        final int watchdogs = AWTUtilities.getWatchDogCount();
        // The body opens a secondary loop on the event thread and keeps requeueing a task that
        // exits the loop once the watchdog count rises or after 100000 tries, so this call cannot
        // hang.
        AWTUtilities.invokeAndWait(new Runnable() {
            public void run() {
                final SecondaryLoop loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
                EventQueue.invokeLater(new Runnable() {
                    int fTries;

                    public void run() {
                        if (AWTUtilities.getWatchDogCount() > watchdogs || ++fTries > 100000)
                            loop.exit();
                        else
                            EventQueue.invokeLater(this);
                    }
                });
                loop.enter();
            }
        });
        // Exactly one watchdog run is expected while the event thread sat inside the previous
        // call.
        assertEquals(watchdogs + 1, AWTUtilities.getWatchDogCount());
        try {
            // Expected to be refused outside desktop initialization, even for an empty body.
            AWTUtilities.invokeAndWaitWithDispatch(new Runnable() {
                public void run() {
                }
            });
            fail();
        } catch (IllegalStateException e) {
            assertEquals("This method is only for desktop initialization", e.getMessage());
        }
        // Returns at once, so success can only be seen through the latch that later counts down on
        // the event thread.
        AWTUtilities.invokeLater(null, AWTUtilitiesTest.class.getMethod("later"), new Object[0]);
        assertTrue(sLater.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void invokeAndWaitTimesOutWhileTheEventThreadIsBusy() throws Throwable {
        // Held at one by the queued task, which keeps the event thread busy; it is counted down in
        // finally so the thread is freed for the rest of the class.
        final CountDownLatch hold = new CountDownLatch(1);
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                try {
                    hold.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
            }
        });
        // With 0.001 as the timeout, invokeAndWait gives up on the busy thread; the message text
        // is pinned exactly.
        AWTUtilities.setTimeout(0.001);
        try {
            AWTUtilities.invokeAndWait(null, WHERE, "late");
            fail();
        } catch (Exception e) {
            assertEquals("Timeout waiting for Event Dispatch Thread to finish.(60)", e.getMessage());
        } finally {
            // Restored to zero before the event thread is released, so later calls in this class
            // run under the earlier setting.
            AWTUtilities.setTimeout(0);
            hold.countDown();
        }
        try {
            // Values above one are rejected, and the message begins with a newline.
            AWTUtilities.setTimeout(1.5);
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("\nTimeout must be in range [0:1]."));
        }
        // Once released, the event thread serves dispatched calls again.
        assertEquals("edt:true", AWTUtilities.invokeAndWait(null, WHERE, "edt:"));
    }

    @Test
    public void theEngineThreadWaitsOnMatlabLatchesOnly() throws Exception {
        Throwable t = onEngineThread(new Body() {
            public void run() throws Throwable {
                // A plain Latch acquired on the engine thread is expected to throw
                // InterruptedException instead of blocking it.
                new AWTUtilities.Latch().acquire();
            }
        });
        assertTrue(t instanceof InterruptedException);
        assertEquals("Use MatlabLatch to synchronize with the MATLAB thread", t.getMessage());

        // Released from another thread while the engine thread waits in acquire, which a
        // MatlabLatch allows.
        final AWTUtilities.MatlabLatch latch = new AWTUtilities.MatlabLatch();
        final String[] got = new String[1];
        assertNull(onEngineThread(new Body() {
            public void run() throws Throwable {
                // From the engine thread a call can still be dispatched to the event thread, and
                // its result comes back.
                got[0] = (String) AWTUtilities.invokeAndWait(null, WHERE, "from engine:");
                new Thread() {
                    public void run() {
                        latch.release();
                    }
                }.start();
                latch.acquire();
            }
        }));
        assertEquals("from engine:true", got[0]);
        // After its release a MatlabLatch stays released, so a second attempt succeeds; a fresh
        // Latch that was never released times out after 50 ms.
        assertTrue(latch.attempt(1000));
        assertFalse(new AWTUtilities.Latch().attempt(50));
    }

    @Test
    public void threadsAcquiringAReleasedMatlabWaitTogetherAreWokenByTheNextRelease() throws Exception {
        Engine.start();
        // Released while no thread waits, before both waiters arrive.
        final AWTUtilities.MatlabWait wait = new AWTUtilities.MatlabWait();
        wait.release();
        final CountDownLatch woken = new CountDownLatch(2);
        Thread[] threads = new Thread[2];
        // both threads come to the released latch at once: the latches' lock is held meanwhile
        Field lock = AWTUtilities.Latch.class.getDeclaredField("latchLock");
        lock.setAccessible(true);
        // Holding the static latchLock keeps both threads blocked at its entry, so they reach the
        // released latch together once it is let go.
        synchronized (lock.get(null)) {
            for (int i = 0; i < 2; i++) {
                threads[i] = new Thread() {
                    public void run() {
                        try {
                            if (wait.attempt(2000))
                                woken.countDown();
                        } catch (InterruptedException e) {
                        }
                    }
                };
                threads[i].start();
            }
            // Spins until each thread is BLOCKED on the lock, which shows both have started before
            // the lock is freed.
            for (Thread t : threads)
                while (t.getState() != Thread.State.BLOCKED)
                    Thread.sleep(1);
        }
        // Releases again about once a millisecond, for at most 3000 rounds, until both threads
        // report success within their two-second attempts.
        for (int i = 0; i < 3000 && !woken.await(1, TimeUnit.MILLISECONDS); i++)
            wait.release();
        assertEquals(0, woken.getCount());
    }
}
