// Stand-in for the host platform: what a route's caller must be allowed to do.
package com.garvozo.ignition.gateway.dataroutes;

public enum PermissionType {
    READ, WRITE
}
