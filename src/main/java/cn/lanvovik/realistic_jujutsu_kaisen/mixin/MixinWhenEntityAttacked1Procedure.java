/*
 * Decides at the head of WhenEntityAttacked1Procedure.execute whether the attacker ignores
 * Infinity and, if it does, cancels the whole procedure. The attacker comes from the damage
 * source, and a projectile is swapped for its living owner. The walk then follows up to four
 * OWNER_UUID links, testing the boss-type, player-technique and sword-window predicates at each
 * step. A redirect makes every hasEffect query for INFINITY_EFFECT in the same procedure also
 * accept HIGH_LIMITLESS. A tail hook, reached only when the head hook did not cancel, fully heals
 * a Mahoraga once per adaptation key that crosses its threshold and records healed keys in
 * persistent data.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import org.spongepowered.asm.mixin.Mixin;

/**
 * 在 {@code WhenEntityAttacked1Procedure} 头部判断攻击来源是否「无视无限」，是则取消原过程执行。
 *
 * <p>命中条件:
 * <ol>
 *   <li>SukunaGojo / YujiDabura / SukunaYutaUnstable / GojoCursedSpiritPerfect BOSS 实体</li>
 *   <li>{@code SukunaDokusonHandler.isEvilSkillSource} 判定的来源</li>
 *   <li>带 {@code rjjk_bipolar_powered} 标签的玩家</li>
 *   <li>启用术式扩展且术式为 13 的玩家，或术式为 1 且已获得 {@code skill_dismantle_cut_the_world} 进度的玩家</li>
 *   <li>处于剑击或终极爆发窗口的攻击者</li>
 * </ol>
 *
 * <p>实现上沿 {@code proj.m_19749_()} 与 {@code OWNER_UUID} 链路回溯，
 * 确保 {@code m_7639_()} 不是真正攻击者的间接伤害也被命中。
 */
@Mixin(value = net.mcreator.jujutsucraft.procedures.WhenEntityAttacked1Procedure.class, remap = false)
public class MixinWhenEntityAttacked1Procedure {

    /**
     * Advancement id checked for the technique-1 path; the jujutsucraft namespace must match,
     * because an id that is not found makes that path return false.
     */
    private static final net.minecraft.resources.ResourceLocation CUT_WORLD_ADVANCEMENT =
            new net.minecraft.resources.ResourceLocation("jujutsucraft", "skill_dismantle_cut_the_world");

    @org.spongepowered.asm.mixin.injection.Inject(
            method = "execute(Lnet/minecraftforge/eventbus/api/Event;Lnet/minecraft/world/level/LevelAccessor;Lnet/minecraft/world/damagesource/DamageSource;Lnet/minecraft/world/entity/Entity;D)V",
            at = @org.spongepowered.asm.mixin.injection.At("HEAD"),
            cancellable = true,
            remap = false)
    private static void rjjk$bossIgnoreInfinity(net.minecraftforge.eventbus.api.Event event, net.minecraft.world.level.LevelAccessor world,
                                                net.minecraft.world.damagesource.DamageSource damagesource,
                                                net.minecraft.world.entity.Entity entity, double amount,
                                                org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        // Prefers m_7639_() and falls back to m_7640_(); with neither there is no attacker to
        // test, and the original procedure runs unchanged.
        if (damagesource == null) return;
        net.minecraft.world.entity.Entity cur = damagesource.m_7639_();
        if (cur == null) cur = damagesource.m_7640_();
        if (cur == null) return;

        // Cancelling at HEAD skips the entire original procedure, including its Infinity handling,
        // and also the TAIL heal further down.
        if (isBossOrBipolarOwner(cur)) {
            ci.cancel();
        }
    }

    /**
     * 沿实体 → owner → owner-owner 链回溯, 任意一层命中即认为是「无视无限」。
     */
    private static boolean isBossOrBipolarOwner(net.minecraft.world.entity.Entity cur) {
        // 邪恶技能来源直接命中
        if (cn.lanvovik.realistic_jujutsu_kaisen.event.SukunaDokusonHandler.isEvilSkillSource(cur)) return true;
        // 通用回溯: 投射物抹平到 owner，最多向上 4 层
        if (isBoss(cur)) return true;
        if (ignoresInfinityPlayer(cur)) return true;
        if (isSwordAttacker(cur)) return true;
        // A projectile is replaced by its m_19749_() result only when that is living; otherwise
        // the walk starts from the projectile itself and relies on its OWNER_UUID.
        if (cur instanceof net.minecraft.world.entity.projectile.Projectile proj
                && proj.m_19749_() instanceof net.minecraft.world.entity.LivingEntity) {
            cur = proj.m_19749_();
        }
        // Capped at four hops so long or cyclic OWNER_UUID chains end. Example: a projectile's
        // living owner is a summon whose OWNER_UUID resolves to a player tagged
        // rjjk_bipolar_powered. The first pass moves to the player and the second pass matches.
        for (int i = 0; i < 4; i++) {
            if (isBoss(cur)) return true;
            if (ignoresInfinityPlayer(cur)) return true;
            if (isSwordAttacker(cur)) return true;
            String ownerUuid = cur.getPersistentData().m_128461_("OWNER_UUID");
            // An empty OWNER_UUID ends the walk; the check after the loop then re-tests the entity
            // already reached.
            if (ownerUuid.isEmpty()) break;
            net.minecraft.world.entity.Entity owner =
                    net.mcreator.jujutsucraft.procedures.GetEntityFromUUIDProcedure.execute(cur.m_9236_(), ownerUuid);
            // Stops on an owner that does not resolve or is not living, and on an entity that
            // names itself, which would otherwise repeat until the hop limit.
            if (!(owner instanceof net.minecraft.world.entity.LivingEntity)) break;
            if (owner == cur) break;
            cur = owner;
        }
        // After four full hops this tests the last owner reached, which the loop itself never
        // checked. Evil-skill sources are tested only on the first entity.
        return isBoss(cur) || ignoresInfinityPlayer(cur) || isSwordAttacker(cur);
    }

    /**
     * True while either the sword window or the ultimate-blast window reported by
     * WushenTechniqueHandler is active; it is evaluated at every hop, not only on the first
     * entity.
     */
    private static boolean isSwordAttacker(net.minecraft.world.entity.Entity cur) {
        return cn.lanvovik.realistic_jujutsu_kaisen.event.WushenTechniqueHandler.hasActiveSwordWindow(cur)
                || cn.lanvovik.realistic_jujutsu_kaisen.event.WushenTechniqueHandler.hasActiveUltimateBlastWindow(cur);
    }

    private static boolean ignoresInfinityPlayer(net.minecraft.world.entity.Entity cur) {
        // Only ServerPlayer instances qualify. The rjjk_bipolar_powered flag is read before the
        // expansion check, so it counts even when TechniqueExpansionHandler reports the expansion
        // as disabled.
        if (cur instanceof net.minecraft.world.entity.player.Player p
                && p instanceof net.minecraft.server.level.ServerPlayer) {
            // 带 rjjk_bipolar_powered 标签的玩家直接无视无限
            if (p.getPersistentData().m_128471_("rjjk_bipolar_powered")) return true;
            if (!cn.lanvovik.realistic_jujutsu_kaisen.event.TechniqueExpansionHandler.isEnabled(p)) return false;
            // Single-element arrays let the capability lambda hand back results. Both stay false
            // when the capability is absent, so such a player does not qualify.
            boolean[] sukuna = {false};
            boolean[] nanami = {false};
            p.getCapability(net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .ifPresent(v -> {
                        // Both technique slots are scanned. For example, slots 1.0 and 13.0 set
                        // both flags, and the 13 branch returns true without any advancement
                        // lookup.
                        double[] technique = {v.PlayerCurseTechnique, v.PlayerCurseTechnique2};
                        for (double t : technique) {
                            if (t == 1.0D) sukuna[0] = true;
                            else if (t == 13.0D) nanami[0] = true;
                        }
                    });
            if (nanami[0]) return true;
            // Technique 1 alone qualifies only once the cut-the-world advancement is done.
            return sukuna[0] && hasCutTheWorldAchievement((net.minecraft.server.level.ServerPlayer) p);
        }
        return false;
    }

    private static boolean hasCutTheWorldAchievement(net.minecraft.server.level.ServerPlayer p) {
        var server = p.m_20194_();
        // Without a server there is no advancement data, so the result is false. An advancement id
        // that is not found also yields false rather than failing.
        if (server == null) return false;
        var adv = server.m_129889_().m_136041_(CUT_WORLD_ADVANCEMENT);
        return adv != null && p.m_8960_().m_135996_(adv).m_8193_();
    }

    /**
     * Matches by instanceof, so subclasses of these four entity types count too; every other
     * entity fails.
     */
    private static boolean isBoss(net.minecraft.world.entity.Entity cur) {
        return cur instanceof cn.lanvovik.realistic_jujutsu_kaisen.entity.SukunaGojoEntity
                || cur instanceof cn.lanvovik.realistic_jujutsu_kaisen.entity.YujiDaburaEntity
                || cur instanceof cn.lanvovik.realistic_jujutsu_kaisen.entity.SukunaYutaUnstableEntity
                || cur instanceof cn.lanvovik.realistic_jujutsu_kaisen.entity.GojoCursedSpiritPerfectEntity;
    }

    /**
     * 让对 INFINITY_EFFECT 的 hasEffect 检查也承认 HIGH_LIMITLESS。
     */
    @org.spongepowered.asm.mixin.injection.Redirect(
            method = "execute(Lnet/minecraftforge/eventbus/api/Event;Lnet/minecraft/world/level/LevelAccessor;Lnet/minecraft/world/damagesource/DamageSource;Lnet/minecraft/world/entity/Entity;D)V",
            at = @org.spongepowered.asm.mixin.injection.At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;hasEffect(Lnet/minecraft/world/effect/MobEffect;)Z"),
            remap = false,
            require = 0)
    private static boolean rjjk$highLimitlessCountsAsInfinity(net.minecraft.world.entity.LivingEntity instance,
                                                              net.minecraft.world.effect.MobEffect effect) {
        // The original query always runs first, so other effects keep their original answer. For
        // INFINITY_EFFECT, an entity with only HIGH_LIMITLESS also reads as having it. require = 0
        // lets loading proceed even if no such call is found.
        boolean original = instance.m_21023_(effect);
        if (effect == net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects.INFINITY_EFFECT.get()) {
            return original || instance.m_21023_(cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects.HIGH_LIMITLESS.get());
        }
        return original;
    }

    /**
     * 魔虚罗适应完成 → 全满血。
     *
     * <p>在方法尾部检查魔虚罗头部物品 NBT 中的适应值：以 {@code domain} / {@code skill} 开头的词条
     * 达到 100、其余词条达到 10 即视为完成；每个词条首次完成时回满血，并记入
     * {@code rjjk_mahoraga_adapt_healed}。
     */
    @org.spongepowered.asm.mixin.injection.Inject(
            method = "execute(Lnet/minecraftforge/eventbus/api/Event;Lnet/minecraft/world/level/LevelAccessor;Lnet/minecraft/world/damagesource/DamageSource;Lnet/minecraft/world/entity/Entity;D)V",
            at = @org.spongepowered.asm.mixin.injection.At("TAIL"),
            remap = false)
    private static void rjjk$fullHealOnAdaptationComplete(net.minecraftforge.eventbus.api.Event event,
                                                          net.minecraft.world.level.LevelAccessor world,
                                                          net.minecraft.world.damagesource.DamageSource damagesource,
                                                          net.minecraft.world.entity.Entity entity,
                                                          double amount,
                                                          org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        // Works only on the server side, and only for living entities that
        // MahoragaAdaptationHandler recognises as Mahoraga.
        if (entity == null || entity.m_9236_().f_46443_) return;
        if (!(entity instanceof net.minecraft.world.entity.LivingEntity living)) return;
        if (!cn.lanvovik.realistic_jujutsu_kaisen.util.MahoragaAdaptationHandler.isMahoraga(living)) return;

        net.minecraft.world.item.ItemStack head =
                living.m_6844_(net.minecraft.world.entity.EquipmentSlot.HEAD);
        net.minecraft.nbt.CompoundTag headTag = head.m_41783_();
        // Adaptation values sit directly in the head item's tag; an absent or empty tag leaves
        // nothing to check.
        if (headTag == null || headTag.m_128456_()) return;

        net.minecraft.nbt.CompoundTag healed = living.getPersistentData()
                .m_128469_("rjjk_mahoraga_adapt_healed");
        boolean changed = false;
        for (String key : headTag.m_128431_()) {
            double value = headTag.m_128459_(key);
            // Keys starting with domain or skill must reach
            // MahoragaAdaptationHandler.ADAPT_COMPLETE, while any other key completes at 10. For
            // example, 12.0 on such a key is complete and 9.5 is not.
            boolean complete = key.startsWith("domain") || key.startsWith("skill")
                    ? value >= cn.lanvovik.realistic_jujutsu_kaisen.util.MahoragaAdaptationHandler.ADAPT_COMPLETE
                    : value >= 10.0D;
            // 用 "已补" 标记避免同一词条每次命中都重复回血
            if (complete && !healed.m_128441_(key)) {
                // When several keys complete on the same hit, each one resets health to max, so
                // the net effect is a single full heal.
                living.m_21153_(living.m_21233_());
                healed.m_128379_(key, true);
                changed = true;
            }
        }
        // The marker set is written back under the same key only when a new key was marked, so
        // later hits skip keys already healed.
        if (changed) {
            living.getPersistentData().m_128365_("rjjk_mahoraga_adapt_healed", healed);
        }
    }
}
