// Stand-in for SimpleBedrockModel's BedrockModel (not that library's code): the bone tree of the
// first geometry under a pivot-less root, bones by name, and the bind pose (each bone with a
// bind_pose_rotation turned by it after its own rotation).
package com.github.mcmodderanchor.simplebedrockmodel.v1.common.model;

import com.github.mcmodderanchor.simplebedrockmodel.v1.common.resource.pojo.BedrockModelPOJO;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.joml.Quaternionf;

public class BedrockModel {
    protected final BedrockBone root = new BedrockBone();
    private final Map<String, BedrockBone> boneMap = new HashMap<>();
    @Nullable
    private Map<BedrockBone, Quaternionf> bindPose;

    public BedrockModel(BedrockModelPOJO pojo) {
        if (pojo.geometries == null || pojo.geometries.isEmpty() || pojo.geometries.get(0).bones == null) {
            return;
        }
        Map<BedrockBone, float[]> pivots = new IdentityHashMap<>();
        for (BedrockModelPOJO.Bone b : pojo.geometries.get(0).bones) {
            BedrockBone bone = new BedrockBone();
            euler(b.rotation, bone.rotation);
            if (b.bindPoseRotation != null) {
                if (bindPose == null) {
                    bindPose = new IdentityHashMap<>();
                }
                bindPose.put(bone, euler(b.bindPoseRotation, new Quaternionf()).premul(bone.rotation));
            }
            pivots.put(bone, b.pivot != null ? b.pivot : new float[3]);
            boneMap.put(b.name, bone);
        }
        pivots.put(root, new float[3]);
        for (BedrockModelPOJO.Bone b : pojo.geometries.get(0).bones) {
            BedrockBone bone = boneMap.get(b.name);
            BedrockBone parent = b.parent != null && boneMap.containsKey(b.parent) ? boneMap.get(b.parent) : root;
            bone.parent = parent;
            parent.getChildren().add(bone);
            float[] p = pivots.get(bone);
            float[] q = pivots.get(parent);
            bone.x = p[0] - q[0];
            bone.y = p[1] - q[1];
            bone.z = p[2] - q[2];
        }
    }

    private static Quaternionf euler(@Nullable float[] degrees, Quaternionf out) {
        if (degrees != null) {
            out.rotationXYZ((float) Math.toRadians(degrees[0]), (float) Math.toRadians(degrees[1]),
                    (float) Math.toRadians(degrees[2]));
        }
        return out;
    }

    public Map<String, BedrockBone> getBoneMap() {
        return boneMap;
    }

    /** Bone rotations of the bind pose, or null when no bone has one. */
    @Nullable
    public Map<BedrockBone, Quaternionf> getBindPose() {
        return bindPose;
    }

    public void applyPose(Map<BedrockBone, Quaternionf> pose) {
        pose.forEach((bone, rotation) -> bone.rotation.set(rotation));
    }
}
