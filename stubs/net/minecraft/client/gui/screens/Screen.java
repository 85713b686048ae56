// Stand-in for Minecraft's Screen (not the game's code): the host subclasses it.
package net.minecraft.client.gui.screens;

public class Screen {
}
