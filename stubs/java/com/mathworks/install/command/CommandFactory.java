package com.mathworks.install.command;

// Stand-in for the installer framework's command factory (the framework can't be had). The
// Windows operations (system PATH, .NET assemblies, DLL registration) are done plainly: each
// command writes what it does as lines of the journal file install_journal.txt in the install
// folder, and undo takes its lines out again.

import com.mathworks.install.InstallFlowControlHandler;
import com.mathworks.install.LoggingCommandErrorHandler;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class CommandFactory {

    public static final String JOURNAL = "install_journal.txt";

    public Command createInsertPathIntoSystemPathCommand(final String path, final String qualifier) {
        return new JournalCommand("system path insert: " + path + (qualifier.isEmpty() ? "" : " " + qualifier));
    }

    public Command createInstallAssemblyFilesCommand(final String folder, final String[] files) {
        return eachFile("assembly install: ", folder, files);
    }

    public Command createRegisterAssemblyFolderCommand(final String name, final String folder) {
        return new JournalCommand("assembly folder register: " + name + " = " + folder);
    }

    public Command createRegisterDllsCommand(final String folder, final String[] dlls) {
        return eachFile("dll register: ", folder, dlls);
    }

    /** One journal line "<label><folder><file>" for each file. */
    private static Command eachFile(final String label, final String folder, final String[] files) {
        final String[] lines = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            lines[i] = label + folder + files[i];
        }
        return new JournalCommand(lines);
    }

    /**
     * Runs the commands in order under one command; a failing one goes to the handler with the
     * warning text and the rest still run.
     */
    public Command createAssemblyFrameworkCommand(final String warning, final LoggingCommandErrorHandler errorHandler,
                                                  final Command... commands) {
        final JournalCommand frameworkLine = new JournalCommand("assembly framework: " + warning);
        return new Command() {
            @Override
            public void execute(final String sourcePath, final File installFolder, final InstallFlowControlHandler handler)
                    throws IOException, InterruptedException {
                frameworkLine.execute(sourcePath, installFolder, handler);
                for (Command command : commands) {
                    try {
                        command.execute(sourcePath, installFolder, handler);
                    } catch (IOException e) {
                        errorHandler.commandFailed(command, e, warning);
                    }
                }
            }

            @Override
            public void undo(final String sourcePath, final File installFolder, final InstallFlowControlHandler handler)
                    throws IOException, InterruptedException {
                for (int i = commands.length - 1; i >= 0; i--) {
                    commands[i].undo(sourcePath, installFolder, handler);
                }
                frameworkLine.undo(sourcePath, installFolder, handler);
            }
        };
    }

    private static final class JournalCommand implements Command {

        private final String[] lines;

        JournalCommand(final String... lines) {
            this.lines = lines;
        }

        @Override
        public void execute(final String sourcePath, final File installFolder, final InstallFlowControlHandler handler)
                throws IOException {
            final List<String> journal = read(installFolder);
            for (String line : lines) {
                journal.add(line);
            }
            FileUtils.writeLines(new File(installFolder, JOURNAL), StandardCharsets.UTF_8.name(), journal);
        }

        @Override
        public void undo(final String sourcePath, final File installFolder, final InstallFlowControlHandler handler)
                throws IOException {
            final List<String> journal = read(installFolder);
            for (String line : lines) {
                final int at = journal.lastIndexOf(line);
                if (at >= 0) {
                    journal.remove(at);
                }
            }
            FileUtils.writeLines(new File(installFolder, JOURNAL), StandardCharsets.UTF_8.name(), journal);
        }

        private static List<String> read(final File installFolder) throws IOException {
            final File journal = new File(installFolder, JOURNAL);
            return journal.isFile() ? FileUtils.readLines(journal, StandardCharsets.UTF_8) : new ArrayList<>();
        }
    }
}
