package cn.lanvovik.realistic_jujutsu_kaisen.event;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Removes every {@link MobEffects#f_19597_ Slowness} weaker than
 * {@link #VOID_SLOW_AMPLIFIER} from players on the server.
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class PlayerSkillSlowHandler {

    /** Slowness amplifier that is kept; any weaker slowness is removed. */
    public static final int VOID_SLOW_AMPLIFIER = 99;

    /**
     * Runs every tick for every living entity; non-players return at once.
     */
    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        // Server side only.
        if (player.m_9236_().f_46443_) return;

        // Strip any weaker slowness.
        MobEffectInstance slow = player.m_21124_(MobEffects.f_19597_);
        // Amplifier 99 and above is kept, so only this handler's own strong slowness survives;
        // everything weaker is removed every tick.
        if (slow != null && slow.m_19564_() < VOID_SLOW_AMPLIFIER) {
            player.m_21195_(MobEffects.f_19597_);
        }
    }
}
