// Stand-in for Minecraft's AbstractTexture (not the game's code).
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture {
}
