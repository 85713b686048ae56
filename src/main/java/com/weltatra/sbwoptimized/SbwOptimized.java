/*
 * Mod entry point. The loader builds this class with the mod event bus and container. It registers
 * the client config spec and, only on a physical client, sets up the client-side listeners, then
 * logs that setup is done.
 */
package com.weltatra.sbwoptimized;

import com.mojang.logging.LogUtils;
import com.weltatra.sbwoptimized.config.SbwOptimizedConfig;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;

import org.slf4j.Logger;

@Mod(SbwOptimized.MOD_ID)
public final class SbwOptimized {
    public static final String MOD_ID = "sbwoptimized";
    public static final Logger LOGGER = LogUtils.getLogger();

    public SbwOptimized(IEventBus modBus, ModContainer container) {
        container.registerConfig(ModConfig.Type.CLIENT, SbwOptimizedConfig.SPEC);

        // The dist check keeps the client-only class out of the call path on a dedicated server.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            SbwOptimizedClient.init(modBus);
        }
        LOGGER.info("[SBW Optimized] Initialized.");
    }
}
