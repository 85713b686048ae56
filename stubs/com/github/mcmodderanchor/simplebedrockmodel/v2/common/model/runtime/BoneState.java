// Stand-in for SimpleBedrockModel's runtime bone state (not that library's code): a bone's live
// pose and flags, set by the host each frame.
package com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.runtime;

import com.mojang.blaze3d.vertex.PoseStack;

import org.joml.Quaternionf;

public class BoneState {
    /** Pivot relative to the parent's pivot, in pixels. */
    public float x, y, z;
    public final Quaternionf rotation = new Quaternionf();
    public boolean visible = true;
    public boolean illuminated;

    /** Moves to the pivot (pixels to blocks) and rotates; this stand-in has no scale. */
    public void translateAndRotateAndScale(PoseStack poseStack) {
        poseStack.translate(x / 16.0F, y / 16.0F, z / 16.0F);
        poseStack.mulPose(rotation);
    }
}
