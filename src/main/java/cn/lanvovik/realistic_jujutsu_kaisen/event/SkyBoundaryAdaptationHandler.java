/*
 * Tracks a two-step adaptation in each entity's persistent data. noteSkyBoundaryAttack stores the
 * game time of a candidate's first recorded attack, and the living-tick listener sets the adapted
 * flag once 400 ticks have passed since then, sending a chat message at each step. Candidates are
 * the Mahoraga entity type and players whose active technique value is 16.0. Nothing here clears
 * either key, so an adapted entity stays adapted.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import net.mcreator.jujutsucraft.entity.EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public final class SkyBoundaryAdaptationHandler {

    private SkyBoundaryAdaptationHandler() {}

    private static final double MAHORAGA_TECHNIQUE = 16.0;

    private static final String START_KEY = "rjjk_sky_boundary_adapt_start";
    private static final String ADAPTED_KEY = "rjjk_sky_boundary_adapted";
    /**
     * 400 ticks is 20 seconds at the normal 20 ticks per second.
     */
    private static final int ADAPT_TICKS = 400;


    public static boolean isSkyBoundaryAdapted(LivingEntity entity) {
        if (entity == null) return false;
        CompoundTag nbt = entity.getPersistentData();
        return nbt.m_128471_(ADAPTED_KEY);
    }


    public static void noteSkyBoundaryAttack(LivingEntity attacker) {
        if (attacker == null || attacker.m_9236_().m_5776_()) return;
        if (!isAdaptCandidate(attacker)) return;
        CompoundTag nbt = attacker.getPersistentData();
        if (nbt.m_128471_(ADAPTED_KEY)) return;
        // Only the first attack starts the adaptation timer
        if (nbt.m_128454_(START_KEY) != 0L) return;

        // A stored time of 0 reads as not started, which is how the tick listener tells idle
        // entities apart.
        nbt.m_128356_(START_KEY, attacker.m_9236_().m_46467_());
        notifyNearby(attacker, "\u00a7f\u9002\u5e94\u5f00\u59cb");
    }


    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().m_5776_()) return;

        CompoundTag nbt = entity.getPersistentData();
        long startTick = nbt.m_128454_(START_KEY);
        if (startTick == 0L) return;
        if (nbt.m_128471_(ADAPTED_KEY)) return;

        // Elapsed game time: for example, a start of 1000 sets the flag on the first tick at or
        // after 1400.
        if (entity.m_9236_().m_46467_() - startTick < ADAPT_TICKS) return;

        nbt.m_128379_(ADAPTED_KEY, true);
        notifyNearby(entity, "\u00a7f\u9002\u5e94\u5b8c\u6210");
    }


    private static boolean isAdaptCandidate(LivingEntity entity) {
        if (entity instanceof EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity) return true;
        if (!(entity instanceof Player)) return false;
        JujutsucraftModVariables.PlayerVariables v =
                ((Player) entity).getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                        .orElse(null);
        if (v == null) return false;
        // SecondTechnique selects which slot is active.
        double curTech = v.SecondTechnique ? v.PlayerCurseTechnique2 : v.PlayerCurseTechnique;
        return curTech == MAHORAGA_TECHNIQUE;
    }

    /**
     * A player source gets the message only in its own chat; any other source sends it to every
     * server player within 64 blocks of its bounding box on each side.
     */
    private static void notifyNearby(LivingEntity source, String msg) {
        if (source instanceof Player) {
            ((Player) source).m_5661_(net.minecraft.network.chat.Component.m_237113_(msg), false);
            return;
        }
        for (ServerPlayer p : source.m_9236_().m_45976_(ServerPlayer.class, source.m_20191_().m_82400_(64))) {
            p.m_5661_(net.minecraft.network.chat.Component.m_237113_(msg), false);
        }
    }
}
