// Stand-in for the host platform: the licence manager of a new install. No licence of any kind is
// ever activated; the platform's trial runs from the start and expires after its period, and the
// listeners are told when it does.
package com.garvozo.ignition.gateway.licensing;

import com.garvozo.ignition.common.licensing.LicenseDetails;
import com.garvozo.ignition.common.licensing.LicenseMode;
import com.garvozo.ignition.common.licensing.LicenseState;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class LicenseManager {

    public static final Duration TRIAL_PERIOD = Duration.ofHours(2);

    private final List<LicenseStateUpdateListener> platformListeners = new CopyOnWriteArrayList<>();
    private final Map<String, List<LicenseStateUpdateListener>> moduleListeners = new ConcurrentHashMap<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "trial-timer");
        thread.setDaemon(true);
        return thread;
    });
    private volatile long trialEnd;

    public LicenseManager() {
        trialEnd = System.currentTimeMillis() + TRIAL_PERIOD.toMillis();
        timer.schedule(this::trialExpired, TRIAL_PERIOD.toMillis(), TimeUnit.MILLISECONDS);
    }

    /**
     * Ends the trial now, as its period running out would.
     */
    public void expireTrial() {
        trialEnd = System.currentTimeMillis();
        trialExpired();
    }

    private void trialExpired() {
        platformListeners.forEach(l -> l.licenseStateUpdated(new LicenseStateUpdateEvent(null)));
        moduleListeners.forEach((module, listeners) ->
            listeners.forEach(l -> l.licenseStateUpdated(new LicenseStateUpdateEvent(module))));
    }

    public boolean isActivated() {
        return false;
    }

    public long getDemoTimeRemaining() {
        return Math.max(0, trialEnd - System.currentTimeMillis());
    }

    public LicenseState getLicenseState(String moduleId) {
        return new LicenseState(LicenseMode.Trial, getDemoTimeRemaining() == 0);
    }

    public Optional<LicenseDetails> getModuleLicense(String moduleId) {
        return Optional.empty();
    }

    public Optional<LicenseDetails> getPlatformLicense() {
        return Optional.empty();
    }

    public void addPlatformLicenseStateUpdateListener(LicenseStateUpdateListener listener) {
        platformListeners.add(listener);
    }

    public void removePlatformLicenseStateUpdateListener(LicenseStateUpdateListener listener) {
        platformListeners.remove(listener);
    }

    public void addLicenseStateUpdateListener(String moduleId, LicenseStateUpdateListener listener) {
        moduleListeners.computeIfAbsent(moduleId, m -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public void removeLicenseStateUpdateListener(String moduleId, LicenseStateUpdateListener listener) {
        moduleListeners.getOrDefault(moduleId, List.of()).remove(listener);
    }
}
