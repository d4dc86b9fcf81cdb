package com.mathworks.wizard;

// Stand-in for the installer framework's launcher base (the framework can't be had): a plain
// console run, no GUI. It adds the launcher's own arguments, builds one injector from the
// launcher's modules and the modules passed in, and runs the bound Wizard once.

import com.google.inject.Guice;
import com.google.inject.Module;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public abstract class AbstractLauncher {

    private int exitCode = ExitStatus.FAILED.getExitCode();

    public final void launchStandalone(final String[] args, final Module[] modules) {
        final List<String> arguments = new ArrayList<>(Arrays.asList(args));
        addAdditionalArguments(arguments);
        final List<Module> allModules = new ArrayList<>(Arrays.asList(getModules()));
        allModules.addAll(Arrays.asList(modules));
        exitCode = Guice.createInjector(allModules).getInstance(Wizard.class).run(arguments).getExitCode();
    }

    /**
     * The console run ends inside launchStandalone, so this returns its outcome at once.
     */
    public int waitForExitCode() {
        return exitCode;
    }

    protected abstract void addAdditionalArguments(Collection<String> launchArguments);

    protected abstract Module[] getModules();
}
