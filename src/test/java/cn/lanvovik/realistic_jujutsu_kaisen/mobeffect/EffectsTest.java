/*
 * Checks the mod's mob effects by running whole server ticks on a new singleplayer game for each
 * test. The tests cover three cases: attribute effects that shift five attributes and put them
 * back when they end, damage-over-time effects that hit on fixed intervals with their own damage
 * types, and void cut on a mob alongside a milk cure that spares high limitless. A LivingHurtEvent
 * listener, registered once for the class, appends the damage type ids of hits on the current
 * player to HITS. start points the shared watched field at each new player and empties HITS, and
 * stop sets watched to null, so hits on an earlier test's player are never counted.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mobeffect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.ModEntities;
import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.fml.loading.StandInModLoader;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The mod's effects on a player and a mob, as the living entity ticks them. */
class EffectsTest {
    /** Damage type message ids of the hits the current test's player takes, in order. */
    private static final List<String> HITS = new ArrayList<>();
    /**
     * Static because the listener that reads it is static and outlives each test; null between
     * tests, so no entity matches then.
     */
    private static ServerPlayer watched;
    private StandInModLoader.Singleplayer game;
    private ServerPlayer player;

    @BeforeAll
    static void watchHits() {
        StandInModLoader.load();
        // Registered once per class: moved into start, a new listener would join the bus for each
        // test and every hit would be recorded once per listener.
        MinecraftForge.EVENT_BUS.addListener((LivingHurtEvent e) -> {
            // Compares by identity, so only the very player object from the current game counts.
            if (e.getEntity() == watched) HITS.add(e.getSource().m_19385_());
        });
    }

    @BeforeEach
    void start() {
        game = StandInModLoader.startSingleplayer("Patient");
        // Pointing watched at this game's player is what lets the class-wide listener record this
        // test's hits.
        player = watched = game.player();
        HITS.clear();
    }

    @AfterEach
    void stop() {
        watched = null;
        game.stop();
    }

    private static MobEffect effect(String id) {
        return BuiltInRegistries.MOB_EFFECT.get(new ResourceLocation("realistic_jujutsu_kaisen", id));
    }

    /**
     * Each pass runs one full server tick, so effects and event handlers advance as in play.
     */
    private void ticks(int n) {
        for (int i = 0; i < n; i++) game.server().tickServer();
    }

    private double value(Attribute a) {
        return player.m_21133_(a);
    }

    @Test
    void attributeEffectsChangeAttributesWhileActiveAndRestoreThem() {
        player.m_143403_(GameType.CREATIVE); // SubLightHandler kills a survival bearer of sub_light without Strength 30
        // Armor base 10 makes the drops visible: armor_shatter takes it to 0, soul_instability to
        // 9.5.
        player.m_21051_(Attributes.f_22284_).m_22100_(10);
        // Worked numbers: soul_instability takes 5 % off armor (10 to 9.5) and max health (20 to
        // 19), shura adds 10 % to attack damage (1 to 1.1), and sub_light and speed_force add 30 %
        // to speed (0.1 to 0.13) and 20 % to attack speed (4 to 4.8).
        Map<String, double[]> expected = Map.of( // armor, max health, attack damage, speed, attack speed
                "armor_shatter", new double[]{0, 20, 1, 0.1, 4},
                "shura", new double[]{10, 20, 1.1, 0.1, 4},
                "soul_instability", new double[]{9.5, 19, 1, 0.1, 4},
                "sub_light", new double[]{10, 20, 1, 0.13, 4.8},
                "speed_force", new double[]{10, 20, 1, 0.13, 4.8});
        Attribute[] attributes = {Attributes.f_22284_, Attributes.f_22276_, Attributes.f_22281_, Attributes.f_22279_, Attributes.f_22283_};
        double[] plain = {10, 20, 1, 0.1, 4};
        // Map.of gives no fixed order, which is fine because each entry must leave every attribute
        // at its plain value before the next one starts.
        expected.forEach((id, values) -> {
            // Five ticks at amplifier 0: one tick later the effect is active, and five ticks after
            // that (six in all) it has ended.
            player.m_7292_(new MobEffectInstance(effect(id), 5, 0));
            ticks(1);
            for (int i = 0; i < attributes.length; i++) assertEquals(values[i], value(attributes[i]), 1e-6, id + " " + i);
            ticks(5);
            // Checked before the restore loop, so a failure tells a lingering effect from a
            // modifier left behind.
            assertFalse(player.m_21023_(effect(id)), id);
            for (int i = 0; i < attributes.length; i++) assertEquals(plain[i], value(attributes[i]), 1e-6, id + " restored " + i);
        });
    }

    @Test
    void damageOverTimeHitsOnItsIntervalWithItsDamageType() {
        // With max health 1000, 1 % is 10 and the extra 5 % makes each laceration hit 10.5, so
        // 1000 becomes 989.5.
        player.m_21051_(Attributes.f_22276_).m_22100_(1000);
        player.m_21153_(1000);
        player.m_7292_(new MobEffectInstance(ModMobEffects.LACERATION.get(), 120, 0));
        ticks(1);
        // 1 % of max health, and the lacerated victim takes 5 % more (CursedToolEnhanceHandler)
        assertEquals(989.5, player.m_21223_(), 1e-3);
        assertEquals(List.of("magic"), HITS);
        ticks(59);
        assertEquals(989.5, player.m_21223_(), 1e-3);
        // The 61st tick since the effect began brings the second hit: 989.5 - 10.5 = 979.
        ticks(1);
        assertEquals(979, player.m_21223_(), 1e-3, "again after 60 ticks");
        // Laceration is removed so that its hits do not mix into the toxin count below.
        player.m_21195_(ModMobEffects.LACERATION.get());
        ticks(20); // past the hurt cooldown of that hit

        player.m_7292_(new MobEffectInstance(ModMobEffects.TOXIN.get(), 80, 0));
        ticks(41);
        // From 979 to 959: toxin's two hits over 41 ticks take 20 in total.
        assertEquals(959, player.m_21223_(), 1e-3, "twice in 40 ticks");

        Map<String, String> plagues = Map.of("virus_smallpox", "magic", "malicious_flu", "magic",
                "retrovirus", "drown", "ebola", "wither", "black_death", "magic");
        plagues.forEach((id, type) -> {
            ticks(20); // the last effect ends and the hurt cooldown passes
            float before = player.m_21223_();
            // Emptied per plague, so only this plague's two hits are compared with its expected
            // type.
            HITS.clear();
            // Amplifier 2 gives 20 + 5 x 2 = 30 per hit, and 21 ticks hold two hits, so health
            // falls by 60.
            player.m_7292_(new MobEffectInstance(effect(id), 40, 2));
            ticks(21);
            assertEquals(before - 2 * 30, player.m_21223_(), 1e-3, id + ": 20 + 5 x amplifier every 20 ticks");
            assertEquals(List.of(type, type), HITS, id);
        });
    }

    @Test
    void voidCutFreezesAMobAndHighLimitlessSurvivesMilk() {
        Mob mob = (Mob) ModEntities.SUKUNA_JUVENILE.get().m_20615_(game.level());
        game.level().m_7967_(mob);
        // A nonzero starting vector makes the comparison after one tick show that void cut changed
        // it.
        mob.m_20256_(new Vec3(1, 0, 0));
        mob.m_7292_(new MobEffectInstance(ModMobEffects.VOID_CUT.get(), 40, 0));
        ticks(1);
        assertEquals(Vec3.f_82478_, mob.m_20184_());
        assertTrue(mob.m_21525_(), "AI off");

        player.m_7292_(new MobEffectInstance(ModMobEffects.HIGH_LIMITLESS.get(), 100, 0));
        player.m_7292_(new MobEffectInstance(ModMobEffects.LACERATION.get(), 100, 0));
        // Returns true here because laceration is removed, and high limitless is expected to
        // survive the same cure.
        assertTrue(player.curePotionEffects(new ItemStack(Items.f_42455_)));
        assertFalse(player.m_21023_(ModMobEffects.LACERATION.get()), "milk cures the ordinary effect");
        assertTrue(player.m_21023_(ModMobEffects.HIGH_LIMITLESS.get()));
    }
}
