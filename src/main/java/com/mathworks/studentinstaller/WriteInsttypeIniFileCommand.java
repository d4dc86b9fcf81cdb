/*
 * Writes the one-line install type marker atype=student to bin/insttype.ini under the install
 * folder, and deletes that file on undo. Both steps take the path from the same helper, so undo
 * removes exactly the file that execute wrote.
 */
package com.mathworks.studentinstaller;

import com.mathworks.install.InstallFlowControlHandler;
import com.mathworks.install.command.Command;
import com.mathworks.instutil.IO;
import com.mathworks.instutil.IOObserver;

import java.io.File;
import java.io.IOException;

/**
 * Command that writes the insttype.ini file to the bin folder of the installed products.
 */
final class WriteInsttypeIniFileCommand implements Command {
    private final IO io;

    WriteInsttypeIniFileCommand(final IO io) {
        this.io = io;
    }

    @Override
    public void execute(final String sourcePath, final File installFolder,
                        final InstallFlowControlHandler handler) throws IOException, InterruptedException {
        // The append flag is false, so any existing file is replaced, not added to.
        this.io.writeStringToFile("atype=student\n", getInsttypeIniFile(installFolder), 0L, 438,
            false, new IOObserver[0]);
    }

    /**
     * The file lies in bin under the given install folder.
     */
    private static File getInsttypeIniFile(final File installFolder) {
        final File binFolder = new File(installFolder, "bin");
        return new File(binFolder, "insttype.ini");
    }

    @Override
    public void undo(final String sourcePath, final File installFolder,
                     final InstallFlowControlHandler handler) throws IOException, InterruptedException {
        this.io.deleteFile(getInsttypeIniFile(installFolder));
    }
}
