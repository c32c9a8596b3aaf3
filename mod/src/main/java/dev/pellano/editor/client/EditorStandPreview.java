/*
 * Parses a spec such as "Head=10,20,30;Small=true" and applies each recognised key to an armor
 * stand in the order read. Entities that are not armor stands, and null or empty specs, are
 * ignored, and unknown keys are skipped. The first malformed value stops parsing but leaves
 * earlier parts applied, and the failure is reported once per distinct spec.
 */
package dev.pellano.editor.client;

import dev.pellano.editor.EditorDiagnostics;
import dev.pellano.editor.EditorI18n;

import net.minecraft.core.Rotations;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ArmorStand;

/** Applies a "key=value;..." pose and flag spec to a client-side armor stand preview. */
public final class EditorStandPreview {
    public static final String ATTRIBUTE = "cad-stand";
    /**
     * Last spec that failed, so a broken spec that is applied again is not reported again until a
     * different spec fails.
     */
    private static String lastFailed;

    private EditorStandPreview() {
    }

    public static void apply(Entity entity, String spec) {
        if (spec == null || spec.isEmpty() || !(entity instanceof ArmorStand stand)) return;
        try {
            for (String part : spec.split(";")) {
                int eq = part.indexOf('=');
                // Skips parts with no '=' or starting with '=', such as "Small" or "=1".
                if (eq <= 0) continue;
                String key = part.substring(0, eq).trim();
                String value = part.substring(eq + 1).trim();
                switch (key) {
                    case "Head" -> stand.setHeadPose(rotation(value));
                    case "Body" -> stand.setBodyPose(rotation(value));
                    case "LeftArm" -> stand.setLeftArmPose(rotation(value));
                    case "RightArm" -> stand.setRightArmPose(rotation(value));
                    case "LeftLeg" -> stand.setLeftLegPose(rotation(value));
                    case "RightLeg" -> stand.setRightLegPose(rotation(value));
                    case "ShowArms" -> stand.setShowArms(flag(value));
                    case "Small" -> setSmall(stand, flag(value));
                    case "NoBasePlate" -> stand.setNoBasePlate(flag(value));
                    default -> { }
                }
            }
        } catch (RuntimeException error) {
            if (!spec.equals(lastFailed)) {
                lastFailed = spec;
                EditorDiagnostics.failure("preview.stand", spec, error);
            }
        }
    }

    private static Rotations rotation(String value) {
        String[] n = value.split(",");
        // Exactly three comma-separated numbers are required, so "1,2" throws here and apply
        // catches it.
        if (n.length != 3) throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.editorstandpreview.e563b839fb", value));
        return new Rotations(angle(n[0]), angle(n[1]), angle(n[2]));
    }

    private static float angle(String text) {
        float v = Float.parseFloat(text.trim());
        // Float.parseFloat accepts "NaN" and "Infinity", so non-finite angles are replaced by 0.
        return Float.isFinite(v) ? v : 0f;
    }

    private static void setSmall(ArmorStand stand, boolean small) {
        byte flags = stand.getEntityData().get(ArmorStand.DATA_CLIENT_FLAGS);
        // Bit 0x01 is the small flag and other bits are kept, so 0x04 becomes 0x05 when set and
        // 0x05 becomes 0x04 when cleared.
        flags = (byte) (small ? flags | 0x01 : flags & ~0x01);
        stand.getEntityData().set(ArmorStand.DATA_CLIENT_FLAGS, flags);
    }

    private static boolean flag(String value) {
        // Only the exact strings "1" and "true" count as true, so "TRUE" or "yes" give false.
        return "1".equals(value) || "true".equals(value);
    }
}
