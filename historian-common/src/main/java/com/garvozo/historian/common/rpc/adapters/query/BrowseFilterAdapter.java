/*
 * Converts a BrowseFilter to and from protobuf BrowseFilterPB bytes for RPC. encode copies the
 * name filters, the three property sets, the paging and recursion settings and an optional
 * continuation point into a message builder. decode parses the bytes and replays the same fields
 * onto a new BrowseFilter through its adders and setters. Callers reach the one shared instance
 * through getInstance, and the adapter holds no per-call state.
 */
package com.garvozo.historian.common.rpc.adapters.query;

import com.garvozo.historian.common.protobuf.BrowseFilterProto.BrowseFilterPB;
import com.garvozo.historian.common.protobuf.BrowseFilterProto.NameFilterPB;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.rpc.proto.BinaryAdapter;
import com.garvozo.ignition.common.rpc.proto.DeserializationContext;
import com.garvozo.ignition.common.rpc.proto.ProtoSerializationException;
import com.garvozo.ignition.common.rpc.proto.SerializationContext;

import java.util.Arrays;

import static com.garvozo.historian.common.rpc.adapters.util.HistorianRpcAdapterHelper.toPropertiesMap;
import static com.garvozo.historian.common.rpc.adapters.util.HistorianRpcAdapterHelper.toPropertySet;

public class BrowseFilterAdapter implements BinaryAdapter<BrowseFilter> {

    private static final BrowseFilterAdapter INSTANCE = new BrowseFilterAdapter();

    private BrowseFilterAdapter() { }
    
    public static BrowseFilterAdapter getInstance() {
        return INSTANCE;
    }

    /**
     * Any failure while parsing or rebuilding is rethrown as ProtoSerializationException with the
     * original exception as its cause, including failures thrown from the property helpers or the
     * BrowseFilter setters.
     */
    @Override
    public BrowseFilter decode(byte[] serialized, DeserializationContext deserializationContext)
            throws ProtoSerializationException {

        try {
            BrowseFilterPB filter = BrowseFilterPB.parseFrom(serialized);
            return toBrowseFilter(filter);
        }
        catch (Exception e) {
            throw new ProtoSerializationException("Error decoding BrowseFilter", e);
        }
    }

    /**
     * There is no catch here, so an exception raised while building the message reaches the caller
     * unwrapped.
     */
    @Override
    public byte[] encode(BrowseFilter any, SerializationContext serializationContext)
            throws ProtoSerializationException {

        return fromBrowseFilter(any).toByteArray();
    }

    /**
     * Each name filter is rebuilt from its type id and its repeated filter strings, turned into an
     * array. The three property maps go to three different targets: included properties, excluded
     * properties and traits, the last through setTrait.
     */
    private static BrowseFilter toBrowseFilter(BrowseFilterPB browseFilterPB) {
        BrowseFilter browseFilter = new BrowseFilter();
        browseFilterPB.getNameFiltersList()
                .forEach(n -> browseFilter.addNameFilter(n.getTypeId(), n.getFiltersList().toArray(new String[]{})));
        toPropertySet(browseFilterPB.getPropertiesMap())
                .forEach(pv -> browseFilter.addProperty(pv.getProperty(), pv.getValue()));
        toPropertySet(browseFilterPB.getExcludePropertiesMap())
                .forEach(pv -> browseFilter.addExcludeProperty(pv.getProperty(), pv.getValue()));
        toPropertySet(browseFilterPB.getTraitsMap())
                .forEach(pv -> browseFilter.setTrait(pv.getProperty(), pv.getValue()));

        // These three fields are copied unconditionally. A message that never set them gives the
        // protobuf defaults: zero for max results and offset, and false for recursive.
        browseFilter.setMaxResults(browseFilterPB.getMaxResults());
        browseFilter.setOffset(browseFilterPB.getOffset());
        browseFilter.setRecursive(browseFilterPB.getRecursive());

        // A continuation point is applied only when the message carries one; otherwise the new
        // filter keeps its own default.
        if (browseFilterPB.hasContinuationPoint()) {
            browseFilter.setContinuationPoint(browseFilterPB.getContinuationPoint());
        }
        return browseFilter;
    }

    /**
     * Name filters are copied in array order, each as its type id plus all of its filter strings.
     * Each property set is copied only when it is non-null, so a null set leaves that map empty in
     * the message.
     */
    private static BrowseFilterPB fromBrowseFilter(BrowseFilter browseFilter) {
        BrowseFilterPB.Builder builder = BrowseFilterPB.newBuilder();

        Arrays.stream(browseFilter.getNameFilters())
                .forEach(nameFilter -> {
                    NameFilterPB.Builder nameFilterBuilder = NameFilterPB.newBuilder()
                            .setTypeId(nameFilter.getTypeId())
                            .addAllFilters(Arrays.asList(nameFilter.getFilters()));
                    builder.addNameFilters(nameFilterBuilder);
                });

        BasicPropertySet propertyFilters = browseFilter.getPropertyFilters();
        if (propertyFilters != null) {
            builder.putAllProperties(toPropertiesMap(propertyFilters));
        }
        BasicPropertySet excludePropertyFilters = browseFilter.getExcludePropertyFilters();
        if (excludePropertyFilters != null) {
            builder.putAllExcludeProperties(toPropertiesMap(excludePropertyFilters));
        }
        PropertySet traits = browseFilter.getTraits();
        if (traits != null) {
            builder.putAllTraits(toPropertiesMap(traits));
        }
        // A null continuation point leaves the field unset, so hasContinuationPoint is false on
        // decode. For example, a filter whose point is null round-trips without
        // setContinuationPoint ever being called.
        if (browseFilter.getContinuationPoint() != null) {
            builder.setContinuationPoint(browseFilter.getContinuationPoint());
        }
        builder.setMaxResults(browseFilter.getMaxResults());
        builder.setOffset(browseFilter.getOffset());
        builder.setRecursive(browseFilter.isRecursive());

        return builder.build();
    }
}
