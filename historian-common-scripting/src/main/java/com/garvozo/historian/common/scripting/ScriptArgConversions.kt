package com.garvozo.historian.common.scripting

import com.garvozo.historian.common.model.LegacyAggregateAdapter
import com.garvozo.historian.common.model.options.ResultWriterOptions
import com.garvozo.ignition.common.FillMode
import com.garvozo.ignition.common.model.values.QualityCode
import com.garvozo.ignition.common.sqltags.history.AggregationMode

/**
 * Conversions of the string and number arguments of the `system.historian` functions. Names are
 * matched without regard to case, and an unknown name is an error.
 */
internal fun toResultFormat(name: String): ResultWriterOptions.ResultFormat =
    ResultWriterOptions.ResultFormat.fromString(name)
        .orElseThrow { IllegalArgumentException("Unknown return format '$name'") }

internal fun List<String>.toAggregationTypes(): List<LegacyAggregateAdapter> = map { name ->
    val mode = AggregationMode.values().firstOrNull { it.name.equals(name, ignoreCase = true) }
        ?: throw IllegalArgumentException("Unknown aggregate '$name'")
    LegacyAggregateAdapter.of(mode)
}

internal fun List<String>.toFillModes(): List<FillMode> = map { name ->
    FillMode.values().firstOrNull { it.name.equals(name, ignoreCase = true) }
        ?: throw IllegalArgumentException("Unknown fill mode '$name'")
}

/**
 * Quality user codes; a missing (None) entry is Good.
 */
internal fun List<Int?>.toQualities(): List<Int> = map { it ?: QualityCode.Good.userCode }
