// Stand-in for Minecraft's Level (host, not rebuilt): entities by id and UUID with box queries, blocks in a map (air, stone below y = 64), fluids, time, weather, rules, sounds/particles recorded, explosions, block raycast.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_( // OVERWORLD
            ResourceKey.m_135788_(new ResourceLocation("minecraft", "dimension")), new ResourceLocation("minecraft", "overworld"));
    public static final int FLOOR_Y = 64; // host: stone below this height
    private static final int MIN_Y = -64, MAX_Y = 320;

    public final boolean f_46443_; // isClientSide
    public final RandomSource f_46441_ = RandomSource.m_216327_(); // random
    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType = new DimensionType(false);
    private Holder<Biome> biome = new Holder.Reference<>(ResourceKey.m_135785_(
            ResourceKey.m_135788_(new ResourceLocation("minecraft", "worldgen/biome")), new ResourceLocation("minecraft", "plains")), new Biome());
    private final GameRules gameRules = new GameRules();
    private final DamageSources damageSources;
    private final Map<Integer, Entity> entitiesById = new LinkedHashMap<>();
    private final Map<UUID, Entity> entitiesByUuid = new HashMap<>();
    private final List<Player> players = new ArrayList<>();
    private final Map<Long, BlockState> blocks = new HashMap<>();
    private final Map<Long, BlockEntity> blockEntities = new HashMap<>();
    private long gameTime, dayTime;
    private boolean raining, thundering;
    private final Difficulty difficulty = Difficulty.NORMAL;
    private BlockPos spawn = new BlockPos(0, FLOOR_Y, 0);
    // what the level played (newest last, capped): sounds, particles, level and game events
    public final List<Object> recentSounds = new ArrayList<>();
    public final List<Object> recentParticles = new ArrayList<>();
    public final List<Object> recentEvents = new ArrayList<>();

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.f_46443_ = isClientSide;
        this.damageSources = new DamageSources(RegistryAccess.BUILTIN);
    }

    public boolean m_5776_() { return f_46443_; } // isClientSide
    public MinecraftServer m_7654_() { return null; } // getServer
    public ResourceKey<Level> m_46472_() { return dimension; } // dimension
    public DimensionType m_6042_() { return dimensionType; } // dimensionType
    public Holder<Biome> m_204166_(BlockPos pos) { return biome; } // getBiome
    public void setBiome(Holder<Biome> biome) { this.biome = biome; } // host
    public GameRules m_46469_() { return gameRules; } // getGameRules
    public RegistryAccess m_9598_() { return RegistryAccess.BUILTIN; } // registryAccess
    public DamageSources m_269111_() { return damageSources; } // damageSources
    public DifficultyInstance m_6436_(BlockPos pos) { return new DifficultyInstance(difficulty); } // getCurrentDifficultyAt

    // --- time and weather ---
    public long m_46467_() { return gameTime; } // getGameTime
    public long m_46468_() { return dayTime; } // getDayTime
    public void setDayTime(long time) { dayTime = time; } // host
    public boolean m_46461_() { return dayTime % 24000L < 12000L; } // isDay: the first half of the day cycle
    public boolean m_46471_() { return raining; } // isRaining
    public boolean m_46470_() { return thundering; } // isThundering
    public void setWeather(boolean raining, boolean thundering) { this.raining = raining; this.thundering = raining && thundering; } // host
    public boolean m_46758_(BlockPos pos) { return raining && m_45527_(pos); } // isRainingAt

    // advances the clocks by one tick (called from the tick loop)
    protected void advanceTime() { gameTime++; dayTime++; }

    // --- entities ---
    // addFreshEntity: EntityJoinLevelEvent may cancel it
    public boolean m_7967_(Entity entity) {
        if (entity == null || entity.m_213877_()) return false;
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this))) return false;
        addEntity(entity);
        return true;
    }

    // host: put an entity in the level's lists without the join event (client copies, moved players)
    public void addEntity(Entity entity) {
        Entity old = entitiesByUuid.get(entity.m_20148_());
        if (old != null && old != entity) removeEntity(old);
        entitiesById.put(entity.m_19879_(), entity);
        entitiesByUuid.put(entity.m_20148_(), entity);
        if (entity instanceof Player p && !players.contains(p)) players.add(p);
        if (entity.m_9236_() != this) entity.setLevel(this);
    }

    // host: take an entity out of the level's lists
    public void removeEntity(Entity entity) {
        entitiesById.remove(entity.m_19879_(), entity);
        entitiesByUuid.remove(entity.m_20148_(), entity);
        if (entity instanceof Player p) players.remove(p);
    }

    // host: drop the entities that were removed (after a tick)
    protected void sweepRemoved() {
        for (Entity e : new ArrayList<>(entitiesById.values())) if (e.m_213877_()) removeEntity(e);
    }

    public Entity m_6815_(int id) { return present(entitiesById.get(id)); } // getEntity(int)
    public Entity getEntityByUuid(UUID uuid) { return present(entitiesByUuid.get(uuid)); } // host
    private static Entity present(Entity e) { return e == null || e.m_213877_() ? null : e; }
    public List<Entity> allEntities() { return new ArrayList<>(entitiesById.values()); } // host: a snapshot
    public List<? extends Player> m_6907_() { return players; } // players

    public Player m_46003_(UUID uuid) { // getPlayerByUUID
        for (Player p : players) if (p.m_20148_().equals(uuid)) return p;
        return null;
    }

    public <T extends Entity> List<T> m_6443_(Class<T> clazz, AABB box, Predicate<? super T> filter) { // getEntitiesOfClass
        List<T> out = new ArrayList<>();
        for (Entity e : entitiesById.values()) {
            if (!e.m_213877_() && clazz.isInstance(e) && intersects(e.m_20191_(), box)) {
                T t = clazz.cast(e);
                if (filter == null || filter.test(t)) out.add(t);
            }
        }
        return out;
    }

    public <T extends Entity> List<T> m_45976_(Class<T> clazz, AABB box) { return m_6443_(clazz, box, e -> true); } // getEntitiesOfClass

    public List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> filter) { // getEntities
        List<Entity> out = new ArrayList<>();
        for (Entity e : entitiesById.values()) {
            if (e != except && !e.m_213877_() && intersects(e.m_20191_(), box) && (filter == null || filter.test(e))) out.add(e);
        }
        return out;
    }

    public List<Entity> m_45933_(Entity except, AABB box) { return m_6249_(except, box, e -> true); } // getEntities

    @SuppressWarnings("unchecked")
    public <T extends Entity> List<T> m_142425_(EntityType<T> type, AABB box, Predicate<? super T> filter) { // getEntities(type)
        List<T> out = new ArrayList<>();
        for (Entity e : entitiesById.values()) {
            if (!e.m_213877_() && e.m_6095_() == type && intersects(e.m_20191_(), box) && filter.test((T) e)) out.add((T) e);
        }
        return out;
    }

    private static boolean intersects(AABB a, AABB b) {
        return a != null && b != null && a.f_82288_ < b.f_82291_ && a.f_82291_ > b.f_82288_ && a.f_82289_ < b.f_82292_
                && a.f_82292_ > b.f_82289_ && a.f_82290_ < b.f_82293_ && a.f_82293_ > b.f_82290_;
    }

    // --- blocks ---
    private static long key(int x, int y, int z) { return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | (y & 0xFFFL); }
    private static long key(BlockPos p) { return key(p.m_123341_(), p.m_123342_(), p.m_123343_()); }

    public BlockState getBlockState(int x, int y, int z) { // host
        BlockState s = blocks.get(key(x, y, z));
        if (s != null) return s;
        return y < FLOOR_Y && y >= MIN_Y ? Blocks.f_50069_.m_49966_() : Blocks.f_50016_.m_49966_();
    }

    @Override public BlockState m_8055_(BlockPos pos) { return getBlockState(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()); } // getBlockState
    @Override public FluidState m_6425_(BlockPos pos) { return m_8055_(pos).m_60819_(); } // getFluidState
    @Override public BlockEntity m_7702_(BlockPos pos) { return blockEntities.get(key(pos)); } // getBlockEntity

    public void setBlockEntity(BlockEntity be) { // host
        be.m_142339_(this);
        blockEntities.put(key(be.m_58899_()), be);
    }

    public boolean m_7731_(BlockPos pos, BlockState state, int flags) { // setBlock
        if (!m_46749_(pos)) return false;
        if (m_8055_(pos).equals(state)) return false;
        blocks.put(key(pos), state);
        blockEntities.remove(key(pos));
        return true;
    }

    public boolean m_46597_(BlockPos pos, BlockState state) { return m_7731_(pos, state, 3); } // setBlockAndUpdate
    public boolean m_7471_(BlockPos pos, boolean moving) { return m_7731_(pos, m_6425_(pos).m_76152_() == Fluids.f_76193_ ? Blocks.f_49990_.m_49966_() : Blocks.f_50016_.m_49966_(), 3); } // removeBlock

    public boolean m_46953_(BlockPos pos, boolean drop, Entity breaker) { // destroyBlock
        BlockState state = m_8055_(pos);
        if (state.m_60795_()) return false;
        m_46796_(2001, pos, net.minecraft.world.level.block.Block.m_49956_(state));
        return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }

    public boolean m_46859_(BlockPos pos) { return m_8055_(pos).m_60795_(); } // isEmptyBlock
    public boolean m_46801_(BlockPos pos) { return m_6425_(pos).m_192917_(Fluids.f_76193_); } // isWaterAt
    public boolean m_46749_(BlockPos pos) { return pos.m_123342_() >= MIN_Y && pos.m_123342_() < MAX_Y; } // isLoaded
    public boolean m_46739_(BlockPos pos) { return m_46749_(pos); } // hasChunkAt
    public boolean m_7966_(Player player, BlockPos pos) { return true; } // mayInteract
    public int m_151558_() { return MAX_Y; } // getMaxBuildHeight
    public int m_141937_() { return MIN_Y; } // getMinBuildHeight
    public BlockPos m_220360_() { return spawn; } // getSharedSpawnPos
    public void setSpawn(BlockPos pos) { spawn = pos; } // host

    // highest y in this column whose block is set in the map (or the floor's top block)
    private int topSetY(int x, int z) {
        int top = FLOOR_Y - 1;
        for (Map.Entry<Long, BlockState> e : blocks.entrySet()) {
            long k = e.getKey();
            if ((int) (k >> 38) == x && (int) (k << 26 >> 38) == z) { // unpack x and z of key()
                int y = (int) (k << 52 >> 52);
                if (y > top) top = y;
            }
        }
        return top;
    }

    public int m_6924_(Heightmap.Types type, int x, int z) { // getHeight: one above the highest blocking block
        for (int y = topSetY(x, z); y >= MIN_Y; y--) {
            BlockState s = getBlockState(x, y, z);
            if (s.hasCollision() || (type != Heightmap.Types.OCEAN_FLOOR && s.isLiquid())) return y + 1;
        }
        return MIN_Y;
    }

    public boolean m_45527_(BlockPos pos) { // canSeeSky: nothing solid or liquid above
        int x = pos.m_123341_(), z = pos.m_123343_();
        for (int y = topSetY(x, z); y > pos.m_123342_(); y--) {
            BlockState s = getBlockState(x, y, z);
            if (s.hasCollision() || s.isLiquid()) return false;
        }
        return true;
    }

    public int m_45517_(LightLayer layer, BlockPos pos) { return layer == LightLayer.SKY && m_45527_(pos) ? 15 : 0; } // getBrightness

    // clip: steps the ray block by block through the block map
    public BlockHitResult m_45547_(ClipContext ctx) {
        Vec3 from = ctx.m_45702_(), to = ctx.m_45693_();
        double dx = to.f_82479_ - from.f_82479_, dy = to.f_82480_ - from.f_82480_, dz = to.f_82481_ - from.f_82481_;
        int x = (int) Math.floor(from.f_82479_), y = (int) Math.floor(from.f_82480_), z = (int) Math.floor(from.f_82481_);
        int sx = (int) Math.signum(dx), sy = (int) Math.signum(dy), sz = (int) Math.signum(dz);
        double tdx = sx == 0 ? Double.MAX_VALUE : Math.abs(1 / dx), tdy = sy == 0 ? Double.MAX_VALUE : Math.abs(1 / dy), tdz = sz == 0 ? Double.MAX_VALUE : Math.abs(1 / dz);
        double tx = sx == 0 ? Double.MAX_VALUE : tdx * (sx > 0 ? x + 1 - from.f_82479_ : from.f_82479_ - x);
        double ty = sy == 0 ? Double.MAX_VALUE : tdy * (sy > 0 ? y + 1 - from.f_82480_ : from.f_82480_ - y);
        double tz = sz == 0 ? Double.MAX_VALUE : tdz * (sz > 0 ? z + 1 - from.f_82481_ : from.f_82481_ - z);
        double t = 0;
        Direction face = dy > 0 ? Direction.DOWN : Direction.UP;
        for (int guard = 0; guard < 4096 && t <= 1.0; guard++) {
            BlockState s = getBlockState(x, y, z);
            if (ctx.stopsOn(s) || ctx.stopsOn(s.m_60819_())) {
                Vec3 at = new Vec3(from.f_82479_ + dx * t, from.f_82480_ + dy * t, from.f_82481_ + dz * t);
                return new BlockHitResult(at, face, new BlockPos(x, y, z), guard == 0);
            }
            if (tx <= ty && tx <= tz) { t = tx; tx += tdx; x += sx; face = sx > 0 ? Direction.WEST : Direction.EAST; }
            else if (ty <= tz) { t = ty; ty += tdy; y += sy; face = sy > 0 ? Direction.DOWN : Direction.UP; }
            else { t = tz; tz += tdz; z += sz; face = sz > 0 ? Direction.NORTH : Direction.SOUTH; }
        }
        return BlockHitResult.m_82426_(to, face, BlockPos.m_274446_(to));
    }

    // --- sounds, particles, events (recorded, nothing is heard or drawn) ---
    private static void record(List<Object> list, Object o) {
        list.add(o);
        if (list.size() > 256) list.remove(0);
    }

    public void m_6263_(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) { record(recentSounds, sound); } // playSound
    public void m_5594_(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) { record(recentSounds, sound); } // playSound
    public void m_7785_(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean delay) { record(recentSounds, sound); } // playLocalSound
    public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) { record(recentParticles, particle); } // addParticle
    public void m_46796_(int type, BlockPos pos, int data) { record(recentEvents, "levelEvent " + type + " " + data); } // levelEvent
    public void m_220407_(GameEvent event, BlockPos pos, GameEvent.Context ctx) { record(recentEvents, event); } // gameEvent

    // --- explosions: ExplosionEvent.Start may cancel, Detonate may drop entities, the rest are hurt ---
    public Explosion m_254849_(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) { // explode
        return m_255391_(source, x, y, z, radius, false, interaction);
    }

    public Explosion m_255391_(Entity source, double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction) { // explode
        Explosion explosion = new Explosion(this, source, x, y, z, radius, fire, interaction);
        if (f_46443_) return explosion; // a client level only shows it
        if (MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.level.ExplosionEvent.Start(this, explosion))) return explosion;
        explosion.m_46061_();
        return explosion;
    }

    public enum ExplosionInteraction { NONE, BLOCK, MOB, TNT }
}
