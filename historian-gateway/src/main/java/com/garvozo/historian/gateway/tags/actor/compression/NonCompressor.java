/*
 * Passes values straight through, dropping only a value that equals the previous one by
 * equals(value, true), and reports whatever interpolation mode it was built with. One list is
 * reused and refilled by updateValue, so a list returned by one call is overwritten by the next.
 */
package com.garvozo.historian.gateway.tags.actor.compression;

import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.history.InterpolationMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Basic non-deadband (pass-through) deadband implementation.
 */
public class NonCompressor implements ValueCompressor{

    private boolean emitEach;
    private QualifiedValue lastValue;
    private ArrayList<QualifiedValue> retList = new ArrayList<QualifiedValue>(1);
    private InterpolationMode dbMode;

    public NonCompressor(InterpolationMode dbMode){
        this.dbMode=dbMode;
    }

    @Override
    public InterpolationMode getDeadbandMode(){
        return dbMode;
    }

    protected void updateValue(QualifiedValue value){
        lastValue=value;
        retList.clear();
        retList.add(value);
    }

    /**
     * Before anything is stored, only a good value is accepted and a bad first value leaves
     * lastValue null; after that, bad values pass too whenever they differ from the last one.
     */
    @Override
    public List<QualifiedValue> putValue(QualifiedValue value){
        // we don't put the same value twice
        if ((lastValue == null && value.getQuality().isGood()) ||
                (lastValue != null && !lastValue.equals(value, true))) {
            updateValue(value);
            return retList;
        }
        return Collections.emptyList();
    }

    @Override
    public List<QualifiedValue> flush(){
        // Re-emits the last stored value with a new timestamp whatever its quality, and emits
        // nothing before the first value.
        if (lastValue != null){
            updateValue(BasicQualifiedValue.updateTimestamp(lastValue));
            return retList;
        }
        else{
            return Collections.emptyList();
        }
    }
}
