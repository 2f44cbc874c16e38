package cn.lanvovik.realistic_jujutsu_kaisen.event;

import java.lang.reflect.Method;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.Criterion;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingEvent;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.junit.jupiter.api.BeforeEach;

/** Shared setup of the handler tests in a world that has run a while: a new singleplayer world per test, its clock at 1000. */
abstract class AgedWorldTestBase extends NewWorldTestBase {
    @BeforeEach
    void setClock() {
        player.m_6027_(0, 64, 0);
        // A world that has run a while: several rules compare the clock with stamps that default to 0.
        level.setGameTime(1000);
    }

    /** One living tick of the entity, as the level's entity tick posts it. */
    static void living(LivingEntity e) {
        MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(e));
    }

    /**
     * Picks the player source for a player attacker and the mob source for any other.
     */
    DamageSource by(LivingEntity attacker) {
        return attacker instanceof Player p ? level.m_269111_().m_269075_(p) : level.m_269111_().m_269333_(attacker);
    }

    /** The advancement as the server knows it; one the data files don't declare is made known with one criterion. */
    Advancement advancement(String ns, String path) {
        ResourceLocation id = new ResourceLocation(ns, path);
        Advancement adv = game.server().m_129889_().m_136041_(id);
        // An unknown id is registered once, so later calls return the same advancement.
        if (adv == null) {
            // A single criterion, unlock, so award completes it in one step.
            adv = new Advancement(id, null, java.util.Map.of("unlock", new Criterion()), null);
            game.server().m_129889_().add(id, adv);
        }
        return adv;
    }

    void award(ServerPlayer p, String ns, String path) {
        Advancement adv = advancement(ns, path);
        // Grants every remaining criterion, which leaves the advancement done.
        for (String c : p.m_8960_().m_135996_(adv).m_8219_()) p.m_8960_().m_135988_(adv, c);
    }

    boolean done(ServerPlayer p, String ns, String path) {
        return p.m_8960_().m_135996_(advancement(ns, path)).m_8193_();
    }

    /** Plays the Mixin framework's part: calls the mixin's injected handler as the woven target would. */
    static CallbackInfo inject(Class<?> mixin, String name, Object... args) {
        // The CallbackInfo is cancellable, so a cancel() in the handler shows through isCancelled.
        return inject(new CallbackInfo(name, true), mixin, name, args);
    }

    static <C extends CallbackInfo> C inject(C ci, Class<?> mixin, String name, Object... args) {
        // The CallbackInfo goes last, after the target's arguments, as injected handlers take it.
        Object[] all = java.util.Arrays.copyOf(args, args.length + 1);
        all[args.length] = ci;
        invoke(mixin, name, all);
        return ci;
    }

    static Object invoke(Class<?> owner, String name, Object... args) {
        // Matches by name and argument count only. If there are overloads of equal count, the
        // first one getDeclaredMethods yields is used, and that order is unspecified.
        for (Method m : owner.getDeclaredMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.length) continue;
            try {
                m.setAccessible(true);
                // The receiver is null, so only static methods can be invoked; an instance method
                // throws NullPointerException.
                return m.invoke(null, args);
            } catch (java.lang.reflect.InvocationTargetException e) {
                // Runtime exceptions are rethrown as they are. Errors, including assertion
                // failures, and checked causes come back wrapped in IllegalStateException.
                if (e.getCause() instanceof RuntimeException r) throw r;
                throw new IllegalStateException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("no " + name + " in " + owner);
    }
}
