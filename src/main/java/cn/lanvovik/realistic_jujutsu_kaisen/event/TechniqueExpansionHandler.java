/*
 * Keeps a per-entity technique-expansion flag under EXPANSION_KEY in persistent NBT and sends it
 * to the owning client. When no explicit flag is stored, isEnabled falls back to a default: true
 * if the entity has the Sukuna effect or technique 1, or if it is a server player with technique
 * 18. toggleExpansion flips the effective value and stores it explicitly. Login resends the flag,
 * and player cloning copies a stored flag to the new entity. There are also helpers for domain
 * state and for halving effect amplifiers.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.network.NetworkHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.network.TechniqueExpansionStatePacket;
import cn.lanvovik.realistic_jujutsu_kaisen.util.JJKRGameRules;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class TechniqueExpansionHandler {
    public static final String EXPANSION_KEY = "rjjk_technique_expansion";
    public static final String EXPANSION_SHIKIGAMI_KEY = "rjjk_expansion_shikigami";

    public static boolean isExpansionShikigami(LivingEntity entity) {
        // Reads the boolean stored under EXPANSION_SHIKIGAMI_KEY in persistent data, so an entity
        // that never had it set counts as false.
        return entity.getPersistentData().m_128471_(EXPANSION_SHIKIGAMI_KEY);
    }

    /**
     * Halves the effect level, which is amplifier + 1, rounding down, and keeps the result at zero
     * or above. For example, amplifier 3 (level 4) gives 1 (level 2), amplifier 4 (level 5) also
     * gives 1, and amplifier 0 gives 0.
     */
    public static int halfStrengthAmplifier(int amplifier) {
        int halfLevel = (amplifier + 1) / 2;
        return Math.max(0, halfLevel - 1);
    }

    private TechniqueExpansionHandler() {
    }

    public static void toggleExpansion(ServerPlayer player) {
        // The flip starts from the effective value, defaults included. A Sukuna player with no
        // stored key therefore gets an explicit false on their first toggle.
        boolean now = !isEnabled(player);
        player.getPersistentData().m_128379_(EXPANSION_KEY, now);
        sync(player);
        player.m_5661_(Component.m_237115_(now ? "message.rjjk.technique_expansion_on" : "message.rjjk.technique_expansion_off"), true);
    }

    public static boolean isEnabled(LivingEntity entity) {
        if (entity.m_9236_().f_46443_)
            return false; // 客户端始终返回 false，不查 NBT
        CompoundTag data = entity.getPersistentData();
        // An explicit stored value, including false, overrides the technique and effect defaults.
        if (data.m_128441_(EXPANSION_KEY))
            return data.m_128471_(EXPANSION_KEY);
        return hasSukunaTechniqueOrBuff(entity) || isGetoTechnique(entity);
    }

    /** Returns true if the player's first or second technique is Geto (18). */
    private static boolean isGetoTechnique(LivingEntity entity) {
        if (entity instanceof ServerPlayer sp) {
            // A one-element array lets the lambda set the result. It stays false when the
            // capability is absent.
            final boolean[] geto = {false};
            sp.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(
                vars -> {
                    if (vars.PlayerCurseTechnique == 18 || vars.PlayerCurseTechnique2 == 18)
                        geto[0] = true;
                });
            return geto[0];
        }
        return false;
    }

    public static boolean isInOpenDomain(LivingEntity entity) {
        MobEffectInstance de = entity.m_21124_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
        // Counts as open only when the DOMAIN_EXPANSION instance exists and m_19564_ returns at
        // least 1, so an instance at 0 does not qualify.
        return de != null && de.m_19564_() >= 1;
    }

    public static final String STRONG_OPEN_MARKER = "rjjk_strong_open";

    public static boolean isStrengthenedDomainOpen(LivingEntity entity) {
        // All four conditions are required: a non-null entity, the destruction-enhance game rule
        // for its level, Sukuna technique or effect, and an open domain.
        return entity != null
                && JJKRGameRules.isDestructionEnhance(entity.m_9236_())
                && hasSukunaTechniqueOrBuff(entity)
                && isInOpenDomain(entity);
    }

    /** 标签中带有强力开放标记时返回 true */
    public static boolean isStrongOpenTag(CompoundTag tag) {
        return tag != null && tag.m_128471_(STRONG_OPEN_MARKER);
    }

    /** 检查是否拥有宿傩术式（术式 1）或宿傩效果 */
    public static boolean hasSukunaTechniqueOrBuff(LivingEntity entity) {
        // The effect check applies to any living entity, but the technique check applies only to
        // server players.
        if (entity.m_21023_(JujutsucraftModMobEffects.SUKUNA_EFFECT.get()))
            return true;
        if (entity instanceof ServerPlayer sp) {
            final boolean[] sukunaTech = {false};
            sp.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(
                vars -> {
                    if (vars.PlayerCurseTechnique == 1 || vars.PlayerCurseTechnique2 == 1)
                        sukunaTech[0] = true;
                });
            return sukunaTech[0];
        }
        return false;
    }

    public static void sync(ServerPlayer player) {
        // Sends the effective value, so defaults derived from technique or effect reach the client
        // too.
        NetworkHandler.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> player),
                new TechniqueExpansionStatePacket(isEnabled(player)));
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            sync(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        boolean original = event.getOriginal().getPersistentData().m_128441_(EXPANSION_KEY) ? event.getOriginal().getPersistentData().m_128471_(EXPANSION_KEY) : false;
        // The key is copied only when the original entity stored one. Otherwise the new entity has
        // no key and falls back to the defaults in isEnabled.
        if (event.getOriginal().getPersistentData().m_128441_(EXPANSION_KEY)) {
            event.getEntity().getPersistentData().m_128379_(EXPANSION_KEY, original);
        }
    }
}
