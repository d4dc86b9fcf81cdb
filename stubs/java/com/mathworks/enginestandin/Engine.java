/*
 * Stand-in for the native engine that hosts the com.mathworks.jmi library: the host side of the
 * native methods of NativeMatlab, Matlab.nativeGetMemOpt, MatlabLanguage, PropInfoMessage and
 * util.MLHelpers (the JNI shim stubs/native/nativejmi.c hands each of them here, same name and
 * types; for an instance native the receiver comes first).
 *
 * start() does what the engine does on start: loads nativejmi, starts the one engine thread and
 * on it calls Matlab.setMatlabAvailable (private, by reflection). Then:
 * - PostMatlabMessage queues the message for the engine thread, which answers it through the
 *   handler that the message carries with an MWMessage(-2) {status, result}; -15, -18 and -19
 *   are answered before returning (their caller reads "result" at once).
 *   status is the engine's status word: 0 for success (base prompt, complete code block); an
 *   error reply has bit 31 set and RUNTIME_ERROR (2) as execution status (bits 16-22), with the
 *   error text as result; a streamed chunk has STREAM_STATUS (33) as execution status.
 * - SendMatlabMessage answers at once on the engine thread (cmd 0 feval, 1 get, 5 and 8 tab
 *   completions; 6, the licence check, is always refused: the answer is Boolean.FALSE).
 * - PostMatlabRunnable makes the engine thread call NativeMatlab.dispatchMTRequests(true).
 * - Interests: a REGISTER_INTEREST (-8 {familyid, eventid = mask}) is acknowledged with a -10
 *   {interest: fresh id, eventid: -8, familyid}; UNREGISTER_INTEREST (-9 {interest}) drops it.
 *   fireInterestEvent(familyId, eventId, string, ...) sends a later event (a folder or path
 *   change, ...) as a -10 {familyid, eventid, string, interest, ...} to every registered interest
 *   of that family whose mask has a bit of eventId (or bit 0, "all events"; in the general
 *   family, whose event ids are not bits, the mask must equal eventId).
 * - Functions called by name and evaluated text are answered by EngineFunctions; REF_CMD by
 *   EngineArrays; the objects of bean/UDDObject by EngineObjects.
 * Every message it receives is kept in order (requests(), requests(type)) for tests and the
 * example. Settings (system properties): enginestandin.root (engine root folder, default the
 * working folder), enginestandin.variant (1 commercial, 2 student, 3 standalone; default 1),
 * enginestandin.worker (worker mode), enginestandin.javaLevel (2 JVM .. 6 desktop; default 4,
 * or 2 when headless).
 */
package com.mathworks.enginestandin;

import com.mathworks.jmi.Matlab;
import com.mathworks.jmi.NativeMatlab;
import com.mathworks.jmi.PropertyInfo;
import com.mathworks.services.message.MWHandler;
import com.mathworks.services.message.MWMessage;

import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;

public final class Engine {

    /** Status word of a successful reply. */
    public static final int STATUS_OK = 0;
    /** Status word of an error reply: bit 31 and RUNTIME_ERROR (2) as execution status. */
    public static final int STATUS_ERROR = 0x80000000 | (Matlab.RUNTIME_ERROR << 16);
    /** Status word of a chunk of streamed output. */
    public static final int STATUS_STREAM = Matlab.STREAM_STATUS << 16;

    /** Name length limit of the engine's language. */
    public static final int NAME_LENGTH_MAX = 63;
    /** Number of tab completions the engine shows before asking. */
    public static final int MAX_TAB_COMPLETIONS = 100;

    private static final String VERSION = "1.0.0 (engine stand-in)";
    private static final long PLATFORM_CHECKSUM = 166986902L;
    private static final Set<String> KEYWORDS = new HashSet<String>(Arrays.asList(
        "break", "case", "catch", "classdef", "continue", "else", "elseif", "end", "for",
        "function", "global", "if", "otherwise", "parfor", "persistent", "return", "spmd",
        "switch", "try", "while"));

    private static final LinkedBlockingQueue<Runnable> sTasks = new LinkedBlockingQueue<Runnable>();
    private static final List<MWMessage> sRequests = new ArrayList<MWMessage>();
    private static final List<long[]> sUserEvents = new ArrayList<long[]>();
    /** Registered interests by id; touched on the engine thread only. */
    private static final Map<Integer, MWMessage> sInterests = new LinkedHashMap<Integer, MWMessage>();
    private static int sNextInterest = 1;
    private static volatile Thread sEngineThread;
    private static int sJavaLevel;
    private static Method sDispatch;
    private static volatile Writer sConsoleOut;
    private static volatile Writer sConsoleErr;

    private Engine() {
    }

    /** Starts the engine stand-in once; later calls do nothing. */
    public static synchronized void start() {
        if (sEngineThread != null)
            return;
        System.loadLibrary("nativejmi");
        sJavaLevel = Integer.getInteger("enginestandin.javaLevel",
                                        GraphicsEnvironment.isHeadless() ? 2 : 4);
        Thread t = new Thread(new Runnable() {
            public void run() {
                loop();
            }
        }, "Engine stand-in");
        t.setDaemon(true);
        sEngineThread = t;
        t.start();
        try {
            callOnEngineThread(new Callable<Object>() {
                public Object call() throws Exception {
                    sDispatch = NativeMatlab.class.getDeclaredMethod("dispatchMTRequests", boolean.class);
                    sDispatch.setAccessible(true);
                    Method m = Matlab.class.getDeclaredMethod("setMatlabAvailable", boolean.class,
                        int.class, boolean.class, int.class, String.class);
                    m.setAccessible(true);
                    m.invoke(null, true, Integer.getInteger("enginestandin.variant", 1),
                             Boolean.getBoolean("enginestandin.worker"), NAME_LENGTH_MAX,
                             System.getProperty("enginestandin.root", System.getProperty("user.dir")));
                    return null;
                }
            });
        } catch (Exception e) {
            throw new IllegalStateException("engine stand-in failed to start", e);
        }
    }

    private static void loop() {
        while (true) {
            try {
                sTasks.take().run();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /** Runs r later on the engine thread. */
    public static void post(Runnable r) {
        sTasks.add(r);
    }

    /** Runs c on the engine thread (at once if called there) and returns its result. */
    public static <T> T callOnEngineThread(Callable<T> c) throws Exception {
        if (Thread.currentThread() == sEngineThread)
            return c.call();
        FutureTask<T> f = new FutureTask<T>(c);
        post(f);
        try {
            return f.get();
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof Exception)
                throw (Exception) cause;
            throw new RuntimeException(cause);
        }
    }

    /** The engine quits: asks Matlab.isOkToExit, and if allowed runs the library's quit steps
     *  (Matlab.matlabQuitting, private) on the engine thread. Returns whether it quit. */
    public static boolean quit() throws Exception {
        return callOnEngineThread(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                if (!Matlab.isOkToExit())
                    return false;
                Method m = Matlab.class.getDeclaredMethod("matlabQuitting");
                m.setAccessible(true);
                m.invoke(null);
                return true;
            }
        });
    }

    /** Every message received so far, in order. */
    public static List<MWMessage> requests() {
        synchronized (sRequests) {
            return new ArrayList<MWMessage>(sRequests);
        }
    }

    /** The messages of one type received so far, in order. */
    public static List<MWMessage> requests(int type) {
        List<MWMessage> out = new ArrayList<MWMessage>();
        for (MWMessage m : requests())
            if (m.getType() == type)
                out.add(m);
        return out;
    }

    /** The user events (eventId, slot) posted to the engine so far. */
    public static List<long[]> userEvents() {
        synchronized (sUserEvents) {
            return new ArrayList<long[]>(sUserEvents);
        }
    }

    private static void record(MWMessage m) {
        synchronized (sRequests) {
            sRequests.add(m);
        }
    }

    /** Writes text to the engine's console (the lab command window writers when set up). */
    public static void console(String text, boolean error) {
        Writer w = error ? sConsoleErr : sConsoleOut;
        if (w == null) {
            (error ? System.err : System.out).print(text);
            return;
        }
        try {
            w.write(text);
            w.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Sends an event to the registered interests of its family (see the top of this file), at once
     *  on the engine thread, else later on it. */
    public static void fireInterestEvent(final int familyId, final int eventId, final String string,
                                         final Object... moreKeysAndValues) {
        Runnable send = new Runnable() {
            public void run() {
                for (Map.Entry<Integer, MWMessage> e : new ArrayList<Map.Entry<Integer, MWMessage>>(sInterests.entrySet())) {
                    MWMessage reg = e.getValue();
                    int mask = (Integer) reg.get("eventid");
                    boolean wanted = familyId == Matlab.GENERAL_FAMILY
                        ? mask == eventId : (mask & eventId) != 0 || (mask & 1) != 0;
                    if ((Integer) reg.get("familyid") != familyId || !wanted)
                        continue;
                    MWMessage ev = new MWMessage(Matlab.INTEREST_REPLY);
                    ev.put("familyid", familyId);
                    ev.put("eventid", eventId);
                    ev.put("interest", e.getKey());
                    if (string != null)
                        ev.put("string", string);
                    for (int i = 0; i + 1 < moreKeysAndValues.length; i += 2)
                        ev.put((String) moreKeysAndValues[i], moreKeysAndValues[i + 1]);
                    reg.getHandler().messageReceived(ev);
                }
            }
        };
        if (NativeIsMatlabThread())
            send.run();
        else
            post(send);
    }

    private static void reply(MWMessage msg, int status, Object result) {
        MWHandler h = msg.getHandler();
        if (h == null)
            return;
        MWMessage r = new MWMessage(Matlab.RESULT);
        r.put("status", status);
        r.put("result", result);
        h.messageReceived(r);
    }

    private static int intOf(MWMessage m, String key, int dflt) {
        Object v = m.get(key);
        return v == null ? dflt : ((Number) v).intValue();
    }

    /** Answers a posted EVAL, FEVAL or console request on the engine thread. */
    private static void handle(MWMessage msg) {
        int flags = intOf(msg, "flags", 0);
        switch (msg.getType()) {
        case Matlab.EVAL:
            String output;
            try {
                output = EngineFunctions.eval((String) msg.get("string"));
            } catch (EngineException e) {
                console(e.getMessage() + "\n", true);
                reply(msg, STATUS_ERROR, e.getMessage());
                return;
            }
            if ((flags & Matlab.CAPTURE_OUTPUT) != 0) {
                reply(msg, STATUS_OK, output);
            } else if ((flags & Matlab.STREAM_OUTPUT) != 0) {
                reply(msg, STATUS_STREAM, output);
                reply(msg, STATUS_OK, null);
            } else {
                if ((flags & Matlab.NO_OUTPUT) == 0 && output.length() > 0)
                    console(output + "\n", false);
                reply(msg, STATUS_OK, null);
            }
            return;
        case Matlab.FEVAL:
            try {
                reply(msg, STATUS_OK, feval(msg));
            } catch (EngineException e) {
                console(e.getMessage() + "\n", true);
                reply(msg, STATUS_ERROR, e.getMessage());
            }
            return;
        case Matlab.STD_OUT:
        case Matlab.STD_ERR:
            console((String) msg.get("string"), msg.getType() == Matlab.STD_ERR);
            return;
        case Matlab.REGISTER_INTEREST:
            int id = sNextInterest++;
            sInterests.put(id, msg);
            MWMessage ack = new MWMessage(Matlab.INTEREST_REPLY);
            ack.put("interest", id);
            ack.put("eventid", Matlab.REGISTER_INTEREST);
            ack.put("familyid", msg.get("familyid"));
            msg.getHandler().messageReceived(ack);
            return;
        case Matlab.UNREGISTER_INTEREST:
            sInterests.remove(msg.get("interest"));
            return;
        default:
            // INTERRUPT, POST_KEY, SET_WINDOW_SIZE, KEEP_ALIVE: kept in the record, no reply
            return;
        }
    }

    /** Calls the request's function with its arguments and output count. */
    private static Object call(MWMessage msg) throws EngineException {
        Object[] args = (Object[]) msg.get("arguments");
        return EngineFunctions.call((String) msg.get("string"), args == null ? new Object[0] : args, intOf(msg, "nlhs", 0));
    }

    /** Calls a posted or sent feval's function; its result goes to the console unless the flags hold NO_OUTPUT. */
    private static Object feval(MWMessage msg) throws EngineException {
        Object result = call(msg);
        if ((intOf(msg, "flags", 0) & Matlab.NO_OUTPUT) == 0 && result != null)
            console(EngineFunctions.display(result) + "\n", false);
        return result;
    }

    // ---------------- natives of NativeMatlab ----------------

    public static void PostMatlabMessage(Object self, Object command, long mcrid) {
        final MWMessage msg = (MWMessage) command;
        record(msg);
        switch (msg.getType()) {
        case -15: // REF_CMD
            EngineArrays.refCommand(msg);
            return;
        case -18: // MAX_TAB_COMPLETIONS
            msg.put("result", MAX_TAB_COMPLETIONS);
            return;
        case -19: // JAVA_SUPPORT_QUERY
            msg.put("result", Boolean.valueOf(useFeature((String) msg.get("string"))));
            return;
        default:
            post(new Runnable() {
                public void run() {
                    handle(msg);
                }
            });
        }
    }

    public static Object SendMatlabMessage(Object self, Object command) throws Exception {
        MWMessage msg = (MWMessage) command;
        record(msg);
        switch (intOf(msg, "cmd", -1)) {
        case 0: // FEVAL
            return feval(msg);
        case 1: // GET
            return call(msg);
        case 5: // FORM_TAB_COMPLETIONS
            return EngineFunctions.formTabCompletion(intOf(msg, "status", 0));
        case 6: // LICENSE_CHECK: a licence server's job; the stand-in always refuses
            return Boolean.FALSE;
        case 8: // FIND_ALL_TAB_COMPLETIONS
            return EngineFunctions.findAllTabCompletions((String) msg.get("string"), intOf(msg, "value", 0));
        default:
            throw new EngineException("Unsupported request " + msg.get("cmd") + ".");
        }
    }

    public static boolean NativeIsMatlabThread() {
        return Thread.currentThread() == sEngineThread;
    }

    public static void PostMatlabRunnable(Object self, long mcrId, boolean urgent) {
        post(new Runnable() {
            public void run() {
                try {
                    sDispatch.invoke(null, true);
                } catch (InvocationTargetException e) {
                    e.getCause().printStackTrace();
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }

    public static long NativeRetrieveMCRID() {
        return -1;
    }

    public static String GetMatlabVersion_() {
        return VERSION;
    }

    private static boolean useFeature(String feature) {
        int level = Arrays.asList("jvm", "awt", "swing", "mwt", "desktop").indexOf(feature.toLowerCase());
        return level >= 0 && level + 2 <= sJavaLevel;
    }

    public static boolean UseJava(int level) {
        return level <= sJavaLevel;
    }

    public static boolean WasJavaLevelRequested(int level) {
        return level <= sJavaLevel;
    }

    public static int PlatformIndex(long checksum) {
        if (checksum != PLATFORM_CHECKSUM)
            return -1;
        String os = System.getProperty("os.name").toLowerCase();
        boolean is64 = System.getProperty("os.arch").contains("64");
        if (os.startsWith("windows"))
            return is64 ? 4 : 3;
        if (os.startsWith("mac"))
            return 2;
        return is64 ? 1 : 0;
    }

    public static void NativeLabCmdWinSetup(Writer out, Writer err) {
        sConsoleOut = out;
        sConsoleErr = err;
    }

    public static void NativeLabCmdWinRemove() {
        sConsoleOut = null;
        sConsoleErr = null;
    }

    public static void PostUserEventToMatlab(int eventId, long slot) {
        synchronized (sUserEvents) {
            sUserEvents.add(new long[] { eventId, slot });
        }
    }

    // The engine's own windows, event loop, splash screen, about box and timing: nothing to do
    // in a stand-in without windows of its own.
    public static void NativeWaitForDistributorMessages() { }
    public static void RestoreMatlabWindows() { }
    public static void DisableMatlabWindows() { }
    public static boolean ProcessExposeEvents() { return false; }
    public static boolean ProcessPendingEvents() { return false; }
    public static boolean ProcessSynchronousSystemEvents() { return false; }
    public static void NativeDisplayAboutBox(long mcrId) { }
    public static void NativeHideSplashScreen() { }
    public static void NativeTic() { }
    public static void NativeToc(String message) { }
    public static void NativeReleaseDeletedDirFromPath(String deletedPath) { }

    // ---------------- natives of Matlab, MatlabLanguage, PropInfoMessage, MLHelpers ----------------

    /** A memory option of the engine, from the system property of that name (0 if unset). */
    public static long nativeGetMemOpt(String prefId) {
        return Long.getLong(prefId, 0L);
    }

    /** A letter, then letters, digits and underscores, up to the name length limit; no keyword. */
    public static boolean isValidVariableName(String var) {
        if (var == null || var.isEmpty() || var.length() > NAME_LENGTH_MAX || isKeyword(var))
            return false;
        for (int i = 0; i < var.length(); i++) {
            char c = var.charAt(i);
            boolean letter = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
            if (!letter && (i == 0 || !((c >= '0' && c <= '9') || c == '_')))
                return false;
        }
        return true;
    }

    public static boolean isKeyword(String token) {
        return KEYWORDS.contains(token);
    }

    /** The properties of an object handle, named and typed from their values. */
    public static PropertyInfo[] nativeRequest(Object self, double handle) throws EngineException {
        return EngineFunctions.propertyInfo(handle);
    }

    /** Graphics in this stand-in are not built on the engine's class system. */
    public static boolean isNativeHGUsingMATLABClasses() {
        return false;
    }
}
