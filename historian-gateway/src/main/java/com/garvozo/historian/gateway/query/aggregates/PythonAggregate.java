/*
 * Adapts a compiled Python function into a per-block aggregation function for history queries. The
 * nested factory builds script source from an ad hoc aggregate definition. That source is either
 * the inline definition or a generated wrapper that forwards the five arguments to a library
 * function, and the factory compiles it through the gateway script manager. Each call to process
 * hands the sample, the interpolation flag, the block-finished flag and both contexts to the
 * script. A script exception marks the block as failed and is logged once per query. When a block
 * finishes, the script's return is turned into one or more qualified values stamped with the block
 * timestamp.
 */
package com.garvozo.historian.gateway.query.aggregates;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.script.ScriptFunction;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.sqltags.history.AdHocPythonAggregate;
import com.garvozo.ignition.common.sqltags.history.Aggregate;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.AggregationFunction;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.AggregationFunctionFactory;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.BlockContext;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.QueryContext;

import java.util.Date;

import javax.annotation.Nullable;

import org.apache.log4j.LogManager;
import org.python.core.Py;
import org.python.core.PyList;
import org.python.core.PyObject;
import org.python.core.PyTuple;

public class PythonAggregate implements AggregationFunction {
    /**
     * Returned for every later call in a block once the script has thrown in that block.
     */
    private static final QualifiedValue[] INTERNAL_ERR = new QualifiedValue[]{new BasicQualifiedValue(null, QualityCode.Error_ExpressionEval)};
    /**
     * Returned when there is no compiled function to run.
     */
    private static final QualifiedValue[] NOT_FOUND = new QualifiedValue[]{new BasicQualifiedValue(null, QualityCode.Bad_AggregateNotFound)};
    /**
     * Set in both contexts: the query-level entry limits logging to the first failure, and the
     * block-level entry marks the current block as failed.
     */
    private static final String KEY_HAS_ERR = "haserr";

    ScriptFunction function;

    public PythonAggregate(ScriptFunction function) {
        this.function = function;
    }

    @Override
    public boolean supportsDataType(DataTypeClass dtype) {
        // No type filtering happens here; whatever value arrives is passed straight to the script.
        return true;
    }

    public QualifiedValue[] process(@Nullable QualifiedValue value, boolean interpolatedValue, boolean blockFinished, BlockContext blockContext, QueryContext queryContext) {
        if (function == null) return NOT_FOUND;
        // Stays None only if invocation throws, and the error path returns before the result is
        // read.
        PyObject result = Py.None;
        try {
            // Argument order is value, interpolated, finished, blockContext, queryContext; the
            // library wrapper built by the factory forwards the same order.
            result = function.invoke(new PyObject[]{Py.java2py(value), Py.java2py(interpolatedValue), Py.java2py(blockFinished), Py.java2py(blockContext), Py.java2py(queryContext)});
        } catch (Exception e) {
            // Only the first failure in a query is logged, so a script that fails in many blocks
            // produces one log entry.
            if (!queryContext.containsKey(KEY_HAS_ERR)) {
                queryContext.getLogger().error("Error executing python aggregate.", e);
                queryContext.put(KEY_HAS_ERR, Boolean.TRUE);
            }
            blockContext.put(KEY_HAS_ERR, Boolean.TRUE);
        }

        // The block flag persists, so after one exception every later call in the same block
        // returns the error value, even if the script then succeeds.
        if (blockContext.containsKey(KEY_HAS_ERR)) return INTERNAL_ERR;

        // Results from calls before the block finishes are discarded and null is returned for
        // them.
        if (blockFinished) {
            QualifiedValue[] ret = null;
            Date ts = blockContext.getBlockTimestamp();
            // A Python list yields one value per element, so returning [1, 2] gives two values,
            // both at the block timestamp; any other result yields a single value.
            if (result instanceof PyList) {
                PyList resList = (PyList)result;
                ret = new QualifiedValue[resList.__len__()];
                for (int i=0; i<ret.length; i++) {
                    ret[i] = interperateResult(resList.__getitem__(i), ts);
                }
            } else {
                ret = new QualifiedValue[]{interperateResult(result, ts)};
            }
            return ret;
        }
        return null;
    }

    /**
     * None gives a null value with Bad_Stale quality. A tuple is read as (value, quality number),
     * with the number mapped through DataQuality; anything else has Good quality. If the converted
     * value is already a QualifiedValue it is returned as is, ignoring ts and the tuple quality;
     * returning 3.5 gives 3.5, Good, at ts.
     */
    protected QualifiedValue interperateResult(PyObject obj, Date ts) {
        if (obj == null || Py.None.equals(obj)) return new BasicQualifiedValue(null, QualityCode.Bad_Stale, ts);
        PyObject val = null;
        QualityCode q = QualityCode.Good;
        if (obj instanceof PyTuple) {
            PyTuple tup = (PyTuple)obj;
            val = tup.__getitem__(0);
            q = DataQuality.getQualityFor(TypeUtilities.toInteger(tup.get(1))).getQualityCode();
        } else {
            val = obj;
        }
        Object objVal = (val == null || Py.None.equals(val)) ? null : val.__tojava__(Object.class);
        return (objVal instanceof QualifiedValue) ? (QualifiedValue)objVal : new BasicQualifiedValue(objVal, q, ts);
    }

    public static class PythonAggregateFactory implements AggregationFunctionFactory {

        protected ScriptManager sm() {
            return IgnitionGateway.get().getScriptManager();
        }

        public AggregationFunction create(Aggregate aggregate) {
            // Only AdHocPythonAggregate definitions are accepted; null or any other type is
            // rejected with a message naming what arrived.
            if (!(aggregate instanceof AdHocPythonAggregate)) throw new IllegalArgumentException(String.format("Expected 'AdHocPythonAggregate', got '%s'", aggregate == null ? "null" : aggregate.getClass().getSimpleName()));
            AdHocPythonAggregate aggDef = (AdHocPythonAggregate)aggregate;
            String script;
            if (aggDef.isLibraryReference()) {
                // Wrap the referenced library function in a locally defined function
                script = String.format("def pyaggimpl(%s):\n\treturn %s(%s)", "qval, interpolated, finished, blockContext, queryContext", aggDef.getFunction(), "qval, interpolated, finished, blockContext, queryContext");
            } else {
                script = aggDef.getFunction();
            }

            ScriptFunction func = null;
            try {
                func = sm().compileFunction(script);
            } catch (Exception e) {
                LogManager.getLogger(PythonAggregate.class).error("Error compiling custom python aggregate.", e);
            }

            // Null is returned when compilation throws or yields no function, so callers must
            // handle a null aggregation function.
            return func == null ? null : new PythonAggregate(func);
        }
    }
}
