/*
 * Tracks whether history storage is active and whether it is unlimited, caching both flags and
 * recomputing them from the gateway license manager. The constructor computes the first values.
 * startup subscribes the instance to platform and module license-change events, and each event
 * recomputes the flags through refreshState. shutdown removes the same two subscriptions. The
 * instance getters return the cached flags, while the static overloads query the license manager
 * on every call.
 */
package com.garvozo.historian.gateway.license;

import com.garvozo.ignition.common.licensing.LicenseDetails;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.gateway.licensing.LicenseManager;
import com.garvozo.ignition.gateway.licensing.LicenseStateUpdateEvent;
import com.garvozo.ignition.gateway.licensing.LicenseStateUpdateListener;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.Optional;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class EdgeHistoryLicense implements LicenseStateUpdateListener {
    /**
     * The constructor overwrites this value at once. It only decides whether the first refresh
     * logs a change: if that refresh computes false, a disabled message is logged.
     */
    private boolean curState = true;
    private boolean isUnlimited = false;
    private GatewayContext context;

    /**
     * Instances are built through create, and the state is computed before anything can read it.
     */
    private EdgeHistoryLicense(GatewayContext context) {
        this.context = context;
        refreshState();
    }

    public static EdgeHistoryLicense create(GatewayContext context) {
        return new EdgeHistoryLicense(context);
    }

    /**
     * If the gateway has no license manager, nothing is registered and the flags keep their
     * constructor values.
     */
    public void startup() {
        LicenseManager licenseManager = context.getLicenseManager();
        if (licenseManager != null) {
            licenseManager.addPlatformLicenseStateUpdateListener(this);
            // The module id here must match the one in shutdown, or the listener stays registered.
            licenseManager.addLicenseStateUpdateListener("com.garvozo.historian", this);
        }

    }

    public void shutdown() {
        LicenseManager licenseManager = context.getLicenseManager();
        if (licenseManager != null) {
            licenseManager.removePlatformLicenseStateUpdateListener(this);
            licenseManager.removeLicenseStateUpdateListener("com.garvozo.historian", this);
        }
    }

    public boolean isActive() {
        return this.curState;
    }

    public boolean isUnlimited() {
        return this.isUnlimited;
    }

    public void licenseStateUpdated(LicenseStateUpdateEvent e) {
        this.refreshState();
    }

    protected void refreshState() {
        boolean prev = this.curState;
        // These call the static overloads that take a context, not the no-argument getters, so
        // each refresh reads live license data.
        this.curState = isActive(context);
        this.isUnlimited = isUnlimited(context);
        // Only a change in the active flag is logged; a change in the unlimited flag alone is
        // silent.
        if (prev != this.curState) {
            Logger log = LogManager.getLogger(this.getClass());
            if (this.curState) {
                log.debug("History storage is now enabled.");
            } else {
                log.debug("History storage is now disabled.");
            }
        }
    }
    public static boolean isActive(GatewayContext context) {
        // Active if the gateway is activated or the module trial has not expired. For example, an
        // unactivated gateway with a running trial gives true.
        return context.getLicenseManager().isActivated() || !context.getLicenseManager().getLicenseState("com.garvozo.historian").isTrialExpired();
    }

    public static boolean isUnlimited(GatewayContext context) {
        // On Edge this is always false. Elsewhere it is true if a module license exists or
        // platform demo time remaining is above zero.
        if (!PlatformEdition.isEdge()) {
            Optional<LicenseDetails> thLic = context.getLicenseManager().getModuleLicense("com.garvozo.historian");
            return thLic.isPresent() || context.getLicenseManager().getDemoTimeRemaining() > 0;
        } else {
            return false;
        }
    }
}
