/*
 * Checks two Ten Shadows handlers in the aged test world, each driven by spawning entities,
 * setting persistent data and calling living(). The first test expects a Nue whose OWNER_UUID
 * names a Sukuna Fushiguro to be scaled to tier 3. It also expects a Nue owned by a player who
 * lacks the skill_nue advancement to target that player. The second test expects Ten-Shadows
 * Toji's effects and skill to be rewritten, and his TenShadowsTechnique3 slot to clear once a
 * Mahoraga he owns is lost.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import static org.junit.jupiter.api.Assertions.*;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.ModEntities;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.TenShadowsTojiEntity;
import net.mcreator.jujutsucraft.entity.EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity;
import net.mcreator.jujutsucraft.entity.NueEntity;
import net.mcreator.jujutsucraft.entity.SukunaFushiguroEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attributes;
import org.junit.jupiter.api.Test;

/** Ten Shadows scaling by the summoner, and Ten-Shadows Toji. */
class TenShadowsHandlersTest extends AgedWorldTestBase {
    /**
     * A local entity type built with the Builder under the id "nue" at size 1 by 1; nue() makes
     * every Nue in this class from it.
     */
    private static final EntityType<NueEntity> NUE =
            EntityType.Builder.<NueEntity>m_20704_(NueEntity::new, MobCategory.MONSTER).m_20699_(1F, 1F).m_20712_("nue");

    /**
     * Creates a Nue, writes the owner string to OWNER_UUID and places it at 3, 64, 0 before adding
     * it to the level, so the owner is already set when living() runs and the owner-based
     * assertions can hold.
     */
    private NueEntity nue(String owner) {
        NueEntity nue = NUE.m_20615_(level);
        nue.getPersistentData().m_128359_("OWNER_UUID", owner);
        nue.m_6027_(3, 64, 0);
        level.m_7967_(nue);
        return nue;
    }

    @Test
    void sukunaFushigurosShikigamiTakeTierThreeAndAPlayersUntamedOneTurnsOnHim() {
        SukunaFushiguroEntity sukuna = spawn(JujutsucraftModEntities.SUKUNA_FUSHIGURO.get(), 0, 64, 5);
        NueEntity nue = nue(sukuna.m_20149_());
        // Read before living() so the assertions compare with this Nue's own starting values: an
        // hp of 20 is expected to become 60, and an armor of 0 to become 10.
        double hp = nue.m_21051_(Attributes.f_22276_).m_22115_();
        double armor = nue.m_21051_(Attributes.f_22284_).m_22115_();
        living(nue);
        assertEquals(hp * 3, nue.m_21051_(Attributes.f_22276_).m_22115_(), 1e-6);
        assertEquals(armor + 10, nue.m_21051_(Attributes.f_22284_).m_22115_(), 1e-6);
        assertEquals(3, nue.getPersistentData().m_128451_("rjjk_ts_tier"));
        assertNotNull(nue.m_21124_(MobEffects.f_19600_));

        // Owned by the player, who is given the same effect the Sukuna-owned Nue received, at
        // duration -1 and amplifier 49; this Nue is expected to target the player and keep its
        // unscaled hp.
        NueEntity wild = nue(player.m_20149_());
        player.m_7292_(new MobEffectInstance(MobEffects.f_19600_, -1, 49));
        living(wild);
        assertSame(player, wild.m_5448_());
        assertEquals(hp, wild.m_21051_(Attributes.f_22276_).m_22115_(), 1e-6);

        award(player, "jujutsucraft", "skill_nue"); // tamed: it does not turn on him
        // A new Nue is spawned because wild already holds the player as its target.
        NueEntity tamed = nue(player.m_20149_());
        living(tamed);
        assertNotSame(player, tamed.m_5448_());
    }

    @Test
    void tenShadowsTojiKeepsHisStateAndLosesHisSlotsWithMahoraga() {
        // Toji starts with SUKUNA_EFFECT, DOMAIN_EXPANSION at amplifier 2 and skill 120. One
        // living() call is expected to remove the first, drop the domain amplifier to 0, add
        // another effect at amplifier 3 and set skill to 620, which is 120 plus 500.
        TenShadowsTojiEntity toji = spawn(ModEntities.TEN_SHADOWS_TOJI.get(), 0, 64, 5);
        toji.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.SUKUNA_EFFECT.get(), 100, 0));
        toji.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get(), 100, 2));
        toji.getPersistentData().m_128347_("skill", 120);
        living(toji);
        assertFalse(toji.m_21023_(JujutsucraftModMobEffects.SUKUNA_EFFECT.get()));
        assertEquals(0, toji.m_21124_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()).m_19564_());
        assertEquals(3, toji.m_21124_(MobEffects.f_19606_).m_19564_());
        assertEquals(620, toji.getPersistentData().m_128459_("skill"));

        EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity mahoraga = spawn(
                JujutsucraftModEntities.EIGHT_HANDLED_SWORD_DIVERGENT_SILA_DIVINE_GENERAL_MAHORAGA.get(), 0, 64, 8);
        // Ownership and the slot value 1 are written before the two calls that follow, so both are
        // in place when the Mahoraga goes. isMahoragaLost(toji) must then be true, and the next
        // living() call is expected to reset the slot to 0.
        mahoraga.getPersistentData().m_128359_("OWNER_UUID", toji.m_20149_());
        toji.getPersistentData().m_128347_("TenShadowsTechnique3", 1);
        mahoraga.m_21153_(0);
        mahoraga.m_6667_(generic());
        assertTrue(TenShadowsTojiHandler.isMahoragaLost(toji));
        living(toji);
        assertEquals(0, toji.getPersistentData().m_128459_("TenShadowsTechnique3"));
    }
}
