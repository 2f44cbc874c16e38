/*
 * Manages a capturable Kashimo girl entity and the pets made from her. When a ServerPlayer's hit
 * would kill a non-pet, the damage and death handlers keep her at 1 health and send that player an
 * offer packet once. applyChoice later takes the player's answer and either kills her or replaces
 * her with a fresh pet owned by that player. On each tick, non-pets lose their equipment, while
 * pets copy equipment from their inventory, follow the owner, fight nearby pets and take targets
 * from the owner's combat. The persistent keys rjjk_kashimo_shojo_offered and
 * rjjk_kashimo_shojo_offered_to carry the offer state between these steps, and the interact
 * handler lets owners open the menu and lets players feed a hurt pet.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.KashimoShojoEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.ModEntities;
import cn.lanvovik.realistic_jujutsu_kaisen.menu.KashimoShojoMenu;
import cn.lanvovik.realistic_jujutsu_kaisen.network.KashimoShojoOfferPacket;
import cn.lanvovik.realistic_jujutsu_kaisen.network.NetworkHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.PacketDistributor;

/** 鹿紫云一（少女）事件处理器 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class KashimoShojoHandler {

    /**
     * Choice codes sent back to applyChoice. Any other value does nothing.
     */
    private static final int CHOICE_KILL = 0;
    private static final int CHOICE_TAME = 1;

    /**
     * Beyond 24 blocks the pet teleports to its owner. Between 8 and 24 it walks toward the owner,
     * and within 8 followOwner leaves its movement alone.
     */
    private static final double TELEPORT_DISTANCE = 24.0;
    private static final double FOLLOW_DISTANCE = 8.0;
    /**
     * The stored cooldown drops by one on each pet tick in handleRivalry, so 200 ticks space out
     * the ownership announcements.
     */
    private static final int RIVALRY_COOLDOWN_TICKS = 200;
    private static final String RIVALRY_CD_KEY = "rjjk_kashimo_shojo_rivalry_cd";
    /**
     * Each feeding heals a tenth of max health, e.g. 4 points at 40 max health.
     */
    private static final float FEED_HEAL_RATIO = 0.1f;

    private KashimoShojoHandler() {}

    /**
     * Highest priority makes sure the lethal amount is zeroed before lower-priority listeners see
     * it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingDamage(LivingDamageEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;
        if (!(event.getEntity() instanceof KashimoShojoEntity shojo)) return;
        if (shojo.isShojoPet()) return;

        // Only lethal hits go on. With 5 health, a 4-point hit returns here and a 5-point hit does
        // not.
        if (shojo.m_21223_() - event.getAmount() > 0) return;
        if (!(event.getSource().m_7639_() instanceof ServerPlayer player)) return;

        // This runs on every lethal player hit, even after the offer was sent, so players cannot
        // bring her below 1 health until applyChoice settles it. Non-player sources are not
        // stopped here.
        event.setAmount(0);
        shojo.m_21153_(1.0f);

        // The flag makes sure the offer goes out only once, and the stored UUID limits who may
        // answer it.
        if (!shojo.getPersistentData().m_128471_("rjjk_kashimo_shojo_offered")) {
            shojo.getPersistentData().m_128379_("rjjk_kashimo_shojo_offered", true);
            shojo.getPersistentData().m_128362_("rjjk_kashimo_shojo_offered_to", player.m_20148_());
            NetworkHandler.CHANNEL.send(
                    PacketDistributor.PLAYER.with(() -> player),
                    new KashimoShojoOfferPacket(shojo.m_19879_()));
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingDeath(LivingDeathEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;
        if (!(event.getEntity() instanceof KashimoShojoEntity shojo)) return;
        if (shojo.isShojoPet()) return;
        if (!(event.getSource().m_7639_() instanceof ServerPlayer player)) return;
        // This catches deaths that skip the damage handler, but only before an offer exists. Once
        // offered, a death goes ahead, and applyChoice's kill relies on that.
        if (shojo.getPersistentData().m_128471_("rjjk_kashimo_shojo_offered")) return;

        event.setCanceled(true);
        shojo.m_21153_(1.0f);
        shojo.getPersistentData().m_128379_("rjjk_kashimo_shojo_offered", true);
        shojo.getPersistentData().m_128362_("rjjk_kashimo_shojo_offered_to", player.m_20148_());
        NetworkHandler.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> player),
                new KashimoShojoOfferPacket(shojo.m_19879_()));
    }

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof KashimoShojoEntity shojo)) return;
        if (shojo.m_9236_().f_46443_) return;

        // With amber hostility off, MYTHICAL_BEAST_AMBER_EFFECT is removed every tick, for wild
        // entities and pets alike.
        if (!shojo.isAmberHostileEnabled() && shojo.m_21023_(JujutsucraftModMobEffects.MYTHICAL_BEAST_AMBER_EFFECT.get())) {
            shojo.m_21195_(JujutsucraftModMobEffects.MYTHICAL_BEAST_AMBER_EFFECT.get());
        }

        // Wild entities lose all six equipment slots each tick and skip the pet logic.
        if (!shojo.isShojoPet()) {
            clearEquipment(shojo);
            return;
        }

        // Pet equipment mirrors the inventory every tick, so the inventory is the source of truth
        // and any direct equipment change is overwritten.
        syncEquipment(shojo);

        UUID ownerId = shojo.getShojoOwner();
        if (ownerId == null) return;
        ServerLevel level = (ServerLevel) shojo.m_9236_();
        ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(ownerId);
        // If the owner UUID finds no player, following and targeting are skipped, though the
        // equipment sync above has already run.
        if (owner == null) return;

        // Order matters: handleRivalry may aim the pet at a rival pet, and assistAttack then
        // leaves a rival target untouched.
        followOwner(shojo, owner);
        handleRivalry(shojo, level);
        assistAttack(shojo, owner);
    }

    private static void clearEquipment(KashimoShojoEntity shojo) {
        for (EquipmentSlot slot : new EquipmentSlot[]{
                EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND,
                EquipmentSlot.HEAD, EquipmentSlot.CHEST,
                EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            // Only non-empty slots are written.
            if (!shojo.m_6844_(slot).m_41619_()) {
                shojo.m_8061_(slot, ItemStack.f_41583_);
            }
        }
    }

    private static void syncEquipment(KashimoShojoEntity shojo) {
        Container inv = shojo.getShojoInventory();
        // Inventory slots 0 to 5 map to head, chest, legs, feet, main hand and off hand.
        setSlot(shojo, EquipmentSlot.HEAD, inv.m_8020_(0));
        setSlot(shojo, EquipmentSlot.CHEST, inv.m_8020_(1));
        setSlot(shojo, EquipmentSlot.LEGS, inv.m_8020_(2));
        setSlot(shojo, EquipmentSlot.FEET, inv.m_8020_(3));
        setSlot(shojo, EquipmentSlot.MAINHAND, inv.m_8020_(4));
        setSlot(shojo, EquipmentSlot.OFFHAND, inv.m_8020_(5));
    }

    private static void setSlot(KashimoShojoEntity shojo, EquipmentSlot slot, ItemStack item) {
        ItemStack current = shojo.m_6844_(slot);
        // The slot is rewritten only when the stacks compare unequal, so slots that match are not
        // reset every tick.
        if (!ItemStack.m_41728_(current, item)) {
            shojo.m_8061_(slot, item.m_41777_());
            shojo.m_21409_(slot, 0.0f);
        }
    }

    private static void followOwner(KashimoShojoEntity shojo, ServerPlayer owner) {
        // Following works only within the same level. When the owner is elsewhere, the pet stays
        // where it is.
        if (shojo.m_9236_() != owner.m_9236_()) return;
        double dist = shojo.m_20270_(owner);

        // Example: at 30 blocks the pet is moved onto the owner's coordinates; at 12 it is turned
        // and steered toward the owner with speed factor 1.2; at 5 neither branch runs.
        if (dist > TELEPORT_DISTANCE) {
            shojo.m_6021_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_());
            shojo.m_21573_().m_26573_();
        } else if (dist > FOLLOW_DISTANCE) {
            shojo.m_21563_().m_24960_(owner, 10.0f, 10.0f);
            shojo.m_21573_().m_5624_(owner, 1.2);
        }

        // Prevent owner from being targeted by the pet
        if (shojo.m_5448_() == owner) {
            shojo.m_6710_(null);
        }
    }

    private static void assistAttack(KashimoShojoEntity shojo, ServerPlayer owner) {
        LivingEntity currentTarget = shojo.m_5448_();
        // A live rival-pet target set by handleRivalry is kept, so the owner's combat does not
        // break off pet fights.
        if (isRivalPet(shojo, currentTarget)) return;

        LivingEntity candidate = null;

        // Priority: player's last hurt target
        LivingEntity playerAttacked = owner.m_21214_();
        // The owner's most recent victim takes priority over whoever last hit the owner. Each must
        // pass isValidAssistTarget.
        if (isValidAssistTarget(shojo, owner, playerAttacked)) {
            candidate = playerAttacked;
        } else {
            // Secondary: last attacker of the player
            LivingEntity attacker = owner.m_21188_();
            if (isValidAssistTarget(shojo, owner, attacker)) {
                candidate = attacker;
            }
        }

        if (candidate != null) {
            shojo.m_6710_(candidate);
        } else if (currentTarget != null && !isRivalPet(shojo, currentTarget)) {
            // Clear current target if it's dead, the owner, or not hostile to the owner
            if (!currentTarget.m_6084_() || currentTarget == owner || !isHostileToOwner(shojo, owner, currentTarget)) {
                // With no new candidate, a valid current target is kept. It is dropped only when
                // it is dead, is the owner, or fails isHostileToOwner.
                shojo.m_6710_(null);
            }
        }
    }

    private static boolean isRivalPet(KashimoShojoEntity shojo, LivingEntity target) {
        // Only another live pet counts as a rival. Wild entities do not.
        return target instanceof KashimoShojoEntity other && other != shojo
                && other.m_6084_() && other.isShojoPet();
    }

    private static boolean isValidAssistTarget(KashimoShojoEntity shojo, ServerPlayer owner, LivingEntity target) {
        if (target == null || !target.m_6084_()) return false;
        if (target == owner || target == shojo) return false;
        // Never target the owner (matched by UUID)
        if (target.m_20148_().equals(shojo.getShojoOwner())) return false;
        // Candidates more than 32 blocks away are ignored.
        return shojo.m_20270_(target) <= 32.0;
    }

    /**
     * Example: an owner who is a sorcerer against a target who is not is hostile. Two sorcerers
     * with friend_num 3 and 5 are hostile. The same sorcerer flag with friend_num 0 on either side
     * is not hostile.
     */
    private static boolean isHostileToOwner(KashimoShojoEntity shojo, ServerPlayer owner, LivingEntity target) {
        boolean ownerSorcerer = owner.getPersistentData().m_128471_("JujutsuSorcerer");
        boolean targetSorcerer = target.getPersistentData().m_128471_("JujutsuSorcerer");
        double ownerFriend = owner.getPersistentData().m_128459_("friend_num");
        double targetFriend = target.getPersistentData().m_128459_("friend_num");
        // Different faction or different non-zero friend groups = hostile
        return ownerSorcerer != targetSorcerer
                || (ownerFriend != 0 && targetFriend != 0 && ownerFriend != targetFriend);
    }

    private static void handleRivalry(KashimoShojoEntity shojo, ServerLevel level) {
        // The cooldown is read before it is decremented, and the check below uses the old value.
        // At 1 it is stored as 0, but this tick still counts as cooling.
        long cd = shojo.getPersistentData().m_128454_(RIVALRY_CD_KEY);
        if (cd > 0) {
            shojo.getPersistentData().m_128356_(RIVALRY_CD_KEY, cd - 1);
        }

        // Searches 48 blocks around the pet's bounding box for other live pets and uses only the
        // first one found.
        List<KashimoShojoEntity> others = level.m_6443_(KashimoShojoEntity.class,
                shojo.m_20191_().m_82400_(48),
                e -> e != shojo && e.m_6084_() && e.isShojoPet());
        if (others.isEmpty()) return;

        KashimoShojoEntity other = others.get(0);
        UUID myOwner = shojo.getShojoOwner();
        UUID otherOwner = other.getShojoOwner();
        // A pet without an owner UUID never starts a rivalry.
        if (myOwner == null || otherOwner == null) return;

        // Targets are set both ways on every tick, even during cooldown. The cooldown only limits
        // the announcements.
        shojo.m_6710_(other);
        other.m_6710_(shojo);

        if (cd <= 0) {
            // Both cooldowns are reset together, so when the partner pet ticks it finds a fresh
            // cooldown and does not announce again.
            shojo.getPersistentData().m_128356_(RIVALRY_CD_KEY, RIVALRY_COOLDOWN_TICKS);
            other.getPersistentData().m_128356_(RIVALRY_CD_KEY, RIVALRY_COOLDOWN_TICKS);

            announceOwnership(shojo, myOwner);
            announceOwnership(other, otherOwner);
        }
    }

    private static void announceOwnership(KashimoShojoEntity pet, UUID ownerId) {
        if (pet.m_9236_() instanceof ServerLevel level) {
            ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(ownerId);
            // An owner who cannot be found gets an empty name. The line then goes through the
            // server-wide call below instead of to one player.
            String ownerName = owner != null ? owner.m_7755_().getString() : "";
            Component line = Component.m_237113_("鹿紫云一（少女）：" + ownerName + " 大人是我的");
            if (owner != null) {
                owner.m_213846_(line);
            } else {
                level.m_7654_().m_6846_().m_240416_(line, false);
            }
        }
    }

    /**
     * Handles the answer to the offer packet. The entity must still be wild and already offered,
     * and the caller's UUID must match the stored one, so other players cannot answer.
     */
    public static void applyChoice(ServerPlayer player, int entityId, int choice) {
        if (!(player.m_9236_().m_6815_(entityId) instanceof KashimoShojoEntity shojo)) return;
        if (shojo.isShojoPet()) return;
        if (!shojo.getPersistentData().m_128471_("rjjk_kashimo_shojo_offered")) return;
        if (!shojo.getPersistentData().m_128403_("rjjk_kashimo_shojo_offered_to")
                || !player.m_20148_().equals(shojo.getPersistentData().m_128342_("rjjk_kashimo_shojo_offered_to"))) return;

        if (choice == CHOICE_KILL) {
            shojo.getPersistentData().m_128379_("rjjk_kashimo_shojo_offered", true);
            // Killing goes through the normal death path. Because the offered flag is set,
            // onLivingDeath no longer cancels it.
            killOriginal(shojo);
        } else if (choice == CHOICE_TAME) {
            // Taming spawns a new entity instead of converting this one, then removes the original
            // without a death.
            spawnTamedCopy(player);
            player.m_213846_(Component.m_237113_("鹿紫云一（少女）跟随了你"));
            despawnOriginal(shojo);
        }
    }

    private static void despawnOriginal(KashimoShojoEntity shojo) {
        // Acts only on an entity not yet marked removed.
        if (!shojo.m_213877_()) {
            shojo.m_146870_();
        }
    }

    private static void killOriginal(KashimoShojoEntity shojo) {
        if (!shojo.m_213877_()) {
            shojo.m_6074_();
        }
    }

    private static void spawnTamedCopy(ServerPlayer player) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;

        KashimoShojoEntity pet = new KashimoShojoEntity(ModEntities.KASHIMO_SHOJO.get(), level);
        // A random angle places the pet on a circle of radius 2 around the player. For example,
        // angle 0 puts it 2 blocks along +x.
        double angle = level.f_46441_.m_188500_() * Math.PI * 2;
        double px = player.m_20185_() + Math.cos(angle) * 2.0;
        double pz = player.m_20189_() + Math.sin(angle) * 2.0;
        pet.m_7678_(px, player.m_20186_(), pz, player.m_146908_(), 0);
        // The pet takes the player's UUID as owner and copies the player's JujutsuSorcerer,
        // CurseUser and friend_num values, so faction checks see the pet on the player's side.
        pet.setShojoOwner(player.m_20148_());
        pet.getPersistentData().m_128379_("JujutsuSorcerer",
                player.getPersistentData().m_128471_("JujutsuSorcerer"));
        pet.getPersistentData().m_128379_("CurseUser",
                player.getPersistentData().m_128471_("CurseUser"));
        pet.getPersistentData().m_128347_("friend_num",
                player.getPersistentData().m_128459_("friend_num"));
        // Reset runs before spawning, so the new entity enters the world with no effects, items or
        // target.
        resetToFresh(pet);
        pet.m_21530_();
        level.m_7967_(pet);
    }

    /** Reset the tamed pet to a fresh state (no effects, empty inventory). */
    private static void resetToFresh(KashimoShojoEntity shojo) {
        // Clear all status effects
        for (var effect : new ArrayList<>(shojo.m_21220_())) {
            shojo.m_21195_(effect.m_19544_());
        }
        // Clear inventory
        Container inv = shojo.getShojoInventory();
        for (int i = 0; i < inv.m_6643_(); i++) {
            inv.m_6836_(i, ItemStack.f_41583_);
        }
        inv.m_6596_();
        // Clear equipment (synced from inventory)
        clearEquipment(shojo);
        // Full heal
        shojo.m_21153_(shojo.m_21233_());
        // Reset behavior state
        shojo.m_6710_(null);
        // Every fresh pet starts with amber hostility enabled.
        shojo.setAmberHostileEnabled(true);
        shojo.getPersistentData().m_128473_(RIVALRY_CD_KEY);
    }

    /**
     * Only the pet's owner can act. Action 0 toggles amber hostility, and other codes are ignored.
     */
    public static void applyAction(ServerPlayer player, int entityId, int action) {
        if (!(player.m_9236_().m_6815_(entityId) instanceof KashimoShojoEntity shojo)) return;
        if (!shojo.isShojoPet()) return;
        UUID ownerId = shojo.getShojoOwner();
        if (ownerId == null || !ownerId.equals(player.m_20148_())) return;
        if (action == 0) {
            boolean enabled = !shojo.isAmberHostileEnabled();
            shojo.setAmberHostileEnabled(enabled);
            // Turning hostility off removes the effect right away instead of waiting for the next
            // tick.
            if (!enabled) {
                shojo.m_21195_(JujutsucraftModMobEffects.MYTHICAL_BEAST_AMBER_EFFECT.get());
            }
        }
    }

    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getTarget() instanceof KashimoShojoEntity shojo)) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        // Shift+right-click → open config GUI (only for owned pets)
        if (player.m_6144_()) {
            if (!shojo.isShojoPet()) return;
            UUID ownerId = shojo.getShojoOwner();
            if (ownerId == null || !ownerId.equals(player.m_20148_())) return;

            // Cancelling stops the default interaction. The entity id written to the buffer lets
            // the client-side menu find this pet.
            event.setCanceled(true);
            NetworkHooks.openScreen(player,
                    new SimpleMenuProvider(
                            (id, inv, p) -> new KashimoShojoMenu(id, inv, shojo),
                            shojo.m_7755_()),
                    buf -> buf.writeInt(shojo.m_19879_()));
            return;
        }

        // Regular right-click → heal by feeding food
        if (event.getHand() != InteractionHand.MAIN_HAND) return;

        // Feeding has no owner or pet check, so any player can heal any of these entities that is
        // below max health.
        ItemStack stack = player.m_21120_(event.getHand());
        if (!stack.m_41614_()) return;
        if (shojo.m_21223_() >= shojo.m_21233_()) return;

        // Example: with 40 max health and 30 current, one feeding adds 4.
        float heal = shojo.m_21233_() * FEED_HEAL_RATIO;
        shojo.m_5634_(heal);

        // Players passing the m_7500_ check keep their item. Everyone else loses one.
        if (!player.m_7500_()) {
            stack.m_41774_(1);
        }

        // The event is cancelled only when healing happened. Clicks with non-food items or at full
        // health fall through to default handling.
        event.setCanceled(true);
    }
}
