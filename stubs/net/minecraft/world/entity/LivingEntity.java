// Stand-in for Minecraft's LivingEntity: health, hurt/death with NeoForge events, effects, attributes, equipment, and
// moving by its motion.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;

import org.jetbrains.annotations.Nullable;

public abstract class LivingEntity extends Entity {
    /** Ticks a fresh hit protects against weaker hits. */
    private static final int INVULNERABLE_TICKS = 20;
    /** Ticks the hurt flash lasts. */
    private static final int HURT_TICKS = 10;
    /** Ticks between death and removal. */
    private static final int DEATH_TICKS = 20;

    public final WalkAnimationState walkAnimation = new WalkAnimationState();
    public int hurtTime;
    public int hurtDuration;
    public int deathTime;
    public float yBodyRot;
    public float yBodyRotO;
    /** The amount of the last accepted hit; a hit inside the invulnerability window must exceed it. */
    public float lastHurt;

    private final AttributeMap attributes;
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    protected boolean dead;
    @Nullable
    private DamageSource lastDamageSource;
    private long lastDamageStamp;
    @Nullable
    private LivingEntity lastHurtByMob;
    @Nullable
    private Player lastHurtByPlayer;
    @Nullable
    private Entity lastHurtMob;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap(DefaultAttributes.getSupplier(type));
        this.health = getMaxHealth();
    }

    /** The attributes every living entity has. */
    public static AttributeSupplier.Builder createLivingAttributes() {
        // Only max health and movement speed; Minecraft's list also holds armor, knockback
        // resistance, gravity, scale and others.
        return AttributeSupplier.builder()
                .add(Attributes.MAX_HEALTH)
                .add(Attributes.MOVEMENT_SPEED);
    }

    // ---- health ----

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0.0F, Math.min(getMaxHealth(), health));
    }

    public float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    public boolean isDeadOrDying() {
        return getHealth() <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && getHealth() > 0.0F;
    }

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    // ---- damage ----

    /**
     * Server-side hit: posts LivingIncomingDamageEvent (cancel = no damage, the amount may change),
     * honours the invulnerability window, takes the health, records the source and the attacker,
     * tells the clients of a fresh hit, plays the hurt sound, and dies when the health reaches 0.
     * True when damage was dealt.
     */
    public boolean hurt(DamageSource source, float amount) {
        // Unlike Minecraft there is no isInvulnerableTo check, so fireImmune() does not stop fire
        // damage here, and no shield blocking, knockback or fire-resistance check follows.
        if (level().isClientSide() || isRemoved() || isDeadOrDying()) {
            return false;
        }
        LivingIncomingDamageEvent event = new LivingIncomingDamageEvent(this, source, amount);
        NeoForge.EVENT_BUS.post(event);
        if (event.isCanceled()) {
            return false;
        }
        amount = event.getAmount();
        if (amount <= 0.0F) {
            return false;
        }

        boolean freshHit;
        // No damage type skips the window here, unlike Minecraft's bypasses-cooldown tag.
        if (invulnerableTime > INVULNERABLE_TICKS / 2) {
            // Inside the window only the part above the previous hit counts.
            if (amount <= lastHurt) {
                return false;
            }
            actuallyHurt(source, amount - lastHurt);
            lastHurt = amount;
            freshHit = false;
        } else {
            lastHurt = amount;
            invulnerableTime = INVULNERABLE_TICKS;
            actuallyHurt(source, amount);
            hurtDuration = HURT_TICKS;
            hurtTime = hurtDuration;
            freshHit = true;
        }

        Entity attacker = source.getEntity();
        if (attacker instanceof LivingEntity living && living != this) {
            lastHurtByMob = living;
            if (living instanceof Player player) {
                lastHurtByPlayer = player;
            }
            living.setLastHurtMob(this);
        }
        lastDamageSource = source;
        lastDamageStamp = level().getGameTime();
        if (freshHit && level() instanceof ServerLevel server) {
            server.broadcastDamageEvent(this, source);
        }

        // No totem of undying is checked before dying, unlike Minecraft.
        if (isDeadOrDying()) {
            die(source);
        } else if (freshHit) {
            walkAnimation.setSpeed(1.5F);
            playHurtSound(source);
        }
        return true;
    }

    /** Takes the amount off the health. */
    protected void actuallyHurt(DamageSource source, float amount) {
        // Takes the amount straight off; Minecraft's actuallyHurt first reduces it by armor,
        // enchantments and resistance, drains absorption, and posts NeoForge's LivingDamageEvent.
        setHealth(getHealth() - amount);
    }

    /** Server side: plays the hurt sound for everyone around. */
    protected void playHurtSound(DamageSource source) {
        SoundEvent sound = getHurtSound(source);
        if (sound != null && !isSilent() && level() instanceof ServerLevel server) {
            server.playSound(null, getX(), getY(), getZ(), sound, getSoundSource(), getSoundVolume(), getVoicePitch());
        }
    }

    /** Client side feedback for a hit the server reported: flash, invulnerability and the damage record. */
    public void handleDamageEvent(DamageSource source) {
        // Minecraft's handleDamageEvent also plays the hurt sound on the client; this stub does
        // not.
        walkAnimation.setSpeed(1.5F);
        invulnerableTime = INVULNERABLE_TICKS;
        hurtDuration = HURT_TICKS;
        hurtTime = hurtDuration;
        lastDamageSource = source;
        lastDamageStamp = level().getGameTime();
    }

    /** The hurt sound: the generic one for every stand-in entity. */
    @Nullable
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.GENERIC_HURT;
    }

    protected float getSoundVolume() {
        return 1.0F;
    }

    public float getVoicePitch() {
        return (random.nextFloat() - random.nextFloat()) * 0.2F + 1.0F;
    }

    /** Posts LivingDeathEvent; unless cancelled the entity is dead and is removed after the death ticks. */
    public void die(DamageSource source) {
        if (isRemoved() || dead) {
            return;
        }
        LivingDeathEvent event = new LivingDeathEvent(this, source);
        NeoForge.EVENT_BUS.post(event);
        if (event.isCanceled()) {
            return;
        }
        // No loot, experience or kill award happens here, unlike Minecraft's die.
        dead = true;
        setPose(Pose.DYING);
    }

    /** The entity credited with this one's death: the last attacking player, else the last attacking mob. */
    @Nullable
    public LivingEntity getKillCredit() {
        // Neither reference ever expires in this stub; Minecraft forgets the attacking mob and
        // player about 100 ticks after the hit.
        if (lastHurtByPlayer != null) {
            return lastHurtByPlayer;
        }
        return lastHurtByMob;
    }

    public void setLastHurtMob(Entity entity) {
        this.lastHurtMob = entity;
    }

    // ---- tick ----

    @Override
    public void tick() {
        super.tick();
        walkAnimation.tickOld();
        if (invulnerableTime > 0) {
            invulnerableTime--;
        }
        if (hurtTime > 0) {
            hurtTime--;
        }
        if (isDeadOrDying()) {
            tickDeath();
        }
        tickEffects();
        // The motion moves it where no block is in the way; it stands on the ground when not flying and its feet rest on
        // a block top.
        if (getDeltaMovement().lengthSqr() > 0 && level().noCollision(this, getBoundingBox().move(getDeltaMovement()))) {
            setPos(position().add(getDeltaMovement()));
        }
        setOnGround(!isNoGravity() && getY() == Math.floor(getY())
                && level().getBlockState(BlockPos.containing(getX(), getY() - 1, getZ())).blocksMotion());
        yBodyRotO = yBodyRot;
    }

    protected void tickDeath() {
        deathTime++;
        // Minecraft also broadcasts the death smoke event to clients before removing; this stub
        // only removes.
        if (deathTime >= DEATH_TICKS && !level().isClientSide() && !isRemoved()) {
            remove(RemovalReason.KILLED);
        }
    }

    /**
     * Ticks every effect. On the server an effect that ran out (or whose tick asked to end) posts
     * MobEffectEvent.Expired and is removed unless that event is cancelled.
     */
    protected void tickEffects() {
        for (MobEffectInstance instance : new ArrayList<>(activeEffects.values())) {
            if (activeEffects.get(instance.getEffect()) != instance) {
                continue; // replaced or removed by an earlier effect this tick
            }
            if (!instance.tick(this) && !level().isClientSide()) {
                MobEffectEvent.Expired event = new MobEffectEvent.Expired(this, instance);
                NeoForge.EVENT_BUS.post(event);
                if (!event.isCanceled() && activeEffects.remove(instance.getEffect(), instance)) {
                    onEffectRemoved(instance);
                }
            }
        }
    }

    // ---- effects ----

    public Map<Holder<MobEffect>, MobEffectInstance> getActiveEffectsMap() {
        return activeEffects;
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return activeEffects.containsKey(MobEffectInstance.canonical(effect));
    }

    @Nullable
    public MobEffectInstance getEffect(Holder<MobEffect> effect) {
        return activeEffects.get(MobEffectInstance.canonical(effect));
    }

    /** Whether an effect can be put on this entity when no listener decides; always here. */
    public boolean canBeAffected(MobEffectInstance instance) {
        return true;
    }

    public boolean addEffect(MobEffectInstance instance) {
        return addEffect(instance, null);
    }

    /**
     * Posts MobEffectEvent.Applicable (refusal = false), then MobEffectEvent.Added with the old
     * instance; a new effect is stored, a running one is merged through MobEffectInstance.update.
     * True if the effect was added or changed.
     */
    public boolean addEffect(MobEffectInstance instance, @Nullable Entity source) {
        if (!applicable(instance)) {
            return false;
        }
        Holder<MobEffect> key = instance.getEffect();
        MobEffectInstance old = activeEffects.get(key);
        NeoForge.EVENT_BUS.post(new MobEffectEvent.Added(this, old, instance, source));
        if (old == null) {
            activeEffects.put(key, instance);
            onEffectAdded(instance, source);
            return true;
        }
        if (old.update(instance)) {
            onEffectUpdated(old, true, source);
            return true;
        }
        return false;
    }

    /** Puts the instance in place of any running one (no merging); still subject to Applicable. */
    public void forceAddEffect(MobEffectInstance instance, @Nullable Entity source) {
        if (!applicable(instance)) {
            return;
        }
        MobEffectInstance old = activeEffects.put(instance.getEffect(), instance);
        if (old == null) {
            onEffectAdded(instance, source);
        } else {
            onEffectRemoved(old);
            onEffectAdded(instance, source);
        }
    }

    private boolean applicable(MobEffectInstance instance) {
        MobEffectEvent.Applicable event = new MobEffectEvent.Applicable(this, instance);
        NeoForge.EVENT_BUS.post(event);
        return event.getApplicationResult();
    }

    /** Posts MobEffectEvent.Remove (cancel = the effect stays); true if an effect was removed. */
    public boolean removeEffect(Holder<MobEffect> effect) {
        Holder<MobEffect> key = MobEffectInstance.canonical(effect);
        if (!activeEffects.containsKey(key)) {
            return false;
        }
        MobEffectEvent.Remove event = new MobEffectEvent.Remove(this, key);
        NeoForge.EVENT_BUS.post(event);
        if (event.isCanceled()) {
            return false;
        }
        MobEffectInstance removed = activeEffects.remove(key);
        if (removed == null) {
            return false;
        }
        onEffectRemoved(removed);
        return true;
    }

    protected void onEffectAdded(MobEffectInstance instance, @Nullable Entity source) {
        if (!level().isClientSide()) {
            instance.getEffect().value().addAttributeModifiers(attributes, instance.getAmplifier());
        }
    }

    protected void onEffectUpdated(MobEffectInstance instance, boolean reapply, @Nullable Entity source) {
        if (reapply && !level().isClientSide()) {
            MobEffect effect = instance.getEffect().value();
            effect.removeAttributeModifiers(attributes);
            effect.addAttributeModifiers(attributes, instance.getAmplifier());
        }
    }

    protected void onEffectRemoved(MobEffectInstance instance) {
        if (!level().isClientSide()) {
            instance.getEffect().value().removeAttributeModifiers(attributes);
        }
    }

    // ---- attributes ----

    public AttributeMap getAttributes() {
        return attributes;
    }

    @Nullable
    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.getInstance(attribute);
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        return attributes.getValue(attribute);
    }

    // ---- equipment ----

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    /**
     * Puts the stack in the slot; the old stack's attribute modifiers for the slot go, the new one's come.
     * A new piece of armor in its slot plays its material's equip sound.
     */
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        // Attribute modifiers swap at once here; Minecraft swaps them when its next tick detects
        // the equipment change.
        ItemStack old = equipment.put(slot, stack);
        if (stack.getItem() instanceof ArmorItem armor && armor.getEquipmentSlot() == slot && !isSilent()
                && (old == null || !old.is(armor)) && !level().isClientSide()) {
            level().playSound(null, getX(), getY(), getZ(), armor.getMaterial().value().equipSound(), getSoundSource(), 1.0F, 1.0F);
        }
        if (old != null) {
            for (var entry : old.getItem().getDefaultAttributeModifiers(old).modifiers()) {
                AttributeInstance instance = attributes.getInstance(entry.attribute());
                if (entry.slot() == slot && instance != null) instance.removeModifier(entry.modifier().id());
            }
        }
        for (var entry : stack.getItem().getDefaultAttributeModifiers(stack).modifiers()) {
            AttributeInstance instance = attributes.getInstance(entry.attribute());
            if (entry.slot() == slot && instance != null && !instance.hasModifier(entry.modifier().id())) {
                instance.addTransientModifier(entry.modifier());
            }
        }
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }
}
