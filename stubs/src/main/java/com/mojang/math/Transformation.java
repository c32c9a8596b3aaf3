// Stand-in for Minecraft's class com.mojang.math.Transformation, written for this project.
package com.mojang.math;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import org.joml.AxisAngle4f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * An affine transform as translation, left rotation, scale and right rotation. EXTENDED_CODEC
 * reads that object form (a rotation as a quaternion [x,y,z,w] or {axis:[x,y,z],angle}) or a
 * row-major list of 16 matrix numbers, and writes the object form.
 */
public final class Transformation {
    private static final Codec<Vector3f> VECTOR = Codec.FLOAT.listOf().comapFlatMap(
            list -> list.size() == 3 ? DataResult.success(new Vector3f(list.get(0), list.get(1), list.get(2)))
                    : DataResult.error(() -> "Expected 3 numbers, got " + list.size()),
            v -> List.of(v.x(), v.y(), v.z()));
    private static final Codec<Quaternionf> QUATERNION = Codec.FLOAT.listOf().comapFlatMap(
            list -> list.size() == 4 ? DataResult.success(new Quaternionf(list.get(0), list.get(1), list.get(2), list.get(3)))
                    : DataResult.error(() -> "Expected 4 numbers, got " + list.size()),
            q -> List.of(q.x(), q.y(), q.z(), q.w()));
    private static final Codec<Quaternionf> AXIS_ANGLE = RecordCodecBuilder.create(i -> i.group(
            VECTOR.fieldOf("axis").forGetter(q -> { AxisAngle4f a = new AxisAngle4f().set(q); return new Vector3f(a.x, a.y, a.z); }),
            Codec.FLOAT.fieldOf("angle").forGetter(q -> new AxisAngle4f().set(q).angle)
    ).apply(i, (axis, angle) -> new Quaternionf(new AxisAngle4f(angle, axis))));
    private static final Codec<Quaternionf> ROTATION = Codec.withAlternative(QUATERNION, AXIS_ANGLE);
    public static final Codec<Transformation> CODEC = RecordCodecBuilder.create(i -> i.group(
            VECTOR.fieldOf("translation").forGetter(t -> t.translation),
            ROTATION.fieldOf("left_rotation").forGetter(t -> t.leftRotation),
            VECTOR.fieldOf("scale").forGetter(t -> t.scale),
            ROTATION.fieldOf("right_rotation").forGetter(t -> t.rightRotation)
    ).apply(i, Transformation::new));
    private static final Codec<Transformation> MATRIX = Codec.FLOAT.listOf().comapFlatMap(list -> {
        if (list.size() != 16) return DataResult.error(() -> "Expected 16 matrix numbers, got " + list.size());
        float[] values = new float[16];
        for (int i = 0; i < 16; i++) values[i] = list.get(i);
        // A 16-number matrix with shear therefore reads back as a different transform here, unlike
        // in Minecraft.
        return DataResult.success(new Transformation(new Matrix4f().set(values).transpose()));
    }, t -> {
        float[] values = new float[16];
        new Matrix4f(t.getMatrix()).transpose().get(values);
        java.util.ArrayList<Float> out = new java.util.ArrayList<>();
        for (float v : values) out.add(v);
        return out;
    });
    public static final Codec<Transformation> EXTENDED_CODEC = Codec.withAlternative(CODEC, MATRIX);

    private final Vector3f translation;
    private final Quaternionf leftRotation;
    private final Vector3f scale;
    private final Quaternionf rightRotation;

    public Transformation(Vector3f translation, Quaternionf leftRotation, Vector3f scale, Quaternionf rightRotation) {
        this.translation = translation == null ? new Vector3f() : new Vector3f(translation);
        this.leftRotation = leftRotation == null ? new Quaternionf() : new Quaternionf(leftRotation);
        this.scale = scale == null ? new Vector3f(1, 1, 1) : new Vector3f(scale);
        this.rightRotation = rightRotation == null ? new Quaternionf() : new Quaternionf(rightRotation);
    }

    /** Splits an affine matrix into translation, rotation and scale (no shear kept). */
    public Transformation(Matrix4f matrix) {
        // Keeps only the scale and normalized rotation that joml reads off the matrix, with no
        // right rotation, so shear is lost. Minecraft splits the 3x3 part by singular value
        // decomposition into left rotation, scale and right rotation, which keeps it.
        this(matrix.getTranslation(new Vector3f()), matrix.getNormalizedRotation(new Quaternionf()), matrix.getScale(new Vector3f()), null);
    }

    public static Transformation identity() { return new Transformation(null, null, null, null); }

    public Matrix4f getMatrix() {
        return new Matrix4f().translation(translation).rotate(leftRotation).scale(scale).rotate(rightRotation);
    }

    public Vector3f getTranslation() { return new Vector3f(translation); }
    public Quaternionf getLeftRotation() { return new Quaternionf(leftRotation); }
    public Vector3f getScale() { return new Vector3f(scale); }
    public Quaternionf getRightRotation() { return new Quaternionf(rightRotation); }
}
