// Stand-in for SimpleBedrockModel's baked model (not that library's code): bone definitions and
// geometry chunks, each chunk attached to one bone or to the root.
package com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.baked;

public record BakedBedrockModel(BakedBoneDefinition[] bones, BakedGeometryChunk[] chunks) {
}
