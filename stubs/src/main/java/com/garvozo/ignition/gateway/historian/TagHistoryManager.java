// Stand-in for the host platform: the tag history service that a module publishes to the gateway.
package com.garvozo.ignition.gateway.historian;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.Result;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.exceptions.InvalidQualifiedPathException;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.history.annotations.Annotation;
import com.garvozo.ignition.gateway.model.ProfileStatus;

import java.util.List;

public interface TagHistoryManager {

    ProfileStatus getStatus(String provider);

    List<QualifiedValue> storeAnnotations(List<Annotation> annotations);

    /**
     * The query interface of the named history provider, or null.
     */
    TagHistoryQueryInterface getQueryInterface(String provider);

    List<String> getTagHistoryProviders();

    Results<Result> browseHistoricalTags(QualifiedPath root, BrowseFilter filter) throws InvalidQualifiedPathException;
}
