package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.network.ChaosTransfigOpenPacket;
import cn.lanvovik.realistic_jujutsu_kaisen.network.NetworkHandler;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * 混沌调和·无为转变 (Chaos Harmony action 4): opens the editor for the living entity the caster
 * looks at (the caster itself when none is in sight) and applies what the editor sends back:
 * new base values for the core attributes, and effects to add or remove.
 */
public final class IdleTransfigurationHandler {

    /**
     * Shared with applyChanges, so an edit for an entity that has since moved beyond 64 blocks is
     * dropped.
     */
    private static final double VIEW_RANGE = 64.0D;
    private static final double VIEW_COS = 0.7D;

    /** Core attributes shown on the left page: {id, display name, step, minimum}. */
    private static final String[][] CORE_ATTRIBUTES = {
            {"minecraft:generic.max_health", "最大生命值", "1", "1"},
            {"minecraft:generic.armor", "护甲值", "1", "0"},
            {"minecraft:generic.armor_toughness", "盔甲韧性", "1", "0"},
            {"minecraft:generic.attack_damage", "攻击伤害", "1", "0"},
            {"minecraft:generic.attack_speed", "攻击速度", "0.1", "0"},
            {"minecraft:generic.movement_speed", "移动速度", "0.01", "0"},
            {"minecraft:generic.knockback_resistance", "击退抗性", "0.1", "0"}
    };

    private IdleTransfigurationHandler() {}

    /**
     * The server picks the target; the client only sends back its entity id, which applyChanges
     * checks again.
     */
    public static void openEditor(ServerPlayer player) {
        LivingEntity target = targetInSight(player);
        boolean self = target == null;
        if (self) target = player;

        List<ChaosTransfigOpenPacket.Attr> attrs = new ArrayList<>();
        for (String[] a : CORE_ATTRIBUTES) {
            AttributeInstance instance = attributeOf(target, a[0]);
            // Attributes the target does not have are left out of the editor.
            if (instance == null) continue;
            // The base value is sent because applyChanges writes the base back; step and minimum
            // are parsed from the table strings.
            attrs.add(new ChaosTransfigOpenPacket.Attr(a[0], a[1], instance.m_22115_(),
                    Double.parseDouble(a[2]), Double.parseDouble(a[3])));
        }
        List<ChaosTransfigOpenPacket.Effect> present = new ArrayList<>();
        for (MobEffectInstance inst : target.m_21220_()) {
            ResourceLocation id = ForgeRegistries.MOB_EFFECTS.getKey(inst.m_19544_());
            // Effects with no registry id are left out rather than sent with a null key.
            if (id != null) present.add(new ChaosTransfigOpenPacket.Effect(id.toString(), inst.m_19564_(), inst.m_19557_()));
        }
        NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new ChaosTransfigOpenPacket(target.m_19879_(), self, target.m_7755_().getString(), attrs, present));
    }

    /**
     * Order: attributes, then the health clamp, then removals, then additions.
     */
    public static void applyChanges(ServerPlayer player, int entityId, List<ChaosTransfigOpenPacket.Attr> attrValues,
                                    List<ChaosTransfigOpenPacket.Effect> toAdd, List<String> toRemove) {
        // The packet comes from the client, so the same conditions as for opening are checked again.
        if (!ChaosHarmonyHandler.isEligible(player) || !WorldTuningHandler.isActive(player)) return;
        // An id that is not a live living entity in the player's level ends the call with nothing
        // changed.
        if (!(player.m_9236_().m_6815_(entityId) instanceof LivingEntity target) || !target.m_6084_()) return;
        // Self-edits skip the range and sight checks; any other target must still be within 64
        // blocks and visible.
        if (target != player && (player.m_20270_(target) > VIEW_RANGE || !player.m_142582_(target))) return;

        for (ChaosTransfigOpenPacket.Attr a : attrValues) {
            AttributeInstance instance = attributeOf(target, a.key);
            // Values below the minimum are raised to it: armor -3 with minimum 0 becomes 0.
            if (instance != null) instance.m_22100_(Math.max(a.min, a.value));
        }
        // A lowered max health also caps the current health.
        if (target.m_21223_() > target.m_21233_()) target.m_21153_(target.m_21233_());

        // Removals first: a changed effect comes as a removal plus an addition of the same key.
        for (String key : toRemove) {
            MobEffect effect = effectOf(key);
            if (effect != null) target.m_21195_(effect);
        }
        // Unknown keys are skipped and negative amplifiers become 0.
        for (ChaosTransfigOpenPacket.Effect e : toAdd) {
            MobEffect effect = effectOf(e.key);
            // A duration of -1 is the infinite duration.
            if (effect != null) target.m_7292_(new MobEffectInstance(effect, e.duration, Math.max(0, e.amplifier)));
        }
    }

    /** The nearest living entity within 64 blocks, about 45 degrees of the view and in line of sight. */
    private static LivingEntity targetInSight(ServerPlayer player) {
        // Normalized, so the dot product below is the cosine of the angle off the view.
        Vec3 view = player.m_20252_(1.0F).m_82541_();
        Vec3 eye = player.m_20299_(1.0F);
        // The box is a cube, so corner entities beyond 64 blocks are dropped by the distance check
        // below.
        AABB box = player.m_20191_().m_82400_(VIEW_RANGE);
        LivingEntity best = null;
        double bestDist = Double.MAX_VALUE;
        for (Entity entity : player.m_9236_().m_6249_(player, box, candidate -> candidate instanceof LivingEntity)) {
            LivingEntity living = (LivingEntity) entity;
            double dist = player.m_20270_(living);
            // Runs before the costlier angle and sight tests. On equal distance the entity found
            // first is kept.
            if (dist > VIEW_RANGE || dist >= bestDist) continue;
            // Eye-to-eye direction; a cosine under 0.7 is outside the cone.
            if (view.m_82526_(living.m_20299_(1.0F).m_82546_(eye).m_82541_()) < VIEW_COS) continue;
            if (!player.m_142582_(living)) continue;
            best = living;
            bestDist = dist;
        }
        return best;
    }

    private static AttributeInstance attributeOf(LivingEntity entity, String key) {
        // A key that does not parse gives null here, and the caller treats it as a missing
        // attribute.
        ResourceLocation id = ResourceLocation.m_135820_(key);
        Attribute attr = id == null ? null : ForgeRegistries.ATTRIBUTES.getValue(id);
        return attr == null ? null : entity.m_21051_(attr);
    }

    private static MobEffect effectOf(String key) {
        ResourceLocation id = ResourceLocation.m_135820_(key);
        return id == null ? null : ForgeRegistries.MOB_EFFECTS.getValue(id);
    }
}
