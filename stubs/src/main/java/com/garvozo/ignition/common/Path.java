// Stand-in for the host platform: a path of named components.
package com.garvozo.ignition.common;

public interface Path {

    String getLastPathComponent();
}
