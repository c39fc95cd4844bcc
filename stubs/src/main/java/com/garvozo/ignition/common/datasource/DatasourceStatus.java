// Stand-in for the host platform: the state of a database connection.
package com.garvozo.ignition.common.datasource;

public enum DatasourceStatus {
    VALID, FAULTED
}
