// Stand-in for Minecraft's PreparableReloadListener (not the game's code): something the host
// runs on a resource reload.
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
}
