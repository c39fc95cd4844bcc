// Stand-in for the host platform: a quality code. The code keeps the level in its top two bits and
// the user code (the number scripts and stored rows use, 192 for Good) in its low 16 bits.
package com.garvozo.ignition.common.model.values;

import java.util.LinkedHashMap;
import java.util.Map;

public final class QualityCode {

    public enum Level {
        Good, Uncertain, Bad, Error;

        /**
         * One bit per level, so levels combine into masks.
         */
        public int bits() {
            return 1 << ordinal();
        }
    }

    private static final Map<Integer, QualityCode> BY_USER_CODE = new LinkedHashMap<>();

    public static final QualityCode Good = define(Level.Good, 192);
    public static final QualityCode Good_Unspecified = define(Level.Good, 193);
    public static final QualityCode Good_Provisional = define(Level.Good, 194);
    public static final QualityCode Good_Backfill = define(Level.Good, 195);
    public static final QualityCode Uncertain = define(Level.Uncertain, 64);
    public static final QualityCode Uncertain_IncompleteOperation = define(Level.Uncertain, 65);
    public static final QualityCode Bad = define(Level.Bad, 0);
    public static final QualityCode Bad_Stale = define(Level.Bad, 1);
    public static final QualityCode Bad_Failure = define(Level.Bad, 2);
    public static final QualityCode Bad_NotFound = define(Level.Bad, 3);
    public static final QualityCode Bad_Unsupported = define(Level.Bad, 4);
    public static final QualityCode Bad_PartialFailure = define(Level.Bad, 5);
    public static final QualityCode Bad_AggregateNotFound = define(Level.Bad, 6);
    public static final QualityCode Bad_NotConnected = define(Level.Bad, 7);
    public static final QualityCode Bad_TrialExpired = define(Level.Bad, 8);
    public static final QualityCode Error = define(Level.Error, 256);
    public static final QualityCode Error_Configuration = define(Level.Error, 257);
    public static final QualityCode Error_Exception = define(Level.Error, 258);
    public static final QualityCode Error_ExpressionEval = define(Level.Error, 259);
    public static final QualityCode Error_TimeoutExpired = define(Level.Error, 260);
    public static final QualityCode Error_TypeConversion = define(Level.Error, 261);

    private final int code;
    private final String diagnosticMessage;

    public QualityCode(int code, String diagnosticMessage) {
        this.code = code;
        this.diagnosticMessage = diagnosticMessage == null ? "" : diagnosticMessage;
    }

    private static QualityCode define(Level level, int userCode) {
        QualityCode qc = new QualityCode(level.ordinal() << 30 | userCode, null);
        BY_USER_CODE.put(userCode, qc);
        return qc;
    }

    /**
     * A known user code gives its constant; another one takes its level from its range
     * (0-63 Bad, 64-191 Uncertain, 192-255 Good, from 256 Error).
     */
    public static QualityCode getQualityFromUserCode(int userCode) {
        QualityCode known = BY_USER_CODE.get(userCode);
        if (known != null) {
            return known;
        }
        Level level = userCode >= 256 ? Level.Error : userCode >= 192 ? Level.Good
            : userCode >= 64 ? Level.Uncertain : Level.Bad;
        return new QualityCode(level.ordinal() << 30 | (userCode & 0xFFFF), null);
    }

    /**
     * The worse of the two, by level; the first on a tie.
     */
    public static QualityCode worstOf(QualityCode a, QualityCode b) {
        return b.getLevel().ordinal() > a.getLevel().ordinal() ? b : a;
    }

    /**
     * Quality holders hand out their code; a code is its own.
     */
    public QualityCode getQualityCode() {
        return this;
    }

    public int getCode() {
        return code;
    }

    public int getUserCode() {
        return code & 0xFFFF;
    }

    public String getDiagnosticMessage() {
        return diagnosticMessage;
    }

    public Level getLevel() {
        return Level.values()[code >>> 30];
    }

    /**
     * The same code, whatever the messages.
     */
    public boolean is(QualityCode other) {
        return other != null && code == other.code;
    }

    /**
     * True for the quality of a value that was observed rather than produced by its source: the
     * code carries the observed flag (bit 28).
     */
    public boolean isObserved() {
        return (code & 1 << 28) != 0;
    }

    /**
     * A value of no value with this quality.
     */
    public QualifiedValue toValue() {
        return new BasicQualifiedValue(null, this);
    }

    public boolean isGood() {
        return getLevel() == Level.Good;
    }

    public boolean isNotGood() {
        return !isGood();
    }

    public boolean isError() {
        return getLevel() == Level.Error;
    }

    public boolean isBadOrError() {
        return getLevel() == Level.Bad || getLevel() == Level.Error;
    }

    /**
     * The same code with a diagnostic message.
     */
    public QualityCode derive(String diagnosticMessage) {
        return new QualityCode(code, diagnosticMessage);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof QualityCode other && code == other.code;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(code);
    }

    @Override
    public String toString() {
        return getLevel() + "(" + getUserCode() + ")" + (diagnosticMessage.isEmpty() ? "" : ": " + diagnosticMessage);
    }
}
