package com.mathworks.wizard;

// Stand-in for the installer framework's wizard (the framework can't be had): what
// AbstractLauncher runs; the installer modules bind it to the console install run.

import java.util.List;

public interface Wizard {
    ExitStatus run(List<String> arguments);
}
