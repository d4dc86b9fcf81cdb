package com.mathworks.studentinstaller;

import com.mathworks.install.InstallFlowControlHandler;
import com.mathworks.install.Product;
import com.mathworks.install.command.Command;
import com.mathworks.instutil.IO;
import com.mathworks.instutil.IOObserver;
import com.mathworks.instutil.InstutilResourceKeys;
import com.mathworks.instutil.licensefiles.LicenseFileLocation;
import com.mathworks.instutil.licensefiles.LicenseLocationFactoryImpl;

import java.io.File;
import java.io.IOException;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Command which appends the student license strings of the selected products to the machine
 * license file.
 */
public final class StudentAddOnLicenseCommand implements Command {
    private final IO io;
    private final Product[] products;
    public StudentAddOnLicenseCommand(final IO io, final Product[] products) {
        this.io = io;
        // Cloned so that later changes to the caller's array do not alter which products get
        // licensed.
        this.products = products.clone();
    }

    /**
     * Looks up each product's license string in the generated properties bundle and appends it
     * to the machine license file. Products without an entry are skipped.
     *
     * @param sourcePath    Source path of the install
     * @param installFolder where the command's output is installed
     * @param handler       Flow control as requested by the user
     * @throws IOException thrown on IO failure.
     * @throws InterruptedException thrown on Interruption failure
     */
    public void execute(final String sourcePath, final File installFolder,
                        final InstallFlowControlHandler handler) throws IOException, InterruptedException {
        // Keyed by product number as a decimal string; a product with no entry throws
        // MissingResourceException and is skipped below.
        final ResourceBundle prop = ResourceBundle.getBundle("com.mathworks.studentinstaller.resources.RES_generated_props");
        final File licensesDir = new File(installFolder, "licenses");
        // Uses the release string and the "student" name to locate the machine license file inside
        // the install folder.
        final LicenseFileLocation licenseLocation = new LicenseLocationFactoryImpl()
            .getMachineLicenseLocation(installFolder.getAbsolutePath(),
                InstutilResourceKeys.RELEASE.getString(), "student");
        final File productLicenseFile =
            new File(licenseLocation.getLicenseLocation(), licenseLocation.getLicenseName());
        final String separator = System.getProperty("line.separator");
        // Creates the licenses folder before any append, so the first write has a directory to go
        // into.
        this.io.mkdirs(licensesDir.getAbsolutePath());
        for (Product p : products) {
            try {
                final String tempString =
                    prop.getString(Integer.toString(p.getProductNumber()));
                // Reads the whole file on every product so each appended string starts on its own
                // line, even when a previous entry lacked a trailing separator.
                if (this.io.isFile(productLicenseFile) && !this.io.readFileToString(productLicenseFile)
                    .endsWith(separator)) {
                    // 438 is octal 0666 file permissions; true means append rather than overwrite.
                    this.io.writeStringToFile(separator, productLicenseFile, 0L, 438, true, new IOObserver[0]); // append
                }
                // Nothing here adds a separator after the string, so the next iteration's check
                // supplies it.
                this.io.writeStringToFile(tempString, productLicenseFile, 0L, 438, true, new IOObserver[0]); // append
            } catch (MissingResourceException ignored) {

            }
        }
    }

    /**
     * Does nothing; the appended license strings are left in place.
     * @param sourcePath  sourcePath Source path of the install
     * @param installFolder where the command's output was installed
     * @param handler       Flow control as requested by the user
     * @throws IOException thrown on IO failure.
     * @throws InterruptedException thrown on Interruption failure
     */
    @Override
    public void undo(final String sourcePath, final File installFolder,
                     final InstallFlowControlHandler handler) throws IOException, InterruptedException {
    }
}
