/*
 * Keeps one shared historian license level for the gateway and derives store and query permissions
 * from it. getOrCreate builds the single instance under a class lock and starts it. Starting
 * subscribes it to platform and module license events and computes the first level. Each event
 * recomputes the level with getCurrentLevel, then forwards the same event to listeners added
 * through addListener. The permission checks compare enum ordinals, so the declaration order of
 * LicenseLevel decides what each level allows.
 */
package com.garvozo.historian.gateway.license;

import com.garvozo.ignition.common.licensing.LicenseMode;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.licensing.LicenseManager;
import com.garvozo.ignition.gateway.licensing.LicenseStateUpdateEvent;
import com.garvozo.ignition.gateway.licensing.LicenseStateUpdateListener;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HistorianLicense implements LicenseStateUpdateListener {
    private static final LoggerEx log = LoggerEx.newBuilder().build(HistorianLicense.class);

    // Historian module edition constants
    private static final String MODULE_ID = "com.garvozo.historian";
    private static final String EDITION_STANDARD = "standard";
    private static final String EDITION_QUERY = "query";
    private static final String EDITION_ACCESS = "access";

    // Platform license flag constants
    private static final String PLATFORM_TAG_LICENSE = "tag_history_enabled";
    private static final String PLATFORM_ACCESS_LICENSE = "tag_history_access";
    private static final String PLATFORM_QUERY_LICENSE = "tag_history_query";

    /**
     * Once set, this instance is returned by every later getOrCreate, whatever context is passed.
     */
    private static HistorianLicense INSTANCE;

    /**
     * Iteration over this list must hold its own lock, which licenseStateUpdated does, because a
     * synchronized list only guards single calls.
     */
    private final List<LicenseStateUpdateListener> delegateListeners = Collections.synchronizedList(new ArrayList<>());
    private final GatewayContext context;

    /**
     * A placeholder until startup runs refreshState.
     */
    private LicenseLevel curState = LicenseLevel.Demo_Enabled;

    private HistorianLicense(GatewayContext context) {
        this.context = context;
    }

    /**
     * The class lock ensures that concurrent first calls build and start only one instance.
     */
    public static HistorianLicense getOrCreate(GatewayContext context) {
        synchronized (HistorianLicense.class) {
            if (INSTANCE == null) {
                INSTANCE = new HistorianLicense(context);
                INSTANCE.startup();
            }
            return INSTANCE;
        }
    }

    protected void startup() {
        context.getLicenseManager().addPlatformLicenseStateUpdateListener(this);
        context.getLicenseManager().addLicenseStateUpdateListener(MODULE_ID, this);
        refreshState();
    }

    public void shutdown() {
        if (context != null && context.getLicenseManager() != null) {
            context.getLicenseManager().removePlatformLicenseStateUpdateListener(this);
            context.getLicenseManager().removeLicenseStateUpdateListener(MODULE_ID, this);
        }
    }

    public void addListener(LicenseStateUpdateListener listener) {
        delegateListeners.add(listener);
    }

    public void removeListener(LicenseStateUpdateListener listener) {
        delegateListeners.remove(listener);
    }

    public boolean canStore() {
        // Allows API_Access, Full and Demo_Enabled. Query and Demo_Expired rank below API_Access
        // and cannot store.
        return (curState.ordinal() >= LicenseLevel.API_Access.ordinal());
    }

    public boolean canQuery() {
        // Every level except Demo_Expired can query.
        return (curState.ordinal() > LicenseLevel.Demo_Expired.ordinal());
    }

    public boolean isDemoExpired() {
        return LicenseLevel.Demo_Expired.equals(curState);
    }

    @Override
    public void licenseStateUpdated(LicenseStateUpdateEvent e) {
        // This logs the level from before the refresh.
        log.debugf("History license state updated. CurrentState=%s", curState);
        // The level is refreshed before forwarding, so delegates that call canStore or canQuery
        // see the new level.
        refreshState();
        synchronized (delegateListeners) {
            delegateListeners.forEach(listener -> listener.licenseStateUpdated(e));
        }
    }

    protected void refreshState() {
        LicenseLevel prev = this.curState;
        this.curState = getCurrentLevel(context);

        if (prev != this.curState) {
            // Enabled here means any level above Demo_Expired, including Query, even though
            // canStore rejects Query.
            if (this.curState.ordinal() > LicenseLevel.Demo_Expired.ordinal()) {
                log.debugf("History storage is now enabled, set to=%s.", this.curState);
            } else {
                log.debug("History storage is now disabled.");
            }
        }
    }

    public static LicenseLevel getCurrentLevel(GatewayContext context) {
        LicenseManager licenseManager = context.getLicenseManager();
        // The platform tag-history flag overrides everything else. A missing platform license
        // counts as false.
        boolean platformTagLicense = licenseManager.getPlatformLicense().map(l -> l.checkFlag(PLATFORM_TAG_LICENSE)).orElse(false);
        if (platformTagLicense) return LicenseLevel.Full;

        boolean platformAccess = licenseManager.getPlatformLicense().map(l -> l.checkFlag(PLATFORM_ACCESS_LICENSE)).orElse(false);
        boolean platformQuery = licenseManager.getPlatformLicense().map(l -> l.checkFlag(PLATFORM_QUERY_LICENSE)).orElse(false);

        LicenseState lic = licenseManager.getLicenseState(MODULE_ID);
        // With no module license state, the platform demo time alone decides between the two demo
        // levels.
        if (lic == null) {
            return licenseManager.getDemoTimeRemaining() > 0 ? LicenseLevel.Demo_Enabled : LicenseLevel.Demo_Expired;
        }

        String edition = (lic.getModuleLicense() == null) ? null : lic.getModuleLicense().getLicenseDetail("edition");
        if (lic.getLicenseMode() == LicenseMode.Activated) {
            // An activated module on Edge, Maker or Cloud, or with the standard edition, gets
            // Full. A null edition never matches equalsIgnoreCase and falls through.
            if (PlatformEdition.isEdge() || PlatformEdition.isMaker() || PlatformEdition.isCloud() || EDITION_STANDARD.equalsIgnoreCase(edition)) {
                return LicenseLevel.Full;
            } else if (EDITION_ACCESS.equalsIgnoreCase(edition) || platformAccess) {
                return LicenseLevel.API_Access;
            } else if (EDITION_QUERY.equalsIgnoreCase(edition)) {
                return LicenseLevel.Query;
            }

            // An activated license that matched no edition falls through to the trial check below.
            log.warnf("Unrecognized edition '%s' for Historian Core module license.", edition);
        }

        // Demo_Enabled ranks highest, so a running trial allows both storing and querying.
        if (!lic.isTrialExpired()) {
            return LicenseLevel.Demo_Enabled;
        } else {
            // platform is checked first, so if neither exist, return expired
            if (!platformAccess && !platformQuery) return LicenseLevel.Demo_Expired;

            // The query flag wins when both flags are set. For example, platformAccess true and
            // platformQuery true give Query, which cannot store, rather than API_Access.
            return platformQuery ? LicenseLevel.Query : LicenseLevel.API_Access;
        }
    }

    /**
     * The declaration order is load-bearing: canStore, canQuery and refreshState compare ordinals,
     * so reordering changes the permissions.
     */
    protected enum LicenseLevel {
        Demo_Expired,
        Query,
        API_Access,
        Full,
        Demo_Enabled
    }
}
