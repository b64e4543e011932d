// Stand-in for Minecraft's Entity (host, not rebuilt): id, UUID, type, level, position, rotation, motion, box and eye height from the type's size (Forge Size event), pose, tags, persistent data, NBT with ForgeCaps, removal, riding.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.CapabilityProvider;
import net.minecraftforge.event.entity.EntityEvent;

public abstract class Entity extends CapabilityProvider<Entity> {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    private final EntityType<?> type;
    private Level level;
    private static final java.util.Random SEEDS = new java.util.Random();
    public final RandomSource f_19796_ = RandomSource.m_216335_(SEEDS.nextLong()); // random
    protected final SynchedEntityData f_19804_; // entityData
    private Vec3 position = Vec3.f_82478_;
    private BlockPos blockPosition = BlockPos.f_121853_;
    public double f_19854_, f_19855_, f_19856_; // xo, yo, zo
    public double f_19790_, f_19791_, f_19792_; // xOld, yOld, zOld
    private float yRot, xRot;
    public float f_19859_, f_19860_; // yRotO, xRotO
    private Vec3 deltaMovement = Vec3.f_82478_;
    private boolean onGround;
    public boolean f_19862_; // verticalCollision
    public boolean f_19864_; // hurtMarked
    public boolean f_19794_; // noPhysics
    public boolean f_19811_; // noCulling
    public float f_19789_; // fallDistance
    public float f_19867_, f_19787_; // walkDistO, walkDist
    public float f_146794_; // flyDist
    public int f_19797_; // tickCount
    public int f_19802_; // invulnerableTime
    private AABB bb;
    private EntityDimensions dimensions;
    private float eyeHeight;
    private Pose pose = Pose.STANDING;
    private final Set<String> tags = new HashSet<>();
    private CompoundTag persistentData;
    private RemovalReason removalReason;
    private int remainingFireTicks;
    private boolean sharedOnFire;
    private int airSupply = 300;
    private boolean invisible, silent, noGravity, invulnerable, shiftKeyDown, sprinting, swimming;
    private Component customName;
    private boolean customNameVisible;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();

    public Entity(EntityType<?> type, Level level) {
        super(Entity.class);
        this.type = type;
        this.level = level;
        this.dimensions = type.m_20680_();
        this.f_19804_ = new SynchedEntityData(this);
        this.m_8097_();
        this.m_6034_(0, 0, 0);
        this.eyeHeight = this.m_6380_(Pose.STANDING, this.dimensions);
        this.gatherCapabilities();
    }

    // --- identity ---
    public int m_19879_() { return id; } // getId
    public void m_20234_(int id) { this.id = id; } // setId
    public UUID m_20148_() { return uuid; } // getUUID
    public void m_20084_(UUID uuid) { this.uuid = uuid; } // setUUID
    public String m_20149_() { return uuid.toString(); } // getStringUUID
    public EntityType<?> m_6095_() { return type; } // getType
    public Level m_9236_() { return level; } // level()
    public void setLevel(Level level) { this.level = level; } // host: moves the entity to another level
    public MinecraftServer m_20194_() { return level == null ? null : level.m_7654_(); } // getServer
    public RandomSource m_217043_() { return f_19796_; } // getRandom
    public DamageSources m_269291_() { return level.m_269111_(); } // damageSources
    public SynchedEntityData m_20088_() { return f_19804_; } // getEntityData
    protected void m_8097_() {} // defineSynchedData
    public void m_7350_(EntityDataAccessor<?> key) {} // onSyncedDataUpdated

    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    // --- position and rotation ---
    public double m_20185_() { return position.f_82479_; } // getX
    public double m_20186_() { return position.f_82480_; } // getY
    public double m_20189_() { return position.f_82481_; } // getZ
    public Vec3 m_20182_() { return position; } // position
    public BlockPos m_20183_() { return blockPosition; } // blockPosition
    public double m_20188_() { return position.f_82480_ + eyeHeight; } // getEyeY
    public Vec3 m_146892_() { return new Vec3(m_20185_(), m_20188_(), m_20189_()); } // getEyePosition
    public Vec3 m_20299_(float partial) { // getEyePosition(partialTicks)
        double x = f_19854_ + (m_20185_() - f_19854_) * partial;
        double y = f_19855_ + (m_20186_() - f_19855_) * partial + eyeHeight;
        double z = f_19856_ + (m_20189_() - f_19856_) * partial;
        return new Vec3(x, y, z);
    }

    public void m_6034_(double x, double y, double z) { // setPos
        position = new Vec3(x, y, z);
        blockPosition = new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
        bb = dimensions.m_20384_(x, y, z);
    }

    public void m_146884_(Vec3 pos) { m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_); } // setPos(Vec3)

    public void m_7678_(double x, double y, double z, float yRot, float xRot) { // moveTo
        m_6034_(x, y, z);
        f_19854_ = f_19790_ = x; f_19855_ = f_19791_ = y; f_19856_ = f_19792_ = z;
        m_146922_(yRot); m_146926_(xRot);
        f_19859_ = yRot; f_19860_ = xRot;
    }

    public void m_6027_(double x, double y, double z) { m_6021_(x, y, z); } // dismountTo
    public void m_146867_() { // setOldPosAndRot
        f_19854_ = f_19790_ = m_20185_(); f_19855_ = f_19791_ = m_20186_(); f_19856_ = f_19792_ = m_20189_();
        f_19859_ = yRot; f_19860_ = xRot;
    }
    public double m_20227_(double scale) { return m_20186_() + m_20206_() * scale; } // getY(scale)
    public void m_6021_(double x, double y, double z) { m_7678_(x, y, z, yRot, xRot); } // teleportTo
    public void m_20359_(Entity other) { m_7678_(other.m_20185_(), other.m_20186_(), other.m_20189_(), other.m_146908_(), other.m_146909_()); } // copyPosition

    public float m_146908_() { return yRot; } // getYRot
    public float m_146909_() { return xRot; } // getXRot
    public void m_146922_(float yRot) { this.yRot = yRot; } // setYRot
    public void m_146926_(float xRot) { this.xRot = xRot; } // setXRot
    public float m_6080_() { return 0.0F; } // getYHeadRot
    public void m_5616_(float rot) {} // setYHeadRot

    public Vec3 m_20154_() { // getLookAngle
        float pitch = xRot * ((float) Math.PI / 180F), yaw = -yRot * ((float) Math.PI / 180F);
        double c = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * c, -Math.sin(pitch), Math.cos(yaw) * c);
    }

    public Vec3 m_20252_(float partial) { return m_20154_(); } // getViewVector (rotation is not interpolated here)
    public boolean m_7307_(Entity other) { return false; } // isAlliedTo: no scoreboard teams in the stand-in

    public double m_20275_(double x, double y, double z) { // distanceToSqr
        double dx = m_20185_() - x, dy = m_20186_() - y, dz = m_20189_() - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double m_20280_(Entity e) { return m_20275_(e.m_20185_(), e.m_20186_(), e.m_20189_()); } // distanceToSqr
    public float m_20270_(Entity e) { return (float) Math.sqrt(m_20280_(e)); } // distanceTo

    // --- motion ---
    public Vec3 m_20184_() { return deltaMovement; } // getDeltaMovement
    public void m_20256_(Vec3 v) { deltaMovement = v; } // setDeltaMovement
    public void m_20334_(double x, double y, double z) { deltaMovement = new Vec3(x, y, z); } // setDeltaMovement
    public void m_5997_(double x, double y, double z) { m_20334_(deltaMovement.f_82479_ + x, deltaMovement.f_82480_ + y, deltaMovement.f_82481_ + z); } // push
    public boolean m_20096_() { return onGround; } // onGround
    public void m_6853_(boolean onGround) { this.onGround = onGround; } // setOnGround

    // move: translate by the motion; a fall stops on the first non-air block and ends through causeFallDamage.
    public void m_6478_(MoverType mover, Vec3 by) {
        double nx = m_20185_() + by.f_82479_, ny = m_20186_() + by.f_82480_, nz = m_20189_() + by.f_82481_;
        boolean landed = false;
        if (!f_19794_ && by.f_82480_ < 0 && level != null) {
            BlockPos below = new BlockPos((int) Math.floor(nx), (int) Math.floor(ny), (int) Math.floor(nz));
            if (!level.m_8055_(below).m_60795_()) { ny = below.m_123342_() + 1; landed = true; }
        }
        f_19862_ = landed;
        m_6034_(nx, ny, nz);
        if (f_19794_) return;
        if (by.f_82480_ < 0 && !landed) f_19789_ -= (float) by.f_82480_;
        if (by.f_82480_ != 0) m_6853_(landed);
        if (landed) {
            if (f_19789_ > 0) m_142535_(f_19789_, 1.0F, m_269291_().m_268989_());
            f_19789_ = 0;
            deltaMovement = new Vec3(deltaMovement.f_82479_, 0, deltaMovement.f_82481_);
        }
        f_19787_ += (float) Math.sqrt(by.f_82479_ * by.f_82479_ + by.f_82481_ * by.f_82481_) * 0.6F;
    }

    public boolean m_142535_(float distance, float multiplier, DamageSource source) { return false; } // causeFallDamage
    public void m_183634_() { f_19789_ = 0; } // resetFallDistance

    // --- box, size, eye height, pose ---
    public AABB m_20191_() { return bb; } // getBoundingBox
    public void m_20011_(AABB bb) { this.bb = bb; } // setBoundingBox
    public float m_20205_() { return dimensions.f_20377_; } // getBbWidth
    public float m_20206_() { return dimensions.f_20378_; } // getBbHeight
    public float m_20192_() { return eyeHeight; } // getEyeHeight
    public final float m_20236_(Pose pose) { return m_6380_(pose, m_6972_(pose)); } // getEyeHeight(pose)
    public EntityDimensions m_6972_(Pose pose) { return type.m_20680_(); } // getDimensions
    protected float m_6380_(Pose pose, EntityDimensions dims) { return dims.f_20378_ * 0.85F; } // getEyeHeight(pose, dims)
    public final float getEyeHeightAccess(Pose pose, EntityDimensions dims) { return m_6380_(pose, dims); }

    // refreshDimensions: new size and eye height pass through Forge's EntityEvent.Size
    public void m_6210_() {
        EntityDimensions old = dimensions;
        float oldEye = eyeHeight;
        EntityDimensions fresh = m_6972_(pose);
        EntityEvent.Size event = new EntityEvent.Size(this, pose, old, fresh, oldEye, m_6380_(pose, fresh));
        MinecraftForge.EVENT_BUS.post(event);
        dimensions = event.getNewSize();
        eyeHeight = event.getNewEyeHeight();
        bb = dimensions.m_20384_(m_20185_(), m_20186_(), m_20189_());
    }

    public Pose m_20089_() { return pose; } // getPose
    public void m_20124_(Pose pose) { // setPose: a new pose refreshes the size, as the synced pose does in the game
        if (pose == this.pose) return;
        this.pose = pose;
        m_6210_();
    }
    public boolean m_6144_() { return shiftKeyDown; } // isShiftKeyDown
    public void m_20260_(boolean down) { shiftKeyDown = down; } // setShiftKeyDown
    public boolean m_20142_() { return sprinting; } // isSprinting
    public void m_6858_(boolean sprinting) { this.sprinting = sprinting; } // setSprinting
    public boolean m_6069_() { return swimming; } // isSwimming
    public void m_20282_(boolean swimming) { this.swimming = swimming; } // setSwimming

    // --- fluids: read from the level's block at the entity's feet/eyes ---
    public boolean m_20069_() { return level != null && level.m_6425_(blockPosition).m_205070_(FluidTags.f_13131_); } // isInWater
    public boolean m_20077_() { return level != null && level.m_6425_(blockPosition).m_205070_(FluidTags.f_13132_); } // isInLava
    public boolean m_5842_() { // isUnderWater
        return level != null && level.m_6425_(new BlockPos(blockPosition.m_123341_(), (int) Math.floor(m_20188_()), blockPosition.m_123343_())).m_205070_(FluidTags.f_13131_);
    }

    public boolean m_20070_() { return m_20069_() || level != null && level.m_46758_(blockPosition); } // isInWaterOrRain
    public boolean m_20072_() { return m_20069_(); } // isInWaterOrBubble (no bubble columns)

    // --- flags ---
    public int m_20094_() { return remainingFireTicks; } // getRemainingFireTicks
    public void m_7311_(int ticks) { remainingFireTicks = ticks; } // setRemainingFireTicks
    public void m_20254_(int seconds) { if (!m_5825_()) remainingFireTicks = Math.max(remainingFireTicks, seconds * 20); } // setSecondsOnFire
    public boolean m_6060_() { return !m_5825_() && (remainingFireTicks > 0 || sharedOnFire); } // isOnFire
    public void m_146868_(boolean onFire) { sharedOnFire = onFire; } // setSharedFlagOnFire
    public boolean m_5825_() { return type.m_20672_(); } // fireImmune
    public boolean m_20145_() { return invisible; } // isInvisible
    public void m_6842_(boolean invisible) { this.invisible = invisible; } // setInvisible
    public boolean m_20067_() { return silent; } // isSilent
    public void m_20225_(boolean silent) { this.silent = silent; } // setSilent
    public boolean m_20068_() { return noGravity; } // isNoGravity
    public void m_20242_(boolean noGravity) { this.noGravity = noGravity; } // setNoGravity
    public boolean m_20147_() { return invulnerable; } // isInvulnerable
    public void m_20331_(boolean invulnerable) { this.invulnerable = invulnerable; } // setInvulnerable
    public boolean m_5833_() { return false; } // isSpectator
    public int m_20146_() { return airSupply; } // getAirSupply
    public void m_20301_(int air) { airSupply = air; } // setAirSupply
    public int m_6062_() { return 300; } // getMaxAirSupply
    public boolean m_6087_() { return false; } // isPickable
    public boolean m_5829_() { return false; } // canBeCollidedWith
    public boolean m_6094_() { return false; } // isPushable
    public boolean m_6072_() { return true; } // canChangeDimensions
    public boolean m_142391_() { return true; } // shouldBeSaved

    // --- names ---
    public Component m_7755_() { return customName != null ? customName : Component.m_237115_(type.m_20675_()); } // getName
    public Component m_5446_() { return m_7755_(); } // getDisplayName
    public boolean m_8077_() { return customName != null; } // hasCustomName
    public Component m_7770_() { return customName; } // getCustomName
    public void m_6593_(Component name) { customName = name; } // setCustomName
    public void m_20340_(boolean visible) { customNameVisible = visible; } // setCustomNameVisible
    public boolean m_20151_() { return customNameVisible; } // isCustomNameVisible

    // --- tags ---
    public Set<String> m_19880_() { return tags; } // getTags
    public boolean m_20049_(String tag) { return tags.size() < 1024 && tags.add(tag); } // addTag
    public boolean m_20137_(String tag) { return tags.remove(tag); } // removeTag

    // --- sound (through the level) ---
    public void m_5496_(SoundEvent sound, float volume, float pitch) { // playSound
        if (!silent && level != null) level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), sound, m_5720_(), volume, pitch);
    }

    public net.minecraft.sounds.SoundSource m_5720_() { return net.minecraft.sounds.SoundSource.NEUTRAL; } // getSoundSource

    // pick: a ray from the eyes along the look over the level's blocks
    public HitResult m_19907_(double range, float partial, boolean fluids) {
        Vec3 from = m_20299_(partial);
        Vec3 to = from.m_82549_(m_20154_().m_82490_(range));
        return level.m_45547_(new ClipContext(from, to, ClipContext.Block.OUTLINE, fluids ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, this));
    }

    // --- life ---
    public void m_8119_() { m_6075_(); } // tick

    public void m_6075_() { // baseTick
        f_19854_ = f_19790_ = m_20185_(); f_19855_ = f_19791_ = m_20186_(); f_19856_ = f_19792_ = m_20189_();
        f_19859_ = yRot; f_19860_ = xRot;
        f_19867_ = f_19787_;
        if (remainingFireTicks > 0) {
            if (m_5825_()) remainingFireTicks = Math.max(0, remainingFireTicks - 4);
            else {
                if (remainingFireTicks % 20 == 0 && level != null && !level.f_46443_) m_6469_(m_269291_().m_269549_(), 1.0F);
                remainingFireTicks--;
            }
        }
        if (f_19802_ > 0) f_19802_--;
        f_19797_++;
    }

    public boolean m_6469_(DamageSource source, float amount) { // hurt
        if (m_6673_(source)) return false;
        f_19864_ = true;
        return false;
    }

    public boolean m_6673_(DamageSource source) { // isInvulnerableTo
        return m_213877_() || invulnerable && !source.m_269533_(net.minecraft.tags.DamageTypeTags.f_268738_);
    }

    public void m_146870_() { m_142687_(RemovalReason.DISCARDED); } // discard
    public void m_6074_() { m_142687_(RemovalReason.KILLED); } // kill

    public void m_142687_(RemovalReason reason) { // remove
        if (removalReason == null) removalReason = reason;
        m_8127_();
        for (Entity p : new ArrayList<>(passengers)) p.m_8127_();
        invalidateCaps();
    }

    public boolean m_213877_() { return removalReason != null; } // isRemoved
    public RemovalReason m_146911_() { return removalReason; } // getRemovalReason
    public boolean m_6084_() { return !m_213877_(); } // isAlive

    // --- riding ---
    public boolean m_20329_(Entity vehicle) { return m_7998_(vehicle, false); } // startRiding

    public boolean m_7998_(Entity vehicle, boolean force) { // startRiding
        if (vehicle == this || vehicle == this.vehicle) return false;
        for (Entity v = vehicle.vehicle; v != null; v = v.vehicle) if (v == this) return false;
        m_8127_();
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        return true;
    }

    public void m_8127_() { // stopRiding
        if (vehicle != null) { vehicle.passengers.remove(this); vehicle = null; }
    }

    public Entity m_20202_() { return vehicle; } // getVehicle
    public List<Entity> m_20197_() { return passengers; } // getPassengers
    public boolean m_20159_() { return vehicle != null; } // isPassenger
    public boolean m_20160_() { return !passengers.isEmpty(); } // isVehicle
    public boolean m_20363_(Entity e) { return passengers.contains(e); } // hasPassenger
    public Entity m_146895_() { return passengers.isEmpty() ? null : passengers.get(0); } // getFirstPassenger
    public LivingEntity m_6688_() { return null; } // getControllingPassenger
    public net.minecraft.world.InteractionResult m_6096_(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) { return net.minecraft.world.InteractionResult.PASS; } // interact

    // --- NBT ---
    public CompoundTag m_20240_(CompoundTag tag) { // saveWithoutId
        tag.m_128365_("Pos", doubles(m_20185_(), m_20186_(), m_20189_()));
        tag.m_128365_("Motion", doubles(deltaMovement.f_82479_, deltaMovement.f_82480_, deltaMovement.f_82481_));
        ListTag rot = new ListTag();
        rot.add(FloatTag.valueOf(yRot));
        rot.add(FloatTag.valueOf(xRot));
        tag.m_128365_("Rotation", rot);
        tag.m_128350_("FallDistance", f_19789_);
        tag.m_128405_("Fire", remainingFireTicks);
        tag.m_128405_("Air", airSupply);
        tag.m_128379_("OnGround", onGround);
        tag.m_128379_("Invulnerable", invulnerable);
        tag.m_128362_("UUID", uuid);
        if (customName != null) tag.m_128359_("CustomName", customName.getString());
        if (customNameVisible) tag.m_128379_("CustomNameVisible", true);
        if (silent) tag.m_128379_("Silent", true);
        if (noGravity) tag.m_128379_("NoGravity", true);
        if (!tags.isEmpty()) {
            ListTag list = new ListTag();
            for (String t : tags) list.add(StringTag.m_129297_(t));
            tag.m_128365_("Tags", list);
        }
        if (persistentData != null) tag.m_128365_("ForgeData", persistentData.m_6426_());
        CompoundTag caps = serializeCaps();
        if (caps != null) tag.m_128365_("ForgeCaps", caps);
        m_7380_(tag);
        return tag;
    }

    public void m_20258_(CompoundTag tag) { // load (keys that are absent keep their value)
        if (tag.m_128441_("Pos")) {
            ListTag pos = tag.m_128437_("Pos", 6);
            m_6034_(pos.m_128772_(0), pos.m_128772_(1), pos.m_128772_(2));
            f_19854_ = f_19790_ = m_20185_(); f_19855_ = f_19791_ = m_20186_(); f_19856_ = f_19792_ = m_20189_();
        }
        if (tag.m_128441_("Motion")) {
            ListTag m = tag.m_128437_("Motion", 6);
            m_20334_(m.m_128772_(0), m.m_128772_(1), m.m_128772_(2));
        }
        if (tag.m_128441_("Rotation")) {
            ListTag r = tag.m_128437_("Rotation", 5);
            m_146922_(((NumericTag) r.get(0)).asFloat()); m_146926_(((NumericTag) r.get(1)).asFloat());
            f_19859_ = yRot; f_19860_ = xRot;
        }
        if (tag.m_128441_("FallDistance")) f_19789_ = tag.m_128457_("FallDistance");
        if (tag.m_128441_("Fire")) remainingFireTicks = tag.m_128451_("Fire");
        if (tag.m_128441_("Air")) airSupply = tag.m_128451_("Air");
        if (tag.m_128441_("OnGround")) onGround = tag.m_128471_("OnGround");
        if (tag.m_128441_("Invulnerable")) invulnerable = tag.m_128471_("Invulnerable");
        if (tag.m_128403_("UUID")) uuid = tag.m_128342_("UUID");
        if (tag.m_128441_("CustomName")) customName = Component.m_237113_(tag.m_128461_("CustomName"));
        if (tag.m_128441_("CustomNameVisible")) customNameVisible = tag.m_128471_("CustomNameVisible");
        if (tag.m_128441_("Silent")) silent = tag.m_128471_("Silent");
        if (tag.m_128441_("NoGravity")) noGravity = tag.m_128471_("NoGravity");
        if (tag.m_128441_("Tags")) {
            tags.clear();
            ListTag list = tag.m_128437_("Tags", 8);
            for (int i = 0; i < list.size(); i++) tags.add(list.m_128778_(i));
        }
        if (tag.m_128441_("ForgeData")) persistentData = tag.m_128469_("ForgeData");
        if (tag.m_128441_("ForgeCaps")) deserializeCaps(tag.m_128469_("ForgeCaps"));
        m_7378_(tag);
    }

    protected void m_7378_(CompoundTag tag) {} // readAdditionalSaveData
    protected void m_7380_(CompoundTag tag) {} // addAdditionalSaveData
    public Packet<ClientGamePacketListener> m_5654_() { return null; } // getAddEntityPacket

    private static ListTag doubles(double... values) {
        ListTag list = new ListTag();
        for (double v : values) list.add(DoubleTag.valueOf(v));
        return list;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + m_7755_().getString() + "'/" + id + ", " + String.format("%.2f, %.2f, %.2f", m_20185_(), m_20186_(), m_20189_()) + "]";
    }

    public enum RemovalReason { KILLED, DISCARDED, UNLOADED_TO_CHUNK, UNLOADED_WITH_PLAYER, CHANGED_DIMENSION }
}
