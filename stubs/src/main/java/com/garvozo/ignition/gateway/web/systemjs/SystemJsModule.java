// Stand-in for the host platform: a page's code, a SystemJS module at a path under the gateway's
// resources.
package com.garvozo.ignition.gateway.web.systemjs;

public record SystemJsModule(String moduleId, String path) {
}
