package com.mathworks.instutil.licensefiles;

// Stand-in for the installer framework's licence file location (the framework can't be had).

public class LicenseFileLocation {

    private final String licenseLocation;
    private final String licenseName;

    LicenseFileLocation(final String licenseLocation, final String licenseName) {
        this.licenseLocation = licenseLocation;
        this.licenseName = licenseName;
    }

    public String getLicenseLocation() {
        return licenseLocation;
    }

    public String getLicenseName() {
        return licenseName;
    }
}
