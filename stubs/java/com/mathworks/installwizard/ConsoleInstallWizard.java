package com.mathworks.installwizard;

// Stand-in for the installer framework's install wizard (the framework can't be had): a plain
// console run of the steps that reach the installer's configuration. Arguments are "-<key>
// <value>" pairs (PropertyKey); the products and the usage value, which the real installer reads
// from its archive, come from -products and -usage. The default folder goes under the system
// property installer.root (by default /usr/local, on Windows %ProgramFiles%).

import com.google.inject.Inject;
import com.mathworks.install.AvailableProduct;
import com.mathworks.install.InstallFlowControlHandler;
import com.mathworks.install.InstallOption;
import com.mathworks.install.Installer;
import com.mathworks.install.InstallerRequirements;
import com.mathworks.install.ValidatedFik;
import com.mathworks.install.command.Command;
import com.mathworks.install.command.CommandFactory;
import com.mathworks.install.exception.InstallerRequirementNotSatisfiedException;
import com.mathworks.install.service.ServiceFactory;
import com.mathworks.installwizard.model.ActivationCommandLineArgument;
import com.mathworks.instutil.IO;
import com.mathworks.instutil.Platform;
import com.mathworks.instutil.Registry;
import com.mathworks.net.hyperlink.HyperlinkProvider;
import com.mathworks.wizard.ExitStatus;
import com.mathworks.wizard.PropertyKey;
import com.mathworks.wizard.ResourceRetrieverImpl;
import com.mathworks.wizard.Wizard;
import com.mathworks.wizard.model.ConnectionMode;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

final class ConsoleInstallWizard implements Wizard {

    // The stand-in has no archive to take a build time from.
    private static final long BUILD_TIME_STAMP = 0L;

    private final AbstractMathworksInstallConfiguration configuration;
    private final ValidatedFik fik;
    private final Platform platform;
    private final Registry registry;
    private final Installer installer;
    private final CommandFactory commandFactory;
    private final ServiceFactory serviceFactory;
    private final IO io;

    @Inject
    ConsoleInstallWizard(final AbstractMathworksInstallConfiguration configuration, final ValidatedFik fik,
                         final Platform platform, final Registry registry, final Installer installer,
                         final CommandFactory commandFactory, final ServiceFactory serviceFactory, final IO io) {
        this.configuration = configuration;
        this.fik = fik;
        this.platform = platform;
        this.registry = registry;
        this.installer = installer;
        this.commandFactory = commandFactory;
        this.serviceFactory = serviceFactory;
        this.io = io;
    }

    @Override
    public ExitStatus run(final List<String> arguments) {
        final PrintStream out = System.out;
        final Properties props = new Properties();
        for (int i = 0; i < arguments.size(); i++) {
            if (arguments.get(i).startsWith("-") && i + 1 < arguments.size()) {
                props.setProperty(arguments.get(i).substring(1), arguments.get(++i));
            } else {
                out.println("Ignored argument: " + arguments.get(i));
            }
        }
        final String mode = props.getProperty(PropertyKey.CONNECTION_MODE.get());
        out.println("Connection mode: " + mode);
        if (!ConnectionMode.OFFLINE_ONLY.toString().equals(mode)) {
            out.println("This installer can't go online: only " + ConnectionMode.OFFLINE_ONLY + " runs.");
            return ExitStatus.FAILED;
        }
        ResourceRetrieverImpl.useForFramework(configuration.getAdditionalBaseNames());
        final String usage = props.getProperty(PropertyKey.USAGE.get(), configuration.getUsageId());
        if (!configuration.isSupported(usage)) {
            out.println("This installer does not support the usage " + usage + ".");
            return ExitStatus.FAILED;
        }
        out.println("Installer: " + configuration.getUsageString());
        if (configuration.requiresLicenseAgreement()) {
            try (InputStream text = configuration.getClass().getClassLoader()
                    .getResourceAsStream(configuration.getLicenseAgreementPath())) {
                if (text == null) {
                    out.println("No licence agreement at " + configuration.getLicenseAgreementPath() + ".");
                    return ExitStatus.FAILED;
                }
                out.println("Licence agreement:");
                out.println(IOUtils.toString(text, StandardCharsets.UTF_8));
            } catch (IOException e) {
                out.println("The licence agreement can't be read: " + e.getMessage());
                return ExitStatus.FAILED;
            }
            if (!"yes".equalsIgnoreCase(props.getProperty(PropertyKey.AGREE_TO_LICENSE.get()))) {
                out.println("The licence agreement was not accepted (-" + PropertyKey.AGREE_TO_LICENSE.get()
                        + " yes); nothing was installed.");
                return ExitStatus.FAILED;
            }
        }

        final List<AvailableProduct> allowed = new ArrayList<>();
        for (String number : props.getProperty(PropertyKey.PRODUCTS.get(), "").split(",")) {
            if (!number.trim().isEmpty()) {
                final AvailableProduct product = new AvailableProduct(Integer.parseInt(number.trim()));
                if (fik.canInstall(product, BUILD_TIME_STAMP)) {
                    allowed.add(product);
                } else {
                    out.println("The installation key does not allow " + product + ".");
                }
            }
        }
        final AvailableProduct[] products = allowed.toArray(new AvailableProduct[0]);
        installer.setSelectedProducts(products);

        String folder = System.getProperty("installer.root", platform.isWindows() ? System.getenv("ProgramFiles")
                : "/usr/local") + File.separator + configuration.getDefaultInstallationDirectory(platform);
        if (!configuration.alwaysUseDefaultInstallFolderModel()
                && configuration.isApplicationLocationStoredInRegistry(registry)) {
            folder = configuration.getApplicationLocation(registry);
        }
        final String destination = props.getProperty(PropertyKey.DESTINATION_FOLDER.get());
        if (destination != null) {
            if (configuration.canChangeFolder(platform, registry, installer)) {
                folder = destination;
            } else {
                out.println("The installation folder can't be changed here; -"
                        + PropertyKey.DESTINATION_FOLDER.get() + " is ignored.");
            }
        }
        final String installationPath = configuration.getInstallationPath(folder);
        out.println("Installation folder: " + installationPath);
        if (products.length == 0) {
            out.println("No product can be installed with this installation key; nothing was installed.");
            return ExitStatus.FAILED;
        }

        try {
            configuration.checkAdditionalInstallerRequirements(new InstallerRequirements());
        } catch (InstallerRequirementNotSatisfiedException e) {
            out.println("Requirement not met: " + e.getMessage());
            return ExitStatus.FAILED;
        }
        final File installFolder = new File(installationPath);
        final String sourcePath = System.getProperty("user.dir");
        final InstallFlowControlHandler handler = new InstallFlowControlHandler() {
        };
        try {
            runAll(configuration.getPreInstallCommands(installationPath, products, commandFactory, serviceFactory),
                    sourcePath, installFolder, handler);
            io.mkdirs(installationPath);
            installer.recordInstalled(installFolder, products);
            out.println("Installed: " + Arrays.toString(products));
            runAll(configuration.getAdditionalPostInstallCommands(installationPath, products, commandFactory,
                    serviceFactory, io, props), sourcePath, installFolder, handler);
            configuration.registerApplicationLocation(registry, installationPath);
            final String entry = "uninstall/" + configuration.getUninstallProgramsEntryName() + "/";
            registry.setValue(entry + "DisplayVersion", configuration.getUninstallProgramsEntryVersion());
            registry.setValue(entry + "DisplayName", configuration.getUninstallProgramsEntryDisplayName());
            registry.setValue(entry + "InstallLocation", installationPath);
            out.println("Uninstall entry: " + configuration.getUninstallProgramsEntryName() + ", "
                    + configuration.getUninstallProgramsEntryVersion() + ", "
                    + configuration.getUninstallProgramsEntryDisplayName());
        } catch (IOException | InterruptedException e) {
            out.println("The installation failed: " + e);
            return ExitStatus.FAILED;
        }

        final String[] baseNames = configuration.getAdditionalBaseNames();
        for (String note : configuration.getSetupNotes(installFolder, products, new InstallOption[0],
                new HyperlinkProvider() {
                }, baseNames.length > 0 ? baseNames[0] : null)) {
            out.println(note);
        }

        if (fik.canActivate() && configuration.canActivate(usage)) {
            final Properties activation = new Properties();
            activation.setProperty(ActivationCommandLineArgument.ROOT.get(), installationPath);
            try {
                configuration.activateInstallation(activation);
                out.println("Activated.");
            } catch (RuntimeException e) {
                out.println("Activation refused: " + e.getMessage());
            }
        } else {
            out.println("Activation is not offered for the usage " + usage + ".");
        }
        return ExitStatus.SUCCESS;
    }

    private static void runAll(final Command[] commands, final String sourcePath, final File installFolder,
                               final InstallFlowControlHandler handler) throws IOException, InterruptedException {
        for (Command command : commands) {
            command.execute(sourcePath, installFolder, handler);
        }
    }
}
