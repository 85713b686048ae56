// Stand-in for the game client (not the game's code): the open screen, a resource manager that
// reads assets/<namespace>/<path> from the classpath as the game reads a mod jar, and a texture
// manager.
package net.minecraft.client;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    @Nullable
    public Screen screen;
    private final TextureManager textureManager = new TextureManager();
    private final ResourceManager resourceManager = location -> Optional.ofNullable(
            Minecraft.class.getClassLoader().getResource(
                    "assets/" + location.getNamespace() + "/" + location.getPath()))
            .map(Resource::new);

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }
}
