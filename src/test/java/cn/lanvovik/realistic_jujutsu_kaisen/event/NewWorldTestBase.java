/*
 * Gives the handler tests a fresh singleplayer world for each test, named after the concrete test
 * class, with the player and level taken from it and the world stopped after the test. Tests move
 * time forward with tick, read the player's variables capability through vars, and grant or check
 * advancements by id. award registers a bare advancement with a single unlock criterion when the
 * server knows no advancement by that id, so awarding works for any id.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.loading.StandInModLoader;
import net.minecraftforge.network.PacketQueue;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/** Shared setup of the handler tests: a new singleplayer world per test, run by server ticks. */
abstract class NewWorldTestBase {
    StandInModLoader.Singleplayer game;
    ServerPlayer player;
    ServerLevel level;

    @BeforeEach
    void start() {
        game = StandInModLoader.startSingleplayer(getClass().getSimpleName());
        player = game.player();
        level = game.level();
    }

    @AfterEach
    void stop() {
        // The client handles what the server sent it before the world ends.
        PacketQueue.processPending(LogicalSide.CLIENT);
        game.stop();
    }

    void tick(int n) {
        for (int i = 0; i < n; i++) game.server().tickServer();
    }

    static JujutsucraftModVariables.PlayerVariables vars(net.minecraft.world.entity.player.Player p) {
        // Yields null when the player has no such capability, so callers writing a field would
        // then fail.
        return p.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
    }

    net.minecraft.world.damagesource.DamageSource generic() { return level.m_269111_().m_269264_(); }

    static MobEffectInstance effect(net.minecraft.world.entity.LivingEntity e, MobEffect effect) {
        return e.m_21124_(effect);
    }

    /** Grants every criterion of the advancement, as the game's award does. */
    void award(String ns, String path) {
        Advancement adv = game.server().m_129889_().m_136041_(new ResourceLocation(ns, path));
        // An unknown id gets a bare advancement with one criterion named unlock, registered under
        // that id, so the loop below always has an advancement to complete.
        if (adv == null) {
            adv = new Advancement(new ResourceLocation(ns, path), null,
                    java.util.Map.of("unlock", new net.minecraft.advancements.Criterion()), null);
            game.server().m_129889_().add(new ResourceLocation(ns, path), adv);
        }
        // Completes each criterion name that the player's progress returns for it, one at a time.
        for (String c : player.m_8960_().m_135996_(adv).m_8219_()) player.m_8960_().m_135988_(adv, c);
    }

    boolean done(String ns, String path) {
        Advancement adv = game.server().m_129889_().m_136041_(new ResourceLocation(ns, path));
        // An unknown id gives false instead of an error.
        return adv != null && player.m_8960_().m_135996_(adv).m_8193_();
    }

    <T extends Entity> T spawn(EntityType<T> type, double x, double y, double z) {
        // The entity is positioned before it is added to the level, so it enters the world at x,
        // y, z.
        T e = type.m_20615_(level);
        e.m_6027_(x, y, z);
        level.m_7967_(e);
        return e;
    }
}
