// Stand-in for the host platform: a request to a route, its path and query parameters.
package com.garvozo.ignition.gateway.dataroutes;

import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.Map;

public class RequestContext {

    private final GatewayContext context;
    private final Map<String, String> parameters;

    public RequestContext(GatewayContext context, Map<String, String> parameters) {
        this.context = context;
        this.parameters = parameters;
    }

    public String getParameter(String name) {
        return parameters.get(name);
    }

    public GatewayContext getGatewayContext() {
        return context;
    }
}
