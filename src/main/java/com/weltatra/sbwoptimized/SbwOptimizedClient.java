/*
 * Connects the client to the game's event buses. Resource reloads and logging out both clear the
 * vehicle VBO renderer caches and the texture alpha cache. Once per frame, after the entity stage
 * of level rendering, pending mesh models are flushed. init takes the mod bus for the
 * reload-listener registration, while the render and logout handlers go on the global NeoForge
 * bus.
 */
package com.weltatra.sbwoptimized;

import com.weltatra.sbwoptimized.meshloader.PolyMeshModel;
import com.weltatra.sbwoptimized.render.TextureAlphaAnalyzer;
import com.weltatra.sbwoptimized.sbw.SbwVehicleVboRenderer;

import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

@OnlyIn(Dist.CLIENT)
public final class SbwOptimizedClient {
    private SbwOptimizedClient() {}

    static void init(IEventBus modBus) {
        modBus.addListener(SbwOptimizedClient::onRegisterReloadListeners);
        NeoForge.EVENT_BUS.addListener(SbwOptimizedClient::onRenderLevelStage);
        NeoForge.EVENT_BUS.addListener(SbwOptimizedClient::onLoggingOut);
    }

    private static void onRegisterReloadListeners(RegisterClientReloadListenersEvent event) {
        // The cast picks the single-method reload listener type, so the lambda runs on every
        // resource reload and drops anything built from the old resources.
        event.registerReloadListener((ResourceManagerReloadListener) resourceManager -> clearCaches());
    }

    private static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Leaving a world clears the same caches, so cached GPU data is not kept between sessions.
        clearCaches();
    }

    private static void clearCaches() {
        SbwVehicleVboRenderer.clearCaches();
        TextureAlphaAnalyzer.clear();
    }

    private static void onRenderLevelStage(RenderLevelStageEvent event) {
        // RenderLevelStageEvent fires once per stage in a frame, so without this filter the flush
        // would run several times per frame rather than once after entities.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            PolyMeshModel.flushAllPendingModels();
        }
    }
}
