package cn.lanvovik.realistic_jujutsu_kaisen.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.fml.common.Mod;

/**
 * Finds saved living entities in NBT data and writes a player's story session back to
 * persistent data.
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class StoryModeHandler {

    /* ============ helpers ============ */

    private static class ScheduledLine {
        /**
         * A chat line queued for later delivery, held together with the time it is due.
         */
        final Component comp;
        final long due;

        ScheduledLine(Component comp, long due) {
            this.comp = comp;
            this.due = due;
        }
    }

    /**
     * Returns null when the key is missing, the stored id can't be read or resolved in this level,
     * or the entity isn't living.
     */
    private static LivingEntity findEntity(ServerLevel level, CompoundTag tag, String key) {
        if (!tag.m_128441_(key)) return null;
        try {
            Entity e = level.m_8791_(tag.m_128342_(key));
            // A resolved entity that isn't a LivingEntity is treated the same as one that wasn't
            // found.
            return e instanceof LivingEntity le ? le : null;
        } catch (Exception ex) { return null; }
    }

    private static List<LivingEntity> findEntityList(ServerLevel level, CompoundTag tag, String key) {
        List<LivingEntity> result = new ArrayList<>();
        // A missing key gives an empty list, never null.
        if (!tag.m_128441_(key)) return result;
        // Type 10 is the NBT compound tag type. Only compound entries are returned, so a list
        // saved with another element type comes back empty.
        ListTag lt = tag.m_128437_(key, 10);
        for (int i = 0; i < lt.size(); i++) {
            CompoundTag t = lt.m_128728_(i);
            try {
                // Each entry holds its entity under "id". Entries that can't be read, aren't
                // loaded, or aren't living are skipped, so the result can be shorter than the
                // stored list but keeps its order.
                Entity e = level.m_8791_(t.m_128342_("id"));
                if (e instanceof LivingEntity le) result.add(le);
            } catch (Exception ignored) {}
        }
        return result;
    }

    /**
     * Copies the whole session into the player's persistent data under "rjjk_story_session".
     * Entity references are saved by key so they can be looked up again with findEntity and
     * findEntityList.
     */
    private static void saveSession(StorySession s) {
        ServerPlayer player = s.player;
        CompoundTag pd = player.getPersistentData();
        CompoundTag tag = pd.m_128469_("rjjk_story_session");
        tag.m_128405_("chapter", s.chapter);
        tag.m_128405_("phase", s.phase);
        // The anchor keys are written only when an anchor exists. An earlier anchor stays in the
        // reused tag until it is overwritten.
        if (s.anchor != null) {
            tag.m_128405_("anchorX", s.anchor.m_123341_());
            tag.m_128405_("anchorY", s.anchor.m_123342_());
            tag.m_128405_("anchorZ", s.anchor.m_123343_());
        }
        // The key name differs from the field name. Whatever restores the session must read
        // "mobSpawning" back into originalMobSpawning.
        tag.m_128379_("mobSpawning", s.originalMobSpawning);
        tag.m_128379_("borderCaptured", s.borderCaptured);
        // The border values are written only after the border was captured. "borderCaptured" tells
        // a reader whether they apply.
        if (s.borderCaptured) {
            tag.m_128347_("borderCenterX", s.borderCenterX);
            tag.m_128347_("borderCenterZ", s.borderCenterZ);
            tag.m_128347_("borderSize", s.borderSize);
            tag.m_128405_("borderWarningBlocks", s.borderWarningBlocks);
            tag.m_128405_("borderWarningTime", s.borderWarningTime);
            tag.m_128347_("borderDamagePerBlock", s.borderDamagePerBlock);
            tag.m_128347_("borderDamageSafeZone", s.borderDamageSafeZone);
        }
        tag.m_128405_("waitTicks", s.waitTicks);
        tag.m_128347_("friendNum", s.friendNum);
        // Stored under a shorter key than the field name, so loading has to use "origFriendNum".
        tag.m_128347_("origFriendNum", s.originalPlayerFriendNum);
        // No team name means no key is written. As with the anchor, a name from an earlier save is
        // left in place.
        if (s.teamName != null) tag.m_128359_("teamName", s.teamName);

        // entities
        saveEntityRef(tag, "megumi", s.megumi);
        saveEntityRef(tag, "gojo", s.gojo);
        saveEntityRef(tag, "sukuna", s.sukuna);
        saveEntityRef(tag, "spirit2", s.spirit2);
        saveEntityRef(tag, "nobara", s.nobara);
        saveEntityRef(tag, "spirit01", s.spirit01);
        saveEntityRef(tag, "nanami", s.nanami);
        saveEntityRef(tag, "junpei", s.junpei);
        saveEntityRef(tag, "mahito", s.mahito);
        saveEntityRef(tag, "transfigured", s.transfigured);
        saveEntityRef(tag, "spirit313", s.spirit313);
        saveEntityRef(tag, "spirit318", s.spirit318);
        saveEntityRef(tag, "todo", s.todo);
        saveEntityRef(tag, "kurourushi", s.kurourushi);
        saveEntityRef(tag, "hanami", s.hanami);
        saveEntityRef(tag, "nobaraBridge", s.nobaraBridge);
        saveEntityRef(tag, "fushiguroShibuya", s.fushiguroShibuya);
        saveEntityRef(tag, "kechizu", s.kechizu);
        saveEntityRef(tag, "eso", s.eso);
        saveEntityRef(tag, "fushiguroBridge", s.fushiguroBridge);
        saveEntityRef(tag, "curse22", s.curse22);
        saveEntityRef(tag, "awasaka", s.awasaka);
        saveEntityRef(tag, "shibuyaMegumi", s.shibuyaMegumi);
        saveEntityRef(tag, "choso", s.choso);
        saveEntityRef(tag, "naobito", s.naobito);
        saveEntityRef(tag, "nanami6", s.nanami6);
        saveEntityRef(tag, "maki", s.maki);
        saveEntityRef(tag, "dagon", s.dagon);
        saveEntityRef(tag, "shibuyaMegumi2", s.shibuyaMegumi2);
        saveEntityRef(tag, "tojiBug", s.tojiBug);
        saveEntityRef(tag, "mimiko", s.mimiko);
        saveEntityRef(tag, "nanako", s.nanako);
        saveEntityRef(tag, "jogo", s.jogo);
        saveEntityRef(tag, "shigemo", s.shigemo);
        saveEntityRef(tag, "mahoraga", s.mahoraga);
        saveEntityRef(tag, "nanamiFarewell", s.nanamiFarewell);
        saveEntityRef(tag, "mahito6", s.mahito6);
        saveEntityRef(tag, "todo6", s.todo6);
        saveEntityRef(tag, "c7Hakari", s.c7Hakari);
        saveEntityRef(tag, "c7Megumi", s.c7Megumi);
        saveEntityRef(tag, "c7Panda", s.c7Panda);
        saveEntityRef(tag, "c7Kirara", s.c7Kirara);
        saveEntityRef(tag, "c7Higuruma", s.c7Higuruma);
        // The list keys hold one compound per entity, in the layout that findEntityList reads.
        saveEntityListRef(tag, "c7Enemies", s.c7Enemies);
        saveEntityListRef(tag, "c7Named", s.c7Named);
        saveEntityRef(tag, "c8Dhruv", s.c8Dhruv);
        saveEntityRef(tag, "c8Kuro", s.c8Kuro);
        saveEntityRef(tag, "c8Uro", s.c8Uro);
        saveEntityRef(tag, "c8Ryu", s.c8Ryu);
        saveEntityRef(tag, "c8Kashimo", s.c8Kashimo);
        saveEntityRef(tag, "c8Kamo", s.c8Kamo);
        saveEntityRef(tag, "c8Naoya", s.c8Naoya);
        saveEntityRef(tag, "c8Megumi", s.c8Megumi);
        saveEntityRef(tag, "c8Hana", s.c8Hana);
        saveEntityRef(tag, "c8Yorozu", s.c8Yorozu);
        saveEntityRef(tag, "c8SukunaFh", s.c8SukunaFh);
        saveEntityRef(tag, "c8Gojo", s.c8Gojo);
        saveEntityRef(tag, "c8Kenjaku", s.c8Kenjaku);
        saveEntityRef(tag, "c9SukunaFh", s.c9SukunaFh);
        saveEntityRef(tag, "c9Mahoraga", s.c9Mahoraga);
        saveEntityRef(tag, "c9Gojo", s.c9Gojo);
        saveEntityRef(tag, "c9Itadori", s.c9Itadori);
        saveEntityRef(tag, "c9Okita", s.c9Okita);
        saveEntityRef(tag, "c9sGojo", s.c9sGojo);
        saveEntityRef(tag, "c9sKashimo", s.c9sKashimo);
        saveEntityRef(tag, "c9sHiguruma", s.c9sHiguruma);
        saveEntityRef(tag, "c9sItadori", s.c9sItadori);
        saveEntityRef(tag, "c9sKusakabe", s.c9sKusakabe);
        saveEntityRef(tag, "c9sChoso", s.c9sChoso);
        saveEntityRef(tag, "c9sIno", s.c9sIno);
        saveEntityRef(tag, "c9sOkkotsu", s.c9sOkkotsu);
        saveEntityRef(tag, "c9sMaki", s.c9sMaki);
        saveEntityRef(tag, "c9sLarue", s.c9sLarue);
        saveEntityRef(tag, "c9sMiguel", s.c9sMiguel);
        saveEntityRef(tag, "c9sTodo", s.c9sTodo);
        saveEntityRef(tag, "c9sOkkotsuGojo", s.c9sOkkotsuGojo);
        saveEntityRef(tag, "c9sKurusu", s.c9sKurusu);
        tag.m_128379_("c9sStrengthCapped", s.c9sStrengthCapped);
        tag.m_128379_("c9sDomainBanned", s.c9sDomainBanned);
        tag.m_128379_("c9sGojoCloseLinesShown", s.c9sGojoCloseLinesShown);
        tag.m_128379_("c9sKashimoFriendDone", s.c9sKashimoFriendDone);
        tag.m_128379_("c9sKashimoEnemy", s.c9sKashimoEnemy);
        tag.m_128379_("c9sHigurumaDomainGiven", s.c9sHigurumaDomainGiven);
        tag.m_128379_("c9sHigurumaDomainSeen", s.c9sHigurumaDomainSeen);
        tag.m_128379_("c9sTrioSpawned", s.c9sTrioSpawned);
        tag.m_128379_("c9sOkkotsuSpawned", s.c9sOkkotsuSpawned);
        tag.m_128379_("c9sMakiSpawned", s.c9sMakiSpawned);
        tag.m_128379_("c9sLarueSpawned", s.c9sLarueSpawned);
        tag.m_128379_("c9sTodoSpawned", s.c9sTodoSpawned);
        tag.m_128379_("c9sOkkotsuGojoSpawned", s.c9sOkkotsuGojoSpawned);
        tag.m_128379_("c9sKurusuSpawned", s.c9sKurusuSpawned);
        tag.m_128379_("c9sYujiDomainUsed", s.c9sYujiDomainUsed);
        tag.m_128379_("c9sPlayerDomainUsed", s.c9sPlayerDomainUsed);
        tag.m_128379_("c9sYujiLockRemoved", s.c9sYujiLockRemoved);
        tag.m_128379_("c9sChosoLockRemoved", s.c9sChosoLockRemoved);
        tag.m_128379_("c9MahoragaSpawned", s.c9MahoragaSpawned);
        tag.m_128379_("c8NaoyaSpecial", s.c8NaoyaSpecial);
        tag.m_128379_("c8YorozuHostileSpawned", s.c8YorozuHostileSpawned);
        tag.m_128405_("c8TfStep", s.c8TfStep);
        saveEntityListRef(tag, "wave1", s.wave1);
        saveEntityListRef(tag, "spirits", s.spirits);
        saveEntityListRef(tag, "kyotoEnemies", s.kyotoEnemies);
        saveEntityListRef(tag, "hanamiAllies", s.hanamiAllies);

        tag.m_128379_("mahitoDomainUsed", s.mahitoDomainUsed);
        tag.m_128379_("chosoEnemy", s.chosoEnemy);
        tag.m_128379_("dagonMegumiSpawned", s.dagonMegumiSpawned);
        tag.m_128379_("dagonTojiSpawned", s.dagonTojiSpawned);
        tag.m_128379_("mahitoTodoSpawned", s.mahitoTodoSpawned);
        tag.m_128379_("sukunaDomainCleared", s.sukunaDomainCleared);
        tag.m_128379_("fingersGiven1", s.fingersGiven1);
        tag.m_128379_("fingersGiven10", s.fingersGiven10);
        tag.m_128356_("lastLineDue", s.lastLineDue);

        // scheduled lines, stored as JSON text with their absolute due time
        ListTag lines = new ListTag();
        for (ScheduledLine ln : s.lines) {
            CompoundTag t = new CompoundTag();
            t.m_128359_("text", Component.Serializer.m_130703_(ln.comp));
            t.m_128356_("due", ln.due);
            lines.add(t);
        }
        // The tag comes from the existing persistent data, so keys left over from an earlier save
        // survive. Removing "lines" when the queue is empty stops an old queue from loading again.
        if (!lines.isEmpty()) tag.m_128365_("lines", lines); else tag.m_128473_("lines");
        // Store the tag back under the same key, so changes still reach the player's data if the
        // tag came back as a new one rather than the stored one.
        pd.m_128365_("rjjk_story_session", tag);
    }

}
