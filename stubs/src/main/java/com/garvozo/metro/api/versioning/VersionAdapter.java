// Stand-in for the host platform: adapts what an intent receives from, and answers to, a gateway
// that runs another version of it.
package com.garvozo.metro.api.versioning;

public interface VersionAdapter {

    Object adaptIncomingInvocation(int sourceVersion, Object data);

    Object adaptOutgoingReturn(int targetVersion, Object invocationData, Object result);
}
