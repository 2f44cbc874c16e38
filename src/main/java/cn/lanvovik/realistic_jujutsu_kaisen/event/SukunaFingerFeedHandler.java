package cn.lanvovik.realistic_jujutsu_kaisen.event;

import java.util.UUID;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Sukuna Finger feeding and drops.
 * <p>
 * Controls:
 *   - Finger feed: right-click a feedable mob -> consume 1, +1 fed, +20 max HP, Strength +1
 *   - Death of a fed mob -> drop up to 20 fed fingers
 *   - Death of a non-player carrying the Sukuna effect -> drop one finger per effect level
 * <p>
 * Fed state is stored on the mob's PersistentData under {@link #FED_KEY}.
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class SukunaFingerFeedHandler {

    /** NBT key stored on mob PersistentData indicating how many fingers have been fed (0..20). */
    public static final String FED_KEY = "rjjk_sukuna_finger_fed";

    /** Maximum number of fingers that can be fed. */
    public static final int MAX_FINGERS = 20;

    /**
     * Each fed finger adds this much to max HP, so the modifier totals newFed * 20; at 20 fingers
     * that is +400.
     */
    private static final double HP_PER_FINGER = 20.0;
    /**
     * Fixed id so the finger HP modifier can be found and replaced on each feed instead of
     * stacking a new one every time.
     */
    private static final UUID FINGER_HP_MOD = UUID.fromString("a1c2e3d4-5f60-4a7b-8c9d-0e1f2a3b4c5d");
    /**
     * Matched against both technique slots; the comparison is an exact double equality.
     */
    private static final double GETO_TECHNIQUE = 18.0;

    private SukunaFingerFeedHandler() {}

    // =====================================================================
    //  Feeding
    // =====================================================================

    /**
     * Runs at HIGHEST priority so the interaction is cancelled before
     * other handlers see it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (event.getLevel().m_5776_()) return;

        Player player = event.getEntity();
        if (player == null) return;

        // Only MAIN_HAND (avoid double-fire from OFF_HAND)
        if (event.getHand() != InteractionHand.MAIN_HAND) return;

        // Only the main-hand stack is checked, which matches the MAIN_HAND filter above and the
        // main-hand consume in heldConsume.
        ItemStack held = player.m_21205_();
        if (held.m_41720_() != JujutsucraftModItems.SUKUNA_FINGER.get()) return;

        if (!(event.getTarget() instanceof LivingEntity target)) return;
        if (!target.m_6084_()) return;
        // Players are excluded even if they would otherwise pass canFeed.
        if (target instanceof Player) return;

        // Sneak-right-click does not feed
        if (player.m_6144_()) return;

        if (!canFeed(player, target)) return;

        // A missing key reads as 0, so a mob that was never fed starts at zero.
        int fed = target.getPersistentData().m_128451_(FED_KEY);
        // A full mob still cancels the interaction, so the finger is not used by any other handler
        // and is not consumed.
        if (fed >= MAX_FINGERS) {
            if (player instanceof ServerPlayer sp) {
                sp.m_5661_(Component.m_237110_("message.rjjk.sukuna_finger_full", MAX_FINGERS)
                        .m_130940_(ChatFormatting.RED), true);
            }
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            return;
        }

        // Cancelling with SUCCESS after feeding stops later handlers and vanilla interaction from
        // also acting on this click.
        feedOne(player, target, fed);
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
    }

    private static void feedOne(Player player, LivingEntity target, int fed) {
        int newFed = fed + 1;
        // The count is written before the modifier, so the drop logic and the HP bonus both read
        // the same new total.
        target.getPersistentData().m_128405_(FED_KEY, newFed);

        // +20 max HP per fed finger
        AttributeInstance hp = target.m_21051_(Attributes.f_22276_);
        if (hp != null) {
            // The old modifier is removed first because adding a modifier whose UUID is already
            // present is rejected by the attribute instance.
            AttributeModifier old = hp.m_22111_(FINGER_HP_MOD);
            if (old != null) hp.m_22130_(old);
            hp.m_22125_(new AttributeModifier(FINGER_HP_MOD,
                    "rjjk_sukuna_finger_hp", newFed * HP_PER_FINGER, AttributeModifier.Operation.ADDITION));
        }
        // Heals 20 HP, one finger's worth of the new max, not a full heal.
        target.m_5634_(20.0f);

        // +1 Strength per fed finger (on top of existing amplifier)
        int curAmp = target.m_21023_(MobEffects.f_19600_)
                ? target.m_21124_(MobEffects.f_19600_).m_19564_()
                : -1;
        // Duration -1 makes the Strength infinite; with no prior Strength curAmp is -1, so the
        // first finger gives amplifier 0 and each later one adds 1 on top of whatever amplifier is
        // present.
        target.m_147215_(new MobEffectInstance(
                MobEffects.f_19600_, -1, curAmp + 1, false, false, true), null);

        // Consume from held stack (Creative players keep their items)
        if (!(player instanceof ServerPlayer sp) || !sp.f_8941_.m_9290_().equals(GameType.CREATIVE)) {
            // Non-server players are treated as non-Creative and always consume.
            heldConsume(player);
        }

        if (player instanceof ServerPlayer sp) {
            sp.m_5661_(
                    Component.m_237110_("message.rjjk.sukuna_finger_fed",
                            target.m_7755_().getString(), newFed, MAX_FINGERS)
                            .m_130940_(ChatFormatting.LIGHT_PURPLE), true);
        }
    }

    /** Consume 1 Sukuna Finger from the main hand. */
    private static void heldConsume(Player player) {
        ItemStack stack = player.m_21205_();
        // Rechecks the item because the held stack is read again here rather than passed in.
        if (!stack.m_41619_() && stack.m_41720_() == JujutsucraftModItems.SUKUNA_FINGER.get()) {
            stack.m_41774_(1);
        }
    }

    // =====================================================================
    //  Loot
    // =====================================================================

    @SubscribeEvent
    public static void onLivingDrops(LivingDropsEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;

        // Drop fed fingers (up to MAX_FINGERS)
        int fed = event.getEntity().getPersistentData().m_128451_(FED_KEY);
        // Fingers are dropped only for a positive count; the min caps a count above 20 written by
        // something else.
        if (fed > 0) {
            ItemStack fingers = new ItemStack(JujutsucraftModItems.SUKUNA_FINGER.get(),
                    Math.min(fed, MAX_FINGERS));
            ItemEntity drop = new ItemEntity(event.getEntity().m_9236_(),
                    event.getEntity().m_20185_(), event.getEntity().m_20186_() + 0.5,
                    event.getEntity().m_20189_(), fingers);
            // Applies the standard pickup delay to the dropped fingers.
            drop.m_32060_();
            event.getDrops().add(drop);
        }

        // Non-player entities carrying the Sukuna effect drop fingers too
        MobEffectInstance sukuna = event.getEntity().m_21124_(JujutsucraftModMobEffects.SUKUNA_EFFECT.get());
        // This drop is independent of the fed drop, so a fed mob that also carries the effect
        // drops both stacks.
        if (sukuna != null && !(event.getEntity() instanceof Player)) {
            // One finger per level of the Sukuna effect
            int level = sukuna.m_19564_() + 1;
            // Amplifier 0 gives level 1; a negative amplifier yields zero or fewer and drops
            // nothing.
            if (level > 0) {
                ItemStack fingers = new ItemStack(JujutsucraftModItems.SUKUNA_FINGER.get(), level);
                ItemEntity drop = new ItemEntity(event.getEntity().m_9236_(),
                        event.getEntity().m_20185_(), event.getEntity().m_20186_() + 0.5,
                        event.getEntity().m_20189_(), fingers);
                drop.m_32060_();
                event.getDrops().add(drop);
            }
        }
    }

    // =====================================================================
    //  Helpers
    // =====================================================================

    private static boolean canFeed(Player player, LivingEntity target) {
        // Geto can feed any mob they own
        if (isGeto(player) && isOwnedBy(player, target)) return true;
        // Also allow if target is marked CursedSpirit
        return target.getPersistentData().m_128471_("CursedSpirit");
    }

    private static boolean isGeto(Player player) {
        var cap = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
        return cap != null && (cap.PlayerCurseTechnique == GETO_TECHNIQUE || cap.PlayerCurseTechnique2 == GETO_TECHNIQUE);
    }

    private static boolean isOwnedBy(Player player, LivingEntity target) {
        // A missing OWNER_UUID reads as an empty string, which never equals a player's UUID
        // string.
        return target.getPersistentData().m_128461_("OWNER_UUID").equals(player.m_20149_());
    }
}
