/*
 * Intercepts each double write in the domain barrier procedure and can replace the value written
 * to cnt2 with 1. The two redirects catch the setter under its two method names and both forward
 * to forceOpenDomain. That method writes 1 to cnt2 in two cases. The first is a ServerPlayer who
 * has completed the jujutsucraft:mastery_open_barrier_type_domain advancement and for whom m_6047_
 * is false. The second is a caster that isLevelTwoOpenDomainBoss accepts. Every other key, and
 * every other caster, gets exactly the value the procedure asked for.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.BaishaCirnoEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.CarbonHanamiEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.ChicxulubDagonEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.DarkJogoEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.GojoCursedSpiritPerfectEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.GojoSatoruDokusonEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.PlagueGodEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.SukunaGojoEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.SukunaPerfectHeianEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.YujiDaburaEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects;

import net.mcreator.jujutsucraft.entity.GojoSatoruEntity;
import net.mcreator.jujutsucraft.procedures.DomainExpansionCreateBarrierProcedure;
import net.minecraft.advancements.Advancement;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = DomainExpansionCreateBarrierProcedure.class, remap = false)
public class MixinDomainExpansionCreateBarrierProcedure {

    /**
     * Only one of the two names will match the procedure's call. require = 0 lets the redirect
     * that finds nothing be skipped instead of failing the load.
     */
    @Redirect(
            method = "execute",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/nbt/CompoundTag;putDouble(Ljava/lang/String;D)V",
                    remap = false),
            remap = false,
            require = 0)
    private static void rjjk$forceOpenDomain(CompoundTag tag, String key, double value, LevelAccessor world, double x, double y, double z, Entity entity) {
        // The trailing parameters capture execute's arguments so the caster is available inside
        // the redirect.
        forceOpenDomain(tag, key, value, entity);
    }

    @Redirect(
            method = "execute",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/nbt/CompoundTag;m_128347_(Ljava/lang/String;D)V",
                    remap = false),
            remap = false,
            require = 0)
    private static void rjjk$forceOpenDomainSrg(CompoundTag tag, String key, double value, LevelAccessor world, double x, double y, double z, Entity entity) {
        forceOpenDomain(tag, key, value, entity);
    }

    private static void forceOpenDomain(CompoundTag tag, String key, double value, Entity entity) {
        // Since every double write in execute is routed here, keys other than cnt2 must still be
        // written through the default path below.
        if (key.equals("cnt2")) {
            if (entity instanceof ServerPlayer sp && isOpenDomainAchieved(sp) && !sp.m_6047_()) {
                tag.m_128347_(key, 1D);
                // The early return stops the procedure's own value from then overwriting the 1.
                return;
            }
            if (isLevelTwoOpenDomainBoss(entity)) {
                tag.m_128347_(key, 1D);
                return;
            }
        }
        tag.m_128347_(key, value);
    }

    private static boolean isOpenDomainAchieved(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        // With no server, the advancement cannot be looked up and counts as not achieved.
        if (server == null) return false;
        Advancement adv = server.m_129889_().m_136041_(new ResourceLocation("jujutsucraft", "mastery_open_barrier_type_domain"));
        // An advancement id that does not resolve gives false instead of a null dereference.
        return adv != null && player.m_8960_().m_135996_(adv).m_8193_();
    }

    private static boolean isLevelTwoOpenDomainBoss(Entity entity) {
        // A fixed set of boss types always qualifies. GojoSatoruEntity qualifies only while it has
        // BOND_FIGHT_TO_DEATH.
        return entity instanceof DarkJogoEntity
                || entity instanceof PlagueGodEntity
                || entity instanceof CarbonHanamiEntity
                || entity instanceof ChicxulubDagonEntity
                || entity instanceof SukunaGojoEntity
                || entity instanceof SukunaPerfectHeianEntity
                || entity instanceof YujiDaburaEntity
                || entity instanceof GojoSatoruDokusonEntity
                || entity instanceof BaishaCirnoEntity
                || entity instanceof GojoCursedSpiritPerfectEntity
                // 带 BOND_FIGHT_TO_DEATH 效果的 GojoSatoruEntity 也使用开放领域
                || (entity instanceof GojoSatoruEntity living
                        && living.m_21023_(ModMobEffects.BOND_FIGHT_TO_DEATH.get()));
    }
}
