/*
 * Keeps the dialogue lines the server sends for single entities and draws each as a text label
 * above that entity's head. handlePacket writes into the shared ACTIVE map keyed by entity id. The
 * client tick drops entries whose wall-clock deadline has passed. The level render pass draws a
 * label for each loaded SukunaFushiguroEntity or GojoSatoruEntity that still has an entry. Entries
 * for other entity ids are kept until they expire but are never drawn.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.client;

import cn.lanvovik.realistic_jujutsu_kaisen.network.DialoguePacket;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.mcreator.jujutsucraft.entity.GojoSatoruEntity;
import net.mcreator.jujutsucraft.entity.SukunaFushiguroEntity;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * 客户端处理两面宿傩 & 五条悟的半透明头顶对话显示
 * 监听 {@link DialoguePacket} 存储对话数据，通过 {@link RenderLevelStageEvent} 渲染气泡
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen", value = Dist.CLIENT)
public class ClientSukunaDialogue {

    /**
     * Holds the text and its absolute deadline, in System.currentTimeMillis milliseconds.
     */
    private static class Entry {
        final String text;
        final long expireMs;

        Entry(String text, long expireMs) {
            this.text = text;
            this.expireMs = expireMs;
        }
    }

    /**
     * Holds one entry per entity id, so a new packet for the same id replaces both the old text
     * and the old deadline.
     */
    private static final Map<Integer, Entry> ACTIVE = new HashMap<>();

    public static void handlePacket(DialoguePacket packet) {
        // Empty text works as a clear command and removes that entity's label at once, whatever
        // its deadline.
        if (packet.text.isEmpty()) {
            ACTIVE.remove(packet.entityId);
        } else {
            // Ticks become milliseconds at 50 each, so 60 ticks gives a deadline of now + 3000.
            long expire = System.currentTimeMillis() + packet.durationTicks * 50L;
            ACTIVE.put(packet.entityId, new Entry(packet.text, expire));
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        long now = System.currentTimeMillis();
        // Runs once per tick, at END phase. An entry whose deadline equals now is already removed.
        ACTIVE.entrySet().removeIf(e -> now >= e.getValue().expireMs);
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        // Skips the scan of the world's entities when no label is active.
        if (ACTIVE.isEmpty()) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;

        Camera cam = event.getCamera();
        double camX = cam.m_90583_().f_82479_;
        double camY = cam.m_90583_().f_82480_;
        double camZ = cam.m_90583_().f_82481_;
        float partialTick = event.getPartialTick();
        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource source = mc.m_91269_().m_110104_();

        // Every entity from m_104735_ is checked against the map, so a label shows only while its
        // entity is in that collection.
        for (Entity entity : mc.f_91073_.m_104735_()) {
            if (!(entity instanceof SukunaFushiguroEntity) && !(entity instanceof GojoSatoruEntity)) continue;
            if (!ACTIVE.containsKey(entity.m_19879_())) continue;
            renderBubble((LivingEntity) entity, partialTick, poseStack, source, camX, camY, camZ);
        }
    }

    private static void renderBubble(LivingEntity entity, float partialTick, PoseStack poseStack,
                                     MultiBufferSource buffer, double camX, double camY, double camZ) {
        Entry entry = ACTIVE.get(entity.m_19879_());
        // Returns without drawing when the map holds no entry for this id.
        if (entry == null) return;

        Minecraft mc = Minecraft.m_91087_();
        double ex = Mth.m_14139_(partialTick, entity.f_19854_, entity.m_20185_());
        double ey = Mth.m_14139_(partialTick, entity.f_19855_, entity.m_20186_());
        double ez = Mth.m_14139_(partialTick, entity.f_19856_, entity.m_20189_());

        poseStack.m_85836_();
        // Subtracting the camera position makes the offset relative to the camera. The label sits
        // 1.45 above ey plus m_20206_.
        poseStack.m_85837_(ex - camX, ey - camY + entity.m_20206_() + 1.45F, ez - camZ);
        poseStack.m_252781_(mc.m_91290_().m_253208_());
        float scale = 0.05F;
        // Scale 0.05 shrinks font units to world size, and negating x and y flips those two axes
        // for the text.
        poseStack.m_85841_(-scale, -scale, scale);

        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        Font font = mc.f_91062_;
        // Starting at minus half the text width centres the string on the entity: a 40-wide string
        // starts at x = -20.
        float x = -font.m_92895_(entry.text) / 2F;

        int packedLight = 0x00F000F0;
        int bgColor = 0xC8000000;
        // GojoSatoruEntity gets one colour; every other entity reaching here, which can only be a
        // SukunaFushiguroEntity, gets the other.
        int textColor = entity instanceof GojoSatoruEntity ? 0xFF4DA6FF : 0xFFFF3030;

        // 背景
        font.m_271703_(entry.text, x, 0, textColor, true, matrix, buffer,
                Font.DisplayMode.SEE_THROUGH, bgColor, packedLight);
        // 前景
        font.m_271703_(entry.text, x, 0, textColor, false, matrix, buffer,
                Font.DisplayMode.NORMAL, 0, packedLight);

        // This call must stay paired with the m_85836_ call above, and every path after that call
        // reaches it.
        poseStack.m_85849_();
    }
}
