// Stand-in for NeoForge's RegisterClientReloadListenersEvent (not NeoForge's code): keeps the
// registered listeners for the host, which runs them on a resource reload.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.neoforged.bus.api.Event;

public class RegisterClientReloadListenersEvent extends Event {
    private final List<PreparableReloadListener> listeners = new ArrayList<>();

    public void registerReloadListener(PreparableReloadListener listener) {
        listeners.add(listener);
    }

    /** Host side: the listeners registered so far. */
    public List<PreparableReloadListener> getListeners() {
        return listeners;
    }
}
