// Stand-in for the host platform: a module's licence state; here always the trial.
package com.garvozo.ignition.common.licensing;

public record LicenseState(LicenseMode licenseMode, boolean trialExpired) {

    public LicenseMode getLicenseMode() {
        return licenseMode;
    }

    /**
     * The activated licence; none while on trial.
     */
    public LicenseDetails getModuleLicense() {
        return null;
    }

    public boolean isTrialExpired() {
        return trialExpired;
    }
}
