package com.mathworks.install.command;

// Stand-in for the installer framework's command (the framework can't be had).

import com.mathworks.install.InstallFlowControlHandler;

import java.io.File;
import java.io.IOException;

public interface Command {

    void execute(String sourcePath, File installFolder, InstallFlowControlHandler handler)
            throws IOException, InterruptedException;

    void undo(String sourcePath, File installFolder, InstallFlowControlHandler handler)
            throws IOException, InterruptedException;
}
