// Stand-in for the host platform: what the designer offers a module; a designer is a client too.
package com.garvozo.ignition.designer.model;

import com.garvozo.ignition.client.model.ClientContext;

public interface DesignerContext extends ClientContext {
}
