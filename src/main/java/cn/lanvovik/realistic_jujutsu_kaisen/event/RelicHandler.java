/*
 * Keeps two capped relic counters in player persistent data and turns them into stat bonuses. Each
 * seed use adds maximum health through one fixed-UUID attribute modifier, and each crystal use
 * raises PlayerCursePowerMAX above a stored natural baseline. The consume methods bump a counter
 * and apply the bonus at once. The end-of-tick handler reapplies both bonuses on the server, and
 * the clone handler carries counters and baseline to the new player so the tick can restore them.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import java.util.UUID;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class RelicHandler {

    public static final String SEED_KEY = "rjjk_seed_of_life_used";
    public static final String CRYSTAL_KEY = "rjjk_cursed_energy_crystal_used";
    public static final String CRYSTAL_NATURAL_KEY = "rjjk_cursed_energy_crystal_natural";

    /**
     * Cap for each counter: at 10 the consume methods return false and change nothing.
     */
    public static final int MAX_USES = 10;
    public static final double SEED_HP_PER_USE = 20.0D;
    public static final double CRYSTAL_CE_PER_USE = 400.0D;

    /**
     * The fixed UUID lets applyHealthBonus find and replace its own modifier instead of stacking
     * copies.
     */
    private static final UUID MAX_HEALTH_UUID = UUID.fromString("b5e3a1f0-7c1a-4d1e-8a3c-2f6d9e0c4a21");
    private static final String MAX_HEALTH_MOD_NAME = "rjjk_seed_of_life";

    private RelicHandler() {}

    public static int seedUses(ServerPlayer player) {
        return player.getPersistentData().m_128451_(SEED_KEY);
    }

    public static int crystalUses(ServerPlayer player) {
        return player.getPersistentData().m_128451_(CRYSTAL_KEY);
    }

    public static boolean consumeSeed(ServerPlayer player) {
        int used = seedUses(player);
        if (used >= MAX_USES) return false;
        player.getPersistentData().m_128405_(SEED_KEY, used + 1);
        applyHealthBonus(player);
        return true;
    }

    public static boolean consumeCrystal(ServerPlayer player) {
        int used = crystalUses(player);
        if (used >= MAX_USES) return false;
        player.getPersistentData().m_128405_(CRYSTAL_KEY, used + 1);
        applyCurseBonus(player);
        return true;
    }

    private static void keepRelicEffects(ServerPlayer player) {
        int su = seedUses(player);
        if (su > 0) applyHealthBonus(player);
        int cu = crystalUses(player);
        if (cu > 0) applyCurseBonus(player);
    }

    /**
     * Sizes the modifier from the stored count, so 3 seed uses give +60 by ADDITION. The modifier
     * is removed and re-added only when the amount differs, so the per-tick call does nothing once
     * it matches.
     */
    private static void applyHealthBonus(ServerPlayer player) {
        AttributeInstance attr = player.m_21051_(Attributes.f_22276_);
        if (attr == null) return;
        double target = SEED_HP_PER_USE * seedUses(player);
        AttributeModifier existing = attr.m_22111_(MAX_HEALTH_UUID);
        if (existing == null || existing.m_22218_() != target) {
            if (existing != null) attr.m_22120_(MAX_HEALTH_UUID);
            attr.m_22118_(new AttributeModifier(
                    MAX_HEALTH_UUID, MAX_HEALTH_MOD_NAME, target, AttributeModifier.Operation.ADDITION));
        }
    }

    private static void applyCurseBonus(ServerPlayer player) {
        player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(vars -> {
            int cu = crystalUses(player);
            if (cu <= 0) return;

            CompoundTag data = player.getPersistentData();
            double natural;
            // The first call with crystal uses records the current MAX as the natural baseline,
            // before any crystal bonus is added.
            if (data.m_128441_(CRYSTAL_NATURAL_KEY)) {
                natural = data.m_128459_(CRYSTAL_NATURAL_KEY);
            } else {
                natural = vars.PlayerCursePowerMAX;
                data.m_128347_(CRYSTAL_NATURAL_KEY, natural);
            }
            // With a baseline of 1000 and 2 uses, want is 1800.
            double want = natural + CRYSTAL_CE_PER_USE * cu;

            // 当前 MAX 高于“自然+加成”说明被别的系统改动过，重新采基准。
            if (vars.PlayerCursePowerMAX > want + 1.0D) {
                natural = vars.PlayerCursePowerMAX;
                data.m_128347_(CRYSTAL_NATURAL_KEY, natural);
                want = natural + CRYSTAL_CE_PER_USE * cu;
            }

            // 只升不降，避免与其他来源的 MAX 变化互相抵消。
            if (vars.PlayerCursePowerMAX < want) {
                vars.PlayerCursePowerMAX = want;
                // Current power is clamped to the new MAX, and variables are synced only when MAX
                // actually changed.
                if (vars.PlayerCursePower > vars.PlayerCursePowerMAX) {
                    vars.PlayerCursePower = vars.PlayerCursePowerMAX;
                }
                vars.syncPlayerVariables(player);
            }
        });
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs only at END phase and only on the server, so each server tick re-checks both
        // bonuses against the stored counters.
        if (event.phase != TickEvent.Phase.END) return;
        if (event.player.m_9236_().f_46443_) return;
        if (!(event.player instanceof ServerPlayer sp)) return;
        keepRelicEffects(sp);
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Only keys present on the original are copied. The attribute modifier is not copied here;
        // the next tick rebuilds it from the seed counter.
        CompoundTag src = event.getOriginal().getPersistentData();
        if (src.m_128441_(SEED_KEY)) player.getPersistentData().m_128405_(SEED_KEY, src.m_128451_(SEED_KEY));
        if (src.m_128441_(CRYSTAL_KEY)) player.getPersistentData().m_128405_(CRYSTAL_KEY, src.m_128451_(CRYSTAL_KEY));
        if (src.m_128441_(CRYSTAL_NATURAL_KEY))
            player.getPersistentData().m_128347_(CRYSTAL_NATURAL_KEY, src.m_128459_(CRYSTAL_NATURAL_KEY));
    }
}
