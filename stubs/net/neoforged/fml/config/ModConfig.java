// Stand-in for FML's ModConfig (not FML's code): only the config type is used.
package net.neoforged.fml.config;

public final class ModConfig {
    private ModConfig() {
    }

    public enum Type {
        CLIENT
    }
}
