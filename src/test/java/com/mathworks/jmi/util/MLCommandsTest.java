package com.mathworks.jmi.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mathworks.enginestandin.Engine;
import com.mathworks.enginestandin.EngineFunctions;
import com.mathworks.enginestandin.EngineObjects;
import com.mathworks.jmi.Matlab;
import com.mathworks.jmi.bean.UDDObject;
import com.mathworks.util.Result;
import com.mathworks.util.TimeInterval;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Engine commands with timeouts (MLCommands) and MLHelpers, through the engine stand-in. */
public class MLCommandsTest {

    /**
     * Ten seconds, the limit for ordinary calls.
     */
    private static final TimeInterval WAIT = new TimeInterval(10, TimeUnit.SECONDS);
    private static UDDObject sFigure;
    private static UDDObject sAxes;
    private static UDDObject sThing;

    @Rule
    public TemporaryFolder fTemp = new TemporaryFolder();

    /** A figure with axes in it, and an engine object that is no graphics object. */
    @BeforeClass
    public static void startEngineWithObjects() {
        Engine.start();
        EngineObjects.defineType("hg.GObject");
        for (String t : new String[] { "hg.figure", "hg.axes" }) {
            EngineObjects.defineType(t, "hg.GObject");
            // Both graphics types get a Type property, which getType reads back.
            EngineObjects.defineProperty(t, "Type", "java.lang.String", true, true);
        }
        EngineObjects.defineType("mlcommands.Thing", "handle");
        sFigure = UDDObject.getNewInstance("hg.figure", new Object[] { "Type", "figure" });
        // The axes has the figure as its Parent, which lets ancestor find the figure.
        sAxes = UDDObject.getNewInstance("hg.axes", new Object[] { "Type", "axes", "Parent", sFigure });
        sThing = UDDObject.getNewInstance("mlcommands.Thing", null);
    }

    /**
     * Uses the Result's text as the failure message, so an error explains itself.
     */
    private static <T> T ok(Result<T> r) {
        assertTrue(String.valueOf(r), r.isOk());
        return r.get();
    }

    @Test
    public void folderFileAndFunctionQueriesGetTheEngineAnswers() throws Exception {
        File m = fTemp.newFile("tool.m");
        File dir = fTemp.newFolder("sub");
        assertEquals(EngineFunctions.currentFolder().getPath(), ok(MLCommands.pwd(WAIT)));
        assertEquals(m.getPath(), ok(MLCommands.which(m.getPath(), WAIT)));
        // exist answers 2 for a code file and 7 for a folder, the codes MATLAB's exist uses.
        assertEquals(2, (int) ok(MLCommands.exist(m.getPath(), null, WAIT)));
        assertEquals(7, (int) ok(MLCommands.exist(dir.getPath(), "dir", WAIT)));

        // Total request count before the invalid calls; it must be the same after them.
        int sent = Engine.requests().size();
        Result<Integer> bad = MLCommands.exist("pwd", "function", WAIT);
        assertEquals("Not a legal kind: function", bad.getErrorMessage());
        assertEquals(0, (int) ok(MLCommands.exist(" ", null, WAIT)));
        assertEquals("", ok(MLCommands.which("", WAIT)));
        assertEquals("checked before the engine is asked", sent, Engine.requests().size());
    }

    @Test
    public void objectQueriesGetTheEngineAnswers() throws Exception {
        assertTrue(ok(MLCommands.isa(sAxes, "hg.GObject")));
        assertFalse(ok(MLCommands.isa(sThing, "hg.GObject")));
        assertTrue(ok(MLCommands.isobject(sThing)));
        assertFalse(ok(MLCommands.isobject("text")));
        assertTrue(ok(MLCommands.ishghandle(sAxes, WAIT)));
        assertFalse(ok(MLCommands.ishghandle(sThing, WAIT)));
        // -1 is not a handle, so the answer is false rather than an error.
        assertFalse(ok(MLCommands.ishghandle(-1, WAIT)));

        // The figure's double handle converts back to the same object, and ancestor of the axes of
        // type figure gives that handle. A type with no matching ancestor gives null.
        double figure = ok(MLCommands.getDoubleHandle(sFigure, WAIT));
        assertTrue(ok(MLCommands.ishghandle(figure, WAIT)));
        assertEquals(sFigure, ok(MLCommands.toJavaAdapter(figure, WAIT)));
        assertEquals(figure, ok(MLCommands.ancestor(sAxes, "figure", WAIT)), 0);
        assertNull(ok(MLCommands.ancestor(sAxes, "uimenu", WAIT)));
        assertEquals("axes", ok(MLCommands.getType(sAxes, WAIT)));
        // with assertions on, a non-graphics object is refused before the conversion
        Result<Double> notGraphics = MLCommands.getDoubleHandle(sThing, WAIT);
        // The refusal comes as an ok Result holding null, not as an error.
        assertTrue(notGraphics.isOk() && notGraphics.get() == null);
        // A negative handle is rejected with an error message.
        assertEquals("Argument handle must not be < 0", MLCommands.toJavaAdapter(-2, WAIT).getErrorMessage());
    }

    @Test
    public void rootPropertiesAndTheCurrentObject() throws Exception {
        // Sets properties of the root object, handle 0, on the engine thread so the getters below
        // have known values.
        Engine.callOnEngineThread(() -> Matlab.mtFeval("set",
            new Object[] { 0.0, "FixedWidthFontName", "DejaVu Sans Mono", "CurrentObject", sAxes }, 0));
        assertEquals("DejaVu Sans Mono", ok(MLCommands.getFixedWidthFontName(WAIT)));
        final LinkedBlockingQueue<Object> got = new LinkedBlockingQueue<Object>();
        // gco answers through a callback; the queue hands the Result to the test thread, and poll
        // returns null after ten seconds, which then fails.
        MLCommands.gco(got::add);
        assertEquals(sAxes, ok((Result<?>) got.poll(10, TimeUnit.SECONDS)));
    }

    @Test
    public void anEngineErrorOrATimeoutGivesTheErrorResult() throws Exception {
        // An engine error comes back as an error Result with the engine's message and a null
        // value.
        Result<String> noType = MLCommands.getType(sThing, WAIT);
        assertEquals("There is no type property on the mlcommands.Thing class.", noType.getErrorMessage());
        assertNull(noType.get());
        assertEquals("Invalid handle.", MLCommands.toJavaAdapter(123456789, WAIT).getErrorMessage());

        final CountDownLatch busy = new CountDownLatch(1);
        final CountDownLatch started = new CountDownLatch(1);
        // Blocks the engine thread until busy is counted down, so pwd cannot run and times out
        // after 200 ms. Waiting on started makes sure the block is in place before pwd is called.
        Engine.post(() -> {
            try {
                started.countDown();
                busy.await();
            } catch (InterruptedException e) {
            }
        });
        try {
            assertTrue(started.await(10, TimeUnit.SECONDS));
            Result<String> late = MLCommands.pwd(new TimeInterval(200, TimeUnit.MILLISECONDS));
            assertEquals("Timeout calling pwd: 200 milliseconds", late.getErrorMessage());
        } finally {
            // Frees the engine thread in finally so later tests are not stuck behind the blocking
            // task.
            busy.countDown();
        }
    }

    @Test
    public void helpersAndMain() throws Exception {
        assertFalse(MLHelpers.isHGUsingMATLABClasses());
        File m = fTemp.newFile("f.m");
        File txt = fTemp.newFile("f.txt");
        // With false, a path is judged by its file: the .m file is an M-file and the .txt file is
        // not.
        assertFalse(MLHelpers.isNotMFile(m.getPath(), false));
        assertTrue(MLHelpers.isNotMFile(txt.getPath(), false));
        assertFalse("not found: taken as an M-file", MLHelpers.isNotMFile("no_such_function_here", true));
        assertTrue("built in", MLHelpers.isNotMFile("cd", true));
        // main with no arguments must finish without throwing.
        MLCommands.main(new String[0]);
    }
}
