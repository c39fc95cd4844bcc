package com.garvozo.historian.common.scripting;

import com.garvozo.historian.common.model.data.AnnotationPoint;
import com.garvozo.historian.common.model.data.AtomicPoint;
import com.garvozo.historian.common.model.data.DataPointFactory;
import com.garvozo.historian.common.model.data.MetadataPoint;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.QualifiedPathUtils;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.script.PyArgParser;
import com.garvozo.ignition.common.script.builtin.KeywordArgs;
import com.garvozo.ignition.common.script.hints.JythonElement;
import com.garvozo.ignition.common.sqltags.history.annotations.AnnotationType;

import java.time.Instant;
import java.util.Date;
import java.util.UUID;

import org.jspecify.annotations.Nullable;
import org.python.core.PyDictionary;
import org.python.core.PyObject;

/**
 * A class that contains abstractions of the {@link AtomicPoint}, {@link MetadataPoint}, and {@link AnnotationPoint}
 * classes to expose them for use in Jython scripting.
 */
public abstract class AbstractPointTypeFunctions {

    public AbstractPointTypeFunctions() {
        // Registers this class's resource bundle, which the docBundlePrefix
        // "AbstractPointTypeFunctions" on the scripting methods below refers to; this runs on
        // every construction.
        BundleUtil.get().addBundle(AbstractPointTypeFunctions.class);
    }

    /**
     * Invokes {@link DataPointFactory#createAtomicPoint}, but exposes the AtomicPoint components as keywords. Below are examples of using created AtomicPoint objects.
     *
     * <blockquote><pre>
     * point = dataPoint(source="path/to/tag", value=1, timestamp=someDate(), quality=bad())
     * runScriptAsync(storeData, {"points":[point]})
     * </pre></blockquote>
     *
     * <blockquote><pre>
     * point1 = dataPoint(source="101_oz_fillfactor", value=99.483, timestamp=someDate(), quality=88)
     * point2 = dataPoint(source="101_oz_fillfactor", value=98.485, timestamp=someDate(), quality=192)
     *
     * points = [point1, point2]
     *
     * runScriptAsync(storeData, {"points": points})
     * </pre></blockquote>
     *
     * @return AtomicPoint instance corresponding to the supplied parameters.
     */
    @JythonElement(docBundlePrefix = "AbstractPointTypeFunctions")
    @KeywordArgs(
        names = {"source", "value", "timestamp", "quality"},
        types = {String.class, Object.class, Date.class, Integer.class}
    )
    public AtomicPoint<?> dataPoint(PyObject[] args, String[] keywords) {
        PyArgParser parsedArgs = PyArgParser.parseArgs(args, keywords, getClass(), "dataPoint");

        String path = parsedArgs.requireString("source");
        // __tojava__(Object.class) unwraps the Jython value into a plain Java object, so a Python
        // int reaches the factory as an Integer rather than a PyObject.
        Object value = parsedArgs.requirePyObject("value").__tojava__(Object.class);
        // When timestamp is omitted, the point is stamped with the time of this call.
        Date timestamp = parsedArgs.getDate("timestamp").orElse(new Date());
        // When quality is omitted, the user code defaults to 192; the code is always mapped
        // through getQualityFromUserCode.
        Integer quality = parsedArgs.getInteger("quality").orElse(QualityCode.Good.getUserCode());

        return DataPointFactory.createAtomicPoint(value, QualityCode.getQualityFromUserCode(quality), timestamp.toInstant(),
            convertToQualifiedPathInternal(path));
    }


    /**
     * Builds a MetadataPoint, exposing the MetadataPoint components as keywords.
     *
     * <blockquote><pre>
     * point = metadataPoint(source="TagName", properties={"minValue":1,"maxValue":100}, timestamp=someDate())
     * runScriptAsync(storeMetadata, {"point": point})
     * </pre></blockquote>
     *
     * @return MetadataPoint instance corresponding to the supplied parameters.
     */
    @JythonElement(docBundlePrefix = "AbstractPointTypeFunctions")
    @KeywordArgs(
        names = {"source", "properties", "timestamp"},
        types = {String.class, PyDictionary.class, Date.class}
    )
    public MetadataPoint metadataPoint(PyObject[] args, String[] keywords) {
        PyArgParser parsedArgs = PyArgParser.parseArgs(args, keywords, getClass(), "metadataPoint");

        String source = parsedArgs.requireString("source");
        // The cast relies on the parser having matched the PyDictionary type declared in
        // @KeywordArgs.
        PyDictionary pyProperties = (PyDictionary) parsedArgs.requirePyObject("properties");
        // An empty dictionary is rejected before timestamp is read, so this error wins even when
        // timestamp is also missing.
        if (pyProperties.isEmpty()) {
            throw new IllegalArgumentException("The meta properties dictionary must not be empty");
        }

        // Unlike dataPoint, timestamp is required here and has no default.
        Date timestamp = parsedArgs.requireDate("timestamp");

        MetadataPoint.Builder builder = MetadataPoint.builder()
            .source(convertToQualifiedPathInternal(source))
            .timestamp(timestamp.toInstant());
        // Each key becomes the property name through toString(). The property type is the value's
        // runtime class, so {"minValue":1} gives an Integer-typed property.
        pyProperties.getMap().forEach((k, v) -> {
            String propName = k.toString();
            Object propValue = v.__tojava__(Object.class);
            // The raw Property cast lets the wildcard BasicProperty be passed to PropertyValue.of
            // alongside an Object value.
            builder.addValue(PropertyValue.of((Property) new BasicProperty<>(propName, propValue.getClass()), propValue));
        });

        return builder.build();
    }

    /**
     * Builds an AnnotationPoint, exposing the AnnotationPoint components as keywords.
     *
     * <blockquote><pre>
     * point = annotationPoint(source="path/to/node", startTime=someDate(), endTime=someDate(), data="Data looks bad");
     * runScriptAsync(storeAnnotation, {"point": point})
     * </pre></blockquote>
     *
     * @return AnnotationPoint instance corresponding to the supplied parameters.
     */
    @JythonElement(docBundlePrefix = "AbstractPointTypeFunctions")
    @KeywordArgs(
        names = {"source", "startTime", "endTime", "annotationType", "data", "identifier"},
        types = {String.class, Date.class, Date.class, String.class, String.class, String.class}
    )
    public AnnotationPoint annotationPoint(PyObject[] args, String[] keywords) {
        PyArgParser parsedArgs = PyArgParser.parseArgs(args, keywords, getClass(), "annotationPoint");

        String source = parsedArgs.requireString("source");
        Date startTime = parsedArgs.requireDate("startTime");
        // endTime, data and identifier are optional, and null is carried through to the builder.
        Date endTime = parsedArgs.getDate("endTime").orElse(null);
        String data = parsedArgs.getString("data").orElse(null);
        // When annotationType is omitted, it defaults to the MARKER type string.
        String annotationType = parsedArgs.getString("annotationType").orElse(AnnotationType.MARKER.getType());
        String identifier = parsedArgs.getString("identifier").orElse(null);
        // lastUpdated is stamped only when the caller supplies an identifier. Without one, a
        // random UUID is generated and lastUpdated stays null.
        Instant lastUpdated = identifier != null ? Instant.now() : null;

        return AnnotationPoint.builder()
            .source(convertToQualifiedPathInternal(source))
            .startTime(startTime.toInstant())
            .endTime(endTime != null ? endTime.toInstant() : null)
            .annotationType(annotationType)
            .notes(data)
            .identifier(identifier != null ? identifier : UUID.randomUUID().toString())
            .lastUpdated(lastUpdated)
            .build();
    }

    // Resolves the path using this instance's system name and default tag provider name.
    private QualifiedPath convertToQualifiedPathInternal(String stringPath) {
        // Resolution depends on the two overridable hooks below, which both return null in this
        // base class.
        return QualifiedPathUtils.toPathFromStringPath(stringPath, null, getSystemName(), getDefaultTagProviderName(), false);
    }

    /**
     * Subclasses override this and getDefaultTagProviderName to supply the context used when
     * converting string paths.
     */
    protected @Nullable String getSystemName() {
        return null;
    }

    protected @Nullable String getDefaultTagProviderName() {
        return null;
    }

}
