// Stand-in for the host platform: runs the part of a legacy history query one provider answers.
package com.garvozo.ignition.gateway.sqltags.history.query;

public interface HistoryQueryExecutor {
}
