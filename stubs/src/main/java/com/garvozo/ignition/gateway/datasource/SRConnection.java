// Stand-in for the host platform: a connection handed out by a database connection of the gateway.
package com.garvozo.ignition.gateway.datasource;

import java.sql.Connection;

public interface SRConnection extends Connection {
}
