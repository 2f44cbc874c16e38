package cn.lanvovik.realistic_jujutsu_kaisen.event;

import static org.junit.jupiter.api.Assertions.*;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.ModEntities;
import cn.lanvovik.realistic_jujutsu_kaisen.network.NetworkHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.network.NightParadeStartPacket;
import net.mcreator.jujutsucraft.entity.CursedSpiritGrade03Entity;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import org.junit.jupiter.api.Test;

/** The night parade brings its bosses one after another and gives spawning back at the end. */
class StoryNightParadeTest extends StoryWorldTestBase {

    @Test
    void bossesComeInSequenceAndTheEndRestoresSpawning() {
        NetworkHandler.CHANNEL.sendToServer(new NightParadeStartPacket());
        assertEquals("咒术回战正传-百鬼夜行", title());
        assertFalse(spawning());
        // A second start while the parade runs is refused with a message and leaves the running
        // title unchanged.
        NetworkHandler.CHANNEL.sendToServer(new NightParadeStartPacket());
        assertEquals("百鬼夜行章节已在进行中。", last(player.getActionBarMessages()));
        // Nothing comes during the 60-tick title. The tick after it brings Geto.
        tick(60);
        assertTrue(living().isEmpty()); // the title holds for 60 ticks
        tick(1);
        LivingEntity geto = one(JujutsucraftModEntities.GETO_SUGURU_CURSE_USER.get());
        assertEquals(500F, geto.m_21233_());
        assertEquals(18, geto.m_21124_(MobEffects.f_19600_).m_19564_());
        // Geto's own summon (owned by him) is taken over as Tamamo. The base mod's summoning procedure is
        // not rebuilt, so the test makes the grade-3 spirit (its class; the stand-ins register no type for it).
        @SuppressWarnings({"unchecked", "rawtypes"})
        LivingEntity tamamo = new CursedSpiritGrade03Entity((EntityType) JujutsucraftModEntities.CURSED_SPIRIT_GRADE_04.get(), level);
        tamamo.m_6027_(2, 64, 2);
        level.m_7967_(tamamo);
        // Ownership by Geto's UUID string is what makes this spirit his summon, so that it is
        // taken over.
        tamamo.getPersistentData().m_128359_("OWNER_UUID", geto.m_20149_());
        tick(1);
        assertEquals("玉藻前", tamamo.m_7770_().getString());
        assertEquals(400F, tamamo.m_21233_());
        kill(geto);
        // 40 ticks pass with Tamamo alive, showing that Miguel waits for both, not only Geto.
        tick(40);
        assertFalse(present(JujutsucraftModEntities.MIGUEL.get())); // Tamamo still stands
        kill(tamamo);
        // one() requires exactly one Miguel after these 32 ticks, so a missing or doubled spawn
        // fails.
        tick(32);
        kill(one(JujutsucraftModEntities.MIGUEL.get()));
        tick(1);
        kill(one(JujutsucraftModEntities.OKKOTSU_YUTA.get()));
        tick(2);
        LivingEntity gojo = one(ModEntities.GOJO_SATORU_MOVIE_ZERO.get());
        assertEquals(600F, gojo.m_21233_());
        // Spawning stays off until the last boss falls.
        assertFalse(spawning());
        kill(gojo);
        tick(1);
        assertTrue(spawning());
        assertEquals("-百鬼夜行-结束", title());
        NetworkHandler.CHANNEL.sendToServer(new NightParadeStartPacket()); // may be run again
        // A rerun turns spawning off again, showing that the end cleared the running state.
        assertFalse(spawning());
    }
}
