// Stand-in for SimpleBedrockModel's baked quads (not that library's code): per quad 12 position
// floats (four corners), 3 face-normal floats and 8 uv floats.
package com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.baked;

public record BakedQuadData(float[] positions, float[] normals, float[] uvs) {
    public int quadCount() {
        return normals.length / 3;
    }
}
