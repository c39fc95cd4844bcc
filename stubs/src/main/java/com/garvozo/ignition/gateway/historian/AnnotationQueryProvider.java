// Stand-in for the host platform: a tag history provider that answers annotation queries itself.
package com.garvozo.ignition.gateway.historian;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.sqltags.history.annotations.Annotation;
import com.garvozo.ignition.common.sqltags.history.annotations.TypeFilter;

import java.util.Date;
import java.util.List;

public interface AnnotationQueryProvider {

    List<Annotation> queryAnnotations(List<QualifiedPath> paths, Date start, Date end, TypeFilter filter, String queryId)
        throws Exception;
}
