/*
 * Each server tick, copies the strength amplifier of an Okkotsu Yuta owner onto a Rika or Rika2
 * entity linked to it by OWNER_UUID. Entities flagged rjjk_story_fixed_strength are skipped. The
 * effect is re-added only when the amplifiers differ, using duration -1 with both visibility flags
 * off.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import net.mcreator.jujutsucraft.entity.OkkotsuYutaCullingGameEntity;
import net.mcreator.jujutsucraft.entity.OkkotsuYutaEntity;
import net.mcreator.jujutsucraft.entity.Rika2Entity;
import net.mcreator.jujutsucraft.entity.RikaEntity;
import net.mcreator.jujutsucraft.procedures.GetEntityFromUUIDProcedure;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 主人为乙骨忧太的「里香」（{@link RikaEntity}）与「里香」完全体（{@link Rika2Entity}）
 * 同步主人的力量效果：给一条无限时长、隐藏粒子、与主人同等级的力量。
 *
 * 带 {@code rjjk_story_fixed_strength} 标记的里香跳过同步。
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class RikaYutaStrengthHandler {

    private static final String KEY_RIKA_YUTA_STRENGTH = "rjjk_rika_yuta_strength";

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        if (event.getEntity().m_9236_().m_5776_()) return;
        LivingEntity entity = event.getEntity();
        if (!(entity instanceof RikaEntity) && !(entity instanceof Rika2Entity)) return;
        if (entity.getPersistentData().m_128471_("rjjk_story_fixed_strength")) return;

        String ownerUuid = entity.getPersistentData().m_128461_("OWNER_UUID");
        // An empty owner id ends the check before any lookup.
        if (ownerUuid.isEmpty()) return;
        Entity owner = GetEntityFromUUIDProcedure.execute(entity.m_9236_(), ownerUuid);
        if (!(owner instanceof OkkotsuYutaEntity) && !(owner instanceof OkkotsuYutaCullingGameEntity)) return;
        LivingEntity yuta = (LivingEntity) owner;

        MobEffectInstance yutaStrength = yuta.m_21124_(MobEffects.f_19600_);
        // If the owner has no strength, Rika's current strength, if any, is left as it is rather
        // than removed.
        if (yutaStrength == null) return;
        int targetAmp = yutaStrength.m_19564_();

        MobEffectInstance rikaStrength = entity.m_21124_(MobEffects.f_19600_);
        // Equal amplifiers return early so the effect is not reissued every tick. A differing
        // amplifier, higher or lower, replaces Rika's effect.
        if (rikaStrength != null && rikaStrength.m_19564_() == targetAmp) return;

        entity.m_147215_(new MobEffectInstance(MobEffects.f_19600_, -1, targetAmp, false, false), null);
    }
}
