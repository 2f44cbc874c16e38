/*
 * Adds extra ember insects after the Ember Insects technique's own code has run. The injected
 * handler only acts for Dark Jogo or a caster with Molten Spirit unlocked, only on the server, and
 * only when the caster's persistent cnt1, cnt2 and cnt3 counters match a first aimed or first
 * charged step. It then works out one health value from the caster's Strength and calls the spawn
 * helper once per extra insect. The helper places each insect in front of the caster, runs the
 * ranged-ammo procedure on it, sets its facing and health, writes its movement keys and adds it to
 * the level.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.DarkJogoEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.event.SkillUnlockHandler;

import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.procedures.SetRangedAmmoProcedure;
import net.mcreator.jujutsucraft.procedures.TechniqueEmberInsectsProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Dark Jogo and casters with Molten Spirit unlocked spawn extra ember insects
 * on the first firing step of the Ember Insects technique.
 */
@Mixin(value = TechniqueEmberInsectsProcedure.class, remap = false)
public class MixinTechniqueEmberInsectsProcedure {

    /**
     * Extra insects for a caster with Molten Spirit unlocked who is not Dark Jogo.
     */
    private static final int EXTRA_INSECTS_PLAYER = 5;

    /**
     * Extra insects for Dark Jogo, double the player amount.
     */
    private static final int EXTRA_INSECTS_BOSS = 10;

    /**
     * Injected at RETURN, so the counters read below are the values left after the technique's own
     * code has run.
     */
    @Inject(method = "execute", at = @At("RETURN"), remap = false)
    private static void rjjk$moltenEmberInsects(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        boolean darkJogo = entity instanceof DarkJogoEntity;
        // Dark Jogo is tested first, so the boss never needs the unlock lookup.
        if (!darkJogo && !SkillUnlockHandler.isMoltenSpiritUnlocked(entity)) {
            return;
        }
        // The pattern binds serverLevel for spawning; a client-side call returns here.
        if (!(world instanceof ServerLevel serverLevel)) return;

        // Only react on the first aimed or first charged step of the technique.
        CompoundTag data = entity.getPersistentData();
        double cnt1 = data.m_128459_("cnt1");
        double cnt2 = data.m_128459_("cnt2");
        double cnt3 = data.m_128459_("cnt3");
        // For example, cnt2=1 with cnt3=1 passes as aimed, and cnt2=2 with cnt1=1 passes as
        // charged; cnt2=2 with cnt1=3 fails both and returns.
        boolean firstAimed = cnt2 == 1.0 && cnt3 == 1.0;
        boolean firstCharged = cnt2 == 2.0 && cnt1 == 1.0;
        if (!firstAimed && !firstCharged) return;

        // The caster's Strength amplifier raises each insect's health.
        int amp = 0;
        if (entity instanceof LivingEntity le && le.m_21023_(MobEffects.f_19600_)) {
            amp = le.m_21124_(MobEffects.f_19600_).m_19564_();
        }
        // Amplifier 0 gives 10 HP; Strength II (amplifier 1) gives 12 HP; no Strength leaves amp
        // at 0.
        double hp = 10.0 + amp * 2.0;

        int count = darkJogo ? EXTRA_INSECTS_BOSS : EXTRA_INSECTS_PLAYER;
        for (int i = 0; i < count; i++) {
            rjjk$spawnInsect(serverLevel, entity, hp);
        }
    }

    /**
     * Spawns one insect at a random point in front of the owner (yaw ±45°, pitch -45° to 0°,
     * distance 1 + owner width) and launches it in the owner's facing direction.
     */
    @Unique
    private static void rjjk$spawnInsect(ServerLevel level, Entity owner, double hp) {
        // Adding 90 degrees makes cos(yaw) and sin(yaw) give the x and z of the owner's facing in
        // Minecraft's yaw convention, and the random offset then spreads insects 45 degrees to
        // either side.
        double yaw = Math.toRadians(owner.m_146908_() + 90 + Mth.m_216263_(RandomSource.m_216327_(), -45, 45));
        // Minecraft pitch is negative when looking up, and py subtracts sin(pitch), so the -45 to
        // 0 offset only tilts spawn points upward from the owner's aim.
        double pitch = Math.toRadians(owner.m_146909_() + Mth.m_216263_(RandomSource.m_216327_(), -45, 0));
        // The distance is 1 plus the owner's width, e.g. a width of 0.6 puts the insect 1.6 blocks
        // out.
        double px = owner.m_20185_() + Math.cos(yaw) * Math.cos(pitch) * (1 + owner.m_20205_());
        // Height starts at half the owner's height before the pitch offset is added.
        double py = owner.m_20186_() + owner.m_20206_() * 0.5 + Math.sin(pitch) * -1 * (1 + owner.m_20205_());
        double pz = owner.m_20189_() + Math.sin(yaw) * Math.cos(pitch) * (1 + owner.m_20205_());

        Entity insect = ((EntityType) JujutsucraftModEntities.EMBER_INSECT.get())
                .m_20592_(level, (ItemStack) null, (Player) null, BlockPos.m_274561_(px, py, pz),
                        MobSpawnType.MOB_SUMMONED, false, false);
        // The spawn call can yield null, and then this insect is skipped while the loop goes on.
        if (insect == null) return;
        // The ammo procedure runs while the insect has a random yaw; the owner's yaw and pitch set
        // after it are the last rotation written here.
        insect.m_146922_(level.m_213780_().m_188501_() * 360);
        SetRangedAmmoProcedure.execute(owner, insect);
        insect.m_146922_(owner.m_146908_());
        insect.m_146926_(owner.m_146909_());
        if (insect instanceof LivingEntity le) {
            // The attribute may be absent, so the base value is only set when it exists. Max
            // health is raised before current health because setting health is capped at the
            // maximum.
            if (le.m_21051_(Attributes.f_22276_) != null)
                le.m_21051_(Attributes.f_22276_).m_22100_(hp);
            le.m_21153_((float) hp);
        }
        // These keys are written before the insect is added to the level, so they are present from
        // its first tick.
        insect.getPersistentData().m_128347_("move", 1);
        insect.getPersistentData().m_128347_("cnt1", 9);
        insect.getPersistentData().m_128347_("speed", 0.5);
        level.m_7967_(insect);
    }
}
