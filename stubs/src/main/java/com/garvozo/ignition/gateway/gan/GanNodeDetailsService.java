// Stand-in for the host platform: what a gateway tells the gateway network about itself.
package com.garvozo.ignition.gateway.gan;

public interface GanNodeDetailsService {

    String getPlatformVersion();
}
