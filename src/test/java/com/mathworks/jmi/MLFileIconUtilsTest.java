/*
 * Checks that MLFileIconUtils maps each file kind to its expected shared icon by creating empty
 * files with given extensions in a temporary folder and comparing by identity. Some extensions
 * share an icon: rpt with m, and tlc with mdl.
 */
package com.mathworks.jmi;

import static org.junit.Assert.assertSame;

import com.mathworks.common.icons.FileTypeIcon;
import com.mathworks.common.icons.FolderIcon;
import com.mathworks.enginestandin.Engine;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** One icon per file kind and a folder icon, for files and a folder made here (X platform). */
public class MLFileIconUtilsTest {

    @Rule
    public TemporaryFolder fTmp = new TemporaryFolder();

    /**
     * assertSame requires the very icon instance held by the enum constant, not an equal copy; the
     * file name doubles as the failure message.
     */
    private void assertIcon(FileTypeIcon expected, String name) throws Exception {
        assertSame(name, expected.getIcon(), MLFileIconUtils.getFileIcon(fTmp.newFile(name), false));
    }

    @Test
    public void iconPerFileKind() throws Exception {
        Engine.start();
        // A folder gets the closed folder icon even when its name ends in .m.
        assertSame(FolderIcon.CLOSED.getIcon(), MLFileIconUtils.getFileIcon(fTmp.newFolder("dir.m"), true));
        assertIcon(FileTypeIcon.M, "a.m");
        assertIcon(FileTypeIcon.M, "a.rpt");
        assertIcon(FileTypeIcon.MAT, "a.mat");
        assertIcon(FileTypeIcon.P, "a.p");
        assertIcon(FileTypeIcon.MDL, "a.mdl");
        assertIcon(FileTypeIcon.MDL, "a.tlc");
        assertIcon(FileTypeIcon.FIG, "a.fig");
        assertIcon(FileTypeIcon.GENERIC, "a.mexw64");
        assertIcon(FileTypeIcon.HTML, "a.htm");
        assertIcon(FileTypeIcon.PDF, "a.pdf");
        assertIcon(FileTypeIcon.DATA, "a.png");
        assertIcon(FileTypeIcon.DOCUMENT, "a.txt");
    }
}
