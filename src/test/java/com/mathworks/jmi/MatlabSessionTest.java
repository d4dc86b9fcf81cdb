/*
 * Exercises the session side of Matlab against the Engine class: interests in engine event
 * families, console keys and window size, interrupts, console output, quit handling and the
 * keep-alive timer. It also covers feature and status-word queries, name rules, delayed callbacks,
 * property information and the native window calls. Interest tests wait on an observer that sees
 * every path event before checking that the other observers stayed empty. Work that needs the
 * engine thread, such as console setup, goes through Engine.callOnEngineThread, and private
 * members are reached by reflection.
 */
package com.mathworks.jmi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mathworks.enginestandin.Engine;
import com.mathworks.enginestandin.EngineFunctions;
import com.mathworks.services.message.MWMessage;

import java.io.File;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The library's interests, console, lifecycle, feature queries and language checks, through the engine stand-in. */
public class MatlabSessionTest {

    /**
     * JUnit makes a fresh folder for each test and deletes it afterwards, giving cd targets whose
     * canonical paths the events report.
     */
    @Rule
    public TemporaryFolder fTmp = new TemporaryFolder();

    @BeforeClass
    public static void startEngine() {
        Engine.start();
    }

    /** Collects the interest messages an observer gets. */
    static class Events implements CompletionObserver {
        /**
         * Each completed() call carries one interest message, either the registration
         * acknowledgement or a later event, and the status is ignored.
         */
        final LinkedBlockingQueue<MWMessage> fQueue = new LinkedBlockingQueue<MWMessage>();

        public void completed(int status, Object message) {
            fQueue.add((MWMessage) message);
        }

        /**
         * The ten-second limit makes a missing event fail with "no event" rather than hang.
         */
        MWMessage next() throws InterruptedException {
            MWMessage m = fQueue.poll(10, TimeUnit.SECONDS);
            assertNotNull("no event", m);
            return m;
        }
    }

    static MWMessage last(int type) {
        List<MWMessage> all = Engine.requests(type);
        // Returns the newest recorded request of a type; get(-1) throws if the engine recorded
        // none.
        return all.get(all.size() - 1);
    }

    /** Changes the engine's folder and waits until the observer that sees every folder change has it. */
    static void cd(Matlab m, File dir, Events all) throws Exception {
        // This three-argument feval blocks until the engine replies, and the following wait on the
        // all-events observer ensures path events were delivered before callers poll other queues
        // without waiting.
        m.feval("cd", new Object[] { dir.getPath() }, 0);
        assertEquals(dir.getCanonicalPath(), all.next().get("string"));
    }

    @Test
    public void interestsGetTheirEventsUntilUnregistered() throws Exception {
        String start = EngineFunctions.currentFolder().getPath();
        final Matlab m = new Matlab();
        Events all = new Events();
        Events cwd = new Events();
        Events workspace = new Events();
        // Each registration is acknowledged with a message to its own observer, so every
        // observer's first next() takes that acknowledgement, not an event.
        m.registerInterest(Matlab.PATH_FAMILY, Matlab.PATH_ALL_EVENTS, all);
        Object id = m.registerInterest(Matlab.PATH_FAMILY, Matlab.PATH_CWD_CHANGE, cwd);
        m.registerInterest(Matlab.WORKSPACE_FAMILY, Matlab.WS_ADD, workspace);
        assertEquals(Matlab.REGISTER_INTEREST, all.next().get("eventid"));
        MWMessage ack = cwd.next();
        int engineId = (Integer) ack.get("interest");
        // The acknowledgement carries the engine's positive interest id, which the unregister
        // request later sends back.
        assertTrue(engineId > 0);
        workspace.next();

        File a = fTmp.newFolder("a");
        cd(m, a, all);
        MWMessage event = cwd.next();
        assertEquals(Matlab.PATH_CWD_CHANGE, event.get("eventid"));
        assertEquals(a.getCanonicalPath(), event.get("string"));
        // A folder change reaches only the path observers, and poll() without waiting is enough
        // because cd() has already waited for the all-events observer.
        assertNull(workspace.fQueue.poll());

        m.unregisterInterest(id);
        // Unregistering with the library's handle sends the engine its own id, taken from the
        // acknowledgement.
        assertEquals(engineId, last(Matlab.UNREGISTER_INTEREST).get("interest"));
        cd(m, fTmp.getRoot(), all);
        assertNull(cwd.fQueue.poll());

        // unregistered before the engine acknowledged it: the reply makes the library unregister it
        final Events early = new Events();
        // Both calls run on the engine thread, which is busy until they finish, so the unregister
        // happens before the acknowledgement can come back.
        Engine.callOnEngineThread(new Callable<Object>() {
            public Object call() {
                m.unregisterInterest(m.registerInterest(Matlab.PATH_FAMILY, Matlab.PATH_CWD_CHANGE, early));
                return null;
            }
        });
        // The late acknowledgement still reaches the observer, but no event follows, and after the
        // cd the library's own unregister request carries earlyId.
        int earlyId = (Integer) early.next().get("interest");
        cd(m, a, all);
        assertEquals(earlyId, last(Matlab.UNREGISTER_INTEREST).get("interest"));
        assertNull(early.fQueue.poll());

        Matlab other = new Matlab();
        Events one = new Events();
        other.registerInterest(Matlab.PATH_FAMILY, Matlab.PATH_CWD_CHANGE, one);
        one.next();
        // unregisterAll drops only this client's interests; m's stay, as the cd still reaching the
        // all-events observer shows.
        other.unregisterAll();
        cd(m, fTmp.getRoot(), all);
        assertNull(one.fQueue.poll());
        m.unregisterAll();
        // Restores the starting folder so later tests see the same current folder.
        m.feval("cd", new Object[] { start }, 0);
    }

    @Test
    public void consoleKeysWindowSizeInterruptAndOutput() throws Exception {
        Matlab m = new Matlab();
        m.eval('q');
        // A single char goes out as a type -13 request whose arguments hold the character's code,
        // 113 for 'q'.
        assertEquals((int) 'q', last(-13).get("arguments"));
        m.setWindowSize(40, 100);
        // The first value of setWindowSize is sent as lineno and the second as arguments.
        assertEquals(40, last(-14).get("lineno"));
        assertEquals(100, last(-14).get("arguments"));
        m.setWindowSize(30, 0);
        // A second value of 0 sends no arguments entry.
        assertNull(last(-14).get("arguments"));

        final LinkedBlockingQueue<Integer> events = new LinkedBlockingQueue<Integer>();
        MatlabListener l = new MatlabListener() {
            public void matlabEvent(MatlabEvent e) {
                events.add(e.getEventType());
            }
        };
        Matlab.addListener(l);
        int interrupts = Engine.requests(Matlab.INTERRUPT).size();
        m.interrupt();
        Matlab.removeListener(l);
        // poll() without waiting finds MATLAB_CTRLC, so listeners heard of the interrupt before
        // interrupt() returned, and exactly one INTERRUPT request was added.
        assertEquals(Integer.valueOf(MatlabEvent.MATLAB_CTRLC), events.poll());
        assertEquals(interrupts + 1, Engine.requests(Matlab.INTERRUPT).size());

        final StringWriter out = new StringWriter();
        // The console writer is installed on the engine thread so that MatlabOutStream output
        // lands in out.
        Engine.callOnEngineThread(new Callable<Object>() {
            public Object call() {
                NativeMatlab.nativeLabCmdWinSetup(out, new StringWriter());
                return null;
            }
        });
        MatlabOutStream stream = new MatlabOutStream();
        stream.write("written through\n".getBytes());
        stream.flush();
        // The second flush has nothing left to write, so the text appears once.
        stream.flush();
        String shown = Engine.callOnEngineThread(new Callable<String>() {
            public String call() {
                // The writer is removed before reading so that later console output does not reach
                // out.
                NativeMatlab.nativeLabCmdWinRemove();
                return out.toString();
            }
        });
        assertEquals("written through\n", shown);
    }

    static volatile int sExitAnswer = 0; // 0 yes, 1 no, 2 throws

    @Test
    public void listenersQuitListenersExitPredicatesAndKeepAlive() throws Exception {
        final LinkedBlockingQueue<String> seen = new LinkedBlockingQueue<String>();
        MatlabListener l = new MatlabListener() {
            public void matlabEvent(MatlabEvent e) {
                seen.add("event " + e.getEventType());
            }
        };
        Matlab.addListener(l);
        // fireEvent delivers to listeners before it returns, as the immediate poll() shows.
        Matlab.fireEvent(new MatlabEvent(7));
        assertEquals("event 7", seen.poll());

        // The predicate answers from sExitAnswer, so each quit attempt below can get yes, no or an
        // exception.
        Matlab.registerExitPredicate(new Callable<Boolean>() {
            public Boolean call() {
                if (sExitAnswer == 2)
                    throw new IllegalStateException("cannot tell");
                return sExitAnswer == 0;
            }
        });
        Matlab.registerQuitListener(new Runnable() {
            public void run() {
                seen.add("quit listener");
            }
        });
        try {
            sExitAnswer = 1;
            // A no makes quit return false, a throwing predicate also makes isOkToExit false, and
            // neither case runs the quit listener.
            assertFalse(Engine.quit());
            sExitAnswer = 2;
            assertFalse(Matlab.isOkToExit());
            assertNull(seen.poll());
        } finally {
            // Resetting in finally keeps a failed assertion from leaving quitting blocked for
            // later tests.
            sExitAnswer = 0;
        }
        // With a yes, quit runs the quit listener first and then sends listeners event 1.
        assertTrue(Engine.quit());
        assertEquals("quit listener", seen.poll());
        assertEquals("event 1", seen.poll());
        assertTrue(Engine.quit());
        // On the second quit the next entry is event 1, not the quit listener's.
        assertEquals("event 1", seen.poll());
        Matlab.removeListener(l);

        // sKeepAliveTimer is private, and reflection shows that the timer has been created.
        Field timer = Matlab.class.getDeclaredField("sKeepAliveTimer");
        timer.setAccessible(true);
        assertNotNull(timer.get(null));
        TimerTask tick = keepAliveTask();
        // The first tick clears any keep-alive left pending by earlier work, giving a baseline
        // count of -20 requests; the next tick then adds none.
        tick.run();
        int sent = Engine.requests(-20).size();
        tick.run();
        assertEquals(sent, Engine.requests(-20).size());
        // After LMKeepAlive, only one of the next two ticks sends a request, so each call yields a
        // single keep-alive.
        Matlab.LMKeepAlive();
        tick.run();
        tick.run();
        assertEquals(sent + 1, Engine.requests(-20).size());
    }

    /** The keep-alive timer's task (an anonymous class of Matlab). */
    static TimerTask keepAliveTask() throws Exception {
        // Anonymous classes of Matlab are named Matlab$1, Matlab$2 and so on; the first one that
        // is a TimerTask is taken, and Class.forName throws if the numbers run out first.
        for (int i = 1; ; i++) {
            Class<?> c = Class.forName("com.mathworks.jmi.Matlab$" + i);
            if (TimerTask.class.isAssignableFrom(c)) {
                // An anonymous class made in a static context has a no-argument constructor, which
                // setAccessible lets reflection call.
                java.lang.reflect.Constructor<?> k = c.getDeclaredConstructor();
                k.setAccessible(true);
                return (TimerTask) k.newInstance();
            }
        }
    }

    @Test
    public void featureAndPlatformQueriesAndStatusWords() throws Exception {
        // useJava("jvm") is sent as a type -19 request naming the feature; the desktop and unknown
        // features report false.
        assertTrue(Matlab.useJava("jvm"));
        assertEquals("jvm", last(-19).get("string"));
        assertEquals(Support.useSwing(), Matlab.useJava("swing"));
        assertFalse(Matlab.useJava("desktop"));
        assertFalse(Matlab.useJava("teleport"));
        assertTrue(Support.useJVM());
        assertFalse(Support.useDesktop());
        assertTrue(Support.wasLevelRequestedJVM());
        // useAWT follows whether the JVM is headless.
        assertEquals(Support.useAWT(), !java.awt.GraphicsEnvironment.isHeadless());
        assertEquals("glnxa64", Support.arch());
        assertEquals("GLNXA64", Support.computer());
        assertEquals(".mexa64", Support.mexExtension());

        // The word holds 0x13 in the top byte, carrying both the graphics flags and profiler bit
        // 0x10, EXECUTION_DBQUIT in byte 2, 0xff in byte 1, which reads as NO_PROMPT, and the
        // code-block status in byte 0.
        int word = (0x13 << 24) | (Matlab.EXECUTION_DBQUIT << 16) | (0xff << 8) | Matlab.INVALID_CODE_BLOCK;
        assertEquals(Matlab.HG_FIGURE_CREATED | Matlab.HG_RENDERING, Matlab.getHGStatus(word));
        assertEquals(0x10, Matlab.getProfilerStatus(word));
        assertEquals(Matlab.EXECUTION_DBQUIT, Matlab.getExecutionStatus(word));
        assertEquals(Matlab.NO_PROMPT, Matlab.getInputRequester(word));
        assertEquals(Matlab.INVALID_CODE_BLOCK, Matlab.getCodeBlockStatus(word));

        final LinkedBlockingQueue<Integer> status = new LinkedBlockingQueue<Integer>();
        new Matlab().eval("error('No')", new CompletionObserver() {
            public void completed(int s, Object r) {
                status.add(s);
            }
        });
        int s = status.poll(10, TimeUnit.SECONDS);
        assertEquals(Matlab.RUNTIME_ERROR, Matlab.getExecutionStatus(s));
        // An error's status word also names BASE_PROMPT as the input requester and has no graphics
        // bits.
        assertEquals(Matlab.BASE_PROMPT, Matlab.getInputRequester(s));
        assertEquals(0, Matlab.getHGStatus(s));
    }

    @Test
    public void variableNamesAndKeywords() {
        assertTrue(MatlabLanguage.isValidVariableName("a_1B"));
        assertFalse(MatlabLanguage.isValidVariableName("1a"));
        // Keywords are rejected even though they match the name pattern.
        assertFalse(MatlabLanguage.isValidVariableName("end"));
        // new char[n] holds n NUL chars, and replacing them with '9' gives a name of exactly
        // getNameLengthMax() characters, so the maximum length passes and one more character
        // fails.
        String longest = "x" + new String(new char[Matlab.getNameLengthMax() - 1]).replace('\0', '9');
        assertTrue(MatlabLanguage.isValidVariableName(longest));
        assertFalse(MatlabLanguage.isValidVariableName(longest + "9"));
        assertTrue(MatlabLanguage.isKeyword("while"));
    }

    /**
     * Used only as a command value passed through postCallback.
     */
    enum Cmd { GO }

    @Test
    public void delayedListenersGetPostedCallbacks() throws Exception {
        final Callback cb = new Callback();
        final LinkedBlockingQueue<Object> got = new LinkedBlockingQueue<Object>();
        Callback.DelayedListener l = new Callback.DelayedListener() {
            public void delayed(Object arg) {
                got.add(arg == null ? "null" : arg);
            }
        };
        cb.addDelayedListener(l);
        Engine.callOnEngineThread(new Callable<Object>() {
            public Object call() {
                // Posts made on the engine thread reach delayed listeners, in order, by the time
                // callOnEngineThread returns: no argument gives null, one argument gives itself
                // and two arguments give an Object array.
                cb.postCallback();
                cb.postCallback("one");
                cb.postCallback(Cmd.GO, 2);
                return null;
            }
        });
        assertEquals("null", got.poll());
        assertEquals("one", got.poll());
        assertArrayEquals(new Object[] { Cmd.GO, 2 }, (Object[]) got.poll());
        cb.removeDelayedListener(l);
        assertEquals(0, cb.getListenerCount());
        // With no listener left, a post delivers nothing.
        cb.postCallback("none");
        assertNull(got.poll());
    }

    @Test
    public void propertyInformationRequest() {
        // For handle 0 the request fills 35 entries, with an enum property and its named options
        // at index 6 and an on/off property last.
        PropInfoMessage m = new PropInfoMessage(0);
        m.sendRequest();
        PropertyInfo[] props = m.getProperties();
        assertEquals(35, props.length);
        assertEquals("EnumProperty", props[6].getName());
        assertEquals(PropertyInfo.TYPE_ENUM, props[6].getType());
        assertEquals("beta", props[6].getOptions()[1].getName());
        assertEquals(PropertyInfo.TYPE_ON_OFF, props[34].getType());
    }

    @Test
    public void nativeWindowsDoesNothingOffWindows() throws Exception {
        // On this platform createWindow returns 0 even on the engine thread, windows7Initialize
        // reports false and destroyWindow(1) returns 1.
        assertEquals(Long.valueOf(0), Engine.callOnEngineThread(new Callable<Long>() {
            public Long call() {
                return NativeWindows.createWindow();
            }
        }));
        assertFalse(NativeWindows.windows7Initialize(1));
        assertEquals(1, NativeWindows.destroyWindow(1));
    }
}
