// Stand-in for Minecraft's MeshData (not the game's code): a built mesh's vertices.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

public record MeshData(VertexFormat format, VertexFormat.Mode mode, int vertexCount, ByteBuffer vertexBuffer)
        implements AutoCloseable {
    /**
     * Frees nothing in this stub; the game's MeshData releases its vertex memory on close.
     */
    @Override
    public void close() {
    }
}
