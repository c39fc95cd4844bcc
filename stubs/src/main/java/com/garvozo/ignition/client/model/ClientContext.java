// Stand-in for the host platform: what a client offers a module.
package com.garvozo.ignition.client.model;

public interface ClientContext {

    String getDefaultTagProviderName();
}
