/*
 * Converts browse and query `Results` to and from protobuf bytes in both directions, and keeps
 * each entry's order. `decode` parses a `ResultsPB` and rebuilds the quality code, the
 * continuation point and the entry list. `encode` goes the other way. Each entry is either a
 * `BasicResult` or a `ComplexPoint`. Optional fields are written only when non-null and are read
 * back as null when absent, so those nulls survive a round trip. Complex points, quality codes,
 * qualified paths and metadata are handed to `HistorianRpcAdapterHelper`.
 */
package com.garvozo.historian.common.rpc.adapters.query;

import com.garvozo.historian.common.model.data.ComplexPoint;
import com.garvozo.historian.common.protobuf.BasicResultProto.BasicResultPB;
import com.garvozo.historian.common.protobuf.BasicResultProto.DisplayPathPB;
import com.garvozo.historian.common.protobuf.ResultProto.ResultPB;
import com.garvozo.historian.common.protobuf.ResultsProto.InnerResultsPB;
import com.garvozo.historian.common.protobuf.ResultsProto.ResultsPB;
import com.garvozo.historian.common.rpc.adapters.util.HistorianRpcAdapterHelper;
import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.StringPath;
import com.garvozo.ignition.common.browsing.BasicResult;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.rpc.proto.BinaryAdapter;
import com.garvozo.ignition.common.rpc.proto.DeserializationContext;
import com.garvozo.ignition.common.rpc.proto.ProtoSerializationException;
import com.garvozo.ignition.common.rpc.proto.SerializationContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ResultsAdapter implements BinaryAdapter<Results> {

    /**
     * One shared instance; the adapter holds no instance fields, so every caller can use it.
     */
    private static final ResultsAdapter INSTANCE = new ResultsAdapter();

    private ResultsAdapter() {}

    public static ResultsAdapter getInstance() {
        return INSTANCE;
    }

    @Override
    public Results decode(byte[] serialized, DeserializationContext context) throws ProtoSerializationException {
        try {
            // Any failure is rethrown as `ProtoSerializationException`, including protobuf parse
            // errors and the `IllegalArgumentException` from `unwrapResults` for an entry with
            // neither variant set.
            return toResults(ResultsPB.parseFrom(serialized));
        } catch (Exception e) {
            throw new ProtoSerializationException("Error decoding Results", e);
        }
    }

    @Override
    public byte[] encode(Results any, SerializationContext context) throws ProtoSerializationException {
        // There is no try block here, so an `IllegalArgumentException` from `wrapResults` or
        // `toDisplayPathPB` reaches the caller unwrapped.
        return toResultsPB(any).toByteArray();
    }

    private static Results toResults(ResultsPB resultsPB) {
        QualityCode qualityCode = HistorianRpcAdapterHelper.toQualityCode(resultsPB.getResultQuality());
        // An absent field becomes null, matching `toResultsPB`, which sets the field only when the
        // value is non-null.
        String continuationPoint = resultsPB.hasContinuationPoint() ? resultsPB.getContinuationPoint() : null;
        // Protobuf returns a default message for an unset field, so a missing results block
        // decodes as an empty list rather than null.
        List<Object> innerResults = unwrapResults(resultsPB.getResults().getResultsList());

        // When the quality is not good, the decoded entries are dropped and only the quality code
        // is kept; the continuation point is applied in both cases.
        Results<Object> results = qualityCode.isGood() ? Results.of(innerResults) : Results.error(qualityCode);
        results.setContinuationPoint(continuationPoint);

        return results;
    }

    private static ResultsPB toResultsPB(Results any) {
        ResultsPB.Builder builder = ResultsPB.newBuilder();
        builder.setResultQuality(HistorianRpcAdapterHelper.toQualityCodePB(any.getResultQuality()));
        if (any.getContinuationPoint() != null) {
            builder.setContinuationPoint(any.getContinuationPoint());
        }
        // A null result collection leaves the field unset, so with good quality it decodes as an
        // empty list, not null.
        if (any.getResults() != null) {
            builder.setResults(wrapResults(any.getResults()));
        }
        return builder.build();
    }

    private static InnerResultsPB wrapResults(Collection<Object> result) {
        InnerResultsPB.Builder builder = InnerResultsPB.newBuilder();

        for (Object o : result) {
            ResultPB.Builder resultBuilder = ResultPB.newBuilder();
            // Entries keep their order; any type other than these two aborts the whole encode.
            if (o instanceof BasicResult br) {
                resultBuilder.setBasicResult(toBasicResultPB(br));
            } else if (o instanceof ComplexPoint<?> cr) {
                resultBuilder.setComplexResult(HistorianRpcAdapterHelper.toComplexPointPB(cr));
            } else {
                throw new IllegalArgumentException("Unknown result type");
            }
            builder.addResults(resultBuilder.build());
        }
        return builder.build();
    }

    private static List<Object> unwrapResults(List<ResultPB> resultPBs) {
        ArrayList<Object> results = new ArrayList<>();

        for (ResultPB resultPB : resultPBs) {
            // The complex variant is checked first, and each entry carries exactly one variant.
            if (resultPB.hasComplexResult()) {
                results.add(HistorianRpcAdapterHelper.fromComplexPB(resultPB.getComplexResult()));
            } else if (resultPB.hasBasicResult()) {
                results.add(toBasicResult(resultPB));
            } else {
                throw new IllegalArgumentException("Unknown result type");
            }
        }

        return results;
    }

    private static BasicResult toBasicResult(ResultPB resultPB) {

        BasicResultPB result = resultPB.getBasicResult();

        // The path is rebuilt by parsing its string form through `QualifiedPath.parseSafe`.
        QualifiedPath path = QualifiedPath.parseSafe(result.getQualifiedPath().getAsString());
        Path displayPath = result.hasDisplayPath() ? toDisplayPath(result.getDisplayPath()) : null;
        boolean hasChildren = result.getHasChildren();
        String resultType = result.hasType() ? result.getType() : null;

        BasicResult basicResult = new BasicResult(path, hasChildren);
        basicResult.setDisplayPath(displayPath);
        basicResult.setType(resultType);
        basicResult.setMetadata(HistorianRpcAdapterHelper.toPropertySet(result.getMetadataMap()));

        return basicResult;
    }

    private static BasicResultPB toBasicResultPB(BasicResult basicResult) {
        BasicResultPB.Builder builder = BasicResultPB.newBuilder();
        builder.setQualifiedPath(HistorianRpcAdapterHelper.toQualifiedPathPB(basicResult.getPath()));
        builder.setHasChildren(basicResult.hasChildren());
        builder.putAllMetadata(HistorianRpcAdapterHelper.toPropertiesMap(basicResult.getMetadata()));

        // Display path and type are written only when non-null, so the `has` checks in
        // `toBasicResult` turn them back into null.
        if (basicResult.getDisplayPath() != null) {
            builder.setDisplayPath(toDisplayPathPB(basicResult.getDisplayPath()));
        }
        if (basicResult.getType() != null) {
            builder.setType(basicResult.getType());
        }
        return builder.build();
    }

    private static DisplayPathPB toDisplayPathPB(Path path) {
        DisplayPathPB.Builder builder = DisplayPathPB.newBuilder();

        // A `StringPath` is sent as its `toString()` text and read back with `StringPath.parse`; a
        // `QualifiedPath` goes through the helper and comes back through `parseSafe`.
        if (path instanceof StringPath sp) {
            builder.setStringPath(sp.toString());
        } else if (path instanceof QualifiedPath qp) {
            builder.setQualifiedPath(HistorianRpcAdapterHelper.toQualifiedPathPB(qp));
        } else {
            throw new IllegalArgumentException("Unknown path type");
        }
        return builder.build();
    }

    private static Path toDisplayPath(DisplayPathPB pathPB) {
        // Whenever no string path is set, the qualified branch is taken.
        return pathPB.hasStringPath()
                ? StringPath.parse(pathPB.getStringPath())
                : QualifiedPath.parseSafe(pathPB.getQualifiedPath().getAsString());
    }
}
