/*
 * Keeps a player in a powered form that switches between technique ids 1 and 2. Applying the form
 * clears the other two stone forms, saves the original max health and armour, and fills curse
 * energy. Each server tick then re-applies the effects, stats and technique rules, or strips the
 * form once the active technique leaves ids 1 and 2 without the Sukuna effect. The persistent flag
 * POWERED_KEY is the state every handler checks, and the clone handler carries it and the saved
 * originals across death. For the powered player's hits, the hurt handler removes the target's
 * defensive effects and records the amount, the highest-priority damage handler writes that amount
 * back, and a lowest-priority attack handler un-cancels attacks traced to the player.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.GetEntityFromUUIDProcedure;
import net.mcreator.jujutsucraft.procedures.KeyResetTechniqueOnKeyPressedProcedure;
import net.mcreator.jujutsucraft.procedures.MalevolentShrineActiveProcedure;
import net.mcreator.jujutsucraft.procedures.UnlimitedVoidActiveProcedure;
import net.minecraft.advancements.Advancement;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 两面石形态：永久力量与六眼效果、固定护甲与生命上限、无限咒力；
 * 术式在 id1 与 id2 之间切换，领域展开时同时激活两种领域。
 * 攻击时移除目标的防御类效果与无限，并恢复原始伤害值。
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class BipolarStoneHandler {

    /**
     * Flag for this form only; the other two forms checked in isBipolarPowered use their own keys,
     * so this handler's tick and damage logic reacts to this key alone.
     */
    public static final String POWERED_KEY = "rjjk_bipolar_powered";

    /** 判断玩家是否处于任一两面石形态 */
    public static boolean isBipolarPowered(Player player) {
        // A missing key reads as false, so a player who never held any form returns false.
        return player.getPersistentData().m_128471_(POWERED_KEY)
                || player.getPersistentData().m_128471_("rjjk_bipolar_yuji_dabura")
                || player.getPersistentData().m_128471_("rjjk_okkotsu_bipolar_powered");
    }

    /**
     * Amplifiers are zero-based, so 69 gives Strength level 70 and 4 gives Six Eyes level 5.
     */
    private static final int STRENGTH_AMPLIFIER = 69;
    private static final int SIX_EYES_AMPLIFIER = 4;
    private static final double ARMOR = 50.0;
    private static final double MAX_HEALTH = 2000.0;
    private static final double INFINITE_CURSE_ENERGY = 100000.0;
    /**
     * Stored on the victim, not the attacker, so a new hit overwrites any value still pending on
     * that target.
     */
    private static final String ORIG_DMG_KEY = "rjjk_bipolar_orig_dmg";
    /**
     * Read in dualDomain, which treats all three at 0.0 as not yet recorded.
     */
    private static final String DOMAIN_X = "x_pos_doma";
    private static final String DOMAIN_Y = "y_pos_doma";
    private static final String DOMAIN_Z = "z_pos_doma";
    private static final int DOMAIN_EXPANSION_AMPLIFIER = 1;
    /**
     * Listed in CLONE_KEYS, so dying while powered still lets the pre-form values be restored
     * later.
     */
    private static final String ORIG_HP_KEY = "rjjk_bipolar_orig_hp";
    private static final String ORIG_ARMOR_KEY = "rjjk_bipolar_orig_armor";
    /**
     * 需跨死亡重生持久化的键，仅在 {@link #onPlayerClone} 的死亡克隆中复制。
     */
    private static final String[] CLONE_KEYS = {
            POWERED_KEY, ORIG_HP_KEY, ORIG_ARMOR_KEY
    };

    private BipolarStoneHandler() {}

    /**
     * Server-only; client calls return with no changes.
     */
    public static void applyBipolarPower(Player player) {
        if (player.m_9236_().f_46443_) return;
        // 与其他两面石形态互斥
        OkkotsuBipolarStoneHandler.clearBipolarPower(player);
        YujiDaburaStoneHandler.clearBipolarPower(player);
        // Read before the flag is set, so a repeat application can be told apart from the first.
        boolean alreadyPowered = player.getPersistentData().m_128471_(POWERED_KEY);
        player.getPersistentData().m_128379_(POWERED_KEY, true);
        // Clearing the binding override lets applyStats set Strength again in this same call.
        player.getPersistentData().m_128473_("rjjk_binding_override");
        // Saving must come after the other forms are cleared and before applyStats. Otherwise the
        // 2000 HP and 50 armour values would be saved as the originals and later restored. Applying
        // the stone again while powered keeps the originals saved the first time.
        if (!alreadyPowered) saveOriginalAttributes(player);
        player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(vars -> {
            // Both technique slots start at id 1 with second-technique mode off, so
            // isBipolarEligible passes on the next tick.
            vars.PlayerCurseTechnique = 1;
            vars.PlayerCurseTechnique2 = 1;
            vars.SecondTechnique = false;
            // 诅咒能量上限设为无限(100000),当前同步满
            vars.PlayerCursePowerMAX = INFINITE_CURSE_ENERGY;
            vars.PlayerCursePower = INFINITE_CURSE_ENERGY;
            vars.syncPlayerVariables(player);
        });
        // applyStats raises max health to 2000 but does not heal; it only clamps current health
        // down.
        applyStats(player);
        awardInfinitePossibility(player);
    }

    /** 解锁「无限の可能性」进度。 */
    private static void awardInfinitePossibility(Player player) {
        // Only a server player with a running server gets the advancement; other cases return
        // silently.
        if (!(player instanceof ServerPlayer sp) || sp.m_20194_() == null) return;
        Advancement adv = sp.m_20194_().m_129889_()
                .m_136041_(new ResourceLocation("realistic_jujutsu_kaisen", "infinite_possibility"));
        // Checked against completion so repeat applications do not award it again.
        if (adv != null && !sp.m_8960_().m_135996_(adv).m_8193_())
            sp.m_8960_().m_135988_(adv, "unlock");
    }

    /**
     * 确保术式为 id1 或 id2，关闭第二术式，并让 PlayerCurseTechnique2
     * 在持有宿儺效果时为 1，否则与当前术式一致。
     */
    private static void ensureBipolarTechnique(Player player) {
        boolean hasSukunaEffect = player.m_21023_(JujutsucraftModMobEffects.SUKUNA_EFFECT.get());
        player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(vars -> {
            // dirty records whether any field was corrected, so the network sync is skipped on
            // ticks where nothing changed.
            boolean dirty = false;
            // 当前术式既非 id1 也非 id2 时重置为 id1
            if (vars.PlayerCurseTechnique != 1 && vars.PlayerCurseTechnique != 2) {
                vars.PlayerCurseTechnique = 1;
                dirty = true;
            }
            if (vars.SecondTechnique) { vars.SecondTechnique = false; dirty = true; }
            // Example: technique 2 without the Sukuna effect wants slot two at 2; with the effect
            // it wants 1 either way.
            double want2 = hasSukunaEffect ? 1 : vars.PlayerCurseTechnique;
            if (vars.PlayerCurseTechnique2 != want2) { vars.PlayerCurseTechnique2 = want2; dirty = true; }
            if (dirty) vars.syncPlayerVariables(player);
        });
    }

    /**
     * 在 id1(两面宿儺) 与 id2(五条悟) 之间切换术式，重置技能选择并提示玩家。
     */
    public static void switchTechnique(Player player) {
        if (player.m_9236_().f_46443_) return;
        // Only this form can toggle; the other stone forms return here.
        if (!player.getPersistentData().m_128471_(POWERED_KEY)) return;
        boolean hasSukunaEffect = player.m_21023_(JujutsucraftModMobEffects.SUKUNA_EFFECT.get());
        // A one-element array lets the capability lambda report the chosen id, since captured
        // locals must be effectively final.
        boolean[] gojo = {false};
        player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(vars -> {
            // Toggle: 2 goes to 1, and any other value, including an unexpected id, goes to 2.
            double next = (vars.PlayerCurseTechnique == 2) ? 1 : 2;
            vars.PlayerCurseTechnique = next;
            vars.SecondTechnique = false;
            // 持有宿儺效果时第二术式固定为 id1
            vars.PlayerCurseTechnique2 = hasSukunaEffect ? 1 : next;
            vars.syncPlayerVariables(player);
            gojo[0] = (next == 2);
        });
        KeyResetTechniqueOnKeyPressedProcedure.execute(player.m_9236_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), player);
        // gojo stays false if the capability is absent, which shows the id-1 message.
        player.m_213846_(Component.m_237113_(gojo[0] ? "§b已切换为五条悟术式" : "§4已切换为两面宿儺术式"));
    }

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        if (player.m_9236_().f_46443_) return;
        if (!player.getPersistentData().m_128471_(POWERED_KEY)) return;

        // Eligibility is checked before stats are refreshed, so a lost technique strips the form
        // in the same tick.
        if (!isBipolarEligible(player)) {
            removeBipolarPower(player);
            return;
        }

        applyStats(player);
        dualDomain(player);
        // Runs only after eligibility passed. Example: SecondTechnique true with slot two at 2 and
        // primary at 5 is eligible, and this call then sets the primary to 1 and turns
        // second-technique mode off.
        ensureBipolarTechnique(player);
        clampMeltdownDuration(player);

        // 同时持有无限与领域增幅时移除领域增幅
        if (player.m_21023_(JujutsucraftModMobEffects.INFINITY_EFFECT.get()) && player.m_21023_(JujutsucraftModMobEffects.DOMAIN_AMPLIFICATION.get()))
            player.m_21195_(JujutsucraftModMobEffects.DOMAIN_AMPLIFICATION.get());
    }

    /**
     * 术式中断效果的持续时间为负(永久)时，改为同等级的 600 刻效果。
     */
    private static void clampMeltdownDuration(Player player) {
        // A negative duration marks an effect with no end.
        var meltdown = player.m_21124_(JujutsucraftModMobEffects.CANCEL_CURSED_TECHNIQUE.get());
        // Example: an endless level-2 effect becomes a 600-tick (30-second) level-2 effect; finite
        // durations are left alone.
        if (meltdown != null && meltdown.m_19557_() < 0) {
            player.m_21195_(JujutsucraftModMobEffects.CANCEL_CURSED_TECHNIQUE.get());
            // 删除后以有限持续时间重新添加
            player.m_147215_(new MobEffectInstance(JujutsucraftModMobEffects.CANCEL_CURSED_TECHNIQUE.get(),
                    600, meltdown.m_19564_(), false, false), null);
        }
    }

    /** 死亡后将形态键复制到重生玩家。*/
    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        if (!event.isWasDeath()) return; // 仅处理死亡重生
        Player newPlayer = event.getEntity();
        CompoundTag src = event.getOriginal().getPersistentData();
        CompoundTag dst = newPlayer.getPersistentData();
        // Copies only keys present on the old player; ORIG_DMG_KEY and any other keys are not
        // carried over.
        for (String key : CLONE_KEYS) if (src.m_128441_(key)) dst.m_128365_(key, src.m_128423_(key));
    }

    private static boolean isBipolarEligible(Player player) {
        // The Sukuna effect alone qualifies, whatever the technique ids are.
        if (player.m_21023_(JujutsucraftModMobEffects.SUKUNA_EFFECT.get())) return true;
        // 有效术式必须为 id1 或 id2。
        final boolean[] eligible = {false};
        player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(vars -> {
            // The slot in use depends on SecondTechnique: with it true, slot two at 2 is eligible
            // even if the primary slot is 5.
            double active = vars.SecondTechnique ? vars.PlayerCurseTechnique2 : vars.PlayerCurseTechnique;
            if (active == 1 || active == 2) eligible[0] = true;
        });
        // Without the capability the array stays false, so the form is removed.
        return eligible[0];
    }

    private static void removeBipolarPower(Player player) {
        // The flag is cleared first, so onLivingTick returns early from the next tick instead of
        // reapplying stats.
        player.getPersistentData().m_128473_(POWERED_KEY);
        player.m_21195_(MobEffects.f_19600_);
        player.m_21195_(JujutsucraftModMobEffects.SIX_EYES.get());
        restoreOriginalAttributes(player);
        // 诅咒能量上限已被上调为100000,需恢复到自然初始值
        RewardManager.resetCurseEnergyToNatural(player);
    }

    /** 若处于本形态则在服务端清除。 */
    public static void clearBipolarPower(Player player) {
        if (player.m_9236_().f_46443_) return;
        if (player.getPersistentData().m_128471_(POWERED_KEY)) removeBipolarPower(player);
    }

    private static void saveOriginalAttributes(Player player) {
        var hp = player.m_21051_(Attributes.f_22276_);
        var armorAttr = player.m_21051_(Attributes.f_22284_);
        // Saves base values, so modifiers from equipment or effects are not folded into the
        // restore.
        if (hp != null) player.getPersistentData().m_128347_(ORIG_HP_KEY, hp.m_22115_());
        if (armorAttr != null) player.getPersistentData().m_128347_(ORIG_ARMOR_KEY, armorAttr.m_22115_());
    }

    private static void restoreOriginalAttributes(Player player) {
        var hp = player.m_21051_(Attributes.f_22276_);
        var armorAttr = player.m_21051_(Attributes.f_22284_);
        // Absent keys read as 0.0: a missing health original fails the > 0 test and is skipped,
        // while a missing armour original passes >= 0 and sets base armour to 0.
        double origHp = player.getPersistentData().m_128459_(ORIG_HP_KEY);
        double origArmor = player.getPersistentData().m_128459_(ORIG_ARMOR_KEY);
        if (hp != null && origHp > 0) hp.m_22100_(origHp);
        if (armorAttr != null && origArmor >= 0) armorAttr.m_22100_(origArmor);
        // Removed after use so a later application saves fresh originals.
        player.getPersistentData().m_128473_(ORIG_HP_KEY);
        player.getPersistentData().m_128473_(ORIG_ARMOR_KEY);
        // Lowering max health does not lower current health, so it is clamped: 2000 current health
        // with an original max of 20 becomes 20.
        if (player.m_21233_() > 0 && player.m_21223_() > player.m_21233_()) player.m_21153_(player.m_21233_());
    }

    private static void applyStats(Player player) {
        var data = player.getPersistentData();
        // 存在束缚覆盖标记时不覆盖力量效果
        if (!data.m_128471_("rjjk_binding_override")) {
            ensureEffect(player, MobEffects.f_19600_, STRENGTH_AMPLIFIER);
        }
        ensureEffect(player, JujutsucraftModMobEffects.SIX_EYES.get(), SIX_EYES_AMPLIFIER);
        var armor = player.m_21051_(Attributes.f_22284_);
        // Written only when the base differs, so ticks with no change skip the attribute update.
        if (armor != null && armor.m_22115_() != ARMOR) armor.m_22100_(ARMOR);
        var hp = player.m_21051_(Attributes.f_22276_);
        if (hp != null && hp.m_22115_() != MAX_HEALTH) hp.m_22100_(MAX_HEALTH);
        if (player.m_21233_() > 0 && player.m_21223_() > player.m_21233_()) player.m_21153_(player.m_21233_());
        player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(vars -> {
            // 每刻维护无限诅咒能量
            if (vars.PlayerCursePowerMAX < INFINITE_CURSE_ENERGY) vars.PlayerCursePowerMAX = INFINITE_CURSE_ENERGY;
            // Energy is topped up to the maximum every tick, so spending never lowers it; a
            // maximum already above 100000 is kept.
            vars.PlayerCursePower = vars.PlayerCursePowerMAX;
            vars.syncPlayerVariables(player);
        });
    }

    private static void ensureEffect(Player player, MobEffect effect, int amplifier) {
        MobEffectInstance current = player.m_21124_(effect);
        // Replaced when missing, at another level, or not endless (-1). The new instance is
        // non-ambient, has no particles and shows its icon.
        if (current == null || current.m_19564_() != amplifier || current.m_19557_() != -1) {
            player.m_147215_(new MobEffectInstance(effect, -1, amplifier, false, false, true), null);
        }
    }

    /**
     * skill_domain 为 1 或 2 的领域展开：将领域展开效果等级设为
     * DOMAIN_EXPANSION_AMPLIFIER，并在领域坐标已记录时同时激活无量空处与伏魔御厨子。
     */
    private static void dualDomain(Player player) {
        if (!player.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())) return;
        double skillDomain = player.getPersistentData().m_128459_("skill_domain");
        // Only skill_domain 1 or 2 is handled while the domain effect is active.
        if (skillDomain != 1 && skillDomain != 2) return;
        MobEffectInstance cur = player.m_21124_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
        // Re-added with the same duration and flags but amplifier 1; an effect already at 1 is
        // left as is.
        if (cur != null && cur.m_19564_() != DOMAIN_EXPANSION_AMPLIFIER) {
            player.m_147215_(new MobEffectInstance(
                    JujutsucraftModMobEffects.DOMAIN_EXPANSION.get(), cur.m_19557_(), DOMAIN_EXPANSION_AMPLIFIER,
                    cur.m_19571_(), cur.m_19572_()), player);
        }
        if (player.m_9236_() instanceof ServerLevel serverLevel) {
            double x = player.getPersistentData().m_128459_(DOMAIN_X);
            double y = player.getPersistentData().m_128459_(DOMAIN_Y);
            double z = player.getPersistentData().m_128459_(DOMAIN_Z);
            // 领域坐标尚未记录
            if (x == 0.0 && y == 0.0 && z == 0.0) return;
            // Set every tick before both procedures, so both domains are driven each tick while
            // the conditions hold.
            player.getPersistentData().m_128379_("StartDomainAttack", true);
            UnlimitedVoidActiveProcedure.execute(serverLevel, player);
            MalevolentShrineActiveProcedure.execute(serverLevel, player);
        }
    }

    /**
     * 本形态玩家造成伤害时，移除目标的抗性、抗火与无限效果，并记录原始伤害值。
     */
    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        // Forge fires the hurt event before armour and effect reductions, so the amount recorded
        // here is the pre-reduction one.
        if (event.getEntity().m_9236_().f_46443_) return;
        // The causing entity is checked, so a projectile shot by the powered player also counts.
        if (!(event.getSource().m_7639_() instanceof Player player)) return;
        if (!player.getPersistentData().m_128471_(POWERED_KEY)) return;
        LivingEntity target = event.getEntity();
        target.m_21195_(MobEffects.f_19606_);
        target.m_21195_(MobEffects.f_19607_);
        target.m_21195_(JujutsucraftModMobEffects.INFINITY_EFFECT.get());
        // 保存原始伤害值，供 onLivingDamageHighest 恢复
        if (event.getAmount() > 0) target.getPersistentData().m_128350_(ORIG_DMG_KEY, event.getAmount());
    }

    /**
     * 攻击来源(含投射物与经 OWNER_UUID 关联的召唤物)归属于本形态玩家时，
     * 在最低优先级撤销其他处理对攻击事件的取消。
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingAttackLowest(LivingAttackEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;
        if (!isBipolarAttacker(event.getSource())) return;
        // At lowest priority this overrides earlier handlers that cancelled the attack.
        event.setCanceled(false);
    }

    /** 判断伤害来源最终是否归属于本形态玩家。 */
    private static boolean isBipolarAttacker(DamageSource source) {
        if (source == null) return false;
        Entity cur = source.m_7639_();
        // Falls back to the direct entity when there is no causing entity.
        if (cur == null) cur = source.m_7640_();
        if (cur == null) return false;
        if (cur instanceof Player p && p.getPersistentData().m_128471_(POWERED_KEY)) return true;
        // 投射物追溯到其发射者
        if (cur instanceof Projectile proj && proj.m_19749_() instanceof LivingEntity) cur = proj.m_19749_();
        // 沿 OWNER_UUID 链向上追溯(最多4跳)
        for (int i = 0; i < 4; i++) {
            if (cur instanceof Player pp && pp.getPersistentData().m_128471_(POWERED_KEY)) return true;
            String ownerUuid = cur.getPersistentData().m_128461_("OWNER_UUID");
            if (ownerUuid.isEmpty()) break;
            Entity owner = GetEntityFromUUIDProcedure.execute(cur.m_9236_(), ownerUuid);
            if (owner == null || !(owner instanceof LivingEntity) || owner == cur) break;
            cur = owner;
        }
        // After four hops or an early stop, the last entity reached is checked once more.
        return cur instanceof Player pp && pp.getPersistentData().m_128471_(POWERED_KEY);
    }

    /**
     * 在最高优先级将最终伤害恢复为 {@link #onLivingHurt} 记录的原始值。
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingDamageHighest(LivingDamageEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;
        if (!(event.getSource().m_7639_() instanceof Player attacker)) return;
        if (!attacker.getPersistentData().m_128471_(POWERED_KEY)) return;
        // A missing key reads as 0, which the next check treats as nothing recorded.
        float orig = event.getEntity().getPersistentData().m_128457_(ORIG_DMG_KEY);
        if (orig <= 0) return;
        // Removed before the amount is set, so each recorded value is restored at most once.
        event.getEntity().getPersistentData().m_128473_(ORIG_DMG_KEY);
        // Example: a hurt amount of 40 that armour lowers to 12 is set back to 40 before other
        // damage handlers run.
        event.setAmount(orig);
    }

}
