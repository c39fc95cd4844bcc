// Stand-in for the host platform: the base of a module's gateway hook.
package com.garvozo.ignition.gateway.model;

public abstract class AbstractGatewayModuleHook {
}
