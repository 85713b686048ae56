// Stand-in for Minecraft's BufferBuilder (not the game's code): collects vertices in the entity
// format (position, color, uv, overlay, light, normal) into a ByteBufferBuilder.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.annotation.Nullable;

public class BufferBuilder implements VertexConsumer {
    private final ByteBufferBuilder bytes;
    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private int vertices;

    public BufferBuilder(ByteBufferBuilder bytes, VertexFormat.Mode mode, VertexFormat format) {
        this.bytes = bytes;
        this.mode = mode;
        this.format = format;
    }

    @Override
    public void addVertex(float x, float y, float z, int color, float u, float v, int packedOverlay,
                          int packedLight, float normalX, float normalY, float normalZ) {
        ByteBuffer b = bytes.reserve(format.getVertexSize());
        b.putFloat(x).putFloat(y).putFloat(z);
        b.put((byte) (color >> 16)).put((byte) (color >> 8)).put((byte) color).put((byte) (color >>> 24));
        b.putFloat(u).putFloat(v);
        b.putShort((short) packedOverlay).putShort((short) (packedOverlay >>> 16));
        b.putShort((short) packedLight).putShort((short) (packedLight >>> 16));
        b.put(normalByte(normalX)).put(normalByte(normalY)).put(normalByte(normalZ)).put((byte) 0);
        vertices++;
    }

    private static byte normalByte(float n) {
        return (byte) (Math.max(-1.0F, Math.min(1.0F, n)) * 127.0F);
    }

    /** The mesh written so far, or null when no vertex was written; the builder is then empty. */
    @Nullable
    public MeshData build() {
        if (vertices == 0) {
            return null;
        }
        ByteBuffer written = bytes.reserve(0).flip();
        ByteBuffer copy = ByteBuffer.allocateDirect(written.remaining()).order(ByteOrder.nativeOrder());
        copy.put(written).flip();
        bytes.discard();
        MeshData mesh = new MeshData(format, mode, vertices, copy);
        // The builder can take more vertices after build in this stub; in the game, a built
        // BufferBuilder throws on any further vertex.
        vertices = 0;
        return mesh;
    }
}
