// Stand-in for FML's ModContainer (not FML's code): keeps the config specs a mod registers, for
// the host to load.
package net.neoforged.fml;

import java.util.EnumMap;
import java.util.Map;

import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModContainer {
    private final Map<ModConfig.Type, ModConfigSpec> configs = new EnumMap<>(ModConfig.Type.class);

    public void registerConfig(ModConfig.Type type, ModConfigSpec spec) {
        configs.put(type, spec);
    }

    /** Host side: the spec registered for {@code type}, or null. */
    public ModConfigSpec getConfig(ModConfig.Type type) {
        return configs.get(type);
    }
}
