/*
 * Tests the file-kind checks, H1 lines and descriptions of MLFileUtils against files written into
 * a temporary folder. The engine is started once for the class. Support supplies the host's MEX
 * extension and architecture, so the native-MEX checks adapt to the machine running them.
 */
package com.mathworks.jmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mathworks.enginestandin.Engine;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** File kinds and descriptions of files made here, with the engine stand-in giving the platform. */
public class MLFileUtilsTest {

    @Rule
    public TemporaryFolder fTmp = new TemporaryFolder();

    @BeforeClass
    public static void startEngine() {
        Engine.start();
    }

    private File write(String name, String text) throws Exception {
        File f = new File(fTmp.getRoot(), name);
        // Parent folders are created so that names such as tool/f.m can be written directly.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    @Test
    public void fileKinds() {
        // The host's own MEX extension; a foreign one such as .mexw64 is still a MEX file but
        // neither native nor runnable here.
        String mex = Support.mexExtension();
        assertTrue(MLFileUtils.isMFile("a.m"));
        assertTrue(MLFileUtils.isMatFile("A.MAT"));
        assertTrue(MLFileUtils.isPFile("a.P"));
        // Without a dot, "ap" is not taken as a P-file.
        assertFalse(MLFileUtils.isPFile("ap"));
        assertTrue(MLFileUtils.isMdlFile("a.mdl") && MLFileUtils.isFigFile("a.fig") && MLFileUtils.isReportGenFile("a.rpt"));
        assertTrue(MLFileUtils.isRealtimeMatlabFile("a.tlc") && MLFileUtils.isRealtimeMatlabFile("a.TMF"));
        assertTrue(MLFileUtils.isMatlabProjectFile("a.mlprj"));
        assertTrue(MLFileUtils.isMexFile("a.mexw64"));
        assertFalse(MLFileUtils.isNativeMexFile("a.mexw64"));
        assertTrue(MLFileUtils.isNativeMexFile("a" + mex));
        assertTrue(MLFileUtils.isMatlabRunnableFile("a" + mex));
        assertFalse(MLFileUtils.isMatlabRunnableFile("a.mexw64"));
        // The architecture is read from the extension, and a name that is not a MEX file gives an
        // empty string.
        assertEquals("win64", MLFileUtils.getMexArch("a.mexw64"));
        assertEquals(Support.arch(), MLFileUtils.getMexArch("a" + mex));
        assertEquals("", MLFileUtils.getMexArch("a.c"));

        // Only a P extension is swapped, case-insensitively, so f.P becomes f.m; other files come
        // back unchanged and null is refused.
        assertEquals("dir/f.m", MLFileUtils.mapPFileToMFile("dir/f.P"));
        assertEquals("dir/f.c", MLFileUtils.mapPFileToMFile("dir/f.c"));
        try {
            MLFileUtils.mapPFileToMFile(null);
            fail("null accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void h1LinesAndDescriptions() throws Exception {
        // The H1 line is expected to be the first comment after the function line, past blank
        // lines, with percent signs and surrounding spaces stripped, so "  %% Foo bar  " gives
        // "Foo bar".
        File m = write("tool/f.m", "function f\n\n  %% Foo bar  \n% second\nx = 1;\n");
        assertEquals("Foo bar", MLFileUtils.getH1Line(m));
        // No comment, a non-M file and a missing file each give an empty string.
        assertEquals("", MLFileUtils.getH1Line(write("g.m", "x = 1;\n")));
        assertEquals("", MLFileUtils.getH1Line(write("f.txt", "% not code\n")));
        assertEquals("", MLFileUtils.getH1Line(new File(fTmp.getRoot(), "missing.m")));
        // A folder is described by its Contents.m; Contents.m itself by the bundle's text.
        File contents = write("tool/Contents.m", "% Tool box\n");
        assertEquals("Tool box", MLFileUtils.getH1Line(contents.getParentFile()));
        assertEquals("Folder contents", MLFileUtils.getH1Line(contents));

        // The description collects the comment lines that follow the first code line, up to the
        // next code line: %A and %% B give "A\nB\n", while % C after y is left out.
        assertEquals("A\nB\n", MLFileUtils.getMDesc(write("d.m", "x\n%A\n%% B\ny\n% C\n")));
    }

    @Test
    public void modelDescriptions() throws Exception {
        String head = "Model {\n  Name \"m\"\n  Version 7.5\n";
        // The quoted Description holds escaped quotes and a \n and continues on a second quoted
        // line. Without the flag only the text before the \n comes back; with it, both parts are
        // joined.
        File mdl = write("m.mdl", head + "  Description \"Hi \\\"there\\\"\\nmore\"\n    \" and more\"\n  System {\n");
        assertEquals("Hi \"there\"", MLFileUtils.getMdlDesc(mdl.getPath(), false));
        assertEquals("Hi \"there\"\nmore and more", MLFileUtils.getMdlDesc(mdl.getPath(), true));
        File flat = write("n.mdl", head + "Description \"One line\"\n");
        assertEquals("One line", MLFileUtils.getMdlDesc(flat.getPath(), false));
        File old = write("o.mdl", "Model {\n  Version 3.0\n  Description \"x\"\n");
        // A Version of 3.0 is reported as an old format instead of being parsed.
        assertEquals("Model in an old format", MLFileUtils.getMdlDesc(old.getPath(), false));
        // A Description inside System does not belong to the model, so the result is empty.
        File none = write("s.mdl", head + "  System {\n  Description \"inner\"\n");
        assertEquals("", MLFileUtils.getMdlDesc(none.getPath(), true));
        assertEquals("", MLFileUtils.getMdlDesc(new File(fTmp.getRoot(), "missing.mdl").getPath(), false));
    }

    @Test
    public void nonLockingInputStreamReadsTheFile() throws Exception {
        // The caller must close the stream, as done in finally.
        InputStream in = MLFileUtils.getNonLockingInputStream(write("data.bin", "abc"));
        try {
            assertEquals("abc", new String(in.readAllBytes(), "UTF-8"));
        } finally {
            in.close();
        }
        try {
            // A missing file raises FileNotFoundException instead of yielding an empty stream.
            MLFileUtils.getNonLockingInputStream(new File(fTmp.getRoot(), "missing.bin"));
            fail("opened a missing file");
        } catch (FileNotFoundException expected) {
        }
    }
}
