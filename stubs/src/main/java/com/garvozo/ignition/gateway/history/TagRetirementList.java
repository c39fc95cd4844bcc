// Stand-in for the host platform: tags whose history is retired.
package com.garvozo.ignition.gateway.history;

import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.gateway.storeforward.flavor.PersistentFlavor;

import com.garvozo.ignition.gateway.storeforward.serialization.util.HistorySerializerHelper;

import java.util.ArrayList;

public class TagRetirementList extends ArrayList<TagPath> implements TagHistoryData {

    public static final PersistentFlavor<TagRetirementList> FLAVOR = new PersistentFlavor<>("tag-retirements", TagRetirementList.class, HistorySerializerHelper.RETIREMENTS);

    private final String gatewayName;

    public TagRetirementList(String gatewayName) {
        this.gatewayName = gatewayName;
    }

    public String getGatewayName() {
        return gatewayName;
    }

    @Override
    public PersistentFlavor<TagRetirementList> getFlavor() {
        return FLAVOR;
    }

    @Override
    public int getDataCount() {
        return size();
    }
}
