// Stand-in for Minecraft's ResourceManagerReloadListener (not the game's code).
package net.minecraft.server.packs.resources;

public interface ResourceManagerReloadListener extends PreparableReloadListener {
    void onResourceManagerReload(ResourceManager resourceManager);
}
