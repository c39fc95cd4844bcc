// Stand-in for the host platform: a history provider that stores annotations.
package com.garvozo.ignition.gateway.historian;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.history.annotations.Annotation;

import java.util.List;

public interface AnnotationStorageProvider {

    /**
     * One result per annotation, its quality telling whether it was stored.
     */
    List<QualifiedValue> storeAnnotations(List<Annotation> annotations);
}
