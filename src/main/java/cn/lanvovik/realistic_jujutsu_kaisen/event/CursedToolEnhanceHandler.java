/*
 * Strengthens cursed tools from the JujutsuCraft mods through Forge event handlers that return
 * early when the level's f_46443_ flag is set. On hurt, it scales damage for Laceration on the
 * victim and Paralysis on the attacker. It then applies the effect tied to the attacker's tool,
 * chosen by selectTool, and traces thunder impacts back to an owning player to apply paralysis. On
 * attack, prison realm entities hit with a spear or the black rope become unstable and lose the
 * infinity effect. On each tick, black rope holders destabilise nearby entities, and left-clicking
 * a barrier-tagged block while holding a spear destroys it.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects;

import java.util.List;
import java.util.UUID;

import net.mcreator.jujutsucraft.entity.KashimoHajimeEntity;
import net.mcreator.jujutsucraft.entity.ThunderImpactEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.item.BlackRopeItem;
import net.mcreator.jujutsucraft.item.FesterLifeBladeItem;
import net.mcreator.jujutsucraft.item.HitenItem;
import net.mcreator.jujutsucraft.item.InvertedSpearOfHeavenItem;
import net.mcreator.jujutsucraft.item.SplitSoulKatanaItem;
import net.mcreator.jujutsucraft.item.SupremeMartialSolutionItem;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucrafts.entity.EntityPrisonRealmEntity;
import net.mcreator.jujutsucrafts.entity.EntityPrisonRealmOpenEntity;
import net.mcreator.jujutsucrafts.init.JujutsucraftsModMobEffects;
import net.mcreator.jujutsucrafts.item.CompleteInspoteSpearOfHeavenItem;
import net.mcreator.jujutsucrafts.item.GodsCloudSwordItem;
import net.mcreator.jujutsucrafts.item.HeavenPointBladeExtendedItem;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 强化 JujutsuCraft 的咒具.
 * <ul>
 *     <li>受害者带撕裂时受伤 +5%, 攻击者带麻痹时伤害 -5%;</li>
 *     <li>各咒具命中时施加麻痹/灵魂伤害/撕裂/毒素, 或移除受害者的强化效果;</li>
 *     <li>持有黑绳时使周围实体不稳定; 持有天逆鉾可破坏结界方块.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class CursedToolEnhanceHandler {
    private CursedToolEnhanceHandler() {
    }

    /**
     * Durations are in ticks, so 200 is ten seconds at twenty ticks per second; slowness in
     * applyParalysis reuses this value.
     */
    private static final int PARALYSIS_DURATION = 200;
    private static final int SOUL_DAMAGE_DURATION = 40;
    private static final int LACERATION_DURATION = 60;
    private static final int TOXIN_DURATION = 120;
    private static final int BLACK_ROPE_DURATION = 20;
    private static final double BLACK_ROPE_RADIUS = 3.0;
    /**
     * Compared by exact double equality against both technique fields of the player capability in
     * isParalysisImmune.
     */
    private static final double KASHIMO_TECHNIQUE_ID = 7.0;
    /**
     * Multiplied by the victim's m_21233_ value; for example, 50 gives a flat bonus of 1.0 damage.
     */
    private static final float FESTER_LIFE_DAMAGE_FRACTION = 0.02f;
    private static final int FESTER_LIFE_COOLDOWN = 60;
    private static final TagKey<Block> BARRIER_TAG =
            TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("jujutsucraft", "barrier"));

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        // Runs at default priority, so a listener with higher priority may already have cancelled
        // the event; cancelled hits get no modifiers or effects.
        if (event.isCanceled()) return;
        LivingEntity victim = event.getEntity();
        if (victim == null || victim.m_9236_().f_46443_) return;

        // 撕裂: 受害者带撕裂时受伤 +5%
        if (victim.m_21023_(ModMobEffects.LACERATION.get())) {
            // The two multipliers stack. For example, 10 damage against a lacerated victim from a
            // paralysed attacker becomes 10.5, then 9.975.
            event.setAmount(event.getAmount() * 1.05f);
        }

        // 麻痹: 攻击者带麻痹时伤害 -5%
        LivingEntity attacker = resolveAttacker(event.getSource().m_7639_(), event.getSource().m_7640_());
        if (attacker != null && attacker.m_21023_(ModMobEffects.PARALYSIS.get())) {
            event.setAmount(event.getAmount() * 0.95f);
        }

        // 雷击实体的主人持有最上乘武器时施加麻痹
        if (event.getSource().m_7640_() instanceof ThunderImpactEntity thunder) {
            Player owner = resolveOwnerPlayer(thunder);
            if (owner != null && selectTool(owner).m_41720_() instanceof SupremeMartialSolutionItem) {
                applyParalysis(victim);
            }
        }

        // Only the first matching tool branch fires. BlackRopeItem passes selectTool but has no
        // branch, so it adds nothing on hurt.
        if (attacker == null) return;
        ItemStack weapon = selectTool(attacker);
        // Empty means neither hand holds any item listed in isCursedTool.
        if (weapon.m_41619_()) return;
        Item item = weapon.m_41720_();

        if (item instanceof SupremeMartialSolutionItem) {
            applyParalysis(victim);
        } else if (item instanceof SplitSoulKatanaItem) {
            force(victim, ModMobEffects.SOUL_DAMAGE.get(), SOUL_DAMAGE_DURATION, 0);
        } else if (item instanceof InvertedSpearOfHeavenItem || item instanceof CompleteInspoteSpearOfHeavenItem) {
            removeForbiddenBuffs(victim);
        } else if (item instanceof HitenItem || item instanceof HeavenPointBladeExtendedItem) {
            force(victim, ModMobEffects.LACERATION.get(), LACERATION_DURATION, 0);
        } else if (item instanceof GodsCloudSwordItem) {
            force(victim, ModMobEffects.TOXIN.get(), TOXIN_DURATION, 0);
        } else if (item instanceof FesterLifeBladeItem) {
            applyFesterLifeBlade(event, attacker, weapon, victim);
        }
    }

    /**
     * Highest priority makes this run ahead of lower-priority listeners for the same attack.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingAttack(LivingAttackEvent event) {
        if (event.isCanceled()) return;
        LivingEntity victim = event.getEntity();
        if (victim.m_9236_().f_46443_) return;
        // Only the two prison realm entity types are affected; every other victim returns here.
        if (!(victim instanceof EntityPrisonRealmEntity) && !(victim instanceof EntityPrisonRealmOpenEntity)) {
            return;
        }
        LivingEntity attacker = resolveAttacker(event.getSource().m_7639_(), event.getSource().m_7640_());
        if (attacker == null) return;
        Item item = selectTool(attacker).m_41720_();
        if (item instanceof InvertedSpearOfHeavenItem
                || item instanceof CompleteInspoteSpearOfHeavenItem
                || item instanceof BlackRopeItem) {
            // Ten ticks of instability; infinity is removed on the same hit, as
            // removeForbiddenBuffs also does for spear hits on hurt.
            victim.m_147215_(new MobEffectInstance(JujutsucraftModMobEffects.UNSTABLE.get(), 10, 0, false, false, true), null);
            victim.m_21195_(JujutsucraftModMobEffects.INFINITY_EFFECT.get());
        }
    }

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity holder = event.getEntity();
        if (holder == null || holder.m_9236_().f_46443_) return;
        // Checks the hands directly rather than through selectTool, so the rope works even when
        // the other hand holds a different cursed tool.
        boolean wielding = holder.m_21205_().m_41720_() instanceof BlackRopeItem
                || holder.m_21206_().m_41720_() instanceof BlackRopeItem;
        if (!wielding) return;

        MobEffect unstable = JujutsucraftModMobEffects.UNSTABLE.get();
        // The box is the holder's own box grown by 3.0 on every side, so the holder is in the list
        // and becomes unstable too. Effects are refreshed every tick for as long as the rope is
        // held.
        List<LivingEntity> near = holder.m_9236_().m_45976_(LivingEntity.class,
                holder.m_20191_().m_82400_(BLACK_ROPE_RADIUS));
        for (LivingEntity e : near) {
            if (e != null && e.m_6084_()) {
                e.m_147215_(new MobEffectInstance(unstable, BLACK_ROPE_DURATION, 0, false, false, true), null);
            }
        }
    }

    @SubscribeEvent
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        Player player = event.getEntity();
        if (player == null || player.m_9236_().f_46443_) return;
        // Either hand counts, and each of the two spear classes is checked on its own.
        boolean holding = player.m_21205_().m_41720_() instanceof InvertedSpearOfHeavenItem
                || player.m_21205_().m_41720_() instanceof CompleteInspoteSpearOfHeavenItem
                || player.m_21206_().m_41720_() instanceof InvertedSpearOfHeavenItem
                || player.m_21206_().m_41720_() instanceof CompleteInspoteSpearOfHeavenItem;
        if (!holding) return;

        BlockState state = player.m_9236_().m_8055_(event.getPos());
        // Any other block state is left alone, even while a spear is held.
        if (state.m_204336_(BARRIER_TAG)) {
            player.m_9236_().m_46961_(event.getPos(), false);
        }
    }

    /**
     * 伤害来源的攻击者持有释魂刀或带有地狱剑效果时返回 true.
     */
    public static boolean isSoulBladeAttacker(DamageSource source) {
        // A null source gives false. The katana check goes through selectTool, so an off-hand
        // katana counts only when the main hand holds no cursed tool.
        if (source == null) return false;
        LivingEntity attacker = resolveAttacker(source.m_7639_(), source.m_7640_());
        if (attacker == null) return false;
        return selectTool(attacker).m_41720_() instanceof SplitSoulKatanaItem
                || attacker.m_21023_(ModMobEffects.HELL_SWORD.get());
    }

    // ===== helpers =====

    /** 拿到真实攻击者 Living 实体. 无 Living 来源时返回 null. */
    private static LivingEntity resolveAttacker(Entity primary, Entity direct) {
        // The primary entity wins; the direct entity is only a fallback when the primary one is
        // not living.
        if (primary instanceof LivingEntity l) return l;
        if (direct instanceof LivingEntity l) return l;
        return null;
    }

    /** 取首个诅咒器具, 主手优先 副手次之; 无则 EMPTY. */
    private static ItemStack selectTool(LivingEntity entity) {
        ItemStack main = entity.m_21205_();
        // A cursed tool in the main hand shadows the off hand, even when the off-hand tool would
        // trigger a different effect.
        if (isCursedTool(main)) return main;
        ItemStack off = entity.m_21206_();
        if (isCursedTool(off)) return off;
        return ItemStack.f_41583_;
    }

    /**
     * selectTool can only return items listed here, so a new tool needs an entry here before any
     * branch in onLivingHurt can see it.
     */
    private static boolean isCursedTool(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return false;
        Item item = stack.m_41720_();
        return item instanceof SupremeMartialSolutionItem
                || item instanceof SplitSoulKatanaItem
                || item instanceof InvertedSpearOfHeavenItem
                || item instanceof CompleteInspoteSpearOfHeavenItem
                || item instanceof HitenItem
                || item instanceof GodsCloudSwordItem
                || item instanceof BlackRopeItem
                || item instanceof HeavenPointBladeExtendedItem
                || item instanceof FesterLifeBladeItem;
    }

    private static void applyFesterLifeBlade(LivingHurtEvent event, LivingEntity attacker, ItemStack weapon, LivingEntity victim) {
        Item item = weapon.m_41720_();
        // For players, the bonus is skipped while m_41519_ reports the item. Otherwise the item
        // gets FESTER_LIFE_COOLDOWN (60 ticks) before the bonus is added. Non-player attackers
        // receive the bonus on every hit.
        if (attacker instanceof Player player) {
            if (player.m_36335_().m_41519_(item)) return;
            player.m_36335_().m_41524_(item, FESTER_LIFE_COOLDOWN);
        }
        event.setAmount(event.getAmount() + victim.m_21233_() * FESTER_LIFE_DAMAGE_FRACTION);
    }

    private static void applyParalysis(LivingEntity victim) {
        // An immune victim gets neither paralysis nor slowness.
        if (isParalysisImmune(victim)) return;
        force(victim, ModMobEffects.PARALYSIS.get(), PARALYSIS_DURATION, 0);
        // 同时施加原版缓慢
        victim.m_147215_(new MobEffectInstance(MobEffects.f_19597_, PARALYSIS_DURATION, 0, false, false, true), null);
    }

    private static boolean isParalysisImmune(LivingEntity entity) {
        // KashimoHajimeEntity instances are always immune. Players are immune when either
        // technique slot equals 7.0, and a missing capability counts as not immune.
        if (entity instanceof KashimoHajimeEntity) return true;
        if (entity instanceof Player player) {
            JujutsucraftModVariables.PlayerVariables cap =
                    player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
            return cap != null && (cap.PlayerCurseTechnique == KASHIMO_TECHNIQUE_ID
                    || cap.PlayerCurseTechnique2 == KASHIMO_TECHNIQUE_ID);
        }
        return false;
    }

    /** 直接施加效果 (不显示粒子, 保留图标), 覆盖已有同类效果. */
    private static void force(LivingEntity entity, MobEffect effect, int duration, int amplifier) {
        // Every caller in this class passes amplifier 0 and a fixed duration, so repeated hits
        // reset the timer rather than stacking.
        entity.m_147215_(new MobEffectInstance(effect, duration, amplifier, false, false, true), null);
    }

    private static void removeForbiddenBuffs(LivingEntity entity) {
        // Removes nine effects drawn from both mods' effect registries; effects the victim lacks
        // are simply skipped.
        entity.m_21195_(JujutsucraftModMobEffects.STAR_RAGE.get());
        entity.m_21195_(JujutsucraftModMobEffects.MYTHICAL_BEAST_AMBER_EFFECT.get());
        entity.m_21195_(JujutsucraftModMobEffects.INSTANT_SPIRIT_BODYOF_DISTORTED_KILLING_EFFECT.get());
        entity.m_21195_(JujutsucraftModMobEffects.INSECT_ARMOR_TECHNIQUE.get());
        entity.m_21195_(JujutsucraftModMobEffects.COMEDIAN.get());
        entity.m_21195_(JujutsucraftsModMobEffects.RIKAFICATION.get());
        entity.m_21195_(JujutsucraftsModMobEffects.MOON_ARMOR.get());
        entity.m_21195_(JujutsucraftsModMobEffects.LUCK.get());
        entity.m_21195_(JujutsucraftModMobEffects.INFINITY_EFFECT.get());
    }

    /** 沿实体 OWNER_UUID 链追溯到玩家, 最多 8 层. */
    private static Player resolveOwnerPlayer(Entity entity) {
        Entity current = entity;
        // The cap of eight hops bounds owner cycles longer than self-ownership; for example, A
        // owned by B owned by A would otherwise loop forever.
        for (int depth = 0; depth < 8 && current != null; depth++) {
            if (current instanceof Player player) return player;
            String ownerUuid = current.getPersistentData().m_128461_("OWNER_UUID");
            // The walk stops when the key is absent or the level is not a ServerLevel, since
            // owners are looked up only through ServerLevel.
            if (ownerUuid.isEmpty() || !(current.m_9236_() instanceof ServerLevel serverLevel)) break;
            Entity owner;
            try {
                owner = serverLevel.m_8791_(UUID.fromString(ownerUuid));
            } catch (IllegalArgumentException ex) {
                break;
            }
            // A missing owner or an entity that names itself as owner also ends the walk.
            if (owner == null || owner == current) break;
            current = owner;
        }
        // This also catches a player reached on the final hop, because the loop ends before its
        // top-of-loop player check can run.
        return current instanceof Player player ? player : null;
    }
}
