/*
 * Checks that the core extension point's validation accepts a prune maintenance age only when it
 * spans a whole number of partitions, by counting the errors it reports for pairs of partition
 * unit and age.
 */
package com.garvozo.historian.gateway.types;

import com.garvozo.historian.gateway.types.core.config.CoreHistorianExtensionPoint;
import com.garvozo.historian.gateway.types.core.config.CoreHistorianSettings;
import com.garvozo.historian.gateway.types.core.config.CoreHistorianSettings.MaintenanceSettings;
import com.garvozo.historian.gateway.types.core.tables.types.QuestDbTimeUnit;
import com.garvozo.ignition.gateway.config.ValidationErrors;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class HistorianSettingsRulesTest {

    /**
     * Builds settings with the PRUNE strategy, runs validate into a fresh builder and returns the
     * error count, where zero means accepted.
     */
    private static int errors(QuestDbTimeUnit partition, int age, QuestDbTimeUnit ageUnits) {
        ValidationErrors.Builder errors = new ValidationErrors.Builder();
        CoreHistorianExtensionPoint.INSTANCE.validate(new CoreHistorianSettings(partition, false,
            new MaintenanceSettings(MaintenanceSettings.Strategy.PRUNE, "", ageUnits, age)), errors);
        return errors.build().getErrors().size();
    }

    @Test
    void coreMaintenanceAgeMustBeAWholeNumberOfPartitions() {
        assertEquals(0, errors(QuestDbTimeUnit.HOUR, 5, QuestDbTimeUnit.HOUR));
        assertEquals(0, errors(QuestDbTimeUnit.DAY, 2, QuestDbTimeUnit.DAY));
        assertEquals(1, errors(QuestDbTimeUnit.DAY, 5, QuestDbTimeUnit.HOUR));
        // Fourteen days are exactly two weeks and pass, while thirty days against a month and
        // eighteen months against a year do not.
        assertEquals(0, errors(QuestDbTimeUnit.WEEK, 14, QuestDbTimeUnit.DAY));
        assertEquals(1, errors(QuestDbTimeUnit.MONTH, 30, QuestDbTimeUnit.DAY));
        assertEquals(0, errors(QuestDbTimeUnit.YEAR, 2, QuestDbTimeUnit.YEAR));
        assertEquals(1, errors(QuestDbTimeUnit.YEAR, 18, QuestDbTimeUnit.MONTH));
        // A negative age is reported, not thrown.
        assertEquals(1, errors(QuestDbTimeUnit.HOUR, -1, QuestDbTimeUnit.DAY));
    }
}
