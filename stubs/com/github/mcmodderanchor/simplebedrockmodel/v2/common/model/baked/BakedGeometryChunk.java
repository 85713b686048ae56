// Stand-in for SimpleBedrockModel's baked geometry chunk (not that library's code): the quads and
// the triangle vertices attached to one bone (a negative index attaches to the root).
package com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.baked;

public record BakedGeometryChunk(int attachBoneIndex, BakedQuadData quads, BakedVertexData vertices) {
    public boolean isRootAttached() {
        return attachBoneIndex < 0;
    }

    public boolean hasQuads() {
        return quads.quadCount() > 0;
    }

    public boolean hasVertices() {
        return vertices.vertexCount() > 0;
    }

    public int vertexCount() {
        return quads.quadCount() * 4 + vertices.vertexCount();
    }
}
