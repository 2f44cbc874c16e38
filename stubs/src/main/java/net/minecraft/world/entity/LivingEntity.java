// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.LivingEntity: only the members this mod calls.
package net.minecraft.world.entity;

import java.util.*;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.*;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.*;

/**
 * Health, effects, equipment, item use and damage are kept on the entity itself, and Forge events
 * are posted on healing, effects, knockback, hurting, death and ticking; several steps of the
 * game's logic around them are left out in this stub.
 */
public class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private float absorption;
    protected boolean f_20890_;
    protected float f_20898_;
    public float f_20883_, f_20884_, f_20885_, f_20886_;
    /** Mojang-named mirrors of f_20883_/f_20885_, f_20919_ and f_20900_/f_20902_ (the mod uses both names): reconciled at each tick and hurt. */
    public float yBodyRot, yHeadRot;
    public int f_20916_, f_20917_, f_20919_;
    public int deathTime;
    public float f_20900_, f_20901_, f_20902_;
    public float xxa, zza;
    public boolean f_20911_;
    public InteractionHand f_20912_;
    public int f_20913_;
    @Nullable private LivingEntity lastHurtByMob, lastHurtMob;
    @Nullable protected Player f_20888_;
    protected int f_20889_;
    private Pose pose = Pose.STANDING;
    private ItemStack useItem;
    private InteractionHand useHand;
    private int useItemRemaining;
    private boolean fallFlying;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap(type != null && DefaultAttributes.m_22301_(type) ? DefaultAttributes.m_22297_(type) : defaultSupplier());
        this.health = (float) m_21233_();
        this.f_20883_ = m_146908_();
    }

    /** The supplier used when none was registered for the type (the game would refuse to start). */
    protected AttributeSupplier defaultSupplier() { return m_21183_().m_22265_(); }

    public static AttributeSupplier.Builder m_21183_() {
        return AttributeSupplier.m_22244_().m_22266_(Attributes.f_22276_).m_22266_(Attributes.f_22278_).m_22266_(Attributes.f_22279_)
                .m_22266_(Attributes.f_22284_).m_22266_(Attributes.f_22285_);
    }

    // ---- health ----
    public float m_21223_() { return health; }
    public float getHealth() { return m_21223_(); }
    public void m_21153_(float value) { this.health = Math.max(0.0F, Math.min(value, m_21233_())); }
    public void setHealth(float value) { m_21153_(value); }
    public final float m_21233_() { return (float) m_21133_(Attributes.f_22276_); }
    public final float getMaxHealth() { return m_21233_(); }
    public float m_6103_() { return absorption; }
    public void m_7911_(float value) { absorption = Math.max(0.0F, value); }
    public int m_21230_() { return (int) Math.floor(m_21133_(Attributes.f_22284_)); }
    public boolean m_21224_() { return m_21223_() <= 0.0F; }
    public boolean isDeadOrDying() { return m_21224_(); }
    @Override public boolean m_6084_() { return !m_213877_() && m_21223_() > 0.0F; }
    public void m_5634_(float amount) {
        LivingHealEvent event = new LivingHealEvent(this, amount);
        if (MinecraftForge.EVENT_BUS.post(event)) return;
        amount = event.getAmount();
        if (amount <= 0) return;
        float f = m_21223_();
        if (f > 0.0F) m_21153_(f + amount);
    }
    public void heal(float amount) { m_5634_(amount); }

    // ---- attributes ----
    @Nullable public AttributeInstance m_21051_(Attribute a) { return attributes.m_22146_(a); }
    @Nullable public AttributeInstance getAttribute(Attribute a) { return m_21051_(a); }
    public double m_21133_(Attribute a) { return attributes.m_22181_(a); }

    // ---- effects ----
    public boolean m_21023_(MobEffect e) { return activeEffects.containsKey(e); }
    public boolean hasEffect(MobEffect e) { return m_21023_(e); }
    @Nullable public MobEffectInstance m_21124_(MobEffect e) { return activeEffects.get(e); }
    @Nullable public MobEffectInstance getEffect(MobEffect e) { return m_21124_(e); }
    public Collection<MobEffectInstance> m_21220_() { return activeEffects.values(); }
    public Collection<MobEffectInstance> getActiveEffects() { return m_21220_(); }
    public Map<MobEffect, MobEffectInstance> m_21221_() { return activeEffects; }
    public boolean m_7292_(MobEffectInstance inst) { return m_147207_(inst, null); }
    public boolean addEffect(MobEffectInstance inst) { return m_7292_(inst); }
    public boolean m_147207_(MobEffectInstance inst, @Nullable Entity source) {
        if (!m_7301_(inst)) return false;
        MobEffectInstance old = activeEffects.get(inst.m_19544_());
        MinecraftForge.EVENT_BUS.post(new MobEffectEvent.Added(this, old, inst, source));
        if (old == null) {
            activeEffects.put(inst.m_19544_(), inst);
            inst.m_19544_().m_6385_(this, attributes, inst.m_19564_());
            return true;
        }
        if (old.m_19558_(inst)) {
            inst.m_19544_().m_6386_(this, attributes, old.m_19564_());
            inst.m_19544_().m_6385_(this, attributes, old.m_19564_());
            return true;
        }
        return false;
    }
    public boolean addEffect(MobEffectInstance inst, @Nullable Entity source) { return m_147207_(inst, source); }
    /**
     * When the event leaves the result at default, this stub allows every effect, while the game
     * then refuses regeneration and poison for undead mobs.
     */
    public boolean m_7301_(MobEffectInstance inst) {
        MobEffectEvent.Applicable event = new MobEffectEvent.Applicable(this, inst);
        MinecraftForge.EVENT_BUS.post(event);
        if (event.getResult() != net.minecraftforge.eventbus.api.Event.Result.DEFAULT) return event.getResult() == net.minecraftforge.eventbus.api.Event.Result.ALLOW;
        return true;
    }
    public void m_147215_(MobEffectInstance inst, @Nullable Entity source) {
        if (!m_7301_(inst)) return;
        MobEffectInstance old = activeEffects.put(inst.m_19544_(), inst);
        if (old != null) old.m_19544_().m_6386_(this, attributes, old.m_19564_());
        inst.m_19544_().m_6385_(this, attributes, inst.m_19564_());
    }
    public void forceAddEffect(MobEffectInstance inst, @Nullable Entity source) { m_147215_(inst, source); }
    @Nullable public MobEffectInstance m_6234_(@Nullable MobEffect e) { return activeEffects.remove(e); }
    @Nullable public MobEffectInstance removeEffectNoUpdate(@Nullable MobEffect e) { return m_6234_(e); }
    public boolean m_21195_(MobEffect e) {
        if (MinecraftForge.EVENT_BUS.post(new MobEffectEvent.Remove(this, e))) return false;
        MobEffectInstance inst = m_6234_(e);
        if (inst == null) return false;
        inst.m_19544_().m_6386_(this, attributes, inst.m_19564_());
        return true;
    }
    public boolean removeEffect(MobEffect e) { return m_21195_(e); }
    public boolean m_21219_() {
        if (activeEffects.isEmpty()) return false;
        boolean removed = false;
        for (MobEffect e : new ArrayList<>(activeEffects.keySet())) removed |= m_21195_(e);
        return removed;
    }
    public boolean removeAllEffects() { return m_21219_(); }
    /** Forge's curePotionEffects (what drinking milk runs): removes each effect that lists the stack's item among its curative items. */
    public boolean curePotionEffects(ItemStack curativeItem) {
        if (m_9236_().f_46443_) return false;
        boolean removed = false;
        for (MobEffectInstance inst : new ArrayList<>(activeEffects.values()))
            if (inst.m_19544_().getCurativeItems().stream().anyMatch(s -> s.m_41720_() == curativeItem.m_41720_())) removed |= m_21195_(inst.m_19544_());
        return removed;
    }
    protected void m_21217_() {
        for (MobEffect e : new ArrayList<>(activeEffects.keySet())) {
            MobEffectInstance inst = activeEffects.get(e);
            if (inst == null) continue;
            if (!inst.m_19552_(this, () -> { }) && !m_9236_().f_46443_) {
                MinecraftForge.EVENT_BUS.post(new MobEffectEvent.Expired(this, inst));
                activeEffects.remove(e);
                e.m_6386_(this, attributes, inst.m_19564_());
            }
        }
    }

    // ---- equipment ----
    public ItemStack m_6844_(EquipmentSlot slot) { ItemStack s = equipment.get(slot); return s == null ? ItemStack.f_41583_ : s; }
    public ItemStack getItemBySlot(EquipmentSlot slot) { return m_6844_(slot); }
    public void m_8061_(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack == null ? ItemStack.f_41583_ : stack); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { m_8061_(slot, stack); }
    public ItemStack m_21205_() { return m_6844_(EquipmentSlot.MAINHAND); }
    public ItemStack getMainHandItem() { return m_21205_(); }
    public ItemStack m_21206_() { return m_6844_(EquipmentSlot.OFFHAND); }
    public ItemStack m_21120_(InteractionHand hand) { return m_6844_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND); }
    public ItemStack getItemInHand(InteractionHand hand) { return m_21120_(hand); }
    public void m_21008_(InteractionHand hand, ItemStack stack) { m_8061_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack); }
    public void setItemInHand(InteractionHand hand, ItemStack stack) { m_21008_(hand, stack); }
    public void m_6674_(InteractionHand hand) { m_21011_(hand, false); }
    /**
     * This stub always restarts the swing at 0; the game restarts it only if no swing is running
     * or the current one is half done, and its swing length changes with haste and mining fatigue.
     */
    public void m_21011_(InteractionHand hand, boolean updateSelf) { f_20911_ = true; f_20912_ = hand; f_20913_ = 0; }
    /** startUsingItem: posts LivingEntityUseItemEvent.Start; the item is used up in as many ticks as its use duration. */
    public void m_6672_(InteractionHand hand) {
        ItemStack stack = m_21120_(hand);
        if (stack.m_41619_() || useItem != null) return;
        LivingEntityUseItemEvent.Start start = new LivingEntityUseItemEvent.Start(this, stack, stack.m_41779_());
        if (MinecraftForge.EVENT_BUS.post(start) || start.getDuration() <= 0) return;
        useItem = stack; useHand = hand; useItemRemaining = start.getDuration();
    }
    /**
     * The use ends here without a stop event whenever the hand holds a different stack object, and
     * the item's per-tick use hook is never called; the game compares by item and calls that hook
     * each tick.
     */
    private void updateUsingItem() {
        if (useItem == null) return;
        if (m_21120_(useHand) != useItem) { useItem = null; return; }
        LivingEntityUseItemEvent.Tick tick = new LivingEntityUseItemEvent.Tick(this, useItem, useItemRemaining);
        if (!MinecraftForge.EVENT_BUS.post(tick)) useItemRemaining = tick.getDuration();
        if (--useItemRemaining > 0) return;
        ItemStack used = useItem, copy = used.m_41777_();
        InteractionHand hand = useHand;
        useItem = null; useItemRemaining = 0;
        ItemStack result = used.m_41720_().m_5922_(used, m_9236_(), this);
        LivingEntityUseItemEvent.Finish finish = new LivingEntityUseItemEvent.Finish(this, copy, 0, result);
        MinecraftForge.EVENT_BUS.post(finish);
        if (finish.getResultStack() != used) m_21008_(hand, finish.getResultStack());
    }

    // ---- combat state ----
    @Nullable public LivingEntity m_21188_() { return lastHurtByMob; }
    public void m_6703_(@Nullable LivingEntity e) { lastHurtByMob = e; }
    @Nullable public LivingEntity m_21214_() { return lastHurtMob; }
    public void m_21335_(Entity e) { if (e instanceof LivingEntity l) lastHurtMob = l; }
    public void m_6598_(@Nullable Player p) { f_20888_ = p; f_20889_ = m_9236_() == null ? 0 : 100; }
    public void setLastHurtByPlayer(@Nullable Player p) { m_6598_(p); }
    @Nullable public LivingEntity m_21232_() {
        if (f_20888_ != null) return f_20888_;
        return lastHurtByMob;
    }
    public void m_147240_(double strength, double x, double z) {
        LivingKnockBackEvent event = new LivingKnockBackEvent(this, (float) strength, x, z);
        if (MinecraftForge.EVENT_BUS.post(event)) return;
        strength = event.getStrength(); x = event.getRatioX(); z = event.getRatioZ();
        strength *= 1.0D - m_21133_(Attributes.f_22278_);
        if (strength <= 0.0D) return;
        f_19864_ = true;
        double len = Math.sqrt(x * x + z * z);
        // With no horizontal direction this stub returns before touching velocity, while the game
        // still halves horizontal motion and may lift the entity.
        if (len < 1.0E-4) return;
        double vx = x / len * strength, vz = z / len * strength;
        net.minecraft.world.phys.Vec3 v = m_20184_();
        m_20334_(v.f_82479_ / 2.0D - vx, m_20096_() ? Math.min(0.4D, v.f_82480_ / 2.0D + strength) : v.f_82480_, v.f_82481_ / 2.0D - vz);
    }
    public void knockback(double strength, double x, double z) { m_147240_(strength, x, z); }
    /** getAttackAnim: the swing's progress (a swing lasts 6 ticks). */
    public float m_21324_(float partialTick) { return f_20911_ ? Math.min(1.0F, (f_20913_ + partialTick) / 6.0F) : 0.0F; }
    public boolean m_21255_() { return fallFlying; }
    public boolean isFallFlying() { return m_21255_(); }
    public HumanoidArm m_5737_() { return HumanoidArm.RIGHT; }
    public MobType m_6336_() { return MobType.f_21640_; }
    /** hasLineOfSight: same level, within 128 blocks, and no colliding block between the eyes. */
    public boolean m_142582_(Entity e) {
        if (e == null || e.m_9236_() != m_9236_()) return false;
        net.minecraft.world.phys.Vec3 from = new net.minecraft.world.phys.Vec3(m_20185_(), m_20188_(), m_20189_());
        net.minecraft.world.phys.Vec3 to = new net.minecraft.world.phys.Vec3(e.m_20185_(), e.m_20188_(), e.m_20189_());
        if (from.m_82554_(to) > 128.0D) return false;
        return m_9236_().m_45547_(new net.minecraft.world.level.ClipContext(from, to, net.minecraft.world.level.ClipContext.Block.COLLIDER, net.minecraft.world.level.ClipContext.Fluid.NONE, this)).m_6662_() == net.minecraft.world.phys.HitResult.Type.MISS;
    }
    public boolean hasLineOfSight(Entity e) { return m_142582_(e); }
    public Pose m_20089_() { return pose; }
    public Pose getPose() { return m_20089_(); }
    public void m_20124_(Pose pose) { this.pose = pose; }
    public void m_5616_(float rot) { f_20885_ = rot; }
    public void setYHeadRot(float rot) { m_5616_(rot); }
    public void m_5618_(float rot) { f_20883_ = rot; }

    // ---- damage ----
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        pullMojangFields();
        try { return hurtInternal(source, amount); } finally { pushMojangFields(); }
    }
    /**
     * Unlike the game, this stub has no shield blocking, no knockback or sound from the hit, no
     * tag that bypasses the hurt cooldown and no totem check before death.
     */
    private boolean hurtInternal(DamageSource source, float amount) {
        if (!(this instanceof Player) && MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(this, source, amount))) return false;
        if (m_6673_(source)) return false;
        if (m_9236_().f_46443_) return false;
        if (m_21224_()) return false;
        if (source.m_269533_(DamageTypeTags.f_268745_) && m_21023_(MobEffects.f_19607_)) return false;
        boolean fresh;
        if (f_19802_ > 10) {
            if (amount <= f_20898_) return false;
            m_6475_(source, amount - f_20898_);
            f_20898_ = amount;
            fresh = false;
        } else {
            f_20898_ = amount;
            f_19802_ = 20;
            m_6475_(source, amount);
            f_20917_ = 10;
            f_20916_ = f_20917_;
            fresh = true;
        }
        Entity attacker = source.m_7639_();
        if (attacker instanceof LivingEntity la) {
            m_6703_(la);
            if (attacker instanceof Player p) m_6598_(p);
            la.m_21335_(this);
        }
        if (fresh) f_19864_ = true;
        if (m_21224_()) m_6667_(source);
        return true;
    }

    protected void m_6475_(DamageSource source, float amount) {
        if (m_6673_(source)) return;
        LivingHurtEvent hurt = new LivingHurtEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(hurt)) return;
        amount = hurt.getAmount();
        if (amount <= 0) return;
        amount = m_21161_(source, amount);
        amount = m_6515_(source, amount);
        float after = Math.max(amount - m_6103_(), 0.0F);
        m_7911_(m_6103_() - (amount - after));
        LivingDamageEvent dmg = new LivingDamageEvent(this, source, after);
        if (MinecraftForge.EVENT_BUS.post(dmg)) return;
        after = dmg.getAmount();
        if (after != 0.0F) m_21153_(m_21223_() - after);
    }

    protected float m_21161_(DamageSource source, float amount) { return getDamageAfterArmorAbsorb(source, amount); }
    /** The game's getDamageAfterArmorAbsorb (the mod's mixin names it): CombatRules.getDamageAfterAbsorb. */
    protected float getDamageAfterArmorAbsorb(DamageSource source, float amount) {
        // Worn armor loses no durability here, unlike the game, which damages the armor before
        // this reduction.
        if (source.m_269533_(DamageTypeTags.f_268490_)) return amount;
        float armor = m_21230_(), toughness = (float) m_21133_(Attributes.f_22285_);
        float f = 2.0F + toughness / 4.0F;
        float f1 = Math.max(armor - amount / f, armor * 0.2F);
        f1 = Math.min(f1, 20.0F);
        return amount * (1.0F - f1 / 25.0F);
    }
    /**
     * Only resistance is applied here; the game skips this step for damage tagged to bypass
     * effects or resistance and then also applies enchantment protection.
     */
    protected float m_6515_(DamageSource source, float amount) {
        MobEffectInstance res = m_21124_(MobEffects.f_19606_);
        if (res != null) {
            int i = (res.m_19564_() + 1) * 5;
            amount = Math.max(amount * (25 - i) / 25.0F, 0.0F);
        }
        return amount;
    }

    public void m_6667_(DamageSource source) {
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) return;
        if (m_213877_() || f_20890_) return;
        f_20890_ = true;
        if (!m_9236_().f_46443_) {
            List<net.minecraft.world.entity.item.ItemEntity> drops = new ArrayList<>();
            dropCustomDeathLoot(source, drops);
            // Looting is always 0 here, and no equipment or experience drops are added as they are
            // in the game.
            if (!MinecraftForge.EVENT_BUS.post(new LivingDropsEvent(this, source, drops, 0, f_20889_ > 0)))
                for (net.minecraft.world.entity.item.ItemEntity e : drops) m_9236_().m_7967_(e);
        }
        m_20124_(Pose.DYING);
    }
    /** The drops of a death besides loot tables (none are loaded): the Forge drops event gets them. */
    protected void dropCustomDeathLoot(DamageSource source, List<net.minecraft.world.entity.item.ItemEntity> drops) { }
    public void die(DamageSource source) { m_6667_(source); }
    protected void m_6153_() {
        ++f_20919_;
        if (f_20919_ >= 20 && !m_213877_() && !m_9236_().f_46443_) m_142687_(RemovalReason.KILLED);
    }
    @Override public void m_6074_() { m_6469_(m_269291_().m_287172_(), Float.MAX_VALUE); }

    // ---- ticking and saving ----
    @Override
    public void m_6075_() {
        super.m_6075_();
        f_20884_ = f_20883_; f_20886_ = f_20885_;
        if (f_20916_ > 0) f_20916_--;
        if (f_20911_ && ++f_20913_ >= 6) { f_20913_ = 0; f_20911_ = false; }
        if (!m_9236_().f_46443_ && m_6084_()) updateUsingItem();
        if (m_21224_()) m_6153_();
        m_21217_();
        if (f_20889_ > 0) f_20889_--; else f_20888_ = null;
        pushMojangFields();
    }
    @Override protected void pullMojangFields() {
        super.pullMojangFields();
        if (deathTime != syncedDeathTime) f_20919_ = deathTime;
        if (yBodyRot != syncedBodyRot) f_20883_ = yBodyRot;
        if (yHeadRot != syncedHeadRot) f_20885_ = yHeadRot;
        if (xxa != syncedXxa) f_20900_ = xxa;
        if (zza != syncedZza) f_20902_ = zza;
    }
    @Override protected void pushMojangFields() {
        super.pushMojangFields();
        syncedDeathTime = deathTime = f_20919_;
        syncedBodyRot = yBodyRot = f_20883_;
        syncedHeadRot = yHeadRot = f_20885_;
        syncedXxa = xxa = f_20900_;
        syncedZza = zza = f_20902_;
    }
    /** Values of the Mojang-named mirrors (deathTime, yBodyRot, yHeadRot, xxa, zza) at the last sync. */
    private int syncedDeathTime;
    private float syncedBodyRot, syncedHeadRot, syncedXxa, syncedZza;
    @Override public void m_8119_() {
        if (MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(this))) return;
        super.m_8119_();
        m_8107_();
    }
    /**
     * This is empty here, so ticks run no movement or AI; the game's aiStep moves the entity.
     */
    public void m_8107_() { }
    @Override
    public void m_7380_(CompoundTag tag) {
        // This stub saves only these four entries; the game also writes attributes, hurt time and
        // more.
        tag.m_128350_("Health", m_21223_());
        tag.m_128350_("AbsorptionAmount", m_6103_());
        tag.m_128376_("DeathTime", (short) f_20919_);
        if (!activeEffects.isEmpty()) {
            net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
            for (MobEffectInstance inst : activeEffects.values()) list.add(inst.m_19555_(new CompoundTag()));
            tag.m_128365_("ActiveEffects", list);
        }
    }
    @Override
    public void m_7378_(CompoundTag tag) {
        // Health is assigned without the clamp to max health that the game's load applies through
        // setHealth.
        if (tag.m_128441_("Health")) health = tag.m_128457_("Health");
        m_7911_(tag.m_128457_("AbsorptionAmount"));
        f_20919_ = tag.m_128448_("DeathTime");
        if (tag.m_128425_("ActiveEffects", 9)) {
            net.minecraft.nbt.ListTag list = tag.m_128437_("ActiveEffects", 10);
            for (int i = 0; i < list.size(); i++) {
                MobEffectInstance inst = MobEffectInstance.m_19560_(list.m_128728_(i));
                if (inst != null) activeEffects.put(inst.m_19544_(), inst);
            }
        }
    }
}
