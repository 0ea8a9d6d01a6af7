/*
 * Builds the box meshes for a set of creatures and publishes, per creature, the slash-separated
 * part paths that may be animated. Each builder starts a fresh MeshDefinition, hangs named parts
 * off the root through the box helper, and returns a LayerDefinition sized to its texture. Parts
 * added to another part's PartDefinition are nested, so their offsets are measured from the
 * parent's pivot and they follow the parent's motion. Each path array must name parts that exist
 * in the matching mesh, with nesting spelled out as path segments. The body parts are never listed
 * in these arrays.
 */
package dev.dratalio.client.fauna;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * Box meshes of the fauna and the bone paths {@link CreatureModel} animates. Each path is a
 * slash-separated chain of child names from the root; its last name picks the animation. Model units
 * are pixels, y down, the feet at y 24. Textures are 64×64, the worms' 256×128.
 */
public final class FaunaModels {
    /**
     * No instances; only static members are used.
     */
    private FaunaModels() {
    }

    /**
     * Path to the fourth worm segment; the jaws are children of it, so every jaw path starts with
     * this prefix.
     */
    private static final String WORM_TOP = "seg_0/seg_1/seg_2/seg_3";
    /**
     * Shared by the three quadruped creatures and matching the names quadruped() creates.
     */
    private static final String[] QUADRUPED = {"head", "leg_0", "leg_1", "leg_2", "leg_3", "tail"};

    /**
     * Ordered from the base segment upward and then the four jaws, each entry retracing the
     * nesting built in sandworm().
     */
    public static final String[] SANDWORM_PARTS = {"seg_0", "seg_0/seg_1", "seg_0/seg_1/seg_2", WORM_TOP,
            WORM_TOP + "/jaw_0", WORM_TOP + "/jaw_1", WORM_TOP + "/jaw_2", WORM_TOP + "/jaw_3"};
    /**
     * Same array object as SANDWORM_PARTS, so changing an element of one changes the other.
     */
    public static final String[] COLOSSAL_SANDWORM_PARTS = SANDWORM_PARTS;
    /**
     * The antennae are children of the head, hence their head/ prefix; the six legs hang from the
     * root.
     */
    public static final String[] STRISANTINE_PARTS = {"head", "head/antenna_0", "head/antenna_1",
            "sleg_0", "sleg_1", "sleg_2", "sleg_3", "sleg_4", "sleg_5"};
    public static final String[] VECERI_PARTS = QUADRUPED;
    public static final String[] GAROULOU_PARTS = QUADRUPED;
    public static final String[] MARCHAPOD_PARTS = QUADRUPED;
    public static final String[] TRANSLUCENT_ANGEL_PARTS = {"bell", "tentacle_0", "tentacle_1", "tentacle_2",
            "tentacle_3", "orbit_0", "orbit_1"};
    public static final String[] LUMINEAUSE_PARTS = {"wing_l", "wing_r", "antenna_0", "antenna_1"};
    public static final String[] ABYSSAL_LANTERN_PARTS = {"fin_l", "fin_r", "tail", "antenna_0"};
    public static final String[] LONGTONG_PARTS = {"head", "head/tongue", "wing_l", "wing_r", "tail"};
    /**
     * The head and the first segment are siblings on the root; seg_1 and seg_2 are nested one
     * inside the next.
     */
    public static final String[] MACHEPIERRE_PARTS = {"head", "head/mandible", "seg_0", "seg_0/seg_1",
            "seg_0/seg_1/seg_2"};
    public static final String[] VOILANCE_PARTS = {"fin_l", "fin_r", "tail"};

    /**
     * texOffs sets the texture corner for the box's UV layout, and addBox takes the box's minimum
     * corner relative to the part pivot, then its width, height and depth. For example, x -12 with
     * width 24 spans -12 to 12 around the pivot.
     */
    private static CubeListBuilder box(int u, int v, float x, float y, float z, float w, float h, float d) {
        return CubeListBuilder.create().texOffs(u, v).addBox(x, y, z, w, h, d);
    }

    /** Upright worm: four stacked segments, each bending on the one below, and four jaws at the top. */
    public static LayerDefinition sandworm() {
        MeshDefinition mesh = new MeshDefinition();
        // The pivot sits at ground level and the box runs 20 upward, from y 24 to y 4, so the
        // segment bends about its base.
        PartDefinition seg = mesh.getRoot().addOrReplaceChild("seg_0", box(0, 0, -12, -20, -12, 24, 20, 24),
                PartPose.offset(0, 24, 0));
        // Each later segment sits 20 above its parent's pivot, on the parent's top face, so
        // bending a lower segment carries every segment and jaw above it. Widths shrink 24, 22,
        // 20, 18.
        seg = seg.addOrReplaceChild("seg_1", box(0, 44, -11, -20, -11, 22, 20, 22), PartPose.offset(0, -20, 0));
        seg = seg.addOrReplaceChild("seg_2", box(0, 86, -10, -20, -10, 20, 20, 20), PartPose.offset(0, -20, 0));
        // Only 16 tall, which is why the jaws' offset of -16 puts their pivots on its top face.
        // Texture u 96 needs the 256-wide sheet.
        seg = seg.addOrReplaceChild("seg_3", box(96, 0, -9, -16, -9, 18, 16, 18), PartPose.offset(0, -20, 0));
        // Petals around the mouth: back, front, then the two sides, opening outward.
        seg.addOrReplaceChild("jaw_0", box(96, 40, -7, -10, -1, 14, 10, 2), PartPose.offset(0, -16, 8));
        // jaw_0 and jaw_1 share one box, and so do jaw_2 and jaw_3, which swaps the 14 and 2 sizes
        // for the sides. At offset 8 a jaw spans 7 to 9, just inside the segment's half width of
        // 9.
        seg.addOrReplaceChild("jaw_1", box(96, 40, -7, -10, -1, 14, 10, 2), PartPose.offset(0, -16, -8));
        seg.addOrReplaceChild("jaw_2", box(96, 56, -1, -10, -7, 2, 10, 14), PartPose.offset(8, -16, 0));
        seg.addOrReplaceChild("jaw_3", box(96, 56, -1, -10, -7, 2, 10, 14), PartPose.offset(-8, -16, 0));
        // Texture size must match the worm sheet, since offsets such as u 96 or v 86 reach past
        // 64.
        return LayerDefinition.create(mesh, 256, 128);
    }

    /** Same mesh as the sandworm; the renderer scales it up. */
    public static LayerDefinition colossalSandworm() {
        // Builds a new definition with identical geometry on each call.
        return sandworm();
    }

    /** Low crawler: body, head with two antennae, three pairs of splayed legs. */
    public static LayerDefinition strisantine() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // Centred at y 19 with height 6, the body spans y 16 to 22.
        root.addOrReplaceChild("body", box(0, 0, -6, -3, -8, 12, 6, 16), PartPose.offset(0, 19, 0));
        // Pivot on the body's front face at z -8; the box runs 6 forward from there.
        PartDefinition head = root.addOrReplaceChild("head", box(0, 22, -4, -3, -6, 8, 6, 6),
                PartPose.offset(0, 19, -8));
        // Pivots on the head's top face near its front, with each antenna rising 6.
        head.addOrReplaceChild("antenna_0", box(28, 22, -0.5f, -6, -0.5f, 1, 6, 1), PartPose.offset(-2, -3, -5));
        head.addOrReplaceChild("antenna_1", box(28, 22, -0.5f, -6, -0.5f, 1, 6, 1), PartPose.offset(2, -3, -5));
        // Even legs on one side, odd on the other, each tilted down to the ground.
        for (int i = 0; i < 6; i++) {
            // Even i gives side -1 and odd i gives 1.
            float side = i % 2 == 0 ? -1 : 1;
            // The box starts at the pivot and runs 10 outward, from -10 to 0 or from 0 to 10, so
            // the leg hinges at the body edge x ±6. Integer i / 2 gives 0, 0, 1, 1, 2, 2, placing
            // the pairs at z -5, 0 and 5. For example, i = 3 gives pivot (6, 19, 0) and a z
            // rotation of 0.6 radians.
            root.addOrReplaceChild("sleg_" + i, box(0, 34, side < 0 ? -10 : 0, -1, -1, 10, 2, 2),
                    PartPose.offsetAndRotation(6 * side, 19, -5 + 5 * (i / 2), 0, 0, 0.6f * side));
        }
        return LayerDefinition.create(mesh, 64, 64);
    }

    /** Four-legged body with head and tail; legs 0/1 front, 2/3 back. */
    private static LayerDefinition quadruped(float w, float h, float l, float leg, float head) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // Y of the body's top face, leaving exactly leg height below it. For veceri, 24 - 6 - 6 =
        // 12: the body spans 12 to 18 and the legs 18 to 24.
        float top = 24 - leg - h;
        root.addOrReplaceChild("body", box(0, 0, -w / 2, -h / 2, -l / 2, w, h, l),
                PartPose.offset(0, top + h / 2, 0));
        // The head is centred on the body's top front edge and extends a full head length forward
        // of z -l/2.
        root.addOrReplaceChild("head", box(0, 32, -head / 2, -head / 2, -head, head, head, head),
                PartPose.offset(0, top, -l / 2));
        for (int i = 0; i < 4; i++) {
            // Inset by 1.5, half the leg width, so the outer face is flush with the body side.
            // With w 8 this gives x ∓2.5 and a leg spanning -4 to -1.
            float x = i % 2 == 0 ? 1.5f - w / 2 : w / 2 - 1.5f;
            // Negative z is the front, so legs 0 and 1 lead.
            float z = i < 2 ? 1.5f - l / 2 : l / 2 - 1.5f;
            // Hangs from the body's underside down the full leg length to y 24.
            root.addOrReplaceChild("leg_" + i, box(40, 32, -1.5f, 0, -1.5f, 3, leg, 3),
                    PartPose.offset(x, 24 - leg, z));
        }
        // Starts on the back face one unit below the top and runs back half the body length.
        root.addOrReplaceChild("tail", box(0, 48, -1, -1, 0, 2, 2, l / 2), PartPose.offset(0, top + 1, l / 2));
        return LayerDefinition.create(mesh, 64, 64);
    }

    public static LayerDefinition veceri() {
        // Width, body height, length, leg height and head size, in the order quadruped() takes
        // them.
        return quadruped(8, 6, 12, 6, 6);
    }

    public static LayerDefinition garoulou() {
        return quadruped(8, 8, 18, 10, 7);
    }

    public static LayerDefinition marchapod() {
        return quadruped(12, 10, 18, 10, 8);
    }

    /** Floating bell with four hanging tentacles and two motes circling it. */
    public static LayerDefinition translucentAngel() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // The bell spans y 0 to 10; the tentacles start at its underside, y 10, and reach y 24.
        root.addOrReplaceChild("bell", box(0, 0, -7, -6, -7, 14, 10, 14), PartPose.offset(0, 6, 0));
        for (int i = 0; i < 4; i++) {
            root.addOrReplaceChild("tentacle_" + i, box(56, 0, -0.5f, 0, -0.5f, 1, 14, 1),
                    PartPose.offset(i % 2 == 0 ? -4 : 4, 10, i < 2 ? -4 : 4));
        }
        // Each mote's box sits about 10 out from a pivot on the central axis, with the bell's half
        // width at 7, so turning the pivot about y swings the mote in a circle around the bell.
        root.addOrReplaceChild("orbit_0", box(0, 24, 9, -1, -1, 2, 2, 2), PartPose.offset(0, 2, 0));
        root.addOrReplaceChild("orbit_1", box(0, 24, -11, -1, -1, 2, 2, 2), PartPose.offset(0, 8, 0));
        return LayerDefinition.create(mesh, 64, 64);
    }

    /** Small moth: body, two wings and two antennae. */
    public static LayerDefinition lumineause() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        root.addOrReplaceChild("body", box(0, 0, -1.5f, -1.5f, -3, 3, 3, 6), PartPose.offset(0, 21, 0));
        // The wing boxes run outward from pivots on the body edges at x ±1.5, so rotation hinges
        // them at the body.
        root.addOrReplaceChild("wing_l", box(0, 10, 0, -0.5f, -3, 5, 1, 6), PartPose.offset(1.5f, 20, 0));
        root.addOrReplaceChild("wing_r", box(0, 17, -5, -0.5f, -3, 5, 1, 6), PartPose.offset(-1.5f, 20, 0));
        root.addOrReplaceChild("antenna_0", box(18, 0, -0.5f, -3, -0.5f, 1, 3, 1), PartPose.offset(-1, 20, -3));
        root.addOrReplaceChild("antenna_1", box(18, 0, -0.5f, -3, -0.5f, 1, 3, 1), PartPose.offset(1, 20, -3));
        return LayerDefinition.create(mesh, 64, 64);
    }

    /** Fish with side fins, a tail fin and a lure held out in front. */
    public static LayerDefinition abyssalLantern() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        root.addOrReplaceChild("body", box(0, 0, -2, -3, -4, 4, 6, 8), PartPose.offset(0, 20, 0));
        root.addOrReplaceChild("fin_l", box(0, 14, 0, 0, -1, 3, 1, 2), PartPose.offset(2, 21, -1));
        root.addOrReplaceChild("fin_r", box(0, 17, -3, 0, -1, 3, 1, 2), PartPose.offset(-2, 21, -1));
        root.addOrReplaceChild("tail", box(24, 0, -0.5f, -2.5f, 0, 1, 5, 4), PartPose.offset(0, 20, 4));
        // The lure starts just above the body top at y 17 and runs 5 forward from z -3 to -8, past
        // the body front at -4.
        root.addOrReplaceChild("antenna_0", box(24, 10, -0.5f, -1, -5, 1, 1, 5), PartPose.offset(0, 17, -3));
        return LayerDefinition.create(mesh, 64, 64);
    }

    /** Flyer: long body, head with the tongue it lashes out, broad wings and a tail. */
    public static LayerDefinition longtong() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        root.addOrReplaceChild("body", box(0, 0, -3, -2, -8, 6, 4, 16), PartPose.offset(0, 20, 0));
        PartDefinition head = root.addOrReplaceChild("head", box(0, 20, -3, -2, -5, 6, 4, 5),
                PartPose.offset(0, 20, -8));
        // The tongue stretches along z from the mouth.
        head.addOrReplaceChild("tongue", box(22, 20, -0.5f, -0.5f, -2, 1, 1, 2), PartPose.offset(0, 1, -5));
        // Pivots on the body sides at x ±3, with each wing extending 10 outward.
        root.addOrReplaceChild("wing_l", box(0, 30, 0, -0.5f, -5, 10, 1, 10), PartPose.offset(3, 19, 0));
        root.addOrReplaceChild("wing_r", box(0, 41, -10, -0.5f, -5, 10, 1, 10), PartPose.offset(-3, 19, 0));
        root.addOrReplaceChild("tail", box(0, 52, -1, -1, 0, 2, 2, 10), PartPose.offset(0, 20, 8));
        return LayerDefinition.create(mesh, 64, 64);
    }

    /** Stone-eater grub: head with mandible and three segments behind it. */
    public static LayerDefinition machepierre() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // The head spans z -10 to -4, ending at the front face of seg_0, which spans -4 to 4.
        PartDefinition head = root.addOrReplaceChild("head", box(0, 0, -5, -5, -6, 10, 9, 6),
                PartPose.offset(0, 19, -4));
        head.addOrReplaceChild("mandible", box(32, 0, -4, 0, -3, 8, 2, 3), PartPose.offset(0, 3, -6));
        PartDefinition seg = root.addOrReplaceChild("seg_0", box(0, 16, -5, -5, -4, 10, 10, 8),
                PartPose.offset(0, 19, 0));
        // Offset 4 and then 7 put each segment on its parent's back face, matching the parent
        // depth, while a y step of 1 keeps the smaller segments low.
        seg = seg.addOrReplaceChild("seg_1", box(0, 34, -4, -4, 0, 8, 8, 7), PartPose.offset(0, 1, 4));
        seg.addOrReplaceChild("seg_2", box(32, 34, -3, -3, 0, 6, 6, 6), PartPose.offset(0, 1, 7));
        return LayerDefinition.create(mesh, 64, 64);
    }

    /** Flat ray: body, two broad fins and a long tail. */
    public static LayerDefinition voilance() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        root.addOrReplaceChild("body", box(0, 0, -5, -2, -7, 10, 3, 14), PartPose.offset(0, 21, 0));
        // The fins hinge on the body edges at x ±5, and the tail runs 14 back from the rear face
        // at z 7.
        root.addOrReplaceChild("fin_l", box(0, 17, 0, -1, -6, 9, 1, 12), PartPose.offset(5, 21, 0));
        root.addOrReplaceChild("fin_r", box(0, 30, -9, -1, -6, 9, 1, 12), PartPose.offset(-5, 21, 0));
        root.addOrReplaceChild("tail", box(0, 43, -0.5f, -0.5f, 0, 1, 1, 14), PartPose.offset(0, 21, 7));
        return LayerDefinition.create(mesh, 64, 64);
    }
}
