// Stand-in for SimpleBedrockModel's geometry POJO (not that library's code): the parts of a
// Bedrock geometry JSON that BedrockModel reads, mapped by Gson.
package com.github.mcmodderanchor.simplebedrockmodel.v1.common.resource.pojo;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BedrockModelPOJO {
    @SerializedName("minecraft:geometry")
    public List<Geometry> geometries;

    public static class Geometry {
        public Description description;
        public List<Bone> bones;
    }

    public static class Description {
        @SerializedName("texture_width")
        public int textureWidth;
        @SerializedName("texture_height")
        public int textureHeight;
    }

    public static class Bone {
        public String name;
        public String parent;
        /** Absolute pivot in pixels. */
        public float[] pivot;
        /** Euler angles in degrees. */
        public float[] rotation;
        @SerializedName("bind_pose_rotation")
        public float[] bindPoseRotation;
    }
}
