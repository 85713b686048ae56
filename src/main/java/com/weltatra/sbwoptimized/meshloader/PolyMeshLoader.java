/*
 * Loads a Bedrock-format JSON model from the client resource manager and wraps it in a
 * PolyMeshModel. The text is parsed once into a JsonObject, which is both mapped onto the
 * library's model POJO and passed on as raw JSON. Any failure, including a missing resource, is
 * logged with its location and returns null, so callers must check for null.
 */
package com.weltatra.sbwoptimized.meshloader;

import com.github.mcmodderanchor.simplebedrockmodel.v1.common.resource.pojo.BedrockModelPOJO;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.weltatra.sbwoptimized.SbwOptimized;

import java.io.InputStreamReader;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class PolyMeshLoader {
    private static final Gson GSON = new GsonBuilder().create();

    private PolyMeshLoader() {}

    @Nullable
    public static PolyMeshModel loadModel(ResourceLocation location) {
        try {
            // orElseThrow turns a missing resource into an exception that the catch below handles,
            // so a missing resource takes the same null path as a parse error.
            Resource resource = Minecraft.getInstance().getResourceManager().getResource(location).orElseThrow();
            // try-with-resources closes the resource stream even when parsing throws.
            try (InputStreamReader reader = new InputStreamReader(resource.open())) {
                // Parsing into a tree first lets the same JSON feed both the Gson mapping and the
                // model constructor without reading the stream twice.
                JsonObject rawJson = JsonParser.parseReader(reader).getAsJsonObject();
                BedrockModelPOJO pojo = GSON.fromJson(rawJson, BedrockModelPOJO.class);
                return new PolyMeshModel(pojo, rawJson);
            }
        } catch (Exception e) {
            SbwOptimized.LOGGER.error("[PolyMeshLoader] Failed to load mesh model: {}", location, e);
            return null;
        }
    }
}
