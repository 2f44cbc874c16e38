/*
 * Keeps Ten Shadows Toji entities and their shikigami in a fixed state through server-side Forge
 * event handlers. On each tick for a Toji, onLivingTick pins some effects and rewrites some skill
 * values. It then either zeroes all fourteen TenShadowsTechnique slots, once Mahoraga is marked
 * lost, or re-syncs them from which owned shikigami are alive nearby. Last, it moves owned
 * shikigami into Toji's friend_num and drops their same-faction targets. onMahoragaDeath sets that
 * lost mark on the Toji found through the dying shikigami's OWNER_UUID. applyToOwner is shared by
 * Toji and qualifying players: it raises skill205 on Mahoraga helmets and gives owned shikigami
 * per-species stats once, guarded by a persistent flag.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.TenShadowsTojiEntity;

import net.mcreator.jujutsucraft.entity.DivineDogBlackEntity;
import net.mcreator.jujutsucraft.entity.DivineDogTotalityEntity;
import net.mcreator.jujutsucraft.entity.DivineDogWhiteEntity;
import net.mcreator.jujutsucraft.entity.EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity;
import net.mcreator.jujutsucraft.entity.GreatSerpentEntity;
import net.mcreator.jujutsucraft.entity.MaxElephantEntity;
import net.mcreator.jujutsucraft.entity.MergedBeastAgitoEntity;
import net.mcreator.jujutsucraft.entity.NueEntity;
import net.mcreator.jujutsucraft.entity.PiercingOxEntity;
import net.mcreator.jujutsucraft.entity.RabbitEscapeEntity;
import net.mcreator.jujutsucraft.entity.RoundDeerEntity;
import net.mcreator.jujutsucraft.entity.TigerFuneralEntity;
import net.mcreator.jujutsucraft.entity.ToadEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModAttributes;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.GetEntityFromUUIDProcedure;
import net.mcreator.jujutsucraft.procedures.ReturnTenShadowsNumProcedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.PotionColorCalculationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 十影甚尔：维持其式神、领域与魔虚罗相关的状态。
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class TenShadowsTojiHandler {

    private static final int DOMAIN_EXPANSION_LEVEL = 1;

    /** 魔虚罗已死亡的 NBT 标记 */
    private static final String MAHORAGA_LOST_KEY = "rjjk_toji_mahoraga_lost";
    /** 魔虚罗头盔 skill205 的最低值 */
    private static final double MAHORAGA_DEFAULT_ADAPT_SKILL205 = 1000.0D;

    public static boolean isTenShadowsToji(LivingEntity entity) {
        return entity instanceof TenShadowsTojiEntity;
    }

    /**
     * An absent key reads as false, so a Toji that never lost Mahoraga counts as still having it.
     */
    public static boolean isMahoragaLost(LivingEntity entity) {
        return entity.getPersistentData().m_128471_(MAHORAGA_LOST_KEY);
    }

    /**
     * 魔虚罗死亡时，按其 OWNER_UUID 找到所属的甚尔并标记魔虚罗已失去。
     */
    @SubscribeEvent
    public static void onMahoragaDeath(LivingDeathEvent event) {
        // Only the server writes the mark, so client copies of the death are ignored.
        if (event.getEntity().m_9236_().m_5776_()) return;

        net.minecraft.world.entity.Entity dying = event.getEntity();
        if (!(dying instanceof net.mcreator.jujutsucraft.entity.EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity)) return;

        // A Mahoraga owned by a player or by anything other than a Toji resolves to null, and
        // nothing is marked.
        LivingEntity toji = resolveTojiOwner(dying);
        if (toji == null) return;

        // From then on onLivingTick zeroes every TenShadowsTechnique slot instead of calling
        // maintainReSummon.
        toji.getPersistentData().m_128379_(MAHORAGA_LOST_KEY, true);
    }

    /**
     * 已解锁十影进阶且影石未激活的玩家，每 tick 为其式神应用强化。
     */
    @SubscribeEvent
    public static void onShadowTier4PlayerTick(LivingEvent.LivingTickEvent event) {
        // Server side only; players must pass the unlock check and have no active shadow stone
        // before their shikigami get stats this tick.
        if (event.getEntity().m_9236_().m_5776_()) return;
        if (!(event.getEntity() instanceof Player player)) return;
        if (!SkillUnlockHandler.isAboveTenShadowsUnlocked(player)) {
            return;
        }
        // While the stone is active, shikigami are not flagged, so they are still processed on a
        // later tick once the stone is off.
        if (BossStoneHandler.isShadowStoneActive(player)) {
            return;
        }
        applyToOwner(player);
    }

    /** 从式神的 OWNER_UUID 解析所属的甚尔，不是甚尔则返回 null */
    private static LivingEntity resolveTojiOwner(net.minecraft.world.entity.Entity shikigami) {
        // A missing key gives an empty string, which ends the lookup before any world search.
        String uuid = shikigami.getPersistentData().m_128461_("OWNER_UUID");
        if (uuid.isEmpty()) return null;
        net.minecraft.world.entity.Entity owner = GetEntityFromUUIDProcedure.execute(shikigami.m_9236_(), uuid);
        // Only an owner that resolves to a TenShadowsTojiEntity counts; a player owner gives null.
        return (owner instanceof TenShadowsTojiEntity toji) ? toji : null;
    }

    /** 隐藏甚尔身上的药水颜色与粒子 */
    @SubscribeEvent
    public static void onPotionColor(PotionColorCalculationEvent event) {
        if (event.getEntity() instanceof TenShadowsTojiEntity) {
            event.setColor(0);
            event.shouldHideParticles(true);
        }
    }

    /** 每 tick：修正效果、过滤技能、维持式神召唤与阵营 */
    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        // Client-side ticks return here, so every rewrite below happens only on the server.
        if (event.getEntity().m_9236_().m_5776_()) return;
        LivingEntity entity = event.getEntity();
        if (!isTenShadowsToji(entity)) return;
        TenShadowsTojiEntity toji = (TenShadowsTojiEntity) entity;

        // SUKUNA_EFFECT is stripped whenever it appears.
        if (entity.m_21023_(JujutsucraftModMobEffects.SUKUNA_EFFECT.get())) {
            entity.m_21195_(JujutsucraftModMobEffects.SUKUNA_EFFECT.get());
        }

        // 领域效果等级锁定为 0
        MobEffectInstance domain = entity.m_21124_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
        // Re-adding with the remaining duration and amplifier 0 keeps the time left; the check
        // stops the effect from being re-added every tick once it is already at 0.
        if (domain != null && domain.m_19564_() != 0) {
            entity.m_147215_(new MobEffectInstance(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get(), domain.m_19557_(), 0, false, false), null);
        }
        // 保持永久的 3 级效果
        if (!entity.m_21023_(MobEffects.f_19606_) || entity.m_21124_(MobEffects.f_19606_).m_19564_() != 3) {
            // Duration -1 makes the effect infinite; a missing effect or one at any other
            // amplifier is replaced by amplifier 3.
            entity.m_147215_(new MobEffectInstance(MobEffects.f_19606_, -1, 3, false, false), null);
        }
        // Toji goes through the same path as players, with tier4 false because it is not a Player,
        // so each species keeps its own size.
        applyToOwner(entity);

        double skill = entity.getPersistentData().m_128459_("skill");
        // Skills 105–107 and 111–113 are cancelled by zeroing skill and removing CURSED_TECHNIQUE;
        // 120 is not in that set, so the two branches never both fire on the same value.
        if (isMalevolentShrineSlashSkill(skill)) {
            entity.getPersistentData().m_128347_("skill", 0.0D);
            entity.m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
        }
        if (skill == 120.0D) {
            entity.getPersistentData().m_128347_("skill", 620.0D);
        }

        // 魔虚罗已失去时清空全部十影槽位，否则维持重召
        if (isMahoragaLost(entity)) {
            // Slots 8 and 14 are zeroed here too, although maintainReSummon never touches them.
            for (int i = 1; i <= 14; i++) {
                entity.getPersistentData().m_128347_("TenShadowsTechnique" + i, 0.0D);
            }
        } else {
            maintainReSummon(toji);
        }

        // 式神阵营跟随甚尔，并放弃同阵营目标
        double faction = toji.getPersistentData().m_128459_("friend_num");
        // A friend_num of 0 skips the loop, so shikigami keep whatever faction they already had.
        if (faction != 0) {
            for (LivingEntity shikigami : toji.m_9236_().m_6443_(LivingEntity.class,
                    toji.m_20191_().m_82400_(128.0D),
                    e -> isTenShadow(e) && isOwnedBy(e, toji))) {
                CompoundTag sd = shikigami.getPersistentData();
                // Written only when it differs, so an unchanged faction causes no tag write.
                if (sd.m_128459_("friend_num") != faction) sd.m_128347_("friend_num", faction);
                if (shikigami instanceof Mob sm) {
                    LivingEntity tgt = sm.m_5448_();
                    // A living target with the same faction is dropped; for example, a shikigami
                    // of faction 2 targeting a faction-2 mob ends up with no target.
                    if (tgt != null && tgt.m_6084_() && tgt.getPersistentData().m_128459_("friend_num") == faction) sm.m_6710_(null);
                }
            }
        }
    }

    /**
     * 按附近存活的式神编号设置各十影槽位：存活的设为 -1，不在的设为 1。
     */
    private static void maintainReSummon(TenShadowsTojiEntity toji) {
        CompoundTag data = toji.getPersistentData();
        // 本 tick 附近存在的式神编号
        boolean[] alive = new boolean[15];
        // Each tick scans 128 blocks around Toji for owned shikigami to find which numbers are
        // present.
        for (LivingEntity shikigami : toji.m_9236_().m_6443_(LivingEntity.class,
                toji.m_20191_().m_82400_(128.0D),
                e -> isTenShadow(e) && isOwnedBy(e, toji))) {
            // Rounded so a returned 3.0 maps to index 3; numbers outside 1..14 are ignored, and
            // index 0 of the 15-entry array stays unused.
            int num = (int) Math.round(ReturnTenShadowsNumProcedure.execute(shikigami));
            if (num >= 1 && num <= 14) {
                alive[num] = true;
            }
        }
        for (int i = 1; i <= 14; i++) {
            if (i == 14 || i == 8) continue;   // 8 与 14 号槽位不在此维护
            if (alive[i]) {
                // A present shikigami's slot becomes -1 only when it is at 0 or above, so slots
                // already holding another negative value keep it.
                if (data.m_128459_("TenShadowsTechnique" + i) >= 0.0D) {
                    data.m_128347_("TenShadowsTechnique" + i, -1.0D);
                }
            } else {
                // An absent shikigami's slot becomes 1 only when it is below 1; for example, -1 or
                // 0 becomes 1 and 3 stays 3.
                if (data.m_128459_("TenShadowsTechnique" + i) < 1.0D) {
                    data.m_128347_("TenShadowsTechnique" + i, 1.0D);
                }
            }
        }

        // 3 号式神存在时，1、2 号槽位固定为 -1
        if (alive[3]) {
            if (data.m_128459_("TenShadowsTechnique1") != -1.0D) {
                data.m_128347_("TenShadowsTechnique1", -1.0D);
            }
            if (data.m_128459_("TenShadowsTechnique2") != -1.0D) {
                data.m_128347_("TenShadowsTechnique2", -1.0D);
            }
        }
    }

    /** 需要被取消的技能编号 */
    private static boolean isMalevolentShrineSlashSkill(double skill) {
        // Exact double comparison, so only these whole values match; 105.5 does not.
        return skill == 105.0D || skill == 106.0D || skill == 107.0D
                || skill == 111.0D || skill == 112.0D || skill == 113.0D;
    }

    public static void applyToOwner(LivingEntity owner) {
        // Enhancement runs before stats each call; the two touch separate data (helmet tags and
        // entity attributes).
        applyMahoragaEnhancement(owner);
        applyExclusiveShikigami(owner);
    }

    /**
     * 把宿主及其魔虚罗所戴魔虚罗头盔的 skill205 至少提升到默认值。
     */
    private static void applyMahoragaEnhancement(LivingEntity owner) {
        // Only a wheel helmet on the owner is raised; a body helmet worn by the owner is left
        // alone.
        ItemStack ownerHead = owner.m_6844_(EquipmentSlot.HEAD);
        if (ownerHead.m_41720_() == JujutsucraftModItems.MAHORAGA_WHEEL_HELMET.get()) {
            CompoundTag tag = ownerHead.m_41784_();
            // getOrCreateTag lets a missing skill205 read as 0 and become 1000; max only raises,
            // so 400 becomes 1000 and 1500 stays.
            tag.m_128347_("skill205", Math.max(tag.m_128459_("skill205"), MAHORAGA_DEFAULT_ADAPT_SKILL205));
        }
        // Mahoraga is searched within 128 blocks, while stats use 80.
        for (LivingEntity shikigami : owner.m_9236_().m_6443_(LivingEntity.class, owner.m_20191_().m_82400_(128.0D),
                e -> (e instanceof EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity) && isOwnedBy(e, owner))) {
            ItemStack head = shikigami.m_6844_(EquipmentSlot.HEAD);
            // Owned Mahoraga accept either the wheel or the body helmet; any other head item is
            // skipped.
            if (head.m_41720_() != JujutsucraftModItems.MAHORAGA_WHEEL_HELMET.get()
                    && head.m_41720_() != JujutsucraftModItems.MAHORAGA_BODY_HELMET.get()) continue;
            CompoundTag tag = head.m_41784_();
            tag.m_128347_("skill205", Math.max(tag.m_128459_("skill205"), MAHORAGA_DEFAULT_ADAPT_SKILL205));
        }
    }

    /** 为宿主附近的十影式神应用属性；宿主是玩家时尺寸统一为 2.5 */
    private static void applyExclusiveShikigami(LivingEntity owner) {
        // Any Player owner counts as tier4; Toji does not.
        boolean tier4 = owner instanceof Player;
        for (LivingEntity shikigami : owner.m_9236_().m_6443_(LivingEntity.class, owner.m_20191_().m_82400_(80.0D),
                e -> isTenShadow(e) && isOwnedBy(e, owner))) {
            applyShikigamiStats(shikigami, tier4, owner);
        }
    }

    /** 该 entity 的 OWNER_UUID 是否指向 {@code owner} */
    private static boolean isOwnedBy(LivingEntity shikigami, LivingEntity owner) {
        String ownerUuid = shikigami.getPersistentData().m_128461_("OWNER_UUID");
        if (ownerUuid.isEmpty()) return false;
        net.minecraft.world.entity.Entity resolved = GetEntityFromUUIDProcedure.execute(shikigami.m_9236_(), ownerUuid);
        // Ownership also holds when the stored string equals the owner's UUID string, even if the
        // lookup resolved to something else or nothing.
        return resolved == owner || ownerUuid.equals(owner.m_20149_());
    }

    private static boolean isTenShadow(LivingEntity e) {
        // The thirteen shikigami classes that the faction, re-summon and stats passes treat as Ten
        // Shadows.
        return e instanceof DivineDogBlackEntity || e instanceof DivineDogWhiteEntity || e instanceof DivineDogTotalityEntity
                || e instanceof RabbitEscapeEntity || e instanceof NueEntity
                || e instanceof GreatSerpentEntity || e instanceof MaxElephantEntity
                || e instanceof RoundDeerEntity || e instanceof PiercingOxEntity
                || e instanceof MergedBeastAgitoEntity || e instanceof ToadEntity
                || e instanceof TigerFuneralEntity || e instanceof EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity;
    }

    /**
     * 按式神种类一次性设置血量、力量、护甲与尺寸，并写入 rjjk_ts_tier；完成后打上标记。
     */
    private static void applyShikigamiStats(LivingEntity shikigami, boolean tier4, LivingEntity owner) {
        // Dead shikigami return before the flag is checked or set.
        if (!shikigami.m_6084_()) return;
        CompoundTag data = shikigami.getPersistentData();
        // Once flagged, later changes in tier4, expansion status or unlocks never reapply stats; a
        // player-owned shikigami the owner has not unlocked returns unflagged and is retried each
        // tick.
        if (data.m_128471_("rjjk_toji_shikigami_applied")) return;   // 只初始化一次

        // 玩家未解锁该式神时不标记，解锁后再处理
        if (owner instanceof Player && !TenShadowsSukunaHandler.ownerUnlockedShikigami(owner, shikigami)) return;
        // 魔虚罗与脱兔不改属性
        if (shikigami instanceof EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity
                || shikigami instanceof RabbitEscapeEntity) {
            // Flagged with no changes, so these two are not checked again.
            data.m_128379_("rjjk_toji_shikigami_applied", true);
            return;
        }

        // 最大血量 / 力量等级（-1 不设）/ 护甲（-1 不设）/ 尺寸（>1 才设）
        double hp = 0; int strAmp = -1; double armor = -1; double size = 1.0;
        // The defaults (hp 0, strAmp -1, armor -1, size 1.0) mean "leave unchanged"; every species
        // branch sets all four.
        if (shikigami instanceof DivineDogBlackEntity || shikigami instanceof DivineDogWhiteEntity) {
            hp = 300; strAmp = 19; armor = 25; size = 2.5;
        } else if (shikigami instanceof DivineDogTotalityEntity) {
            hp = 700; strAmp = 39; armor = 25; size = 2.5;
        } else if (shikigami instanceof ToadEntity) {
            hp = 300; strAmp = 19; armor = 25; size = 2.0;
        } else if (shikigami instanceof TigerFuneralEntity) {
            hp = 700; strAmp = 39; armor = 25; size = 1.5;
        } else if (shikigami instanceof NueEntity) {
            hp = 1200; strAmp = 42; armor = 22; size = 1.0;
        } else if (shikigami instanceof GreatSerpentEntity) {
            hp = 900; strAmp = 38; armor = 22; size = 2.0;
        } else if (shikigami instanceof MaxElephantEntity) {
            hp = 1500; strAmp = 40; armor = 25; size = 2.0;
        } else if (shikigami instanceof RoundDeerEntity) {
            hp = 800; strAmp = 37; armor = 20; size = 1.0;
        } else if (shikigami instanceof PiercingOxEntity) {
            hp = 700; strAmp = 39; armor = 25; size = 2.0;
        } else if (shikigami instanceof MergedBeastAgitoEntity) {
            hp = 900; strAmp = 44; armor = 30; size = 1.3;
        } else {
            // Any other type is flagged and left unchanged.
            data.m_128379_("rjjk_toji_shikigami_applied", true);
            return;
        }
        // Overrides the species size for player owners; for example, Nue goes from 1.0 to 2.5, so
        // the size step below runs for it.
        if (tier4) size = 2.5;
        // 扩展式神：血量、力量、护甲减半
        if (TechniqueExpansionHandler.isExpansionShikigami(shikigami)) {
            // For example, Nue goes from 1200 hp and 22 armor to 600 and 11; strength halving is
            // delegated.
            hp = Math.floor(hp / 2.0);
            strAmp = TechniqueExpansionHandler.halfStrengthAmplifier(strAmp);
            armor = Math.floor(armor / 2.0);
        }
        // Raised to at least 1 and keeps any higher value; an absent tier reads as 0 and becomes
        // 1.
        data.m_128405_("rjjk_ts_tier", Math.max(1, data.m_128451_("rjjk_ts_tier")));
        if (hp > 0) {
            AttributeInstance hpAttr = shikigami.m_21051_(Attributes.f_22276_);
            if (hpAttr != null) hpAttr.m_22100_(hp);
            // Health is filled to the new maximum after the base value changes, so a shikigami
            // does not keep its old, lower health.
            shikigami.m_21153_(shikigami.m_21233_());   // 回满到新的最大血量
        }
        if (strAmp >= 0) forceStrength(shikigami, strAmp);
        if (armor >= 0) {
            AttributeInstance armorAttr = shikigami.m_21051_(Attributes.f_22284_);
            if (armorAttr != null) armorAttr.m_22100_(armor);
        }
        // Species at 1.0 (Nue, RoundDeer) keep their size unless the owner is a player.
        if (size > 1.0) {
            AttributeInstance sizeAttr = shikigami.m_21051_(JujutsucraftModAttributes.SIZE.get());
            if (sizeAttr != null) sizeAttr.m_22100_(size);
        }
        // Set only after every change succeeds, so runs that returned early retry on a later tick.
        data.m_128379_("rjjk_toji_shikigami_applied", true);
    }

    private static void forceStrength(LivingEntity entity, int amplifier) {
        MobEffectInstance current = entity.m_21124_(MobEffects.f_19600_);
        // Skipped when the amplifier already matches; any other amplifier, higher or lower, is
        // replaced by an infinite one, e.g. 19 present with 39 wanted.
        if (current != null && current.m_19564_() == amplifier) return;
        entity.m_147215_(new MobEffectInstance(MobEffects.f_19600_, -1, amplifier, false, false), null);
    }
}
