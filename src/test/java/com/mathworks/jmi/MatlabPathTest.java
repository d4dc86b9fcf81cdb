/*
 * Tests how MatlabPath mirrors the engine's current folder and search path, and the eval text its
 * change commands send. A class-wide listener pushes each action command into sEvents, and setup
 * waits until the mirror matches the engine. Because the mirror updates asynchronously, tests poll
 * with await (up to 200 checks 50 ms apart) and awaitEvent. Outgoing commands are checked with
 * sent, which scans Engine.requests for a message whose string matches. Tests that change the
 * folder return to the starting one, since this state is shared across the class.
 */
package com.mathworks.jmi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mathworks.enginestandin.Engine;
import com.mathworks.enginestandin.EngineFunctions;
import com.mathworks.services.message.MWMessage;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The search path and current folder mirror and the path commands, through the engine stand-in. */
public class MatlabPathTest {

    private static final String SEP = File.pathSeparator;
    /**
     * Filled by the listener and drained by awaitEvent on the test thread; the blocking queue
     * makes that hand-over thread-safe.
     */
    private static final LinkedBlockingQueue<String> sEvents = new LinkedBlockingQueue<String>();

    @Rule
    public TemporaryFolder fTmp = new TemporaryFolder();

    @BeforeClass
    public static void startEngine() throws Exception {
        Engine.start();
        MatlabPath.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                sEvents.add(e.getActionCommand());
            }
        });
        // The engine acknowledges the interests registered at class load; the folder and the path
        // are then asked for and kept here.
        final String path = EngineFunctions.searchPath();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return MatlabPath.getCWD().equals(EngineFunctions.currentFolder().getPath())
                    && Arrays.equals(new String[] { path }, MatlabPath.getPath());
            }
        });
    }

    static void await(Callable<Boolean> c) throws Exception {
        // About ten seconds in all; the check runs once more after the loop, so a success on the
        // last wait still passes.
        for (int i = 0; i < 200 && !c.call(); i++)
            Thread.sleep(50);
        assertTrue("timed out", c.call());
    }

    static void awaitEvent(String kind) throws InterruptedException {
        String e;
        do {
            // Skips unrelated events, and fails if ten seconds pass with no event at all.
            e = sEvents.poll(10, TimeUnit.SECONDS);
            if (e == null)
                fail("no " + kind);
        } while (!e.equals(kind));
    }

    /** Waits until the engine got a request (eval text or function name) s. */
    static MWMessage sent(final String s) throws Exception {
        final MWMessage[] found = new MWMessage[1];
        await(new Callable<Boolean>() {
            public Boolean call() {
                // Scans every request made so far, so a matching request sent earlier in the run
                // also counts.
                for (MWMessage m : Engine.requests())
                    if (s.equals(m.get("string")))
                        found[0] = m;
                return found[0] != null;
            }
        });
        return found[0];
    }

    @Test
    public void folderAndPathFollowTheEngineEvents() throws Exception {
        final File dir = fTmp.newFolder("work").getCanonicalFile();
        final String start = EngineFunctions.currentFolder().getPath();
        sEvents.clear();
        // The cd runs on the engine thread, as a typed command would, and the mirror learns of it
        // only through the change event.
        Engine.callOnEngineThread(new Callable<Object>() {
            public Object call() throws Exception {
                return EngineFunctions.call("cd", new Object[] { dir.getPath() }, 0);
            }
        });
        await(() -> dir.getPath().equals(MatlabPath.getCWD()));
        awaitEvent(MatlabPath.CWD_EVENT);
        assertEquals(dir, MatlabPath.getCurrentDirectory());
        // The current folder is reported as the first search-path entry, ahead of the path itself.
        assertEquals(dir.getPath(), MatlabPath.getSearchPath()[0]);

        File abs = new File(fTmp.getRoot(), "lib");
        EngineFunctions.setSearchPath(abs.getPath() + SEP + "rel");
        await(() -> MatlabPath.getPath().length == 2);
        awaitEvent(MatlabPath.PATH_EVENT);
        // A relative entry is resolved against the current folder.
        assertArrayEquals(new String[] { abs.getPath(), new File(dir, "rel").getPath() }, MatlabPath.getPath());
        assertEquals(Arrays.asList(dir, abs, new File(dir, "rel")), MatlabPath.getSearchPathFiles());
        // The entry keeps "rel" as its display value while resolving against the current folder.
        assertEquals("rel", MatlabPath.getPathEntries().get(1).getDisplayValue());
        assertEquals(new File(dir, "rel"), MatlabPath.getSearchPathEntries().get(2).getCurrentlyResolvedPath());

        // Only the first non-empty initial path is taken.
        MatlabPath.setInitialPath("/other\n");
        assertEquals(abs.getPath(), MatlabPath.getPath()[0]);
        // back to the engine's folder before the temporary one goes away
        Engine.callOnEngineThread(() -> EngineFunctions.call("cd", new Object[] { start }, 0));
    }

    @Test
    public void pathEntryHelpers() {
        String s = File.separator;
        // Folders beginning with @ or +, and one named exactly private, are not valid entries,
        // while private2 is.
        assertTrue(MatlabPath.isValidPathEntry(new File(s + "src" + s + "lib")));
        assertFalse(MatlabPath.isValidPathEntry(new File(s + "src" + s + "@cls")));
        assertFalse(MatlabPath.isValidPathEntry(new File(s + "src" + s + "private")));
        assertTrue(MatlabPath.isValidPathEntry(new File(s + "src" + s + "private2")));
        assertFalse(MatlabPath.isValidPathEntry(new File(s + "src" + s + "+pk")));
        // A class folder inside a package folder counts as a package.
        assertTrue(MatlabPath.isPackage(new File(s + "src" + s + "+pk" + s + "@cls")));
        assertFalse(MatlabPath.isValidPathEntry((String) null));
        // The parent climbs past the private, package and class folders to the first valid entry,
        // here src.
        assertEquals(new File(s + "src"), MatlabPath.getValidPathEntryParent(new File(s + "src" + s + "+pk" + s + "private")));
        // Trimming keeps the path from the first package or class folder onward, or only the file
        // name when there is none.
        assertEquals("+pk" + s + "@cls" + s + "meth.m", MatlabPath.trimToMcosPath(s + "src" + s + "+pk" + s + "@cls" + s + "meth.m"));
        assertEquals("f.m", MatlabPath.trimToMcosPath(s + "src" + s + "f.m"));
        assertEquals("pk.cls.meth", MatlabPath.getQualifiedFunctionOrMethodName(new File(s + "src" + s + "+pk" + s + "@cls" + s + "meth.m")));
        // A method file named like its class, such as cls.m in @cls, gives the class name pk.cls.
        assertEquals("pk.cls", MatlabPath.getQualifiedFunctionOrMethodName(new File(s + "src" + s + "+pk" + s + "@cls" + s + "cls.m")));
    }

    @Test
    public void changeCommandsReachTheEngine() throws Exception {
        // "it's" tests quoting: each single quote is doubled inside the eval text.
        String[] ab = { "a", "it's" };
        MatlabPath.setCWD("/x/it's");
        sent("builtin('cd','/x/it''s');");
        MatlabPath.setPath(ab, null);
        // Entries are joined with the platform separator, each one followed by it.
        sent("builtin('matlabpath','a" + SEP + "it''s" + SEP + "');");
        MatlabPath.prepend(ab, null);
        // If addpath fails, prepend and append fall back to matlabpath.
        sent("try, addpath('a', 'it''s', '-begin');catch, matlabpath(['a" + SEP + "', 'it''s" + SEP + "', matlabpath]);end;");
        MatlabPath.append(ab, null);
        sent("try, addpath('a', 'it''s', '-end');catch, matlabpath([matlabpath '" + SEP + "a' '" + SEP + "it''s' '']);end;");
        MatlabPath.prependRecursively(ab, null);
        sent("addpath(genpath('a'), genpath('it''s'), '-begin');");
        MatlabPath.appendRecursively(ab, null);
        sent("addpath(genpath('a'), genpath('it''s'), '-end');");
        MatlabPath.remove(ab, null);
        sent("rmpath('a', 'it''s');");
        MatlabPath.clearFunction(new File("/x/f.m"));
        sent("clear('/x/f.m');");
    }

    @Test
    public void restoreDefaultPathReadsThePhlFiles() throws Exception {
        // Under the engine root: toolbox/local/path holds the phl files, naming folders of the root.
        File root = new File(Matlab.matlabRoot()).getAbsoluteFile();
        // The expected path lists toolbox/a before toolbox/b, after userpath, and leaves out the
        // blank line, the missing folder and the repeated toolbox/a.
        File pathDir = new File(root, "toolbox/local/path");
        new File(root, "toolbox/a").mkdirs();
        new File(root, "toolbox/b").mkdirs();
        pathDir.mkdirs();
        Files.write(new File(pathDir, "other.phl").toPath(), "toolbox/b\n".getBytes());
        Files.write(new File(pathDir, "matlab.phl").toPath(), "toolbox/a\n\ntoolbox/none\ntoolbox/a\n".getBytes());

        LinkedBlockingQueue<Integer> done = new LinkedBlockingQueue<Integer>();
        MatlabPath.restoreDefaultPath(new CompletionObserver() {
            public void completed(int status, Object result) {
                done.add(status);
            }
        });
        // Status 0 is expected within ten seconds.
        assertEquals(Integer.valueOf(0), done.poll(10, TimeUnit.SECONDS));
        sent("builtin('matlabpath',[userpath '" + new File(root, "toolbox/a") + SEP + new File(root, "toolbox/b") + SEP + "']);");
    }

    @Test
    public void saveAsAndLoadPath() throws Exception {
        File rc = new File(fTmp.getRoot(), "mypath.m");
        MatlabPath.saveAs(rc);
        // saveAs sends path2rc with the file's absolute path as its first argument.
        assertEquals(rc.getAbsolutePath(), ((Object[]) sent("path2rc").get("arguments"))[0]);
        // Waits until the file exists and holds the first search-path entry, quoted with a
        // trailing separator.
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return rc.exists() && new String(Files.readAllBytes(rc.toPath())).contains("'" + EngineFunctions.searchPath().split(SEP)[0] + SEP + "'");
            }
        });

        String cwd = MatlabPath.getCWD();
        // loadPath is expected to cd to the file's folder, run it by name without .m, and cd back
        // both on success and on error.
        MatlabPath.loadPath(rc, null);
        sent("try, builtin('cd','" + fTmp.getRoot() + "'), path(mypath), builtin('cd','" + cwd + "'); "
             + "catch,builtin('cd','" + cwd + "'); rethrow(lasterror), end");
        try {
            MatlabPath.loadPath(new File(fTmp.getRoot(), "none.m"), null);
            fail("loaded a missing file");
        } catch (FileNotFoundException expected) {
        }
    }
}
