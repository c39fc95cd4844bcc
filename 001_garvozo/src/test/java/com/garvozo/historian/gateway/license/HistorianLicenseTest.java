package com.garvozo.historian.gateway.license;

import com.garvozo.ignition.gateway.standin.StandInGateway;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HistorianLicenseTest {

    @Test
    void trialAllowsStoreAndQueryUntilItExpires() {
        StandInGateway gateway = new StandInGateway("gw");
        HistorianLicense license = HistorianLicense.getOrCreate(gateway);
        AtomicInteger updates = new AtomicInteger();
        license.addListener(e -> updates.incrementAndGet());

        assertTrue(license.canStore());
        assertTrue(license.canQuery());
        assertEquals(HistorianLicense.LicenseLevel.Demo_Enabled, HistorianLicense.getCurrentLevel(gateway));

        gateway.getLicenseManager().expireTrial();

        assertFalse(license.canStore());
        assertFalse(license.canQuery());
        assertTrue(license.isDemoExpired());
        assertTrue(updates.get() > 0, "the license's listeners hear of the change");
    }
}
