// Stand-in for the host platform: how values between stored samples are read.
package com.garvozo.ignition.common.sqltags.history;

import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;

public enum InterpolationMode {
    Discrete, Analog, Analog_Deadband, Analog_Compressed, Auto;

    /**
     * True when values of that family are read as analog.
     */
    public boolean isAnalog(DataTypeClass typeClass) {
        return getConcreteMode(typeClass) != Discrete;
    }

    /**
     * Analog modes only apply to floating point values; others read discretely. Auto picks by type.
     */
    public InterpolationMode getConcreteMode(DataTypeClass typeClass) {
        if (typeClass != DataTypeClass.Float) {
            return Discrete;
        }
        return this == Auto ? Analog : this;
    }
}
