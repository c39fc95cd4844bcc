/*
 * Provides the client-side point-type script functions mounted at system.historian.types. The
 * constructor keeps the client context and registers this class's resource bundle. The base class
 * receives two values from here: the system name, asked of the gateway info RPC, and the default
 * tag provider name, taken from the client context.
 */
package com.garvozo.historian.client.scripting;

import com.garvozo.historian.common.scripting.AbstractPointTypeFunctions;
import com.garvozo.ignition.client.model.ClientContext;
import com.garvozo.ignition.client.rpc.PlatformRpcInstances;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.script.hints.SystemLibrary;

import org.jspecify.annotations.Nullable;

@SystemLibrary(mountPath = "system.historian.types")
public class ClientPointTypeFunctions extends AbstractPointTypeFunctions {
	private final ClientContext context;

	public ClientPointTypeFunctions(ClientContext context) {
		this.context = context;

		BundleUtil.get().addBundle(ClientPointTypeFunctions.class);
	}

	@Override
	protected String getSystemName() {
		return PlatformRpcInstances.GATEWAY_INFO_RPC.getGatewayName();
	}

	@Override
	protected @Nullable String getDefaultTagProviderName() {
		return context.getDefaultTagProviderName();
	}
}
