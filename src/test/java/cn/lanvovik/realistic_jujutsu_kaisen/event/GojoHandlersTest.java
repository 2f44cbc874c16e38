/*
 * Checks Gojo's expansion-driven behaviour on a fresh world: flight, the Blue Fist attack bonus
 * and pull, and a Red fired into a lingering Blue becoming Purple. Each test first sets
 * PlayerCurseTechnique to 2. Where needed it then sends a TechniqueExpansionPacket through
 * NetworkHandler.CHANNEL and advances ticks before asserting. State passes through the player's
 * variables, the BLUE_FIST and UNSTABLE effects, and persistent-data tags on the entities. The
 * order matters: technique, then expansion, then a tick, then the check.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects;
import cn.lanvovik.realistic_jujutsu_kaisen.network.NetworkHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.network.TechniqueExpansionPacket;
import net.mcreator.jujutsucraft.entity.BlueEntity;
import net.mcreator.jujutsucraft.entity.PurpleEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/**
 * Gojo's flight, Blue Fist and Red into a lingering Blue. In the game Blue Fist is toggled by
 * MixinInfinityProcedure and the merge Red is fired by MixinTechniqueRedProcedure; mixins are not applied to the
 * stand-ins, so the tests call those handler methods as the mixins do.
 */
class GojoHandlersTest extends NewWorldTestBase {
    /** The base mod's Blue entity type (the base mod registers it; its stand-in does not). */
    private static final EntityType<BlueEntity> BLUE =
            EntityType.Builder.<BlueEntity>m_20704_(BlueEntity::new, MobCategory.MISC).m_20699_(1, 1).m_20712_("jujutsucraft:blue");

    /**
     * Sets the technique before sending the packet, the same order the flight test uses step by
     * step. Callers still have to tick before the expansion shows up.
     */
    private void gojoWithExpansion() {
        vars(player).PlayerCurseTechnique = 2;
        NetworkHandler.CHANNEL.sendToServer(new TechniqueExpansionPacket());
    }

    @Test
    void flightComesWithExpansionAndGoesWithMeltdown() {
        vars(player).PlayerCurseTechnique = 2;
        // One tick with technique 2 but no expansion must leave f_35936_ false, so the flag
        // follows the expansion rather than the technique alone.
        tick(1);
        assertFalse(player.m_150110_().f_35936_);
        NetworkHandler.CHANNEL.sendToServer(new TechniqueExpansionPacket());
        // The packet sent on the previous line has taken effect by the end of this tick.
        tick(1);
        assertTrue(player.m_150110_().f_35936_);
        // f_35935_ is forced on here so the next check proves that UNSTABLE clears both flags, not
        // only f_35936_.
        player.m_150110_().f_35935_ = true;
        // UNSTABLE for 100 ticks at amplifier 0 ends the flight within a single tick.
        player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.UNSTABLE.get(), 100, 0));
        tick(1);
        assertFalse(player.m_150110_().f_35936_);
        assertFalse(player.m_150110_().f_35935_);
    }

    /**
     * Returns the damage one player attack of 2 deals. The stand is refilled with
     * m_21153_(m_21233_()) and f_19802_ is zeroed first, so repeated calls on the same stand
     * measure from the same state. It gives 2 before the technique is set and 3 after.
     */
    private float hit(ArmorStand stand) {
        stand.m_21153_(stand.m_21233_());
        stand.f_19802_ = 0;
        float before = stand.m_21223_();
        stand.m_6469_(player.m_269291_().m_269075_(player), 2);
        return before - stand.m_21223_();
    }

    @Test
    void blueFistHitsTwiceAndPullsOnlyForGojo() {
        // The stand is placed 6 blocks along +z, so a pull toward the player must make the z part
        // (f_82481_) of its motion negative.
        ArmorStand stand = spawn(EntityType.f_20529_, player.m_20185_(), player.m_20186_(), player.m_20189_() + 6);
        // The toggle adds BLUE_FIST even while the technique is still unset, but a hit at that
        // point deals only its base 2.
        GojoBlueFistHandler.toggleBlueFist(player);
        assertNotNull(effect(player, ModMobEffects.BLUE_FIST.get()));
        assertEquals(2, hit(stand), 1e-4);

        // After a tick with technique 2, the same 2-point attack deals 3. It also tags the stand
        // with rjjk_blue_pull_owner set to the player's m_20149_ string.
        vars(player).PlayerCurseTechnique = 2;
        tick(1);
        assertEquals(3, hit(stand), 1e-4);
        assertEquals(player.m_20149_(), stand.getPersistentData().m_128461_("rjjk_blue_pull_owner"));
        // The pull shows up on the tick after the hit, not during it.
        tick(1);
        assertTrue(stand.m_20184_().f_82481_ < 0, "pulled toward the player");

        // UNSTABLE removes BLUE_FIST on the next tick.
        player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.UNSTABLE.get(), 100, 0));
        tick(1);
        assertNull(effect(player, ModMobEffects.BLUE_FIST.get()));
    }

    /**
     * Builds a Blue 12 blocks ahead on z and 1 up, with OWNER_UUID set to the player's m_20149_
     * string and cnt6 set to 5, then adds it to the level.
     */
    private BlueEntity fullBlue() {
        BlueEntity blue = BLUE.m_20615_(level);
        blue.m_6027_(player.m_20185_(), player.m_20186_() + 1, player.m_20189_() + 12);
        blue.getPersistentData().m_128359_("OWNER_UUID", player.m_20149_());
        blue.getPersistentData().m_128347_("cnt6", 5);
        level.m_7967_(blue);
        return blue;
    }

    @Test
    void redIntoALingeringBlueMakesPurple() {
        vars(player).PlayerCurseTechnique = 2;
        // Without the expansion this Blue is not reported as lingering. It is then discarded so
        // the second half cannot pick it up.
        BlueEntity plain = fullBlue();
        tick(1);
        assertNull(GojoExpansionHandler.getLingeringBlue(player));
        plain.m_146870_();

        gojoWithExpansion();
        BlueEntity blue = fullBlue();
        tick(1);
        // Identity check: the handler must return this exact entity. It must also have set the
        // Blue's f_22276_ base value to 3000.
        assertTrue(GojoExpansionHandler.getLingeringBlue(player) == blue);
        assertEquals(3000, blue.m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22276_).m_22115_());

        // The merge Red is spawned at the lingering Blue. Thirty ticks are then given, after which
        // the Blue is removed and exactly one PurpleEntity lies within 1 block of its position.
        GojoExpansionHandler.spawnMergeRed(level, player, GojoExpansionHandler.getLingeringBlue(player));
        tick(30);
        assertTrue(blue.m_213877_());
        List<PurpleEntity> purple = level.m_6443_(PurpleEntity.class, new AABB(blue.m_20183_()).m_82400_(1), e -> true);
        assertEquals(1, purple.size());
        // Only the last four system messages are compared, via subList, so any earlier messages do
        // not affect the check; these four must match the listed lines in order.
        List<String> chat = player.getSystemMessages().stream().map(Component::getString).toList();
        assertEquals(List.of("偏光", "乌与声明", "表里之间", "虚式·「茈」"), chat.subList(chat.size() - 4, chat.size()));
    }
}
