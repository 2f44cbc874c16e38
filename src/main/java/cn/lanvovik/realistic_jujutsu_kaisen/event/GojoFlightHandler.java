/*
 * Each server player tick, in the END phase, grants or takes away the may-fly ability. It is
 * wanted when any other flight source is present, or when the player is Gojo with expansion on and
 * neither unstable nor technique-cancelled. Creative and spectator players are skipped, so their
 * own flight is never changed. Abilities are re-sent only when a flag actually flips.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 五条玩家自动获得飞行能力。
 * 条件：五条 + 展开已开启 + 非不稳定/术式取消状态；伪创造、世界调律、混沌进化与飞行效果同样保留飞行。
 * 创造/观察模式不处理。
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class GojoFlightHandler {

    /**
     * Technique 2.0 is matched in either technique slot here.
     */
    private static final double GOJO_TECHNIQUE = 2.0;

    private GojoFlightHandler() {
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Player player = event.player;
        if (player.m_9236_().f_46443_) return;
        if (!(player instanceof ServerPlayer sp)) return;

        GameType gm = sp.f_8941_.m_9290_();
        // Returning early leaves the may-fly and flying flags as these game modes set them.
        if (gm == GameType.CREATIVE || gm == GameType.SPECTATOR) return;

        // 其它来源给予的飞行，不要求五条
        boolean otherFlightSource = sp.getPersistentData().m_128471_("rjjk_pseudo_creative") || WorldTuningHandler.isActive(sp) || ChaosEvolutionHandler.isActive(sp) || sp.m_21023_(JujutsucraftModMobEffects.FLY_EFFECT.get());
        // 不稳定或术式被取消时不给五条飞行
        boolean meltdown = sp.m_21023_(JujutsucraftModMobEffects.UNSTABLE.get()) || sp.m_21023_(JujutsucraftModMobEffects.CANCEL_CURSED_TECHNIQUE.get());
        // Any other flight source gives flight even while the player is unstable or
        // technique-cancelled.
        boolean wantFly = otherFlightSource || (isGojo(sp) && TechniqueExpansionHandler.isEnabled(sp) && !meltdown);

        Abilities abilities = sp.m_150110_();

        if (wantFly) {
            // 只授予 mayfly，不强制进入飞行状态
            if (!abilities.f_35936_) {
                abilities.f_35936_ = true;
                // Called only when the flag flips, not on every tick.
                sp.m_6885_();
            }
        } else {
            // 收回 mayfly 并停止飞行
            boolean changed = false;
            if (abilities.f_35936_) {
                abilities.f_35936_ = false;
                changed = true;
            }
            // Also clears active flying, so a player who is in the air starts to fall.
            if (abilities.f_35935_) {
                abilities.f_35935_ = false;
                changed = true;
            }
            if (changed) sp.m_6885_();
        }
    }

    private static boolean isGojo(ServerPlayer player) {
        // Stays false when the capability is absent.
        final boolean[] result = {false};
        player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .ifPresent(vars -> {
                    if (vars.PlayerCurseTechnique == GOJO_TECHNIQUE
                            || vars.PlayerCurseTechnique2 == GOJO_TECHNIQUE) {
                        result[0] = true;
                    }
                });
        return result[0];
    }
}
