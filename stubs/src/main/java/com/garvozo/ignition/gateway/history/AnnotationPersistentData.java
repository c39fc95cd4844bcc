// Stand-in for the host platform: annotations to store.
package com.garvozo.ignition.gateway.history;

import com.garvozo.ignition.common.sqltags.history.annotations.Annotation;
import com.garvozo.ignition.gateway.storeforward.flavor.PersistentFlavor;

import com.garvozo.ignition.gateway.storeforward.serialization.util.HistorySerializerHelper;

import java.util.ArrayList;
import java.util.List;

public class AnnotationPersistentData extends ArrayList<Annotation> implements TagHistoryData {

    public static final PersistentFlavor<AnnotationPersistentData> FLAVOR =
        new PersistentFlavor<>("annotations", AnnotationPersistentData.class, HistorySerializerHelper.ANNOTATIONS);

    public AnnotationPersistentData() {
    }

    public AnnotationPersistentData(List<Annotation> annotations) {
        super(annotations);
    }

    @Override
    public PersistentFlavor<AnnotationPersistentData> getFlavor() {
        return FLAVOR;
    }

    @Override
    public int getDataCount() {
        return size();
    }
}
