// Stand-in for the host platform: drives a legacy history query.
package com.garvozo.ignition.gateway.sqltags.history.query;

public interface QueryController {
}
