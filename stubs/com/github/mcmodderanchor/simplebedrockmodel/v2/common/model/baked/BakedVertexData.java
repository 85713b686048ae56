// Stand-in for SimpleBedrockModel's baked triangle vertices (not that library's code): per vertex
// 3 position, 3 normal and 2 uv floats.
package com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.baked;

public record BakedVertexData(float[] positions, float[] normals, float[] uvs) {
    public int vertexCount() {
        return positions.length / 3;
    }
}
