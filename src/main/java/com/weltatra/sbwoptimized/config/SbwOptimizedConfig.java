/*
 * Defines the client config as three options inside a "rendering" section. The static block builds
 * them into SPEC, which the mod entry point registers. The getters return the current value of
 * each option on every call, so changes take effect without restarting.
 */
package com.weltatra.sbwoptimized.config;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class SbwOptimizedConfig {
    public static final ModConfigSpec SPEC;

    private static final ModConfigSpec.BooleanValue VEHICLE_VBO;
    private static final ModConfigSpec.IntValue SMALL_CHUNK_THRESHOLD;
    private static final ModConfigSpec.BooleanValue FIX_VANILLA_LIGHTING;

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        b.push("rendering");
        VEHICLE_VBO = b
                .comment("Render Superb Warfare vehicles with VBOs (false = original Superb Warfare rendering)")
                .define("vehicleVbo", true);
        // Accepted range is 0 to 100000 vertices with a default of 128; the spec rejects values
        // outside that range.
        SMALL_CHUNK_THRESHOLD = b
                .comment("Parts with this many vertices or fewer (e.g. track links) are drawn the original way.",
                        "For tiny parts, batching on the CPU is cheaper than an extra draw call.")
                .defineInRange("smallChunkVertexThreshold", 128, 0, 100_000);
        FIX_VANILLA_LIGHTING = b
                .comment("Without a shader pack, correct the face shading of VBO-drawn parts to match vanilla")
                .define("fixVanillaLighting", true);
        // pop closes the "rendering" section opened by push; the two must stay paired before
        // build.
        b.pop();
        SPEC = b.build();
    }

    private SbwOptimizedConfig() {}

    public static boolean vehicleVboEnabled() {
        return VEHICLE_VBO.get();
    }

    public static int smallChunkThreshold() {
        return SMALL_CHUNK_THRESHOLD.get();
    }

    public static boolean fixVanillaLighting() {
        return FIX_VANILLA_LIGHTING.get();
    }
}
