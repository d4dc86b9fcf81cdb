package com.mathworks.installwizard.model;

// Stand-in for the installer framework's wizard model module (the framework can't be had): the
// console run keeps its model (the parsed arguments) in ConsoleInstallWizard, so it binds nothing.

import com.google.inject.AbstractModule;

public class ModelModule extends AbstractModule {
}
