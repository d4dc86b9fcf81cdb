package com.mathworks.instutil.licensefiles;

// Stand-in for the installer framework's licence file locations (the framework can't be had):
// the machine licence file is <root>/licenses/license_<name>_<release>.lic.

import java.io.File;

public class LicenseLocationFactoryImpl {

    public LicenseFileLocation getMachineLicenseLocation(final String root, final String release, final String name) {
        return new LicenseFileLocation(new File(root, "licenses").getPath(), "license_" + name + "_" + release + ".lic");
    }
}
