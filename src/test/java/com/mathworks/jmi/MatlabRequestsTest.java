/*
 * Drives each request form of Matlab, MatlabMCR, MatlabWorker and the run-later hooks against the
 * Engine class, which is started once for the class, then checks both the replies and the messages
 * the engine recorded. Asynchronous replies land in a Replies queue whose next() waits at most ten
 * seconds. request() finds the newest recorded message of a type by its "string" entry, so a test
 * finds its own message even when an earlier test sent the same text. Synchronous mt* calls run
 * inside Engine.callOnEngineThread, because off that thread they throw.
 */
package com.mathworks.jmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mathworks.enginestandin.Engine;
import com.mathworks.enginestandin.EngineFunctions;
import com.mathworks.services.message.MWMessage;

import java.awt.EventQueue;
import java.io.StringWriter;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/** The library's requests to the engine (eval, feval, SEND, run-later), through the engine stand-in. */
public class MatlabRequestsTest {

    @BeforeClass
    public static void startEngine() {
        Engine.start();
    }

    /** Collects (status, result) replies and the thread they came on (for a listener: whether on the event thread). */
    static class Replies implements CompletionObserver {
        /**
         * The observer and the listener both add to this one queue, so next() serves either kind
         * of reply; the event type in slot 3 exists only for listener replies.
         */
        final LinkedBlockingQueue<Object[]> fQueue = new LinkedBlockingQueue<Object[]>();

        /**
         * Runs on whichever thread delivers the reply, and recording Thread.currentThread() lets
         * tests check that this is the engine's thread.
         */
        public void completed(int status, Object result) {
            fQueue.add(new Object[] { status, result, Thread.currentThread() });
        }

        final MatlabListener fListener = new MatlabListener() {
            public void matlabEvent(MatlabEvent e) {
                fQueue.add(new Object[] { e.getStatus(), e.getResult(), EventQueue.isDispatchThread(), e.getEventType() });
            }
        };

        Object[] next() throws InterruptedException {
            // The ten-second limit makes a lost reply fail the test with "no reply" instead of
            // hanging it; replies are taken in arrival order.
            Object[] r = fQueue.poll(10, TimeUnit.SECONDS);
            assertNotNull("no reply", r);
            return r;
        }
    }

    /** The last request of the type whose string is s. */
    static MWMessage request(int type, String s) {
        List<MWMessage> all = Engine.requests(type);
        // Scanning from the end returns the newest match, which matters because an earlier call
        // may have sent the same command text.
        for (int i = all.size() - 1; i >= 0; i--)
            if (s.equals(all.get(i).get("string")))
                return all.get(i);
        fail("engine got no request " + type + " " + s);
        // This line is unreachable because fail() throws AssertionError, but the compiler still
        // needs a return.
        return null;
    }

    @Test
    public void evalFormsSendTheirFlagsAndGetStatusAndOutput() throws Exception {
        Matlab m = new Matlab();
        Replies r = new Replies();

        m.eval("x = 41 + 1", r);
        Object[] reply = r.next();
        assertEquals(0, reply[0]);
        assertEquals("x = 41 + 1", reply[1]);
        // A plain eval's reply echoes the command text and arrives on the engine's own thread, not
        // the caller's.
        assertEquals("Engine stand-in", ((Thread) reply[2]).getName());
        // This checks the message the engine received: the default eval form sends CAPTURE_OUTPUT
        // as its flags and names the client "Java Client".
        MWMessage sent = request(Matlab.EVAL, "x = 41 + 1");
        assertEquals(Matlab.CAPTURE_OUTPUT, sent.get("flags"));
        assertEquals("Java Client", sent.get("client"));

        m.evalConsoleOutput("disp(2)", r);
        assertEquals(0, r.next()[0]);
        // The console form sends no flags entry at all, unlike the other forms.
        assertNull(request(Matlab.EVAL, "disp(2)").get("flags"));

        m.evalNoOutput("y = 3;", r);
        // The no-output form replies with a null result.
        assertNull(r.next()[1]);
        assertEquals(0x204, request(Matlab.EVAL, "y = 3;").get("flags"));

        m.evalStreamOutput("z = 4", r);
        reply = r.next();
        // The stream form replies twice: first with an execution status of STREAM_STATUS and the
        // output text, then with the final status 0, so a second next() is needed before the
        // request check.
        assertEquals(Matlab.STREAM_STATUS, Matlab.getExecutionStatus((Integer) reply[0]));
        assertEquals("z = 4", reply[1]);
        assertEquals(0, r.next()[0]);
        assertEquals(Matlab.STREAM_OUTPUT, request(Matlab.EVAL, "z = 4").get("flags"));

        // caller options lose their low byte
        m.eval("w = 5", r, 0x1FF);
        assertEquals("w = 5", r.next()[1]);
        // Worked example: 0x1FF without its low byte is 0x100, and the expected 0x101 shows that
        // this eval form sets bit 0x001 itself.
        assertEquals(0x101, request(Matlab.EVAL, "w = 5").get("flags"));

        m.eval("v = 6", r.fListener);
        reply = r.next();
        assertEquals("v = 6", reply[1]);
        // Unlike observer replies, listener replies arrive on the AWT event thread, with event
        // type MATLAB_REPLY.
        assertEquals(true, reply[2]);
        assertEquals(MatlabEvent.MATLAB_REPLY, reply[3]);

        m.eval("error('Bad thing')", r);
        reply = r.next();
        int status = (Integer) reply[0];
        // An error reply packs more than the execution status into its status word, so
        // getExecutionStatus extracts the RUNTIME_ERROR part before the comparison; the result is
        // the error text.
        assertEquals(Matlab.RUNTIME_ERROR, Matlab.getExecutionStatus(status));
        assertEquals("Bad thing", reply[1]);
    }

    @Test
    public void fevalFormsSendArgumentsAndOutputCount() throws Exception {
        Matlab m = new Matlab();
        Replies r = new Replies();
        // fevalNoOutput takes no observer, and the get below returns "done" only if the engine has
        // already handled this set, so the test relies on requests being handled in the order
        // sent.
        m.fevalNoOutput("set", new Object[] { 0.0, "FevalTag", "done" });
        m.feval("get", new Object[] { 0.0, "FevalTag" }, 1, r);
        Object[] reply = r.next();
        assertEquals(0, reply[0]);
        assertEquals("done", reply[1]);
        assertEquals(0x204, request(Matlab.FEVAL, "set").get("flags"));
        MWMessage sent = request(Matlab.FEVAL, "get");
        // The feval message carries the output count as nlhs and the two arguments as an array.
        assertEquals(1, sent.get("nlhs"));
        assertEquals(0x204, sent.get("flags"));
        assertEquals(2, ((Object[]) sent.get("arguments")).length);

        // A null argument array is accepted, and the console form again sends no flags while still
        // replying with the result, here the engine's current folder.
        m.fevalConsoleOutput("pwd", null, 1, r);
        assertEquals(EngineFunctions.currentFolder().getPath(), r.next()[1]);
        assertNull(request(Matlab.FEVAL, "pwd").get("flags"));

        m.feval("noSuchFunction", new Object[0], r);
        reply = r.next();
        // An unknown function gives a negative status word and the engine's error text as the
        // result.
        assertTrue((Integer) reply[0] < 0);
        assertEquals("Undefined function 'noSuchFunction'.", reply[1]);
    }

    @Test
    public void blockingEvalAndFevalFromAnotherThread() throws Exception {
        Matlab m = new Matlab();
        // The blocking forms wait for the reply on this test thread, and the echoed result no
        // longer has the surrounding spaces.
        assertEquals("a = 1", m.eval("  a = 1  "));
        assertEquals(EngineFunctions.currentFolder().getPath(), m.feval("pwd", null, 1));
        // Blocking calls turn an error reply into a MatlabException instead of returning the
        // message.
        try {
            m.eval("error('Stop here')");
            fail("an error reply must throw");
        } catch (MatlabException expected) {
        }
        try {
            m.feval("nothingLikeThis", new Object[0]);
            fail("an error reply must throw");
        } catch (MatlabException expected) {
        }
    }

    @Test
    public void synchronousCallsRunOnTheEngineThreadOnly() throws Exception {
        // mtEval must run on the engine thread, so callOnEngineThread runs it there and hands back
        // its value, or its exception, to the test thread.
        assertEquals("b = 2", Engine.callOnEngineThread(new Callable<Object>() {
            public Object call() throws Exception {
                return Matlab.mtEval("b = 2", 1);
            }
        }));
        // With 0 as its second argument, mtEval returns an empty string rather than the echo.
        assertEquals("", Engine.callOnEngineThread(new Callable<Object>() {
            public Object call() throws Exception {
                return Matlab.mtEval("b = 3", 0);
            }
        }));
        final StringWriter console = new StringWriter();
        // The writer installed by nativeLabCmdWinSetup catches what console forms print, and it is
        // removed on the same thread before the callable returns.
        MWMessage sent = (MWMessage) Engine.callOnEngineThread(new Callable<Object>() {
            public Object call() throws Exception {
                NativeMatlab.nativeLabCmdWinSetup(console, new StringWriter());
                Matlab.mtEvalNoBreakpoints("c = 4", 0);
                Matlab.mtFevalConsoleOutput("pwd", null, 1);
                Matlab.mtFeval("pwd", null, 1);
                NativeMatlab.nativeLabCmdWinRemove();
                // Each of the three calls above records one SEND request, so size() - 3 picks the
                // one from mtEvalNoBreakpoints.
                return Engine.requests(Matlab.SEND).get(Engine.requests(Matlab.SEND).size() - 3);
            }
        });
        // only the console form shows its result on the engine's console
        assertEquals(EngineFunctions.currentFolder().getPath() + "\n", console.toString());
        // mtEvalNoBreakpoints goes out as a SEND of "eval" with the command as its first argument,
        // not as an EVAL request.
        assertEquals(0x1204, sent.get("flags"));
        assertEquals("eval", sent.get("string"));
        assertEquals("c = 4", ((Object[]) sent.get("arguments"))[0]);
        assertEquals(EngineFunctions.currentFolder().getPath(), Engine.callOnEngineThread(new Callable<Object>() {
            public Object call() throws Exception {
                // MatlabMCR's static mtFeval reaches the same engine function as Matlab's.
                return MatlabMCR.mtFeval("pwd", null, 1);
            }
        }));
        try {
            Engine.callOnEngineThread(new Callable<Object>() {
                public Object call() throws Exception {
                    return Matlab.mtFeval("error", new Object[] { "Engine says no" }, 0);
                }
            });
            fail("an engine error must reach the caller");
        } catch (MatlabException e) {
            // The engine's error text becomes the MatlabException message unchanged.
            assertEquals("Engine says no", e.getMessage());
        }
        try {
            // From the JUnit thread the call is refused with exactly this message.
            Matlab.mtEval("d = 5");
            fail("off the engine thread mtEval must throw");
        } catch (Exception e) {
            assertEquals("Must call this method from the MATLAB main thread", e.getMessage());
        }
    }

    @Test
    public void handlePropertiesGetAndSet() throws Exception {
        Object[] got = Engine.callOnEngineThread(new Callable<Object[]>() {
            public Object[] call() throws Exception {
                // Handle 0's properties are set one at a time and in bulk; the lower-case get
                // below shows that property names match regardless of case.
                Matlab.mtSet(0, "H2Color", "red");
                Matlab.mtSet(0, new String[] { "H2Width", "H2Height" }, new Object[] { 3.0, 4.0 });
                return new Object[] { Matlab.mtGet(0, "h2color"),
                                      Matlab.mtGet(0, new String[] { "H2Width", "H2Height" }) };
            }
        });
        assertEquals("red", got[0]);
        // The array get returns values in the order the names were asked for, so index 1 is
        // H2Height.
        assertEquals(4.0, ((Object[]) got[1])[1]);
        // The last SEND is the array get, recorded with cmd 1 and string "get".
        MWMessage get = Engine.requests(Matlab.SEND).get(Engine.requests(Matlab.SEND).size() - 1);
        assertEquals(1, get.get("cmd"));
        assertEquals("get", get.get("string"));
        try {
            Engine.callOnEngineThread(new Callable<Object>() {
                public Object call() throws Exception {
                    // An unknown property name is an engine error, so mtGet throws.
                    return Matlab.mtGet(0, "NoSuchProperty");
                }
            });
            fail("a missing property must throw");
        } catch (MatlabException expected) {
        }
    }

    @Test
    public void runLaterOnTheEngineThread() throws Exception {
        final LinkedBlockingQueue<String> ran = new LinkedBlockingQueue<String>();
        // The hooks run their Runnable on the engine thread, and the queue carries the result of
        // the thread check back to the test thread.
        Matlab.whenMatlabReady(new Runnable() {
            public void run() {
                ran.add("ready " + NativeMatlab.nativeIsMatlabThread());
            }
        });
        assertEquals("ready true", ran.poll(10, TimeUnit.SECONDS));
        Matlab.whenMatlabIdle(new Runnable() {
            public void run() {
                ran.add("idle " + NativeMatlab.nativeIsMatlabThread());
            }
        });
        assertEquals("idle true", ran.poll(10, TimeUnit.SECONDS));
        // Counting the EVAL requests first means index evals below is the first one sent after
        // whenAtPrompt, and its string is empty.
        int evals = Engine.requests(Matlab.EVAL).size();
        Matlab.whenAtPrompt(new Runnable() {
            public void run() {
                ran.add("prompt");
            }
        });
        assertEquals("prompt", ran.poll(10, TimeUnit.SECONDS));
        assertEquals("", Engine.requests(Matlab.EVAL).get(evals).get("string"));
    }

    @Test
    public void workerRunsEngineThenEventThreadPartAndReportsFailures() throws Exception {
        final LinkedBlockingQueue<String> steps = new LinkedBlockingQueue<String>();
        // start() runs runOnMatlabThread on the engine thread, then passes its return value, here
        // the echo of "w = 1", to runOnAWTEventDispatchThread on the event thread.
        new MatlabWorker<Object>() {
            public Object runOnMatlabThread() throws Exception {
                steps.add("engine " + NativeMatlab.nativeIsMatlabThread());
                return eval("w = 1", 1);
            }

            public void runOnAWTEventDispatchThread(Object value) {
                steps.add("edt " + EventQueue.isDispatchThread() + " " + value);
            }
        }.start();
        assertEquals("engine true", steps.poll(10, TimeUnit.SECONDS));
        assertEquals("edt true w = 1", steps.poll(10, TimeUnit.SECONDS));

        new MatlabWorker<Object>() {
            public Object runOnMatlabThread() throws Exception {
                // This feval fails, so handleException is called with matlabThread true and the
                // engine's message.
                return feval("undefinedThing", null, 1);
            }

            public void runOnAWTEventDispatchThread(Object value) {
                steps.add("edt after failure");
            }

            protected void handleException(Exception e, boolean matlabThread) {
                steps.add("failed " + matlabThread + " " + e.getMessage());
            }
        }.start();
        assertEquals("failed true Undefined function 'undefinedThing'.", steps.poll(10, TimeUnit.SECONDS));
        // After the failure the event-thread part never runs, which half a second with nothing
        // queued confirms.
        assertNull(steps.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void licenceCheckIsRefused() throws Exception {
        // The licence check goes to the engine as a SEND with cmd 6 and comes back as
        // Boolean.FALSE.
        assertEquals(Boolean.FALSE, Engine.callOnEngineThread(new Callable<Object>() {
            public Object call() throws Exception {
                return Matlab.mtSendLicenseCheck(new Object[] { "some_feature" });
            }
        }));
        MWMessage sent = Engine.requests(Matlab.SEND).get(Engine.requests(Matlab.SEND).size() - 1);
        assertEquals(6, sent.get("cmd"));
    }

    @Test
    public void oneClientPerSessionAndNoBreakpointClient() throws Exception {
        // getForCurrentMCR hands out the same client on each call.
        assertSame(MatlabMCRFactory.getForCurrentMCR(), MatlabMCRFactory.getForCurrentMCR());
        Replies r = new Replies();
        // A named MatlabMCRNoBreakpoints client adds NO_BREAKPOINT to the usual CAPTURE_OUTPUT
        // flag and sends its own name as the client.
        new MatlabMCRNoBreakpoints("NB Client").eval("nb = 1", r);
        assertEquals("nb = 1", r.next()[1]);
        MWMessage sent = request(Matlab.EVAL, "nb = 1");
        assertEquals(Matlab.NO_BREAKPOINT | Matlab.CAPTURE_OUTPUT, sent.get("flags"));
        assertEquals("NB Client", sent.get("client"));
    }
}
