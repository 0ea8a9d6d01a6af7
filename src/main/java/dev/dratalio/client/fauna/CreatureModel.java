/*
 * Animates a baked model tree by name: the constructor resolves each slash-separated path from the
 * root to a part and keeps that part and its last path segment at the same index in two lists.
 * Each frame, setupAnim first resets every pose, then walks those lists in step and adds rotations
 * or scales picked from the leaf name. The number after the last underscore in the name (its
 * index) sets leg phase, wave offsets, jaw direction and orbit speed. Names that match no branch
 * are left at their baked pose.
 */
package dev.dratalio.client.fauna;

import dev.dratalio.fauna.LongtongEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

/**
 * Generic name-driven model for the fauna creatures.
 * Bone names (and their numeric suffix) select the animation applied to each part.
 */
public class CreatureModel<T extends Entity> extends HierarchicalModel<T> {
    private final ModelPart root;
    /**
     * Kept in step with names: the part at position k was reached by the path whose last segment
     * is names.get(k).
     */
    private final List<ModelPart> parts = new ArrayList<>();
    private final List<String> names = new ArrayList<>();

    /**
     * A path such as "body/head" is followed one segment at a time from the root, so leaf ends as
     * "head"; a path with no slash resolves to a direct child of the root.
     */
    public CreatureModel(ModelPart root, String[] paths, boolean translucent) {
        // Translucent models use the translucent entity render type; all others use cutout without
        // back-face culling.
        super(translucent ? RenderType::entityTranslucent : RenderType::entityCutoutNoCull);
        this.root = root;
        for (String path : paths) {
            ModelPart p = root;
            String leaf = path;
            for (String n : path.split("/")) {
                p = p.getChild(n);
                leaf = n;
            }
            this.parts.add(p);
            this.names.add(leaf);
        }
    }

    @Override
    public ModelPart root() {
        return root;
    }

    /**
     * Example: "leg_3" gives 3, "seg_12" gives 12, "head" gives 0 (no underscore), and "wing_l"
     * also gives 0 because "l" fails to parse.
     */
    private static int index(String name) {
        int i = name.lastIndexOf('_');
        try {
            return i < 0 ? 0 : Integer.parseInt(name.substring(i + 1));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw,
                          float headPitch) {
        // Every branch below adds to the current angles or sets a scale, so without this reset the
        // additions would pile up from frame to frame.
        root.getAllParts().forEach(ModelPart::resetPose);
        float walk = limbSwing * 0.6662f;
        // LongtongEntity wings beat much slower than those of any other species.
        float flap = entity instanceof LongtongEntity ? 0.22f : 1.3f;
        for (int k = 0; k < parts.size(); k++) {
            ModelPart p = parts.get(k);
            String n = names.get(k);
            int i = index(n);
            if (n.equals("head")) {
                p.yRot += Mth.clamp(netHeadYaw, -60f, 60f) * Mth.DEG_TO_RAD;
                p.xRot += headPitch * Mth.DEG_TO_RAD;
            } else if (n.startsWith("leg_")) {
                // Because % binds tighter than ^, this is (i%2) XOR ((i/2)%2): legs 0 and 3 get
                // phase 0 and legs 1 and 2 get PI, so diagonal pairs swing together.
                float phase = ((i % 2) ^ (i / 2) % 2) == 0 ? 0 : Mth.PI;
                p.xRot += Mth.cos(walk + phase) * 1.2f * limbSwingAmount;
            } else if (n.startsWith("sleg_")) {
                float phase = ((i % 2) ^ (i / 2) % 2) == 0 ? 0 : Mth.PI;
                p.yRot += Mth.cos(walk * 2 + phase) * 0.4f * limbSwingAmount;
                // abs keeps the lift on one side of the rest pose, and the sign flips by parity:
                // even indices tilt positive, odd ones negative.
                p.zRot += Math.abs(Mth.sin(walk * 2 + phase)) * 0.3f * limbSwingAmount * (i % 2 == 0 ? 1 : -1);
            } else if (n.equals("wing_l")) {
                // Left and right wings use the same curve with opposite signs so they mirror each
                // other.
                p.zRot -= 0.3f + Mth.sin(ageInTicks * flap) * 0.6f;
            } else if (n.equals("wing_r")) {
                p.zRot += 0.3f + Mth.sin(ageInTicks * flap) * 0.6f;
            } else if (n.equals("fin_l")) {
                p.zRot -= Mth.sin(ageInTicks * 0.12f) * 0.35f;
            } else if (n.equals("fin_r")) {
                p.zRot += Mth.sin(ageInTicks * 0.12f) * 0.35f;
            } else if (n.equals("tongue")) {
                if (entity instanceof LongtongEntity longtong) {
                    // ageInTicks - tickCount is the partial-tick fraction. A lash of 0 leaves the
                    // tongue at scale 1, and each 0.1 of lash stretches it along z by 1.5.
                    p.zScale = 1f + longtong.lash(ageInTicks - entity.tickCount) * 15f;
                }
            } else if (n.equals("tail")) {
                p.yRot += Mth.sin(ageInTicks * 0.12f) * 0.25f + Mth.cos(walk) * 0.4f * limbSwingAmount;
            } else if (n.startsWith("seg_")) {
                // Adding the segment index to the phase puts neighbouring segments out of step, so
                // the wave travels along the body.
                p.xRot += Mth.sin(ageInTicks * 0.08f + i * 0.7f) * 0.06f;
                p.zRot += Mth.cos(ageInTicks * 0.07f + i * 0.9f) * 0.05f;
            } else if (n.startsWith("jaw_")) { // snapping open/shut, direction by index
                // open swings between 0.05 and 0.65 radians.
                float open = 0.35f + 0.3f * Mth.sin(ageInTicks * 0.25f);
                // i % 4 picks one of four opening directions, so jaw_4 moves like jaw_0.
                switch (i % 4) {
                    case 0 -> p.xRot -= open;
                    case 1 -> p.xRot += open;
                    case 2 -> p.zRot += open;
                    default -> p.zRot -= open;
                }
            } else if (n.equals("mandible")) { // idle chew, stronger while walking
                p.xRot += 0.05f + 0.05f * Mth.sin(ageInTicks * 0.09f)
                        + limbSwingAmount * (0.15f + 0.1f * Mth.sin(ageInTicks * 0.6f));
            } else if (n.startsWith("tentacle_")) {
                p.xRot += Mth.sin(ageInTicks * 0.1f + i) * 0.2f;
                p.zRot += Mth.cos(ageInTicks * 0.09f + i * 1.3f) * 0.15f;
            } else if (n.startsWith("antenna_")) {
                p.zRot += Mth.sin(ageInTicks * 0.15f + i * 2) * 0.15f;
            } else if (n.startsWith("orbit_")) { // alternating spin direction, faster when moving
                // Speed falls by 0.007 per index: i=0 gives 0.035, i=2 gives 0.021, and i=5 gives
                // 0, which stops that ring. At limbSwingAmount 1 it triples.
                float speed = (0.035f - 0.007f * i) * (1 + 2 * limbSwingAmount);
                // The angle is ageInTicks times speed, so it keeps growing; this gives a steady
                // spin, not an oscillation.
                p.yRot += ageInTicks * speed * (i % 2 == 0 ? 1 : -1);
            } else if (n.equals("bell")) { // pulse
                // s ranges from 0.94 to 1.06. Height uses 2 - s, so the bell widens as it flattens
                // and narrows as it stretches.
                float s = 1f + 0.06f * Mth.sin(ageInTicks * 0.15f);
                p.xScale = s;
                p.zScale = s;
                p.yScale = 2f - s;
            }
        }
    }
}
