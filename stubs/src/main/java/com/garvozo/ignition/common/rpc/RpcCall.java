// Stand-in for the host platform: names a remote procedure: the module, its interface and the method.
package com.garvozo.ignition.common.rpc;

public record RpcCall(String moduleId, String interfaceName, String methodName) {
}
