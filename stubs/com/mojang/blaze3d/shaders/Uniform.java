// Stand-in for Minecraft's Uniform (not the game's code): set() writes the values, upload() hands
// them to the program, which sees only what was uploaded.
package com.mojang.blaze3d.shaders;

import java.nio.FloatBuffer;

import org.joml.Matrix4f;
import org.lwjgl.BufferUtils;

public class Uniform {
    private final FloatBuffer values;
    private final float[] uploaded;

    public Uniform(int count) {
        this.values = BufferUtils.createFloatBuffer(count);
        this.uploaded = new float[count];
    }

    public void set(float x, float y, float z) {
        values.put(0, x).put(1, y).put(2, z);
    }

    public void set(Matrix4f matrix) {
        matrix.get(values);
    }

    public FloatBuffer getFloatBuffer() {
        return values;
    }

    public void upload() {
        values.get(0, uploaded);
    }

    /** The stand-in renderer's side: the values the program holds. */
    public float[] uploaded() {
        return uploaded.clone();
    }
}
