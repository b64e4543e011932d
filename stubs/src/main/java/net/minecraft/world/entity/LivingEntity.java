// Stand-in for Minecraft's LivingEntity (host, not rebuilt): health and attributes (mob-attributes.tsv defaults), effects, hurt/death/drops/fall/knockback/jump/tick events, hands and equipment, item use, swing.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;

public abstract class LivingEntity extends Entity {
    // mob-attributes.tsv: id -> {max_health, movement_speed, attack_damage, armor, armor_toughness,
    // knockback_resistance, follow_range, flying_speed, attack_knockback} (NaN: the mob lacks it), plus eye height
    private static final double N = Double.NaN;
    private static final Map<String, double[]> MOB_ATTRIBUTES = new HashMap<>();
    private static final Map<String, Float> MOB_EYE_HEIGHT = new HashMap<>();
    private static final Attribute[] COLUMNS = {Attributes.f_22276_, Attributes.f_22279_, Attributes.f_22281_, Attributes.f_22284_,
            Attributes.f_22285_, Attributes.f_22278_, Attributes.f_22277_, Attributes.f_22280_, Attributes.f_22282_};

    static {
        mob("minecraft:glow_squid", 0.4F, 10.0, 0.7, N, 0.0, 0.0, 0.0, 16.0, N, 0.0);
        mob("minecraft:goat", 1.105F, 10.0, 0.2, 2.0, 0.0, 0.0, 0.0, 16.0, N, 0.0);
        mob("minecraft:axolotl", 0.2751F, 14.0, 1.0, 2.0, 0.0, 0.0, 0.0, 16.0, N, 0.0);
        mob("minecraft:fox", 0.4F, 10.0, 0.3, 2.0, 0.0, 0.0, 0.0, 32.0, N, 0.0);
        mob("minecraft:ghast", 2.6F, 10.0, 0.7, N, 0.0, 0.0, 0.0, 100.0, N, 0.0);
        mob("minecraft:giant", 10.440001F, 100.0, 0.5, 50.0, 0.0, 0.0, 0.0, 16.0, N, 0.0);
        mob("minecraft:guardian", 0.425F, 30.0, 0.5, 6.0, 0.0, 0.0, 0.0, 16.0, N, 0.0);
        mob("minecraft:hoglin", 1.19F, 40.0, 0.3, 6.0, 0.0, 0.0, 0.6, 16.0, N, 1.0);
        mob("minecraft:horse", 1.52F, 53.0, 0.225, N, 0.0, 0.0, 0.0, 16.0, N, 0.0);
        mob("minecraft:husk", 1.74F, 20.0, 0.23, 3.0, 2.0, 0.0, 0.0, 35.0, N, 0.0);
        mob("minecraft:illusioner", 1.6575F, 32.0, 0.5, 2.0, 0.0, 0.0, 0.0, 18.0, N, 0.0);
        mob("minecraft:iron_golem", 2.295F, 100.0, 0.25, 15.0, 0.0, 0.0, 1.0, 16.0, N, 0.0);
        mob("minecraft:llama", 1.7765F, 53.0, 0.175, N, 0.0, 0.0, 0.0, 40.0, N, 0.0);
        mob("minecraft:magma_cube", 1.275F, 20.0, 0.2, 2.0, 0.0, 0.0, 0.0, 16.0, N, 0.0);
        mob("minecraft:spider", 0.65F, 16.0, 0.3, 2.0, 0.0, 0.0, 0.0, 16.0, N, 0.0);
        mob("minecraft:squid", 0.4F, 10.0, 0.7, N, 0.0, 0.0, 0.0, 16.0, N, 0.0);
        mob("minecraft:stray", 1.74F, 20.0, 0.25, 2.0, 0.0, 0.0, 0.0, 16.0, N, 0.0);
        mob("minecraft:strider", 1.445F, 20.0, 0.175, N, 0.0, 0.0, 0.0, 16.0, N, 0.0);
        mob("minecraft:trader_llama", 1.7765F, 53.0, 0.175, N, 0.0, 0.0, 0.0, 40.0, N, 0.0);
        mob("minecraft:tropical_fish", 0.26F, 3.0, 0.7, N, 0.0, 0.0, 0.0, 16.0, N, 0.0);
        mob("minecraft:turtle", 0.34F, 30.0, 0.25, N, 0.0, 0.0, 0.0, 16.0, N, 0.0);
        mob("minecraft:vex", 0.51875F, 14.0, 0.7, 4.0, 0.0, 0.0, 0.0, 16.0, N, 0.0);
        mob("minecraft:villager", 1.62F, 20.0, 0.5, N, 0.0, 0.0, 0.0, 48.0, N, 0.0);
        mob("minecraft:vindicator", 1.6575F, 24.0, 0.35, 5.0, 0.0, 0.0, 0.0, 12.0, N, 0.0);
        mob("minecraft:wandering_trader", 1.62F, 20.0, 0.7, N, 0.0, 0.0, 0.0, 16.0, N, 0.0);
        mob("minecraft:witch", 1.62F, 26.0, 0.25, 2.0, 0.0, 0.0, 0.0, 16.0, N, 0.0);
        mob("minecraft:wither", 2.975F, 300.0, 0.6, 2.0, 4.0, 0.0, 0.0, 40.0, 0.6, 0.0);
        mob("minecraft:wither_skeleton", 2.1F, 20.0, 0.25, 2.0, 0.0, 0.0, 0.0, 16.0, N, 0.0);
        mob("minecraft:wolf", 0.68F, 8.0, 0.3, 2.0, 0.0, 0.0, 0.0, 16.0, N, 0.0);
        mob("minecraft:zoglin", 1.19F, 40.0, 0.3, 6.0, 0.0, 0.0, 0.6, 16.0, N, 1.0);
        mob("minecraft:zombie", 1.74F, 20.0, 0.23, 3.0, 2.0, 0.0, 0.0, 35.0, N, 0.0);
        mob("minecraft:zombie_horse", 1.52F, 15.0, 0.2, N, 0.0, 0.0, 0.0, 16.0, N, 0.0);
        mob("minecraft:mule", 1.52F, 53.0, 0.175, N, 0.0, 0.0, 0.0, 16.0, N, 0.0);
        mob("minecraft:mooshroom", 1.3F, 10.0, 0.2, N, 0.0, 0.0, 0.0, 16.0, N, 0.0);
        mob("minecraft:ocelot", 0.595F, 10.0, 0.3, 3.0, 0.0, 0.0, 0.0, 16.0, N, 0.0);
        mob("minecraft:panda", 1.0625F, 20.0, 0.15, 6.0, 0.0, 0.0, 0.0, 16.0, N, 0.0);
        mob("minecraft:parrot", 0.54F, 6.0, 0.2, N, 0.0, 0.0, 0.0, 16.0, 0.4, 0.0);
        mob("minecraft:phantom", 0.175F, 20.0, 0.7, 2.0, 0.0, 0.0, 0.0, 16.0, N, 0.0);
        mob("minecraft:pig", 0.765F, 10.0, 0.25, N, 0.0, 0.0, 0.0, 16.0, N, 0.0);
        mob("minecraft:piglin", 1.79F, 16.0, 0.35, 5.0, 0.0, 0.0, 0.0, 16.0, N, 0.0);
        mob("minecraft:piglin_brute", 1.79F, 50.0, 0.35, 7.0, 0.0, 0.0, 0.0, 16.0, N, 0.0);
        mob("minecraft:pillager", 1.6575F, 24.0, 0.35, 5.0, 0.0, 0.0, 0.0, 32.0, N, 0.0);
        mob("minecraft:polar_bear", 1.19F, 30.0, 0.25, 6.0, 0.0, 0.0, 0.0, 20.0, N, 0.0);
        mob("minecraft:pufferfish", 0.455F, 3.0, 0.7, N, 0.0, 0.0, 0.0, 16.0, N, 0.0);
        mob("minecraft:rabbit", 0.425F, 3.0, 0.3, N, 0.0, 0.0, 0.0, 16.0, N, 0.0);
        mob("minecraft:ravager", 1.87F, 100.0, 0.3, 12.0, 0.0, 0.0, 0.75, 32.0, N, 1.5);
        mob("minecraft:salmon", 0.26F, 3.0, 0.7, N, 0.0, 0.0, 0.0, 16.0, N, 0.0);
        mob("minecraft:sheep", 1.235F, 8.0, 0.23, N, 0.0, 0.0, 0.0, 16.0, N, 0.0);
        mob("minecraft:shulker", 0.5F, 30.0, 0.7, N, 0.0, 0.0, 0.0, 16.0, N, 0.0);
        mob("minecraft:silverfish", 0.13F, 8.0, 0.25, 1.0, 0.0, 0.0, 0.0, 16.0, N, 0.0);
        mob("minecraft:skeleton", 1.74F, 20.0, 0.25, 2.0, 0.0, 0.0, 0.0, 16.0, N, 0.0);
        mob("minecraft:skeleton_horse", 1.52F, 15.0, 0.2, N, 0.0, 0.0, 0.0, 16.0, N, 0.0);
        mob("minecraft:slime", 1.275F, 20.0, 0.7, 2.0, 0.0, 0.0, 0.0, 16.0, N, 0.0);
        mob("minecraft:snow_golem", 1.7F, 4.0, 0.2, N, 0.0, 0.0, 0.0, 16.0, N, 0.0);
        mob("minecraft:armor_stand", 1.7775F, 20.0, 0.7, N, 0.0, 0.0, 0.0, N, N, N);
        mob("minecraft:zombie_villager", 1.74F, 20.0, 0.23, 3.0, 2.0, 0.0, 0.0, 35.0, N, 0.0);
        mob("minecraft:zombified_piglin", 1.79F, 20.0, 0.23, 5.0, 2.0, 0.0, 0.0, 35.0, N, 0.0);
        mob("minecraft:player", 1.62F, 20.0, 0.1, 1.0, 0.0, 0.0, 0.0, N, N, N);
        mob("minecraft:bat", 0.45F, 6.0, 0.7, N, 0.0, 0.0, 0.0, 16.0, N, 0.0);
        mob("minecraft:bee", 0.3F, 10.0, 0.3, 2.0, 0.0, 0.0, 0.0, 48.0, 0.6, 0.0);
        mob("minecraft:blaze", 1.53F, 20.0, 0.23, 6.0, 0.0, 0.0, 0.0, 48.0, N, 0.0);
        mob("minecraft:cat", 0.35F, 10.0, 0.3, 3.0, 0.0, 0.0, 0.0, 16.0, N, 0.0);
        mob("minecraft:cave_spider", 0.45F, 12.0, 0.3, 2.0, 0.0, 0.0, 0.0, 16.0, N, 0.0);
        mob("minecraft:chicken", 0.644F, 4.0, 0.25, N, 0.0, 0.0, 0.0, 16.0, N, 0.0);
        mob("minecraft:cod", 0.195F, 3.0, 0.7, N, 0.0, 0.0, 0.0, 16.0, N, 0.0);
        mob("minecraft:cow", 1.3F, 10.0, 0.2, N, 0.0, 0.0, 0.0, 16.0, N, 0.0);
        mob("minecraft:creeper", 1.445F, 20.0, 0.25, 2.0, 0.0, 0.0, 0.0, 16.0, N, 0.0);
        mob("minecraft:dolphin", 0.3F, 10.0, 1.2, 3.0, 0.0, 0.0, 0.0, 16.0, N, 0.0);
        mob("minecraft:donkey", 1.425F, 53.0, 0.175, N, 0.0, 0.0, 0.0, 16.0, N, 0.0);
        mob("minecraft:drowned", 1.74F, 20.0, 0.23, 3.0, 2.0, 0.0, 0.0, 35.0, N, 0.0);
        mob("minecraft:elder_guardian", 0.99875F, 80.0, 0.3, 8.0, 0.0, 0.0, 0.0, 16.0, N, 0.0);
        mob("minecraft:ender_dragon", 6.8F, 200.0, 0.7, N, 0.0, 0.0, 0.0, 16.0, N, 0.0);
        mob("minecraft:enderman", 2.55F, 40.0, 0.3, 7.0, 0.0, 0.0, 0.0, 64.0, N, 0.0);
        mob("minecraft:endermite", 0.13F, 8.0, 0.25, 2.0, 0.0, 0.0, 0.0, 16.0, N, 0.0);
        mob("minecraft:evoker", 1.6575F, 24.0, 0.5, 2.0, 0.0, 0.0, 0.0, 12.0, N, 0.0);
        mob("minecraft:frog", 0.425F, 10.0, 1.0, 10.0, 0.0, 0.0, 0.0, 16.0, N, 0.0);
        mob("minecraft:tadpole", 0.195F, 6.0, 1.0, N, 0.0, 0.0, 0.0, 16.0, N, 0.0);
        mob("minecraft:allay", 0.36F, 20.0, 0.1, 2.0, 0.0, 0.0, 0.0, 48.0, 0.1, 0.0);
        mob("minecraft:warden", 2.465F, 500.0, 0.3, 30.0, 0.0, 0.0, 1.0, 16.0, N, 1.5);
        mob("minecraft:camel", 2.275F, 32.0, 0.09, N, 0.0, 0.0, 0.0, 16.0, N, 0.0);
        mob("minecraft:sniffer", 1.05F, 14.0, 0.1, N, 0.0, 0.0, 0.0, 16.0, N, 0.0);
    }

    private static void mob(String id, float eye, double... values) {
        MOB_ATTRIBUTES.put(id, values);
        MOB_EYE_HEIGHT.put(id, eye);
    }

    private final AttributeMap attributes;
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    protected final EnumMap<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    protected boolean f_20890_; // dead
    protected int f_20888_; // lastHurtByPlayerTime
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private LivingEntity lastHurtMob;
    protected float f_20898_; // lastHurt
    public float f_20883_, f_20884_; // yBodyRot, yBodyRotO
    public float f_20885_, f_20886_; // yHeadRot, yHeadRotO
    public boolean f_20911_; // swinging
    public InteractionHand f_20912_; // swingingArm
    public int f_20913_; // swingTime
    public int f_20916_, f_20917_; // hurtTime, hurtDuration
    public int f_20919_; // deathTime
    public float f_20920_, f_20921_; // attackAnim, oAttackAnim
    public float f_20900_, f_20901_, f_20902_; // xxa, yya, zza
    protected boolean f_20899_; // jumping
    public final WalkAnimationState f_267362_ = new WalkAnimationState(); // walkAnimation
    protected ItemStack f_20935_ = ItemStack.f_41583_; // useItem
    protected int f_20936_; // useItemRemaining
    protected int f_20924_; // livingEntityFlags (1 using item, 2 off hand)
    private float speed;
    private Optional<BlockPos> sleepingPos = Optional.empty();

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap();
        String id = String.valueOf(EntityType.m_20613_(type));
        double[] values = MOB_ATTRIBUTES.get(id);
        for (int i = 0; i < COLUMNS.length; i++) {
            double v = values == null ? (i < 6 ? COLUMNS[i].m_22082_() : N) : values[i];
            if (values == null && this instanceof Mob && (COLUMNS[i] == Attributes.f_22277_ || COLUMNS[i] == Attributes.f_22282_)) v = COLUMNS[i].m_22082_();
            if (values == null && COLUMNS[i] == Attributes.f_22281_) v = N;
            if (!Double.isNaN(v)) attributes.put(COLUMNS[i], v);
        }
        try {
            attributes.put(ForgeMod.SWIM_SPEED.get(), ForgeMod.SWIM_SPEED.get().m_22082_());
            attributes.put(ForgeMod.STEP_HEIGHT_ADDITION.get(), ForgeMod.STEP_HEIGHT_ADDITION.get().m_22082_());
        } catch (RuntimeException notRegistered) {
        }
        this.health = m_21233_();
        for (EquipmentSlot slot : EquipmentSlot.values()) equipment.put(slot, ItemStack.f_41583_);
        this.f_20883_ = this.f_20885_ = m_146908_();
    }

    // --- attributes and health ---
    public AttributeMap m_21204_() { return attributes; } // getAttributes
    public AttributeInstance m_21051_(Attribute attribute) { return attributes.m_22146_(attribute); } // getAttribute
    public double m_21133_(Attribute attribute) { return attributes.m_22181_(attribute); } // getAttributeValue
    public double m_21172_(Attribute attribute) { return attributes.m_22185_(attribute); } // getAttributeBaseValue
    public float m_21223_() { return health; } // getHealth
    public void m_21153_(float value) { health = Math.max(0.0F, Math.min(value, m_21233_())); } // setHealth
    public float m_21233_() { return (float) m_21133_(Attributes.f_22276_); } // getMaxHealth
    public void m_5634_(float amount) { if (m_21223_() > 0) m_21153_(m_21223_() + amount); } // heal
    public boolean m_21224_() { return m_21223_() <= 0.0F; } // isDeadOrDying
    @Override public boolean m_6084_() { return !m_213877_() && m_21223_() > 0.0F; } // isAlive
    public float m_6113_() { return speed; } // getSpeed
    public void m_7910_(float speed) { this.speed = speed; } // setSpeed
    public float m_6134_() { return 1.0F; } // getScale
    public boolean m_6162_() { return false; } // isBaby
    public boolean m_6040_() { return false; } // canBreatheUnderwater
    public boolean m_6147_() { return false; } // onClimbable
    public boolean m_21255_() { return false; } // isFallFlying
    public boolean m_5803_() { return sleepingPos.isPresent(); } // isSleeping
    public Optional<BlockPos> m_21257_() { return sleepingPos; } // getSleepingPos
    public void m_21250_(BlockPos pos) { sleepingPos = Optional.of(pos); } // setSleepingPos
    public void m_21258_() { sleepingPos = Optional.empty(); } // clearSleepingPos
    public void m_5802_(BlockPos pos) { m_21250_(pos); m_20124_(Pose.SLEEPING); } // startSleeping
    public void m_5796_() { m_21258_(); m_20124_(Pose.STANDING); } // stopSleeping
    public boolean m_142582_(Entity other) { return other.m_9236_() == m_9236_(); } // hasLineOfSight: no block occlusion in the stand-in
    public boolean m_6779_(LivingEntity target) { return !(target instanceof net.minecraft.world.entity.player.Player p && (p.m_7500_() || p.m_5833_())); } // canAttack
    public LivingEntity m_21188_() { return lastHurtByMob; } // getLastHurtByMob
    public void m_6703_(LivingEntity mob) { lastHurtByMob = mob; lastHurtByMobTimestamp = f_19797_; } // setLastHurtByMob
    public int m_21213_() { return lastHurtByMobTimestamp; } // getLastHurtByMobTimestamp
    public LivingEntity m_21214_() { return lastHurtMob; } // getLastHurtMob
    public void m_21335_(Entity target) { if (target instanceof LivingEntity l) lastHurtMob = l; } // setLastHurtMob

    @Override
    public EntityDimensions m_6972_(Pose pose) { return super.m_6972_(pose).m_20388_(m_6134_()); } // getDimensions, scaled

    @Override
    protected float m_6380_(Pose pose, EntityDimensions dims) { return m_6431_(pose, dims); } // getEyeHeight(pose, dims)

    protected float m_6431_(Pose pose, EntityDimensions dims) { // getStandingEyeHeight: the tsv eye height, scaled with the size
        Float eye = MOB_EYE_HEIGHT.get(String.valueOf(EntityType.m_20613_(m_6095_())));
        float typeHeight = m_6095_().m_20680_().f_20378_;
        return eye == null || typeHeight <= 0 ? dims.f_20378_ * 0.85F : eye * dims.f_20378_ / typeHeight;
    }

    @Override public float m_6080_() { return f_20885_; } // getYHeadRot
    @Override public void m_5616_(float rot) { f_20885_ = rot; } // setYHeadRot
    public void m_5618_(float rot) { f_20883_ = rot; } // setYBodyRot

    // --- effects ---
    public Collection<MobEffectInstance> m_21220_() { return activeEffects.values(); } // getActiveEffects
    public Map<MobEffect, MobEffectInstance> m_21221_() { return activeEffects; } // getActiveEffectsMap
    public boolean m_21023_(MobEffect effect) { return activeEffects.containsKey(effect); } // hasEffect
    public MobEffectInstance m_21124_(MobEffect effect) { return activeEffects.get(effect); } // getEffect
    public boolean m_7292_(MobEffectInstance effect) { return m_147207_(effect, null); } // addEffect

    public boolean m_7301_(MobEffectInstance effect) { // canBeAffected: Forge's MobEffectEvent.Applicable decides first
        MobEffectEvent.Applicable event = new MobEffectEvent.Applicable(this, effect);
        MinecraftForge.EVENT_BUS.post(event);
        return event.getResult() != Event.Result.DENY;
    }

    public boolean m_147207_(MobEffectInstance effect, Entity source) { // addEffect
        if (!m_7301_(effect)) return false;
        MobEffectInstance old = activeEffects.get(effect.m_19544_());
        if (old == null) activeEffects.put(effect.m_19544_(), effect);
        else if (!old.m_19558_(effect)) return false;
        effectsChanged();
        return true;
    }

    public boolean m_21195_(MobEffect effect) { // removeEffect
        boolean had = activeEffects.remove(effect) != null;
        if (had) effectsChanged();
        return had;
    }

    public boolean m_21219_() { // removeAllEffects
        boolean had = !activeEffects.isEmpty();
        activeEffects.clear();
        if (had) effectsChanged();
        return had;
    }

    private void effectsChanged() { m_6842_(m_21023_(MobEffects.f_19609_)); }

    protected void m_21217_() { // tickEffects: durations count down, finished ones go
        boolean changed = false;
        for (var it = activeEffects.values().iterator(); it.hasNext(); ) {
            MobEffectInstance inst = it.next();
            if (!inst.m_19552_(this, () -> {})) { it.remove(); changed = true; }
        }
        if (changed) effectsChanged();
    }

    // --- damage and death ---
    @Override
    public boolean m_6469_(DamageSource source, float amount) { // hurt
        if (m_6673_(source) || m_9236_().f_46443_ || m_21224_()) return false;
        if (MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(this, source, amount))) return false;
        boolean fresh = true;
        if (f_19802_ > 10.0F) {
            if (amount <= f_20898_) return false;
            m_6475_(source, amount - f_20898_);
            f_20898_ = amount;
            fresh = false;
        } else {
            f_20898_ = amount;
            f_19802_ = 20;
            m_6475_(source, amount);
            f_20916_ = f_20917_ = 10;
        }
        Entity attacker = source.m_7639_();
        if (attacker instanceof LivingEntity living) m_6703_(living);
        if (attacker instanceof net.minecraft.world.entity.player.Player) f_20888_ = 100;
        if (attacker != null && fresh) {
            double dx = attacker.m_20185_() - m_20185_(), dz = attacker.m_20189_() - m_20189_();
            if (dx * dx + dz * dz > 1.0E-4) m_147240_(0.4F, dx, dz);
        }
        if (m_21224_()) m_6667_(source);
        return true;
    }

    protected void m_6475_(DamageSource source, float amount) { // actuallyHurt: Forge's LivingHurtEvent may change the amount
        LivingHurtEvent event = new LivingHurtEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(event)) return;
        amount = event.getAmount();
        if (amount <= 0) return;
        m_21153_(m_21223_() - amount);
    }

    public void m_6667_(DamageSource source) { // die
        if (m_213877_() || f_20890_) return;
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) {
            if (m_21223_() <= 0) m_21153_(Float.MIN_NORMAL);
            return;
        }
        f_20890_ = true;
        Entity killer = source.m_7639_();
        if (killer instanceof LivingEntity k) k.m_21335_(this);
        if (!m_9236_().f_46443_) m_6668_(source);
        m_20124_(Pose.DYING);
    }

    protected void m_6668_(DamageSource source) { // dropAllDeathLoot: the drops pass through Forge's LivingDropsEvent
        List<ItemEntity> drops = new ArrayList<>();
        for (ItemStack stack : deathDrops()) drops.add(new ItemEntity(m_9236_(), m_20185_(), m_20186_(), m_20189_(), stack));
        LivingDropsEvent event = new LivingDropsEvent(this, source, drops, 0, f_20888_ > 0);
        if (!MinecraftForge.EVENT_BUS.post(event)) for (ItemEntity item : event.getDrops()) m_9236_().m_7967_(item);
    }

    protected List<ItemStack> deathDrops() { return new ArrayList<>(); } // host: items a death drops (a mob's equipment)

    @Override
    public void m_6074_() { m_6469_(m_269291_().m_287172_(), Float.MAX_VALUE); } // kill

    protected void m_6153_() { // tickDeath
        if (++f_20919_ >= 20 && !m_213877_()) m_142687_(RemovalReason.KILLED);
    }

    @Override
    public boolean m_142535_(float distance, float multiplier, DamageSource source) { // causeFallDamage through Forge's LivingFallEvent
        LivingFallEvent event = new LivingFallEvent(this, distance, multiplier);
        if (MinecraftForge.EVENT_BUS.post(event)) return false;
        MobEffectInstance jump = m_21124_(MobEffects.f_19603_);
        float safe = 3.0F + (jump == null ? 0.0F : jump.m_19564_() + 1);
        int damage = (int) Math.ceil((event.getDistance() - safe) * event.getDamageMultiplier());
        if (damage <= 0) return false;
        m_6469_(source, damage);
        return true;
    }

    public void m_147240_(double strength, double x, double z) { // knockback through Forge's LivingKnockBackEvent
        LivingKnockBackEvent event = new LivingKnockBackEvent(this, (float) strength, x, z);
        if (MinecraftForge.EVENT_BUS.post(event)) return;
        AttributeInstance resist = m_21051_(Attributes.f_22278_);
        strength = event.getStrength() * (1.0 - (resist == null ? 0.0 : resist.m_22135_()));
        if (strength <= 0) return;
        double len = Math.sqrt(event.getRatioX() * event.getRatioX() + event.getRatioZ() * event.getRatioZ());
        if (len < 1.0E-7) return;
        Vec3 m = m_20184_();
        m_20334_(m.f_82479_ / 2 - event.getRatioX() / len * strength, m_20096_() ? Math.min(0.4, m.f_82480_ / 2 + strength) : m.f_82480_,
                m.f_82481_ / 2 - event.getRatioZ() / len * strength);
        f_19864_ = true;
    }

    public void m_6135_() { // jumpFromGround: Forge's LivingJumpEvent follows the jump
        Vec3 m = m_20184_();
        m_20334_(m.f_82479_, 0.42, m.f_82481_);
        m_6853_(false);
        MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingJumpEvent(this));
    }

    public void m_6862_(boolean jumping) { f_20899_ = jumping; } // setJumping

    // --- ticking ---
    @Override
    public void m_8119_() { // tick: Forge's LivingTickEvent may cancel the living tick
        if (MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(this))) return;
        super.m_8119_();
        f_20884_ = f_20883_;
        f_20886_ = f_20885_;
        f_20921_ = f_20920_;
        if (!m_9236_().f_46443_) m_21217_();
        if (f_20916_ > 0) f_20916_--;
        if (m_21224_()) { m_6153_(); return; }
        m_8107_();
        if (m_6117_() && f_20936_ > 0 && --f_20936_ == 0) m_5810_();
        m_21203_();
        double dx = m_20185_() - f_19854_, dz = m_20189_() - f_19856_;
        f_267362_.m_267566_((float) Math.min(1.0, Math.sqrt(dx * dx + dz * dz) * 4.0), 0.4F);
    }

    public void m_8107_() { // aiStep: jump, gravity, then move by the motion
        if (f_20899_ && m_20096_()) m_6135_();
        m_7023_(new Vec3(f_20900_, f_20901_, f_20902_));
    }

    public void m_7023_(Vec3 input) { // travel: the stand-in has no steering; motion falls unless on the ground or without gravity
        Vec3 m = m_20184_();
        double dy = m.f_82480_;
        if (!m_20068_() && !m_20096_() && !flying()) dy -= 0.08;
        else if (m_20096_() && dy < 0) dy = 0;
        m_20334_(m.f_82479_, dy, m.f_82481_);
        if (m.f_82479_ != 0 || dy != 0 || m.f_82481_ != 0) m_6478_(MoverType.SELF, m_20184_());
        Vec3 after = m_20184_();
        m_20334_(after.f_82479_ * 0.91, flying() ? after.f_82480_ * 0.6 : after.f_82480_ * 0.98, after.f_82481_ * 0.91);
    }

    protected boolean flying() { return false; }

    // --- hands, equipment, using items, swing ---
    public ItemStack m_6844_(EquipmentSlot slot) { return equipment.get(slot); } // getItemBySlot
    public void m_8061_(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack == null ? ItemStack.f_41583_ : stack); } // setItemSlot
    public Iterable<ItemStack> m_6168_() { return List.of(m_6844_(EquipmentSlot.FEET), m_6844_(EquipmentSlot.LEGS), m_6844_(EquipmentSlot.CHEST), m_6844_(EquipmentSlot.HEAD)); } // getArmorSlots
    public ItemStack m_21205_() { return m_6844_(EquipmentSlot.MAINHAND); } // getMainHandItem
    public ItemStack m_21206_() { return m_6844_(EquipmentSlot.OFFHAND); } // getOffhandItem
    public ItemStack m_21120_(InteractionHand hand) { return m_6844_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND); } // getItemInHand
    public void m_21008_(InteractionHand hand, ItemStack stack) { m_8061_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack); } // setItemInHand
    public HumanoidArm m_5737_() { return HumanoidArm.RIGHT; } // getMainArm

    public boolean m_6117_() { return (f_20924_ & 1) != 0; } // isUsingItem
    public ItemStack m_21211_() { return f_20935_; } // getUseItem
    public int m_21212_() { return f_20936_; } // getUseItemRemainingTicks
    public InteractionHand m_7655_() { return (f_20924_ & 2) != 0 ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND; } // getUsedItemHand

    protected void m_21155_(int flag, boolean on) { f_20924_ = on ? f_20924_ | flag : f_20924_ & ~flag; } // setLivingEntityFlag

    public void m_6672_(InteractionHand hand) { // startUsingItem
        ItemStack stack = m_21120_(hand);
        if (stack.m_41619_() || m_6117_()) return;
        f_20935_ = stack;
        f_20936_ = 0; // items carry no use duration here: used until stopped (or a set remaining count runs out)
        m_21155_(1, true);
        m_21155_(2, hand == InteractionHand.OFF_HAND);
    }

    public void m_5810_() { f_20935_ = ItemStack.f_41583_; f_20936_ = 0; m_21155_(1, false); } // stopUsingItem
    public void m_21253_() { m_5810_(); } // releaseUsingItem

    public void m_21011_(InteractionHand hand, boolean broadcast) { m_6674_(hand); } // swing(hand, updateSelf)

    public void m_6674_(InteractionHand hand) { // swing
        if (!f_20911_ || f_20913_ >= 3 || f_20913_ < 0) {
            f_20913_ = -1;
            f_20911_ = true;
            f_20912_ = hand;
        }
    }

    protected void m_21203_() { // updateSwingTime
        if (f_20911_) {
            if (++f_20913_ >= 6) { f_20913_ = 0; f_20911_ = false; }
        } else f_20913_ = 0;
        f_20920_ = f_20913_ / 6.0F;
    }

    public SoundEvent m_7975_(DamageSource source) { return null; } // getHurtSound
    public SoundEvent m_5592_() { return null; } // getDeathSound
    public float m_6121_() { return 1.0F; } // getSoundVolume
    public float m_6100_() { return 1.0F; } // getVoicePitch

    // --- NBT: health, attributes, effects ---
    @Override
    protected void m_7380_(CompoundTag tag) { // addAdditionalSaveData
        tag.m_128350_("Health", health);
        tag.m_128405_("HurtTime", f_20916_);
        tag.m_128405_("DeathTime", f_20919_);
        tag.m_128365_("Attributes", attributes.m_22180_());
        if (!activeEffects.isEmpty()) {
            net.minecraft.nbt.ListTag effects = new net.minecraft.nbt.ListTag();
            for (MobEffectInstance e : activeEffects.values()) effects.add(e.m_19555_(new CompoundTag()));
            tag.m_128365_("ActiveEffects", effects);
        }
    }

    @Override
    protected void m_7378_(CompoundTag tag) { // readAdditionalSaveData
        if (tag.m_128425_("Attributes", 9)) attributes.m_22168_(tag.m_128437_("Attributes", 10));
        if (tag.m_128441_("ActiveEffects")) {
            net.minecraft.nbt.ListTag effects = tag.m_128437_("ActiveEffects", 10);
            for (int i = 0; i < effects.size(); i++) {
                MobEffectInstance e = MobEffectInstance.m_19560_(effects.m_128728_(i));
                if (e != null) activeEffects.put(e.m_19544_(), e);
            }
            effectsChanged();
        }
        if (tag.m_128425_("Health", 99)) m_21153_(tag.m_128457_("Health"));
    }

    public record Fallsounds(SoundEvent small, SoundEvent big) {}
}
