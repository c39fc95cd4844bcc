// Stand-in for the host platform: the plain tag group history set.
package com.garvozo.ignition.gateway.sqltags.model;

import com.garvozo.ignition.gateway.history.HistoricalTagValue;
import com.garvozo.ignition.gateway.history.TagGroupHistorySet;
import com.garvozo.ignition.gateway.storeforward.flavor.PersistentFlavor;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class BasicTagGroupHistorySet implements TagGroupHistorySet {

    private final String gatewayName;
    private final String providerName;
    private final String tagGroupName;
    private final int tagGroupRate;
    private final Date executionTime;
    private final List<HistoricalTagValue> values = new ArrayList<>();
    private final Set<HistoricalTagValue> badValues = new LinkedHashSet<>();
    private RetryState retry = RetryState.NONE;
    private Exception failureReason;

    public BasicTagGroupHistorySet(String gatewayName, String providerName, String tagGroupName, int tagGroupRate) {
        this(gatewayName, providerName, tagGroupName, tagGroupRate, new Date());
    }

    public BasicTagGroupHistorySet(String gatewayName, String providerName, String tagGroupName, int tagGroupRate,
                                   Date executionTime) {
        this.gatewayName = gatewayName;
        this.providerName = providerName;
        this.tagGroupName = tagGroupName;
        this.tagGroupRate = tagGroupRate;
        this.executionTime = executionTime;
    }

    /**
     * A new set with the same header and values, its retry and bad-value marks fresh.
     */
    public BasicTagGroupHistorySet copy() {
        BasicTagGroupHistorySet copy = new BasicTagGroupHistorySet(gatewayName, providerName, tagGroupName, tagGroupRate, executionTime);
        values.forEach(copy::add);
        return copy;
    }

    public void add(HistoricalTagValue value) {
        values.add(value);
    }

    @Override
    public String getGatewayName() {
        return gatewayName;
    }

    @Override
    public String getProviderName() {
        return providerName;
    }

    @Override
    public String getTagGroupName() {
        return tagGroupName;
    }

    @Override
    public int getTagGroupRate() {
        return tagGroupRate;
    }

    @Override
    public Date getExecutionTime() {
        return executionTime;
    }

    @Override
    public int getDataCount() {
        return values.size();
    }

    @Override
    public Iterator<HistoricalTagValue> iterator() {
        return values.iterator();
    }

    @Override
    public boolean retryEnabled() {
        return true;
    }

    @Override
    public void setRetry(RetryState state) {
        retry = state;
    }

    @Override
    public void markAs(HistoricalTagValue item, DataState state) {
        if (state == DataState.BAD) {
            badValues.add(item);
        } else {
            badValues.remove(item);
        }
    }

    @Override
    public void setFailureReason(Exception reason) {
        failureReason = reason;
    }

    @Override
    public PersistentFlavor<?> getFlavor() {
        return FLAVOR;
    }

    @Override
    public String toString() {
        return "[" + gatewayName + "/" + providerName + "/" + tagGroupName + "@" + tagGroupRate + "ms " + executionTime + "] " + values;
    }
}
