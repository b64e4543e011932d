package morph;

import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkHooks;

import org.slf4j.LoggerFactory;

/**
 * An invisible hitbox part that follows its owning morphed entity.
 *
 * <p>The part's size and offset scale with the owner's render size through
 * {@link MorphDragonParts}. Damage dealt to a part is passed on to the owner.
 */
public class MorphPartEntity extends Entity {

    /**
     * These fields are synced data, so the client sees the owner, index and size the server sets.
     */
    private static final EntityDataAccessor<Integer> DATA_OWNER_ID =
            SynchedEntityData.m_135353_(MorphPartEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_PART_INDEX =
            SynchedEntityData.m_135353_(MorphPartEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> DATA_RENDER_SIZE =
            SynchedEntityData.m_135353_(MorphPartEntity.class, EntityDataSerializers.f_135029_);

    /**
     * owner() treats this value as "no owner". A fresh part stays ownerless until setup is called.
     */
    public static final int NO_OWNER = -1;

    public MorphPartEntity(EntityType<? extends MorphPartEntity> type, Level level) {
        super(type, level);
        // Never culled, no block collision, no gravity: the part is positioned every tick.
        this.f_19811_ = true;
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(DATA_OWNER_ID, NO_OWNER);
        this.f_19804_.m_135372_(DATA_PART_INDEX, 0);
        this.f_19804_.m_135372_(DATA_RENDER_SIZE, 0.0f);
    }

    public int getOwnerId() {
        return this.f_19804_.m_135370_(DATA_OWNER_ID);
    }

    public int getPartIndex() {
        return this.f_19804_.m_135370_(DATA_PART_INDEX);
    }

    public float getRenderSize() {
        return this.f_19804_.m_135370_(DATA_RENDER_SIZE);
    }

    /** Bind this part to an owner entity id, a part index and a render size. */
    public void setup(int ownerId, int partIndex, float renderSize) {
        // All three values are written before the size refresh, so the refresh sees the new index
        // and render size together.
        this.f_19804_.m_135381_(DATA_OWNER_ID, ownerId);
        this.f_19804_.m_135381_(DATA_PART_INDEX, partIndex);
        this.f_19804_.m_135381_(DATA_RENDER_SIZE, renderSize);
        // Refresh dimensions so the new render size takes effect.
        this.m_6210_();
    }

    /** Update the render size; no-op when unchanged. */
    public void setRenderSize(float renderSize) {
        // The comparison is an exact float comparison. Any difference, however small, re-syncs and
        // refreshes the size.
        if (this.getRenderSize() != renderSize) {
            this.f_19804_.m_135381_(DATA_RENDER_SIZE, renderSize);
            this.m_6210_();
        }
    }

    /** The owning entity, or {@code null} if unset or not loaded. */
    public Entity owner() {
        int id = this.getOwnerId();
        return id == NO_OWNER ? null : this.m_9236_().m_6815_(id);
    }

    /** True when {@code entity} is the owner of this part. */
    public boolean isOwnedBy(Entity entity) {
        // A null entity is never the owner.
        return entity != null && this.getOwnerId() == entity.m_19879_();
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        Entity owner = this.owner();
        MorphDragonParts.Part part = MorphDragonParts.part(this.getPartIndex());
        double scale = MorphDragonParts.scale(this.getRenderSize());
        // A part whose owner is missing, removed or in another level removes itself. So does a
        // part with an unknown index or non-positive scale. Nothing outside this tick has to clean
        // it up.
        boolean invalid = owner == null || owner.m_213877_()
                || part == null || owner.m_9236_() != this.m_9236_() || scale <= 0.0;
        if (invalid) {
            // Owner gone, in another level, or no valid part/scale: remove this part.
            this.m_146870_();
            return;
        }
        // Prefer the owner's body yaw; fall back to view yaw for non-living owners.
        double yaw = yawOf(owner);
        // The position is recomputed from the owner's current coordinates every tick, so the part
        // never drifts.
        MorphDragonParts.Box box = MorphDragonParts.place(part, scale, yaw,
                owner.m_20185_(), owner.m_20186_(), owner.m_20189_());
        this.m_6034_(box.x(), box.y(), box.z());
        // When enabled, this logs once per part per tick on each side.
        if (morphDebug()) {
            LoggerFactory.getLogger("morphosof/parts").info(
                    "[MorphPart] {} sahip={} kutu=({},{},{}) yaw={} rs={}",
                    this.m_9236_().f_46443_ ? "istemci" : "sunucu", this.getOwnerId(),
                    fmt(box.x()), fmt(box.y()), fmt(box.z()),
                    fmt(yawOf(owner)), fmt(this.getRenderSize()));
        }
    }

    private static double yawOf(Entity owner) {
        return owner instanceof LivingEntity living
                ? living.f_20883_ : owner.m_146908_();
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        MorphDragonParts.Part part = MorphDragonParts.part(this.getPartIndex());
        double scale = MorphDragonParts.scale(this.getRenderSize());
        // Without a valid part or scale, the part keeps the default dimensions of its type.
        if (part == null || scale <= 0.0) return super.m_6972_(pose);
        // Each axis is clamped to at least 0.05. For example, a scaleX of 0.5 at a scale of 0.05
        // gives 0.025, which becomes 0.05.
        return EntityDimensions.m_20395_(
                (float) Math.max(0.05, part.scaleX() * scale),
                (float) Math.max(0.05, part.scaleY() * scale));
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        // A change to the owner id alone leaves the size unchanged, so only these two keys trigger
        // a recalculation.
        if (DATA_PART_INDEX.equals(key) || DATA_RENDER_SIZE.equals(key)) {
            this.m_6210_(); // size changed -> recalculate the bounding box
        }
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Pass hits on to the owner, except those caused or dealt by the owner itself.
        Entity owner = this.owner();
        // Ownerless or removed parts absorb the hit and pass nothing on.
        if (owner == null || this.m_213877_()) return false;
        if (source == null) return false;
        // This stops the owner from damaging itself through its own part.
        if (source.m_7639_() == owner || source.m_7640_() == owner) return false;
        // The part itself takes no damage; the result is whatever the owner reports.
        return owner.m_6469_(source, amount);
    }

    /**
     * On the client the part is not pickable for the player who owns it, so it does not
     * get in the way of that player's own aim; everywhere else it stays pickable.
     */
    @Override
    public boolean m_6087_() {
        // Both checks are required, so MorphPartPickGuard and its client classes are only touched
        // on a physical client.
        if (this.m_9236_().f_46443_ && FMLEnvironment.dist == Dist.CLIENT) {
            try {
                if (!MorphPartPickGuard.ownedByLocalPlayer(this.getOwnerId())) return true;
                return false;
            } catch (Throwable t) {
                // Any failure in the client lookup falls back to pickable.
                return true;
            }
        }
        return true;
    }

    @Override
    public boolean m_5829_() {
        return false;
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public boolean m_6072_() {
        return false;
    }

    @Override
    public boolean m_142391_() {
        return false;
    }

    /**
     * No fields are read or written. A part rebuilt from saved data keeps NO_OWNER and removes
     * itself on its first tick.
     */
    @Override
    protected void m_7378_(CompoundTag tag) {
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        // The Forge spawning packet is used because this is a modded entity type.
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    /** Opt-in verbose per-part log via {@code -Dmorphosof.partDebug=true}. */
    private static boolean morphDebug() {
        // The system property is read on every call, so it can be toggled at runtime. A
        // SecurityException counts as false.
        try { return Boolean.getBoolean("morphosof.partDebug"); } catch (Throwable t) { return false; }
    }

    private static String fmt(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }
}
