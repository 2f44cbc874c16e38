/*
 * Runs the curtain veil entity in a fresh singleplayer game and checks it against the centre and
 * radius written into its persistent data. Each test builds its veils with the veil helper, then
 * advances the server tick by tick and reads block states or removal. A new game is started before
 * every test and stopped after it, so no level or owner carries over between tests.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.lanvovik.realistic_jujutsu_kaisen.event.CurtainHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.init.ModBlocks;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.loading.StandInModLoader;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The curtain veil stays on its centre, rebuilds its shell a slice at a time and ends with its owner's curtain. */
class CurtainVeilTest {
    private StandInModLoader.Singleplayer game;
    private ServerPlayer owner;
    private ServerLevel level;

    @BeforeEach
    void start() {
        game = StandInModLoader.startSingleplayer("Veiler");
        owner = game.player();
        level = game.level();
    }

    @AfterEach
    void stop() {
        game.stop();
    }

    /** A veil of radius 5 at (0.5, 100, 0.5), with the data CurtainHandler gives it. */
    private CurtainVeilEntity veil(String ownerUuid) {
        // The centre and radius are written before the veil joins the level, so its first tick
        // already has them; m_6034_ gets (30, 70, 30), far from the stored centre, so the first
        // test's position checks can only pass if the veil goes back to the centre.
        CurtainVeilEntity veil = ModEntities.CURTAIN_VEIL.get().m_20615_(level);
        CompoundTag d = veil.getPersistentData();
        d.m_128347_(CurtainVeilEntity.NBT_RADIUS, 5);
        d.m_128347_(CurtainVeilEntity.NBT_CX, 0.5);
        d.m_128347_(CurtainVeilEntity.NBT_CY, 100);
        d.m_128347_(CurtainVeilEntity.NBT_CZ, 0.5);
        d.m_128359_("OWNER_UUID", ownerUuid);
        veil.m_6034_(30, 70, 30);
        level.m_7967_(veil);
        return veil;
    }

    /**
     * True only when the block at the given integer position is the curtain barrier block; any
     * other block gives false.
     */
    private boolean barrier(int x, int y, int z) {
        return level.m_8055_(new BlockPos(x, y, z)).m_60734_() == ModBlocks.CURTAIN_BARRIER.get();
    }

    @Test
    void veilIsPinnedAndBuildsItsShellSliceBySlice() {
        CurtainVeilEntity veil = veil(owner.m_20149_());
        game.server().tickServer();
        assertEquals(0.5, veil.m_20185_());
        assertEquals(100, veil.m_20186_());
        // one slice every other tick, from the centre slice (no layer stored yet) up, then from the bottom
        game.server().tickServer();
        assertTrue(barrier(5, 100, 0), "centre slice");
        assertFalse(barrier(0, 95, 0), "bottom slice not yet");
        // The shell spans y 95 to 105, eleven slices; at one slice per two ticks the last lands by
        // tick 22, which these 20 ticks plus the two above reach.
        for (int i = 0; i < 20; i++) game.server().tickServer();
        assertTrue(barrier(5, 100, 0) && barrier(0, 105, 0) && barrier(-5, 100, 0));
        assertFalse(barrier(0, 100, 0), "hollow");
    }

    @Test
    void veilEndsWhenItsOwnersCurtainIsOffOrAfterTenMinutes() {
        CurtainVeilEntity ownersVeil = veil(owner.m_20149_());
        // This veil runs on unchanged while the owner's flag is switched, so it shows the lifetime
        // ending a veil by itself.
        CurtainVeilEntity ownerless = veil("");
        owner.getPersistentData().m_128379_(CurtainHandler.KEY_VEIL_ACTIVE, true);
        game.server().tickServer();
        assertFalse(ownersVeil.m_213877_());
        owner.getPersistentData().m_128379_(CurtainHandler.KEY_VEIL_ACTIVE, false);
        game.server().tickServer();
        assertTrue(ownersVeil.m_213877_());

        assertFalse(ownerless.m_213877_());
        // One tick short of the 12000 in the message, so the single tick below reaches it.
        ownerless.f_19797_ = 12_000 - 1;
        game.server().tickServer();
        assertTrue(ownerless.m_213877_(), "lifetime 12000 ticks");
    }
}
