package cn.lanvovik.realistic_jujutsu_kaisen.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.ModEntities;
import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects;
import cn.lanvovik.realistic_jujutsu_kaisen.network.DialoguePacket;
import com.mojang.blaze3d.vertex.PoseStack;
import net.mcreator.jujutsucraft.entity.GojoSatoruEntity;
import net.mcreator.jujutsucraft.entity.SukunaFushiguroEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.fml.loading.StandInModLoader;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Dialogue bubbles drawn in the level, the distortion post effect and the client side of the
 * vibration, on the events the game posts. Client ticks run with a screen open (no GLFW polling).
 */
class ClientWorldTest {
    StandInModLoader.Singleplayer game;
    Minecraft client;
    ClientLevel level;
    LocalPlayer local;

    @BeforeEach
    void start() {
        game = StandInModLoader.startSingleplayer("ClientWorldTest");
        client = game.client();
        level = client.f_91073_;
        local = client.f_91074_;
        // Stands the local player at the origin, next to the camera the frame tests use.
        local.m_6027_(0.5D, 64.0D, 0.5D);
        // A screen stays open so client ticks do not poll GLFW.
        client.m_91152_(new Screen(Component.m_237113_("pause")) {});
    }

    @AfterEach
    void stop() {
        client.m_91152_(null);
        // The distortion test leaves the camera in third person; it is set back so later tests
        // start in first person.
        client.f_91066_.m_92157_(CameraType.FIRST_PERSON);
        client.f_91063_.m_109086_();
        game.stop();
    }

    /** The server's effect update reaches the client as a forced add. */
    private static void give(LivingEntity e, MobEffect effect) {
        e.m_147215_(new MobEffectInstance(effect, 600, 0), null);
    }

    private <T extends Entity> T spawn(T e, double x, double y, double z) {
        e.m_6027_(x, y, z);
        level.m_7967_(e);
        return e;
    }

    /** The strings one level frame draws at the given stage, the camera at (0, 64, 0). */
    private List<Font.Drawn> drawnAt(RenderLevelStageEvent.Stage stage) {
        Camera camera = new Camera();
        camera.setPosition(new Vec3(0.0D, 64.0D, 0.0D));
        // The font keeps every draw, so only the entries added by this one post are returned.
        int before = client.f_91062_.drawnInBatch().size();
        MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, new PoseStack(), new Matrix4f(), 0, 0.0F, camera));
        return List.copyOf(client.f_91062_.drawnInBatch().subList(before, client.f_91062_.drawnInBatch().size()));
    }

    /** A line shows 1.45 above the speaker's head (Gojo blue, Sukuna red) until its duration ends. */
    @Test
    void dialogueBubbleFloatsAboveTheSpeakerForItsDuration() {
        GojoSatoruEntity gojo = spawn(JujutsucraftModEntities.GOJO_SATORU.get().m_20615_(level), 10.0D, 64.0D, 5.0D);
        SukunaFushiguroEntity sukuna = spawn(JujutsucraftModEntities.SUKUNA_FUSHIGURO.get().m_20615_(level), -3.0D, 64.0D, 0.0D);
        LivingEntity other = spawn(ModEntities.HAIFU.get().m_20615_(level), 3.0D, 64.0D, 0.0D);
        ClientSukunaDialogue.handlePacket(new DialoguePacket(gojo.m_19879_(), "Nah, I'd win", 60));
        // A speaker that is neither Gojo nor Sukuna is ignored, so this line never shows.
        ClientSukunaDialogue.handlePacket(new DialoguePacket(other.m_19879_(), "ignored", 60));

        // Bubbles are drawn only at the AFTER_ENTITIES stage.
        assertTrue(drawnAt(RenderLevelStageEvent.Stage.AFTER_PARTICLES).isEmpty());
        List<Font.Drawn> drawn = drawnAt(RenderLevelStageEvent.Stage.AFTER_ENTITIES);
        // Each bubble is drawn twice, see-through first and then normal, so it shows through walls
        // and sharply in front.
        assertEquals(List.of(Font.DisplayMode.SEE_THROUGH, Font.DisplayMode.NORMAL), drawn.stream().map(Font.Drawn::mode).toList());
        Font.Drawn bubble = drawn.get(0);
        assertEquals("Nah, I'd win", bubble.text());
        assertEquals(List.of(0xFF4DA6FF, 0xC8000000), List.of(bubble.color(), bubble.backgroundColor()));
        // Centred: the text's left edge, at -width/2 font pixels, lands width/2 * 0.05 the other way (x is flipped).
        float halfWidth = client.f_91062_.m_92895_("Nah, I'd win") / 2.0F * 0.05F;
        Vector3f at = bubble.origin();
        // The origin is taken from the camera at y 64, so a speaker standing at y 64 adds nothing
        // to y beyond its height plus 1.45.
        assertEquals(List.of(10.0F + halfWidth, gojo.m_20206_() + 1.45F, 5.0F), List.of(at.x, at.y, at.z));

        ClientSukunaDialogue.handlePacket(new DialoguePacket(sukuna.m_19879_(), "Stand proud", 0));
        // Two bubbles, two draws each.
        assertEquals(4, drawnAt(RenderLevelStageEvent.Stage.AFTER_ENTITIES).size());
        // A zero-tick line ends on the next client tick; an empty text ends one at once.
        client.m_91398_();
        assertEquals(List.of("Nah, I'd win", "Nah, I'd win"),
                drawnAt(RenderLevelStageEvent.Stage.AFTER_ENTITIES).stream().map(Font.Drawn::text).toList());
        // Gojo's remaining line is ended by an empty text, even though its 60 ticks have not run
        // out.
        ClientSukunaDialogue.handlePacket(new DialoguePacket(gojo.m_19879_(), "", 0));
        assertTrue(drawnAt(RenderLevelStageEvent.Stage.AFTER_ENTITIES).isEmpty());
    }

    /** The post effect follows distortion and world barrier effects within 24 blocks (a sphere, not the box). */
    @Test
    void distortionPostEffectFollowsNearbyEffects() {
        GameRenderer renderer = client.f_91063_;
        String effect = new ResourceLocation("realistic_jujutsu_kaisen", "shaders/post/dimensional_distortion.json").toString();
        // The source stands 20 blocks from the player, inside the 24-block radius.
        LivingEntity source = spawn(ModEntities.HAIFU.get().m_20615_(level), 20.5D, 64.0D, 0.5D);
        client.m_91398_();
        // No post effect while the source has no distortion.
        assertNull(renderer.m_109149_());

        give(source, ModMobEffects.DIMENSIONAL_DISTORTION.get());
        client.m_91398_();
        assertEquals(effect, renderer.m_109149_().m_110022_());
        // 28 blocks away: inside the searched box, outside the radius.
        source.m_6027_(20.5D, 64.0D, 20.5D);
        client.m_91398_();
        assertNull(renderer.m_109149_());

        // The player's own world barrier counts only when the camera is not in its eyes.
        give(local, ModMobEffects.WORLD_BARRIER.get());
        client.m_91398_();
        assertNull(renderer.m_109149_());
        // In third person the camera is no longer in the player's eyes, so the player's own
        // barrier now counts.
        client.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
        client.m_91398_();
        assertEquals(effect, renderer.m_109149_().m_110022_());

        // Another post effect is left alone when nothing distorts.
        local.m_21195_(ModMobEffects.WORLD_BARRIER.get());
        // A post effect set elsewhere is kept when no distortion is near.
        renderer.m_109128_(new ResourceLocation("shaders/post/creeper.json"));
        client.m_91398_();
        assertEquals("minecraft:shaders/post/creeper.json", renderer.m_109149_().m_110022_());
    }

    /** While vibrating the local player has no physics and stands on the block below; after, gravity returns. */
    @Test
    void vibrationTurnsOffPhysicsOnTheClient() {
        level.m_7731_(new BlockPos(0, 63, 0), Blocks.f_50069_.m_49966_(), 3);
        // 0.2 above the block's top and within it, so the snap below has something to do.
        local.m_6027_(0.5D, 63.8D, 0.5D);
        give(local, ModMobEffects.HIGH_FREQUENCY_VIBRATION.get());
        MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(local));
        assertTrue(local.f_19794_);
        // Snapped onto the top of the block at y 63.
        assertEquals(64.0D, local.m_20186_());

        local.m_21195_(ModMobEffects.HIGH_FREQUENCY_VIBRATION.get());
        // This sets up the state a vibration leaves behind: gravity off and the marker key set.
        local.m_20242_(true);
        local.getPersistentData().m_128379_("rjjk_sf_vib_nograv", true);
        MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(local));
        // With the effect gone and the marker present, the tick turns gravity back on and removes
        // the marker.
        assertFalse(local.m_20240_(new CompoundTag()).m_128471_("NoGravity"));
        assertFalse(local.getPersistentData().m_128441_("rjjk_sf_vib_nograv"));
    }
}
