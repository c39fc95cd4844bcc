package com.garvozo.historian.gateway.tags.actor.compression;

import com.garvozo.ignition.common.Diagnosable;
import com.garvozo.ignition.common.DiagnosticsSample;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.history.InterpolationMode;
import com.garvozo.ignition.common.sqltags.model.types.DataType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Analog compression using a slope "fan". Starting from the last stored point, an upper and a lower
 * slope are kept that every following value (plus or minus the tolerance) must fit between. When a
 * new value falls outside the fan, the previous value is emitted and a new fan is started from it.
 */
public class AnalogFanCompressor implements ValueCompressor, Diagnosable {

    /**
     * Used only to coerce emitted values back to the tag's Java type.
     */
    DataType dType = null;

    QualifiedValue lastIn=null;

    float upperSlope = 0;
    float lowerSlope = 0;
    double lastStoreValue = 0;
    long lastStoreTime = 0;
    double tolerance = 0;

    double lastValueIn = 0;
    long lastTimeIn = 0;

    /**
     * Shared result list, cleared at the start of every putValue call, so callers must use the
     * returned list before the next put.
     */
    ArrayList<QualifiedValue> retList = new ArrayList<QualifiedValue>(2);

    public AnalogFanCompressor(double tolerance, DataType dType){
        this.dType = dType;
        this.tolerance = tolerance;
    }

    @Override
    public InterpolationMode getDeadbandMode(){
        return InterpolationMode.Analog_Compressed;
    }

    @Override
    public void sampleDiagnostics(DiagnosticsSample sample) {
        sample.addInfo("Mode", "Analog");
        sample.addInfo("Last value", lastIn);
        sample.addInfo("Last Stored Value", lastStoreValue);
        sample.addInfo("Last Stored Time", new Date(lastStoreTime));
        sample.addInfo("Tolerance", tolerance);
        sample.addInfo("Current Upper Slope", upperSlope);
        sample.addInfo("Current Lower Slope", lowerSlope);
    }

    /**
     * A new tolerance applies only to slopes computed afterwards; the current fan is not
     * recomputed.
     */
    public void setTolerance(double val){
        this.tolerance = val;
    }

    protected void resetStats(){
        // Maximum slopes make the first value after a sequence start always fit inside the fan.
        upperSlope=Float.MAX_VALUE;
        lowerSlope=-Float.MAX_VALUE;
        lastStoreValue = 0;
    }

    @Override
    public List<QualifiedValue> putValue(QualifiedValue inValue){
        return putValue(inValue, false);
    }

    protected List<QualifiedValue> putValue(QualifiedValue inValue, boolean force){
        boolean newSequence = false;
        retList.clear();

        // is this the first time through?
        if (lastIn == null && !inValue.getQuality().isGood()){
            // Sequences only begin on a good value, so bad values before the first good one are
            // dropped.
            return retList;
        }

        // is this a new sequence?  start it over again...
        if (force ||
                lastIn == null ||
                lastIn.getQuality().isGood() != inValue.getQuality().isGood() ||
                (lastIn.getQuality().isGood() && !lastIn.getQuality().is(inValue.getQuality())) ){
            // Covers a forced flush, the first value, a good/bad flip, or a change between good
            // quality codes. A run of bad values starts no new sequence, so only its first value
            // is emitted.
            newSequence=true;
            if (!force && lastIn != null && lastIn.getQuality().isGood() && lastTimeIn > lastStoreTime){
                // The sequence ends: store the held good value before starting over.
                retList.add(emitPrevious(true, false));
            }
            retList.add(inValue);
            resetStats();
        }

        // Set before the bad-quality return so the next call compares against this value's
        // quality.
        lastIn = inValue;

        // we hold bad quality values until the quality comes back good
        if (!inValue.getQuality().isGood()){
            return retList;
        }

        long newTime=inValue.getTimestamp().getTime();
        double newValue = TypeUtilities.toDouble(inValue.getValue());

        // special case for first time through here in a sequence
        if (newSequence){
            // The value that starts a sequence is emitted raw and becomes the fan's origin.
            lastStoreValue=newValue;
            lastStoreTime=newTime;
            return retList;
        }

        // Slopes are per millisecond from the stored point. Example: stored 10 at t=0, tolerance
        // 1, value 12 at t=1000 gives an upper slope of 0.003 and a lower slope of 0.001.
        float newUpperSlope = slope(newValue + tolerance, newTime);
        float newLowerSlope = slope(newValue - tolerance, newTime);

        // Outside when even value plus tolerance lies below the fan, or value minus tolerance lies
        // above it.
        if (newUpperSlope < lowerSlope || newLowerSlope > upperSlope){
            // the new value is outside the fan: store the previous value and start a new fan from it
            retList.add(emitPrevious(true, newUpperSlope < lowerSlope));
            // emitPrevious has moved the stored point to the previous value, so these slopes start
            // from there.
            upperSlope = slope(newValue + tolerance, newTime);
            lowerSlope = slope(newValue - tolerance, newTime);
        }
        else{
            // the new value fits: narrow the fan
            if (newUpperSlope < upperSlope){
                upperSlope = newUpperSlope;
            }
            if (newLowerSlope > lowerSlope){
                lowerSlope = newLowerSlope;
            }
        }
        // Only good values that did not start a sequence become the candidate for the next emit.
        lastValueIn=newValue;
        lastTimeIn=newTime;

        return retList;
    }

    protected float slope(double newValue, long newTime){
        return (float) ((newValue - lastStoreValue) / (newTime - lastStoreTime));
    }

    @Override
    public List<QualifiedValue> flush(){
        // Forcing a new sequence emits the last good value with a new timestamp and restarts the
        // fan from it; a bad last value yields nothing.
        return lastIn != null && lastIn.getQuality().isGood() ?
                putValue(BasicQualifiedValue.updateTimestamp(lastIn), true) :
                Collections.emptyList();
    }

    /**
     * Emits the previous value, either raw or projected along the current upper or lower slope,
     * and makes it the new stored point.
     */
    protected QualifiedValue emitPrevious(boolean emitRaw, boolean isBelow){
        // lastIn holds the incoming value with the same good quality, or, when a sequence ends,
        // the previous good value itself.
        long emitTS = lastTimeIn;
        double emitVal;
        if (emitRaw){
            emitVal = lastValueIn;
        } else{
            float m = isBelow ? lowerSlope : upperSlope;
            // Projection along slope m. Example: m 0.002, stored 10 at t=0, previous value at
            // t=500 gives 11.
            emitVal = (m * (lastTimeIn - lastStoreTime)) + lastStoreValue;
        }
        BasicQualifiedValue newValue = new BasicQualifiedValue(TypeUtilities.coerce(emitVal, dType.getJavaType()), lastIn.getQuality(), new Date(emitTS));
        this.lastStoreTime = emitTS;
        this.lastStoreValue = emitVal;
        return newValue;
    }
}
