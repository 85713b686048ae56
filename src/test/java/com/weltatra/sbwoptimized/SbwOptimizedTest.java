/*
 * Constructs the mod once under each physical side. It checks that the client config spec is
 * always registered, but the single reload listener only on the client. The side is a static
 * field, so it is set before each construction and reset to client after the test, leaving later
 * tests unaffected.
 */
package com.weltatra.sbwoptimized;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.weltatra.sbwoptimized.config.SbwOptimizedConfig;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SbwOptimizedTest {
    @AfterEach
    void backToClient() {
        FMLEnvironment.dist = Dist.CLIENT;
    }

    @Test
    void startRegistersClientConfigAndWiresHooksOnlyOnThePhysicalClient() {
        for (Dist dist : Dist.values()) {
            FMLEnvironment.dist = dist;
            IEventBus modBus = BusBuilder.builder().build();
            ModContainer container = new ModContainer();

            new SbwOptimized(modBus, container);

            assertSame(SbwOptimizedConfig.SPEC, container.getConfig(ModConfig.Type.CLIENT));
            RegisterClientReloadListenersEvent event = modBus.post(new RegisterClientReloadListenersEvent());
            // The side's name labels which loop pass failed.
            assertEquals(dist == Dist.CLIENT ? 1 : 0, event.getListeners().size(), dist.name());
        }
    }
}
