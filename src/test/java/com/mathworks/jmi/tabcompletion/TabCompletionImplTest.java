package com.mathworks.jmi.tabcompletion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mathworks.enginestandin.Engine;
import com.mathworks.enginestandin.EngineFunctions;
import com.mathworks.jmi.Matlab;
import com.mathworks.jmi.MatlabMCR;
import com.mathworks.services.message.MWMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Tab completion (TabCompletionImpl and the engine's completion requests) through the engine stand-in. */
public class TabCompletionImplTest {

    @Rule
    public TemporaryFolder fTemp = new TemporaryFolder();
    /**
     * The engine's folder before the test, which cdBack returns to.
     */
    private String fOldFolder;

    private static void cd(String folder) throws Exception {
        // mtFeval is called inside Engine.callOnEngineThread, so the cd runs on the engine thread.
        Engine.callOnEngineThread(() -> Matlab.mtFeval("cd", new Object[] { folder }, 0));
    }

    /** The engine works in a folder with the code files tcx0.m .. tcx69.m. */
    @Before
    public void cdToAFolderOfCodeFiles() throws Exception {
        Engine.start();
        for (int i = 0; i < 70; i++)
            fTemp.newFile("tcx" + i + ".m");
        fOldFolder = EngineFunctions.currentFolder().getPath();
        cd(fTemp.getRoot().getPath());
    }

    @After
    public void cdBack() throws Exception {
        // Falls back to the working directory when the saved folder is gone, so the engine is
        // never left in the deleted temporary folder.
        cd(new File(fOldFolder).isDirectory() ? fOldFolder : System.getProperty("user.dir"));
    }

    private static TabCompletionResults complete(TabCompletion t, String text) throws Exception {
        // Waits at most ten seconds, so a lost reply fails the test instead of hanging it.
        return t.getCompletions(text).get(10, TimeUnit.SECONDS);
    }

    @Test
    public void completionsComeInChunksUntilAnEmptyOne() throws Exception {
        // Count taken before the call, so only the requests this completion makes are read
        // afterwards.
        int before = Engine.requests(-6).size();
        TabCompletion t = new TabCompletionImpl();
        TabCompletionResults r = complete(t, "x = tcx");
        assertEquals(TabCompletionResults.Status.SOME_MATCHES, r.getStatus());
        assertEquals(70, r.getStrings().size());
        assertEquals("tcx0", r.getStrings().get(0));
        assertTrue(r.getStrings().contains("tcx69"));
        List<Object> offsets = new ArrayList<Object>();
        for (MWMessage m : Engine.requests(-6).subList(before, Engine.requests(-6).size()))
            offsets.add(m.get("value"));
        // Offsets 0 and 64 fetch the 70 names in two chunks, 64 and then 6. The request at offset
        // 70 gets the empty chunk that ends the loop.
        assertEquals("[0, 64, 70]", offsets.toString());

        assertEquals(TabCompletionResults.Status.NO_MATCHES, complete(t, "x = nothing_like_it").getStatus());
        // With the warning limit at 50, the 70 matches exceed it, so the status is
        // TOO_MANY_MATCHES and no strings are returned.
        t.setMaxResultsBeforeWarning(50);
        TabCompletionResults tooMany = complete(t, "x = tcx");
        assertEquals(TabCompletionResults.Status.TOO_MANY_MATCHES, tooMany.getStatus());
        assertTrue(tooMany.getStrings().isEmpty());
    }

    @Test
    public void engineThreadCompletionCalls() throws Exception {
        final MatlabMCR mcr = new MatlabMCR();
        assertEquals(Engine.MAX_TAB_COMPLETIONS, mcr.maxTabCompletions());
        String[] formed = Engine.callOnEngineThread(() -> {
            // "tcx6" matches tcx6 and tcx60 to tcx69, 11 names.
            assertEquals(11, Matlab.mtFindAllTabCompletions("y = tcx6").length);
            // The expected values show steps of +1 and -1 moving through the matches in the order
            // tcx6, tcx60 to tcx69. Stepping back past the first match wraps to the last, tcx69.
            return new String[] { Matlab.mtFormTabCompletion(0), mcr.mtFormTabCompletion(1),
                mcr.mtFormTabCompletion(1), mcr.mtFormTabCompletion(-1), mcr.mtFormTabCompletion(-1) };
        });
        assertArrayEquals(new String[] { "y = tcx6", "y = tcx6", "y = tcx60", "y = tcx6", "y = tcx69" }, formed);
    }
}
