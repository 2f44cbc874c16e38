/*
 * Exercises Chaos Evolution on a fresh world. Eating the stone with the Maruru technique turns on
 * huge armor and an ability flag, and skill codes passed to handleMaruSkill raise the barrier or
 * the law field. Packets sent through the network channel convert terrain, grant items, copy
 * techniques, and move or erase what the player sees. The helpers set the technique and eat the
 * stone so a test starts evolved, and lastChat reads the newest system message to check refusals.
 * State lives in the player's mod variables and persistent data, and most checks follow a tick so
 * the per-tick handlers have run.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects;
import cn.lanvovik.realistic_jujutsu_kaisen.item.ModItems;
import cn.lanvovik.realistic_jujutsu_kaisen.network.ChaosEvolutionApplyPacket;
import cn.lanvovik.realistic_jujutsu_kaisen.network.ChaosHarmonyPacket;
import cn.lanvovik.realistic_jujutsu_kaisen.network.ChaosHarmonyTeleportPacket;
import cn.lanvovik.realistic_jujutsu_kaisen.network.ChaosLawTogglePacket;
import cn.lanvovik.realistic_jujutsu_kaisen.network.ChaosMimicRequestPacket;
import cn.lanvovik.realistic_jujutsu_kaisen.network.ChaosMimicSelectPacket;
import cn.lanvovik.realistic_jujutsu_kaisen.network.NetworkHandler;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.Test;

/**
 * Chaos Evolution (stats, barrier, terrain conversion), the law field, mimicry, harmony and its command.
 * The Maru skills reach the handlers through MixinMaruSkillProcedure in the game; mixins are not applied to the
 * stand-ins, so the tests call handleMaruSkill as that mixin does.
 */
class ChaosHandlersTest extends NewWorldTestBase {
    /**
     * Technique id that the handlers treat as Maruru. Evolution and harmony are checked with it
     * set in PlayerCurseTechnique.
     */
    private static final double MARURU = 113;

    /**
     * Puts the stone in the main hand, uses it, then advances 40 ticks before the test looks at
     * the state.
     */
    private void eatStone() {
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.CHAOS_EVOLUTION_STONE.get()));
        ModItems.CHAOS_EVOLUTION_STONE.get().m_7203_(level, player, InteractionHand.MAIN_HAND);
        tick(40);
    }

    /**
     * Sets Maruru before eating, since eating without it leaves evolution inactive, as the first
     * test shows.
     */
    private void chaos() {
        vars(player).PlayerCurseTechnique = MARURU;
        eatStone();
    }

    /**
     * Returns the newest system message as text. The list must not be empty, or get throws.
     */
    private String lastChat() {
        List<Component> m = player.getSystemMessages();
        return m.get(m.size() - 1).getString();
    }

    @Test
    void evolutionHoldsItsStatsWhileMaruruAndTheBarrierStopsHarm() {
        eatStone();
        assertFalse(ChaosEvolutionHandler.isActive(player));
        // Without evolution, a Maru skill code only answers with a chat line naming Maruru.
        ChaosEvolutionHandler.handleMaruSkill(player, 11322);
        assertTrue(lastChat().contains("马鲁鲁"), lastChat());

        chaos();
        tick(1);
        assertTrue(ChaosEvolutionHandler.isActive(player));
        // While active, armor sits at 1.0E9 and an ability flag is on.
        assertEquals(1.0E9, player.m_21051_(Attributes.f_22284_).m_22115_());
        assertTrue(player.m_150110_().f_35936_);

        // Skill codes are 11300 plus a slot number. This one raises the world barrier, after which
        // 5 generic damage leaves health unchanged.
        ChaosEvolutionHandler.handleMaruSkill(player, 11300 + ChaosEvolutionHandler.SLOT_WORLD_BARRIER);
        tick(1);
        float health = player.m_21223_();
        player.m_6469_(player.m_269291_().m_269264_(), 5);
        assertEquals(health, player.m_21223_());

        // Moving the technique off Maruru ends evolution on the next tick, dropping armor to 0 and
        // removing the barrier effect.
        vars(player).PlayerCurseTechnique = 5;
        tick(1);
        assertFalse(ChaosEvolutionHandler.isActive(player));
        assertEquals(0, player.m_21051_(Attributes.f_22284_).m_22115_());
        assertNull(effect(player, ModMobEffects.WORLD_BARRIER.get()));
    }

    @Test
    void matterEvolutionConvertsTerrainInsideTheRadius() {
        chaos();
        BlockPos feet = player.m_20183_();
        // Stone goes one below the feet, two blocks to the side and four blocks to the side. With
        // radius 2 the first two turn to lapis and the third stays stone.
        BlockPos inside = feet.m_7495_(), side = feet.m_7918_(2, -1, 0), outside = feet.m_7918_(4, -1, 0);
        for (BlockPos p : List.of(inside, side, outside)) level.m_7731_(p, Blocks.f_50069_.m_49966_(), 3);
        // The fields are terrain mode, target block ids, radius 2 and a y bound three below the
        // feet. The asserts right after the send rely on the packet being handled before send
        // returns.
        NetworkHandler.CHANNEL.sendToServer(new ChaosEvolutionApplyPacket(true, List.of("minecraft:lapis_block"), 2, feet.m_123342_() - 3));
        assertSame(Blocks.f_50060_, level.m_8055_(inside).m_60734_());
        assertSame(Blocks.f_50060_, level.m_8055_(side).m_60734_());
        assertSame(Blocks.f_50069_, level.m_8055_(outside).m_60734_());
        // The block two under the feet must be air after conversion.
        assertTrue(level.m_8055_(feet.m_6625_(2)).m_60795_());

        // With the first field false, the id names an item, which ends up in the player's
        // inventory.
        NetworkHandler.CHANNEL.sendToServer(new ChaosEvolutionApplyPacket(false, List.of("realistic_jujutsu_kaisen:memory_crystal"), 0, 0));
        assertTrue(player.m_150109_().f_35974_.stream().anyMatch(s -> s.m_150930_(ModItems.MEMORY_CRYSTAL.get())));
    }

    @Test
    void lawFieldStripsHandsBlocksHealingAndPinsInPlace() {
        chaos();
        // Rules 1, 3, 4 and 5 are switched on before the field is raised. Rule 0 stays off here.
        for (int rule : new int[] {1, 3, 4, 5}) NetworkHandler.CHANNEL.sendToServer(new ChaosLawTogglePacket(rule));
        ServerPlayer other = new ServerPlayer(game.server(), level, "Other", UUID.randomUUID());
        other.m_6027_(player.m_20185_() - 5, player.m_20186_(), player.m_20189_());
        game.server().m_6846_().placeNewPlayer(other);
        // The near stand is 5 blocks away and the far one 60, so only targets in range should be
        // affected.
        ArmorStand near = spawn(EntityType.f_20529_, player.m_20185_() + 5, player.m_20186_(), player.m_20189_());
        ArmorStand far = spawn(EntityType.f_20529_, player.m_20185_() + 60, player.m_20186_(), player.m_20189_());
        for (LivingEntity e : List.of(near, far, other)) e.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(ModItems.MEMORY_CRYSTAL.get()));
        ChaosEvolutionHandler.handleMaruSkill(player, 11300 + ChaosEvolutionHandler.SLOT_CHAOS_LAW);
        tick(1);
        // Raising the field empties main hands in range, the other player's included, but not the
        // far stand's.
        assertTrue(near.m_6844_(EquipmentSlot.MAINHAND).m_41619_());
        assertTrue(other.m_6844_(EquipmentSlot.MAINHAND).m_41619_());
        assertFalse(far.m_6844_(EquipmentSlot.MAINHAND).m_41619_());
        near.m_21153_(5);
        // Healing 5 inside the field leaves health at 5.
        near.m_5634_(5);
        assertEquals(5, near.m_21223_());
        double x = near.m_20185_();
        // Moving the stand 3 blocks is undone on the next tick, pinning it to its x.
        near.m_6027_(x + 3, near.m_20186_(), near.m_20189_());
        tick(1);
        assertEquals(x, near.m_20185_(), 1e-9);
        // Item use is blocked; an empty hand's right click is not cancelable in Forge and passes.
        assertTrue(MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(other, InteractionHand.MAIN_HAND)));
        assertFalse(MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickEmpty(other, InteractionHand.MAIN_HAND)));

        // Puts a new item in the other player's hand before the field drops.
        other.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(ModItems.CHAOS_EVOLUTION_STONE.get())); // refilled
        // The same skill code a second time lowers the field. The stand gets its item back and
        // heals from 5 to 10, and the other player, hand refilled, has the crystal in the
        // inventory.
        ChaosEvolutionHandler.handleMaruSkill(player, 11300 + ChaosEvolutionHandler.SLOT_CHAOS_LAW);
        tick(1);
        assertFalse(near.m_6844_(EquipmentSlot.MAINHAND).m_41619_());
        near.m_5634_(5);
        assertEquals(10, near.m_21223_());
        assertTrue(other.m_150109_().f_35974_.stream().anyMatch(s -> s.m_150930_(ModItems.MEMORY_CRYSTAL.get())));
    }

    @Test
    void theDeathRuleKillsButNeverErasesAPlayer() {
        chaos();
        // Only rule 0 is on. The other player has Maruru and the active flag, so its death is
        // cancelled.
        NetworkHandler.CHANNEL.sendToServer(new ChaosLawTogglePacket(0));
        ServerPlayer other = new ServerPlayer(game.server(), level, "Other", UUID.randomUUID());
        other.m_6027_(player.m_20185_() - 5, player.m_20186_(), player.m_20189_());
        game.server().m_6846_().placeNewPlayer(other);
        vars(other).PlayerCurseTechnique = MARURU;
        other.getPersistentData().m_128379_(ChaosEvolutionHandler.ACTIVE_KEY, true); // its death is cancelled
        ChaosEvolutionHandler.handleMaruSkill(player, 11300 + ChaosEvolutionHandler.SLOT_CHAOS_LAW);
        tick(2);
        // Two ticks later its health is 0, yet it is not removed and carries no erased flag.
        assertEquals(0, other.m_21223_());
        assertFalse(other.m_213877_());
        assertFalse(other.getPersistentData().m_128471_("rjjk_void_erased"));
    }

    @Test
    void mimicryTakesATechniqueAndGivesItBack() {
        // Before evolution, the mimic request only answers with a chat line naming the stone.
        NetworkHandler.CHANNEL.sendToServer(new ChaosMimicRequestPacket());
        assertTrue(lastChat().contains("混沌衍化石"), lastChat());
        chaos();
        NetworkHandler.CHANNEL.sendToServer(new ChaosMimicRequestPacket());
        // Selecting 12 writes it into the first technique slot, and evolution stays active with
        // it.
        NetworkHandler.CHANNEL.sendToServer(new ChaosMimicSelectPacket(12));
        assertEquals(12, vars(player).PlayerCurseTechnique);
        // A change to 3 is turned back to the copied 12 on the next tick.
        vars(player).PlayerCurseTechnique = 3;
        tick(1);
        assertEquals(12, vars(player).PlayerCurseTechnique);
        assertTrue(ChaosEvolutionHandler.isActive(player));
        vars(player).PlayerCurseTechnique2 = 7; // switching to the second slot leaves it as it is
        vars(player).SecondTechnique = true;
        tick(1);
        // With the second technique switched on, selecting again leaves slot two at 7.
        NetworkHandler.CHANNEL.sendToServer(new ChaosMimicSelectPacket(12));
        assertEquals(7, vars(player).PlayerCurseTechnique2);
        // A second request gives back Maruru in slot one while slot two keeps 7.
        NetworkHandler.CHANNEL.sendToServer(new ChaosMimicRequestPacket());
        assertEquals(MARURU, vars(player).PlayerCurseTechnique);
        assertEquals(7, vars(player).PlayerCurseTechnique2);
    }

    /**
     * Lists every armor stand in a box reaching 1000 blocks either way from the origin in x and z.
     * Entities outside it are missed.
     */
    private List<ArmorStand> stands(ServerLevel l) {
        return l.m_6443_(ArmorStand.class, new AABB(-1000, -100, -1000, 1000, 400, 1000), e -> true);
    }

    @Test
    void harmonyGivesPseudoCreativeAndMovesOrErasesWhatIsInSight() {
        vars(player).PlayerCurseTechnique = MARURU;
        // Harmony mode 0 changes no flags without a grade. With grade 2 in persistent data it
        // turns on two ability flags.
        NetworkHandler.CHANNEL.sendToServer(new ChaosHarmonyPacket(0));
        assertFalse(player.m_150110_().f_35937_);
        player.getPersistentData().m_128405_(RewardManager.GRADE_KEY, 2);
        NetworkHandler.CHANNEL.sendToServer(new ChaosHarmonyPacket(0));
        assertTrue(player.m_150110_().f_35937_ && player.m_150110_().f_35934_);

        // The stand is placed 6 blocks along z from the player and a base-mod mob 8 blocks along,
        // both in sight.
        ArmorStand sighted = spawn(EntityType.f_20529_, player.m_20185_(), player.m_20188_() - 1, player.m_20189_() + 6);
        spawn(JujutsucraftModEntities.MIWA_KASUMI.get(), player.m_20185_(), player.m_20188_() - 1, player.m_20189_() + 8);
        // Mode 1, then the teleport packet, sends what is in sight to the nether. The stand leaves
        // the overworld and exactly one stand is found there.
        NetworkHandler.CHANNEL.sendToServer(new ChaosHarmonyPacket(1));
        NetworkHandler.CHANNEL.sendToServer(new ChaosHarmonyTeleportPacket(new ResourceLocation("the_nether")));
        assertTrue(sighted.m_213877_());
        ServerLevel nether = game.server().m_129880_(Level.f_46429_);
        assertEquals(1, stands(nether).size());
        // The creature that arrives (a new copy) is the one kept from despawning.
        Mob arrived = nether.m_6443_(Mob.class, new AABB(-1000, -100, -1000, 1000, 400, 1000), e -> true).get(0);
        assertTrue(arrived.m_20240_(new CompoundTag()).m_128471_("PersistenceRequired"));
        List<Component> chat = player.getSystemMessages();
        // The newest chat line's first sibling carries a click command that starts with the tp
        // command for the nether.
        Component link = chat.get(chat.size() - 1).m_7360_().get(0);
        assertTrue(link.m_7383_().m_131182_().m_130623_().startsWith("/rjjkchaos tp minecraft:the_nether 0.5 "));

        ArmorStand erased = spawn(EntityType.f_20529_, player.m_20185_(), player.m_20188_() - 1, player.m_20189_() + 6);
        // Mode 2 erases the stand in sight.
        NetworkHandler.CHANNEL.sendToServer(new ChaosHarmonyPacket(2));
        assertTrue(erased.m_213877_());

        // Leaving Maruru clears the flag on the next tick.
        vars(player).PlayerCurseTechnique = 5;
        tick(1);
        assertFalse(player.m_150110_().f_35937_);
    }

    @Test
    void theTpCommandMovesAnEligiblePlayerToAKnownDimension() {
        // A permission-level 0 source acting as the player. Execution returns 1 on success and 0
        // otherwise.
        CommandSourceStack source = new CommandSourceStack(player, level, game.server(), 0);
        String command = "/rjjkchaos tp minecraft:the_nether 10 70 -4";
        // Without Maruru and grade 2 the command fails.
        assertEquals(0, game.server().m_129892_().m_230957_(source, command));
        vars(player).PlayerCurseTechnique = MARURU;
        player.getPersistentData().m_128405_(RewardManager.GRADE_KEY, 2);
        // An unknown dimension fails too, and the player stays in the same level.
        assertEquals(0, game.server().m_129892_().m_230957_(source, "/rjjkchaos tp minecraft:nowhere 10 70 -4"));
        assertSame(level, player.m_9236_());
        // Once eligible, the command moves the player to the nether at exactly 10, 70, -4.
        assertEquals(1, game.server().m_129892_().m_230957_(source, command));
        assertSame(Level.f_46429_, player.m_9236_().m_46472_());
        assertEquals(10, player.m_20185_());
        assertEquals(70, player.m_20186_());
        assertEquals(-4, player.m_20189_());
    }
}
