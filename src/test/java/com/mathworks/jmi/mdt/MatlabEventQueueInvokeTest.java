package com.mathworks.jmi.mdt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mathworks.enginestandin.Engine;
import com.mathworks.jmi.NativeMatlab;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/** The engine task queue (MatlabEventQueue) through the engine stand-in. */
public class MatlabEventQueueInvokeTest {

    @BeforeClass
    public static void startEngine() {
        Engine.start();
    }

    /** A task that waits for a gate (if any) on the engine thread and reports where its parts ran. */
    static class Task extends MatlabCallable<String> {
        /**
         * Counted down as soon as call begins, so a test can be sure the task is running before it
         * cancels.
         */
        final CountDownLatch fStarted = new CountDownLatch(1);
        /**
         * Null means call does not wait.
         */
        final CountDownLatch fGate;
        final String fValue;
        /**
         * Each entry holds the result, the completion flag and whether it ran on the event
         * dispatch thread; a queue lets edt wait for the call from another thread.
         */
        final LinkedBlockingQueue<Object[]> fOnEdt = new LinkedBlockingQueue<Object[]>();
        /**
         * Volatile because it is written on the engine thread and read on the test thread.
         */
        volatile boolean fOnEngine;

        Task(String value, CountDownLatch gate) {
            fValue = value;
            fGate = gate;
        }

        public String call() throws Exception {
            fOnEngine = NativeMatlab.nativeIsMatlabThread();
            fStarted.countDown();
            if (fGate != null)
                fGate.await();
            // A null value makes the task fail, which covers the failing path.
            if (fValue == null)
                throw new IllegalStateException("task failed");
            return fValue;
        }

        public void callOnEdt(String result, boolean completedNormally) {
            fOnEdt.add(new Object[] { result, completedNormally, SwingUtilities.isEventDispatchThread() });
        }

        Object[] edt() throws InterruptedException {
            Object[] r = fOnEdt.poll(10, TimeUnit.SECONDS);
            // poll returns null after 10 seconds with nothing queued, which fails here.
            assertNotNull("callOnEdt was not called", r);
            return r;
        }
    }

    @Test
    public void invokeRunsTheTaskOnTheEngineThreadThenOnTheEventThread() throws Exception {
        Task t = new Task("done", null);
        Future<String> f = MatlabEventQueue.invoke(t);
        assertEquals("done", f.get(10, TimeUnit.SECONDS));
        assertTrue(t.fOnEngine);
        Object[] edt = t.edt();
        assertEquals("done", edt[0]);
        assertEquals(true, edt[1]);
        assertEquals(true, edt[2]);
        // Only a timed get is supported; an untimed get throws UnsupportedOperationException.
        try {
            f.get();
            fail("untimed get must be refused");
        } catch (UnsupportedOperationException expected) {
        }

        Task failing = new Task(null, null);
        try {
            MatlabEventQueue.invoke(failing).get(10, TimeUnit.SECONDS);
            fail("the task's exception must reach get");
        } catch (ExecutionException e) {
            assertEquals("task failed", e.getCause().getMessage());
        }
        // A failed task still gets callOnEdt, with false as its completion flag.
        assertEquals(false, failing.edt()[1]);
    }

    @Test
    public void timedGetRunsOutWhileTheEngineIsBusy() throws Exception {
        CountDownLatch gate = new CountDownLatch(1);
        Task t = new Task("late", gate);
        Future<String> f = MatlabEventQueue.invoke(t);
        try {
            // The gate keeps the task blocked on the engine thread, so a 200 ms get must time out.
            f.get(200, TimeUnit.MILLISECONDS);
            fail("get must time out");
        } catch (TimeoutException expected) {
        } finally {
            gate.countDown();
        }
        // With the gate open the task finishes and the same future yields its value.
        assertEquals("late", f.get(10, TimeUnit.SECONDS));
    }

    @Test
    public void cancellingARunningTaskInterruptsTheEngine() throws Exception {
        CountDownLatch gate = new CountDownLatch(1);
        Task t = new Task("never", gate);
        Future<String> f = MatlabEventQueue.invoke(t);
        assertTrue(t.fStarted.await(10, TimeUnit.SECONDS));
        // The count is taken before cancelling, so the check below shows that exactly one request
        // was added.
        int interrupts = Engine.requests(-7).size();
        try {
            assertTrue(f.cancel(true));
            assertEquals(interrupts + 1, Engine.requests(-7).size());
            assertTrue(f.isCancelled());
            Object[] edt = t.edt();
            // On cancel, callOnEdt receives a null result and false.
            assertNull(edt[0]);
            assertEquals(false, edt[1]);
            // A second cancel returns false and adds no request.
            assertFalse("a second cancel does nothing", f.cancel(true));
            assertEquals(interrupts + 1, Engine.requests(-7).size());
        } finally {
            gate.countDown();
        }
    }

    @Test
    public void onTheEngineThreadATaskRunsAtOnce() throws Exception {
        final Task t = new Task("now", null);
        Future<String> f = Engine.callOnEngineThread(() -> {
            // Called on the engine thread, invoke runs the task before returning, so the future is
            // already done.
            Future<String> inner = MatlabEventQueue.invoke(t);
            assertTrue(inner.isDone());
            return inner;
        });
        assertEquals("now", f.get());
        assertTrue(t.fOnEngine);
        assertEquals("now", t.edt()[0]);

        final Task failing = new Task(null, null);
        // A failing task run this way still delivers its exception to get as the cause of an
        // ExecutionException.
        Future<String> g = Engine.callOnEngineThread(() -> MatlabEventQueue.invoke(failing));
        try {
            g.get();
            fail("the task's exception must reach get");
        } catch (ExecutionException e) {
            assertEquals("task failed", e.getCause().getMessage());
        }
    }

    /** shutdown ends the queue for the whole program, so it runs on a copy of the class of its own. */
    @Test
    public void afterShutdownInvokeGivesNothing() throws Exception {
        // The loader defines MatlabEventQueue and its nested classes itself from the same code
        // location and delegates all other classes to the parent. MatlabCallable and Task
        // therefore stay shared, and Task still fits the copy's invoke parameter.
        URL classes = MatlabEventQueue.class.getProtectionDomain().getCodeSource().getLocation();
        final String name = MatlabEventQueue.class.getName();
        ClassLoader own = new URLClassLoader(new URL[] { classes }, getClass().getClassLoader()) {
            protected Class<?> loadClass(String n, boolean resolve) throws ClassNotFoundException {
                if (!n.equals(name) && !n.startsWith(name + "$"))
                    return super.loadClass(n, resolve);
                synchronized (getClassLoadingLock(n)) {
                    // findLoadedClass stops the class from being defined twice when it is asked
                    // for again.
                    Class<?> c = findLoadedClass(n);
                    return c != null ? c : findClass(n);
                }
            }
        };
        Class<?> queue = own.loadClass(name);
        Method invoke = queue.getMethod("invoke", MatlabCallable.class);
        Task t = new Task("before", null);
        Future<?> f = (Future<?>) invoke.invoke(null, t);
        queue.getMethod("shutdown").invoke(null);
        // The task invoked before shutdown has finished by the time shutdown returns.
        assertTrue(f.isDone());
        assertEquals("before", f.get(1, TimeUnit.SECONDS));
        // After shutdown the copy's invoke returns null instead of a future.
        assertNull(invoke.invoke(null, new Task("after", null)));
        // The program's own MatlabEventQueue class is untouched by the copy's shutdown.
        assertNotNull(MatlabEventQueue.invoke(new Task("the program's queue runs on", null)));
    }
}
