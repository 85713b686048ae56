// Stand-in for SimpleBedrockModel's BedrockBone (not that library's code): a bone's live pose.
package com.github.mcmodderanchor.simplebedrockmodel.v1.common.model;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.joml.Quaternionf;

public class BedrockBone {
    /** Pivot relative to the parent's pivot, in pixels. */
    public float x, y, z;
    public final Quaternionf rotation = new Quaternionf();
    public float xScale = 1.0F, yScale = 1.0F, zScale = 1.0F;
    public boolean visible = true;
    public boolean illuminated;
    @Nullable
    public BedrockBone parent;
    private final List<BedrockBone> children = new ArrayList<>();

    public List<BedrockBone> getChildren() {
        return children;
    }

    /** Moves to the pivot (pixels to blocks), rotates, then scales unless every scale is zero. */
    public void translateAndRotateAndScale(PoseStack poseStack) {
        poseStack.translate(x / 16.0F, y / 16.0F, z / 16.0F);
        poseStack.mulPose(rotation);
        if (xScale != 0.0F || yScale != 0.0F || zScale != 0.0F) {
            poseStack.scale(xScale, yScale, zScale);
        }
    }
}
