// Stand-in for Minecraft's ResourceLocation (not the game's code): a namespace and a path.
package net.minecraft.resources;

/**
 * No character check in this stub; the game rejects an invalid namespace or path.
 */
public record ResourceLocation(String namespace, String path) {
    public String getNamespace() {
        return namespace;
    }

    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
