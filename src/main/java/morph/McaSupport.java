/*
 * Connects the morph system to MCA villagers through reflection only. A villager's saved data,
 * look fields and genes are captured into a CompoundTag, and that tag is later applied to a fake
 * display entity. Three tables record which identity each player wears. refreshIdentity fills
 * those tables, and a per-thread stack of scopes, opened by pushIdentityScope and closed by
 * popIdentityScope around interactions, lets hooks such as scopedEntityUuid, scopedIdentityName
 * and liftRelativeBlock answer with the worn identity instead of the real player. Reflective steps
 * catch Throwable and fall back to null, -1, false or an empty tag, and methods and fields they
 * resolve are cached by class and name. The rest reports bridge status, hearts, relationship
 * diagnostics and readable texts for '#'-flagged MCA keys.
 */
package morph;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.ModList;

import org.slf4j.Logger;

/**
 * MCA destegi — MCA'ya derleme zamaninda bagimli degil; yalnizca reflection
 * ile calisir, boylece MCA yoksa derleme ya da acilis bozulmaz.
 */
public final class McaSupport {
    private static final Logger LOGGER = LogUtils.getLogger();

    public static final String MCA_MODID = "mca";
    /**
     * Keys written at the top level of a snapshot, beside the entity's own saved data.
     * isMcaVariantNbt tells MCA variant tags apart from others by the presence of NBT_UUID.
     */
    public static final String NBT_NAME = "McaName";
    public static final String NBT_UUID = "McaUUID";
    public static final String NBT_LOOK = "McaLook";
    public static final String NBT_GENES = "McaGenes";

    /** Desteklenen MCA koylu turleri. */
    private static final java.util.Set<String> VILLAGER_PATHS = java.util.Set.of(
            "male_villager", "female_villager",
            "male_zombie_villager", "female_zombie_villager");

    private McaSupport() {
    }

    /**
     * Three states: null until isMcaLoaded first runs, then fixed at that answer for the rest of
     * the run, so a later change in the mod list is not picked up.
     */
    private static Boolean mcaLoaded;

    public static boolean isMcaLoaded() {
        Boolean cached = mcaLoaded;
        if (cached != null) {
            return cached;
        }
        boolean loaded = false;
        try {
            // ModList.get() is checked for null before use, and any exception here counts as not
            // loaded; that false result is cached just like a true one.
            loaded = ModList.get() != null && ModList.get().isLoaded(MCA_MODID);
        } catch (Throwable ignored) {
            loaded = false;
        }
        mcaLoaded = loaded;
        return loaded;
    }

    /**
     * True only when MCA is loaded and the key from m_20613_ has MCA_MODID as its m_135827_ part
     * and one of the four VILLAGER_PATHS as its m_135815_ part. For example, parts "mca" and
     * "female_villager" pass, while any key whose first part is not "mca" fails even with a
     * matching path.
     */
    public static boolean isMcaVillagerType(EntityType<?> type) {
        if (type == null || !isMcaLoaded()) {
            return false;
        }
        try {
            var key = EntityType.m_20613_(type);
            return key != null && MCA_MODID.equals(key.m_135827_()) && VILLAGER_PATHS.contains(key.m_135815_());
        } catch (Throwable t) {
            return false;
        }
    }

    public static boolean isMcaVillager(Entity entity) {
        return entity != null && isMcaVillagerType(entity.m_6095_());
    }

    /**
     * A tag counts as an MCA variant when NBT_UUID is present with type code 8. snapshot sets
     * NBT_UUID in its own try, so if reading the entity UUID throws there, the tag fails this test
     * and applyVariant ignores it.
     */
    public static boolean isMcaVariantNbt(CompoundTag nbt) {
        return nbt != null && nbt.m_128425_(NBT_UUID, 8);
    }

    /** Gorunen ad; yoksa ozel ad, o da yoksa tur adi. */
    public static String displayNameOf(Entity villager) {
        // A null entity gives "?". The custom name is returned whenever it is non-null, even when
        // its text is empty, while the first source must be non-empty to be used.
        if (villager == null) {
            return "?";
        }
        try {
            String n = villager.m_7755_().getString();
            if (n != null && !n.isEmpty()) {
                return n;
            }
        } catch (Throwable ignored) {
        }
        try {
            net.minecraft.network.chat.Component custom = villager.m_7770_();
            if (custom != null) {
                return custom.getString();
            }
        } catch (Throwable ignored) {
        }
        return villager.m_6095_().m_20676_().getString();
    }

    /**
     * Bir MCA koyluden MorphVariant uretir.
     * MCA degilse ya da okuma basarisiz olursa null doner.
     */
    public static MorphVariant variantFrom(Entity villager) {
        // The variant pairs the villager's type with its stripped snapshot, so applyVariant can
        // later dress a fake of the same type.
        if (villager == null || !isMcaVillager(villager)) {
            return null;
        }
        CompoundTag snapshot = snapshot(villager);
        if (snapshot == null) {
            return null;
        }
        return new MorphVariant(villager.m_6095_(), snapshot);
    }

    /** Koylunun gorunumunu ve kimligini NBT olarak kaydeder; agir anahtarlari atar. */
    public static CompoundTag snapshot(Entity villager) {
        if (villager == null) {
            return null;
        }
        CompoundTag out = new CompoundTag();
        // 1) Tam varlik NBT'si; agir/duruma bagli bolumler atilir.
        try {
            // The whole entity state is first written into a scratch tag, then every key in
            // STRIP_KEYS is removed so brain, inventory, position, motion and similar runtime
            // state are not carried onto a fake. What is left is passed to out.m_128391_. Any
            // failure here leaves out without that data but still lets the name, UUID, look and
            // genes be added.
            CompoundTag full = new CompoundTag();
            villager.m_20240_(full);
            for (String k : STRIP_KEYS) {
                full.m_128473_(k);
            }
            out.m_128391_(full);
        } catch (Throwable ignored) {
        }
        // Name and UUID are written after the merged tag, so the strip step cannot remove them.
        // The entity tag's own "UUID" entry is in STRIP_KEYS, so NBT_UUID is the copy of the id
        // that survives.
        out.m_128359_(NBT_NAME, displayNameOf(villager));
        try {
            out.m_128359_(NBT_UUID, villager.m_20148_().toString());
        } catch (Throwable ignored) {
        }

        // 2) Gorunum alanlari (cilt, sac, kiyafet, boyalar, katmanli sac, yas durumu).
        CompoundTag look = new CompoundTag();
        // Each copy calls a no-argument getter by name through invoke. A missing getter, an
        // exception, a null, an empty string or a value of another boxed type leaves that key out,
        // so look may end up empty.
        copyString(villager, look, "skin", "getSkin");
        copyString(villager, look, "hair", "getHair");
        copyString(villager, look, "hairStyle", "getHairStyleId");
        copyString(villager, look, "clothes", "getClothes");
        copyInt(villager, look, "skinDye", "getSkinDye");
        copyInt(villager, look, "eyeDye", "getEyeDye");
        copyInt(villager, look, "eyeLeftDye", "getEyeLeftDye");
        copyInt(villager, look, "hairDye", "getHairDye");
        copyLayeredHair(villager, look);
        copyAgeState(villager, look);
        // Look is nested under NBT_LOOK and genes under NBT_GENES, so applyVariant can hand each
        // sub-tag to its own apply method.
        out.m_128365_(NBT_LOOK, look);

        // 3) Genetik ozellikler.
        out.m_128365_(NBT_GENES, genesOf(villager));
        return out;
    }

    /** Katmanli sac: her kategori icin ayri anahtar. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void copyLayeredHair(Entity villager, CompoundTag look) {
        try {
            // Every constant of the category enum is tried, and each non-empty result is stored
            // under "layered_" plus the constant's name. A constant named A with value "x" becomes
            // key layered_A = "x". setLayeredHair rebuilds the same key names, so both sides must
            // walk the same enum.
            Class<?> catCls = mcaClass("resources.data.skin.LayeredHair$Category");
            if (catCls == null || !catCls.isEnum()) {
                return;
            }
            // getLayeredHair is looked up with the category enum as its single parameter; if the
            // entity class lacks it, no layered keys are written.
            Method get = pub(villager.getClass(), "getLayeredHair", catCls);
            if (get == null) {
                return;
            }
            for (Object cat : catCls.getEnumConstants()) {
                Object v = get.invoke(villager, cat);
                if (v instanceof String s && !s.isEmpty()) {
                    look.m_128359_("layered_" + ((Enum<?>) cat).name(), s);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    private static void copyAgeState(Entity villager, CompoundTag look) {
        try {
            // The age state is kept by enum constant name, so applyVariant can turn it back with
            // valueOf on the same enum class; a non-enum result stores nothing.
            Object state = invoke(villager, "getAgeState");
            if (state instanceof Enum<?> e) {
                look.m_128359_("ageState", e.name());
            }
        } catch (Throwable ignored) {
        }
    }

    private static void copyString(Entity v, CompoundTag look, String key, String getter) {
        try {
            Object value = invoke(v, getter);
            if (value instanceof String s && !s.isEmpty()) {
                look.m_128359_(key, s);
            }
        } catch (Throwable ignored) {
        }
    }

    private static void copyInt(Entity v, CompoundTag look, String key, String getter) {
        try {
            Object value = invoke(v, getter);
            // Only a boxed Integer is accepted. Method.invoke boxes a primitive int return, so
            // getters declared as int pass, while long or other number types are dropped.
            if (value instanceof Integer i) {
                look.m_128405_(key, i);
            }
        } catch (Throwable ignored) {
        }
    }

    /** Tum MCA genleri — Genetics.getGene(GeneType) ile, GeneType alan adlariyla. */
    private static CompoundTag genesOf(Entity villager) {
        // Returns a tag in every case, empty when genetics, the GeneType class or getGene cannot
        // be found.
        CompoundTag genes = new CompoundTag();
        try {
            Object genetics = invoke(villager, "getGenetics");
            if (genetics == null) {
                return genes;
            }
            Class<?> gtCls = mcaClass("entity.ai.Genetics$GeneType");
            if (gtCls == null) {
                return genes;
            }
            Method getGene = pub(genetics.getClass(), "getGene", gtCls);
            if (getGene == null) {
                return genes;
            }
            // Gene types are discovered, not listed: every public field whose declared type is
            // exactly the GeneType class is read with f.get(null) and passed to getGene, and a
            // Float result is stored under the field's name. Reading with a null target works only
            // for static fields; any error on one field is caught inside the loop, so one bad gene
            // does not lose the others.
            for (Field f : genetics.getClass().getFields()) {
                if (f.getType() != gtCls) {
                    continue;
                }
                try {
                    Object gt = f.get(null);
                    if (gt == null) {
                        continue;
                    }
                    Object v = getGene.invoke(genetics, gt);
                    if (v instanceof Float g) {
                        genes.m_128350_(f.getName(), g);
                    }
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable ignored) {
        }
        return genes;
    }

    /**
     * Kayitli snapshot'i sahte bir varliga uygular.
     */
    public static void applyVariant(LivingEntity fake, CompoundTag variantNbt) {
        // Tags that are not MCA variants are ignored, so plain morph variants never reach the
        // reflective setters below.
        if (fake == null || !isMcaVariantNbt(variantNbt)) {
            return;
        }
        try {
            // 1) Isim.
            String name = variantNbt.m_128461_(NBT_NAME);
            // An empty stored name is skipped, leaving the fake with the name it already has;
            // setName must take a single String.
            if (!name.isEmpty()) {
                Method setName = pub(fake.getClass(), "setName", String.class);
                if (setName != null) {
                    setName.invoke(fake, name);
                }
            }

            // 2) Gorunum alanlari (cilt, sac, kiyafet, renk tonlari, katmanli sac).
            CompoundTag look = variantNbt.m_128469_(NBT_LOOK);
            // applyLook and applyGenes each return early on a null or empty tag, so a snapshot
            // taken from an entity without look getters or genetics changes nothing here.
            applyLook(fake, look);

            // 3) Genler.
            applyGenes(fake, variantNbt.m_128469_(NBT_GENES));

            // 4) Yas durumu + bebek.
            String ageState = look.m_128461_("ageState");
            if (!ageState.isEmpty()) {
                Class<?> asCls = mcaClass("entity.ai.relationship.AgeState");
                if (asCls != null && asCls.isEnum()) {
                    Method setAge = pub(fake.getClass(), "setAgeState", asCls);
                    Method valueOf = pub(asCls, "valueOf", String.class);
                    if (setAge != null && valueOf != null) {
                        Object state = valueOf.invoke(null, ageState);
                        if (state != null) {
                            setAge.invoke(fake, state);
                        }
                    }
                }
            }
            // IsBaby bayragi -> bebek boyutu.
            if (variantNbt.m_128471_("IsBaby") && fake instanceof net.minecraft.world.entity.AgeableMob mob) {
                mob.m_6863_(true);
            }

            // Sahte koylunun panik pozunu acikca kapat.
            setPanicking(fake, false);
        } catch (Throwable ignored) {
        }
    }

    // ---------------- MCA gorunum senkronu ----------------

    private static void applyLook(Entity fake, CompoundTag look) {
        // Setters mirror the getters used by snapshot one to one. Each runs only when its key
        // exists with the expected type, so a missing key leaves the fake's current value
        // untouched instead of resetting it.
        if (look == null || look.m_128456_()) {
            return;
        }
        setString(fake, look, "skin", "setSkin");
        setString(fake, look, "hair", "setHair");
        setString(fake, look, "hairStyle", "setHairStyleId");
        setString(fake, look, "clothes", "setClothes");
        setInt(fake, look, "skinDye", "setSkinDye");
        setInt(fake, look, "eyeDye", "setEyeDye");
        setInt(fake, look, "eyeLeftDye", "setEyeLeftDye");
        setInt(fake, look, "hairDye", "setHairDye");
        setLayeredHair(fake, look);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void setLayeredHair(Entity fake, CompoundTag look) {
        try {
            // Keys are rebuilt as "layered_" plus each category constant's name, matching
            // copyLayeredHair; a category with no stored string keeps whatever the fake already
            // has.
            Class<?> catCls = mcaClass("resources.data.skin.LayeredHair$Category");
            if (catCls == null || !catCls.isEnum()) {
                return;
            }
            Method set = pub(fake.getClass(), "setLayeredHair", catCls, String.class);
            if (set == null) {
                return;
            }
            for (Object cat : catCls.getEnumConstants()) {
                String key = "layered_" + ((Enum<?>) cat).name();
                if (look.m_128425_(key, 8)) {
                    set.invoke(fake, cat, look.m_128461_(key));
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Genes are matched by GeneType field name, the same names genesOf wrote. A stored name with
     * no matching field is ignored, and a field with no stored value keeps the fake's own gene.
     */
    private static void applyGenes(Entity fake, CompoundTag genes) {
        if (genes == null || genes.m_128456_()) {
            return;
        }
        try {
            Object genetics = invoke(fake, "getGenetics");
            if (genetics == null) {
                return;
            }
            Class<?> gtCls = mcaClass("entity.ai.Genetics$GeneType");
            if (gtCls == null) {
                return;
            }
            // setGene is resolved with primitive float as its second parameter, and getMethod
            // matches parameter types exactly, so an overload taking a boxed Float would not be
            // found.
            Method set = pub(genetics.getClass(), "setGene", gtCls, float.class);
            if (set == null) {
                return;
            }
            for (Field f : genetics.getClass().getFields()) {
                if (f.getType() != gtCls || !genes.m_128441_(f.getName())) {
                    continue;
                }
                try {
                    Object gt = f.get(null);
                    if (gt != null) {
                        set.invoke(genetics, gt, genes.m_128457_(f.getName()));
                    }
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable ignored) {
        }
    }

    private static void setString(Entity target, CompoundTag look, String key, String setter) {
        try {
            // The key must exist with type code 8, the same code isMcaVariantNbt checks; otherwise
            // the setter is not even looked up.
            if (!look.m_128425_(key, 8)) {
                return;
            }
            Method m = pub(target.getClass(), setter, String.class);
            if (m != null) {
                m.invoke(target, look.m_128461_(key));
            }
        } catch (Throwable ignored) {
        }
    }

    private static void setInt(Entity target, CompoundTag look, String key, String setter) {
        try {
            // Type code 3 is required; a value stored under any other code is skipped, not
            // converted.
            if (!look.m_128425_(key, 3)) {
                return;
            }
            Method m = pub(target.getClass(), setter, int.class);
            if (m != null) {
                m.invoke(target, look.m_128451_(key));
            }
        } catch (Throwable ignored) {
        }
    }

    /** Snapshot'tan atilan agir/duruma bagli anahtarlar. */
    private static final String[] STRIP_KEYS = {
            "Brain", "Offers", "Inventory", "Gossips", "Attributes",
            "Memories", "active_effects", "Motion", "Pos", "Rotation",
            "UUID", "WorldUUIDMost", "WorldUUIDLeast", "Fire", "Air",
            "DeathTime", "HurtTime", "HurtByTimestamp", "AbsorptionAmount",
            "HandItems", "ArmorItems", "HandDropChances", "ArmorDropChances",
            "Xp", "PersistenceRequired", "FallFlying", "SleepingX", "SleepingY",
            "SleepingZ", "Leash", "AngryAt", "AngryTime", "BrainMemory",
            "LastRestock", "RestocksToday", "foodLevel", "mainhand",
            "Invulnerable", "NoGravity", "OnGround", "PortalCooldown",
            "NoAI", "IsPanicking", "Mood", "Memories", "MoveState",
            "ActiveChore", "ChoreAssigningPlayer"};

    // ---------------- Tarama ----------------

    /** Verilen merkez etrafindaki MCA koylulerini listeler. */
    public static List<Entity> scanNearby(ServerLevel level, Vec3 center, double radius) {
        // Candidates are gathered from the level as LivingEntity instances inside box and filtered
        // with isMcaVillager. An exception is logged at debug and the entities collected before it
        // are returned, so the list can be partial.
        List<Entity> found = new ArrayList<>();
        if (level == null || !isMcaLoaded()) {
            return found;
        }
        try {
            AABB box = new AABB(center, center).m_82400_(radius);
            for (Entity e : level.m_45976_(LivingEntity.class, box)) {
                if (isMcaVillager(e)) {
                    found.add(e);
                }
            }
        } catch (Throwable t) {
            LOGGER.debug("[McaSupport] koylu taramasi basarisiz: {}", t.toString());
        }
        return found;
    }

    /** playerUUID -> o oyuncunun su an kimlik olarak giydigi MCA koylusunun ya da oyuncunun UUID'si. */
    private static final Map<UUID, UUID> IDENTITIES = new ConcurrentHashMap<>();
    /** Bu kimlik MCA koylusunun degil, bir GERCEK oyuncunun UUID'sidir (ayna). */
    private static final Map<UUID, Boolean> IDENTITY_IS_PLAYER = new ConcurrentHashMap<>();
    /** Kimligin gorunur adi. */
    private static final Map<UUID, String> IDENTITY_NAMES = new ConcurrentHashMap<>();

    /** Oyuncunun su an giydigi kimlik (yoksa null). */
    public static UUID identityOf(UUID playerUUID) {
        // ConcurrentHashMap.get throws on a null key, so a null player gives null here instead.
        return playerUUID == null ? null : IDENTITIES.get(playerUUID);
    }

    /** Kimlik gercek bir oyuncu mu (ayna) yoksa MCA koylusu mu? */
    public static boolean isPlayerIdentity(UUID playerUUID) {
        // A missing entry means false; setIdentity only ever stores TRUE and removes the entry
        // otherwise.
        return playerUUID != null && Boolean.TRUE.equals(IDENTITY_IS_PLAYER.get(playerUUID));
    }

    /** Oyuncunun kimligini temizler. */
    public static void clearIdentity(UUID playerUUID) {
        if (playerUUID == null) {
            return;
        }
        // All three maps are cleared together, so identityOf, isPlayerIdentity and the name hook
        // cannot disagree about one player.
        IDENTITIES.remove(playerUUID);
        IDENTITY_IS_PLAYER.remove(playerUUID);
        IDENTITY_NAMES.remove(playerUUID);
    }

    /** Oyuncunun kimligini (ve adini) kaydeder. */
    private static void setIdentity(UUID playerUUID, UUID identity, boolean playerIdentity, String name) {
        // A villager identity removes any old player flag, and a null or empty name removes any
        // old name, so switching from a player morph to a villager variant keeps no stale values.
        // Both UUIDs must be non-null, because ConcurrentHashMap rejects null keys and values.
        IDENTITIES.put(playerUUID, identity);
        if (playerIdentity) {
            IDENTITY_IS_PLAYER.put(playerUUID, Boolean.TRUE);
        } else {
            IDENTITY_IS_PLAYER.remove(playerUUID);
        }
        if (name != null && !name.isEmpty()) {
            IDENTITY_NAMES.put(playerUUID, name);
        } else {
            IDENTITY_NAMES.remove(playerUUID);
        }
    }

    // ---------------- Thread-scoped kimlik kapsami ----------------
    // MCA kancalari bu yigina bakarak gercek oyuncu UUID'si yerine giyilen
    // kimligin UUID'sini kullanir. Kapsamlar yiginda tutulur — ic ice
    // girislerde de dogrudur.

    private record IdentityScope(UUID owner, UUID identity) {
    }

    /**
     * Each thread owns its own stack, so scopes opened on one thread are invisible to hooks on
     * another. Every push must be matched by one popIdentityScope, usually in finally, or later
     * lookups on that thread see a stale top.
     */
    private static final java.lang.ThreadLocal<java.util.ArrayDeque<IdentityScope>> SCOPES =
            java.lang.ThreadLocal.withInitial(java.util.ArrayDeque::new);

    /** Etkilesimden once: kapsami (varsa bir onceki kapsamin eslenmis kimligiyle) acar. */
    public static void pushIdentityScope(Entity player) {
        // The identity is taken from the top scope when it belongs to the same owner, otherwise
        // from the identity tables. The pushed scope keeps its owner only when an identity was
        // found, so a scope with no identity holds two nulls and hooks treat it as neutral.
        // Example: owner A wearing villager V pushes (A,V); a nested push for B with no identity
        // pushes (null,null), which hides A's scope until it is popped.
        UUID owner = realOwnerUuid(player);
        java.util.ArrayDeque<IdentityScope> stack = SCOPES.get();
        // More than 16 entries clears the whole stack before pushing, a bound on pushes that were
        // never popped; any outer scopes still in use on this thread are lost with it.
        if (stack.size() > 16) {
            stack.clear();
        }
        IdentityScope outer = stack.peek();
        UUID identity;
        // Ic ice girislerde ayni sahibin dis kapsam kimligi miras alinir.
        if (owner != null && outer != null && owner.equals(outer.owner)) {
            identity = outer.identity;
        } else {
            identity = owner == null ? null : identityOf(owner);
        }
        stack.push(new IdentityScope(identity == null ? null : owner, identity));
        if (identity != null) {
            debugScope(owner, identity);
        }
    }

    /** UUID bazli kapsam girisi — Player nesnesi olmayan yollar icin. */
    public static void pushIdentityScope(UUID playerUuid) {
        // Unlike the Entity overload, the player's own current identity wins here, and the outer
        // scope is used only when the tables have nothing for this UUID. A null UUID pushes a
        // neutral (null,null) scope, which pushIdentityScopeForVillager relies on to keep pushes
        // and pops balanced.
        java.util.ArrayDeque<IdentityScope> stack = SCOPES.get();
        if (stack.size() > 16) {
            stack.clear();
        }
        // Kendi kimligi yoksa ayni sahibin dis kapsam kimligi kullanilir.
        IdentityScope outer = stack.peek();
        UUID identity = playerUuid == null ? null : identityOf(playerUuid);
        if (identity == null && playerUuid != null && outer != null
                && playerUuid.equals(outer.owner)) {
            identity = outer.identity;
        }
        stack.push(new IdentityScope(identity == null ? null : playerUuid, identity));
        if (identity != null) {
            debugScope(playerUuid, identity);
        }
    }

    /** Varligin gercek UUID'si (oyuncuysa GameProfile id'si). */
    public static UUID realOwnerUuid(Entity entity) {
        // For players the id from m_36316_ is preferred, falling back to m_20148_ when it is null
        // or throws. scopedEntityUuid and scopedIdentityName compare against that same m_36316_
        // id, so owners pushed from a Player match them.
        if (entity == null) {
            return null;
        }
        if (entity instanceof net.minecraft.world.entity.player.Player p) {
            try {
                UUID id = p.m_36316_().getId();
                if (id != null) {
                    return id;
                }
            } catch (Throwable ignored) {
            }
        }
        try {
            return entity.m_20148_();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Verilen UUID'yi oyuncu kimligi olarak giyen, cevrimici ve canli oyuncu.
     * Kimlik defterinin tersine bakar.
     */
    public static Entity identityPartner(ServerLevel level, UUID partnerUuid) {
        // Reverse lookup over IDENTITIES: it returns the first entry whose worn identity equals
        // partnerUuid, is flagged as a player identity, and whose owner the player list's m_11259_
        // finds with m_213877_ false. Map iteration order is unspecified, so when two players wear
        // the same identity either may be returned.
        if (level == null || partnerUuid == null || IDENTITIES.isEmpty()) {
            return null;
        }
        try {
            MinecraftServer server = level.m_7654_();
            if (server == null) {
                return null;
            }
            for (Map.Entry<UUID, UUID> e : IDENTITIES.entrySet()) {
                if (!partnerUuid.equals(e.getValue()) || !Boolean.TRUE.equals(IDENTITY_IS_PLAYER.get(e.getKey()))) {
                    continue;
                }
                Player owner = server.m_6846_().m_11259_(e.getKey());
                if (owner != null && !owner.m_213877_()) {
                    return owner;
                }
            }
            return null;
        } catch (Throwable t) {
            return null;
        }
    }

    /** Oyuncunun giydigi kimligin PlayerSaveData'si (yalnizca sunucu dunyasinda). */
    public static Object identitySaveData(net.minecraft.world.entity.player.Player player) {
        // Null when the player wears no identity or wears their own UUID; on a level that is not a
        // ServerLevel the result is also null, and otherwise the identity's save record is looked
        // up.
        if (player == null || !isMcaLoaded()) {
            return null;
        }
        UUID owner = realOwnerUuid(player);
        UUID identity = owner == null ? null : identityOf(owner);
        if (identity == null || identity.equals(owner)) {
            return null;
        }
        if (player.m_9236_() instanceof ServerLevel level) {
            return playerSaveData(level, identity);
        }
        return null;
    }

    /**
     * Wall-clock time of the last scope log, shared by every thread for the one-per-second
     * throttle in debugScope.
     */
    private static long lastScopeDebugLog = 0L;

    /** Kapsam teshisi; en fazla saniyede bir loglanir. */
    private static void debugScope(UUID owner, UUID identity) {
        try {
            // The config flag and the throttle are checked before mcaFrame, so its stack walk runs
            // only when a line will actually be logged.
            if (!Config.MCA_IDENTITY_DEBUG.get()) {
                return;
            }
            long now = System.currentTimeMillis();
            if (now - lastScopeDebugLog < 1000L) {
                return;
            }
            lastScopeDebugLog = now;
            LOGGER.info("[MorphMCA] kapsam: {} -> {} ({}) @ {}", owner, identity,
                    IDENTITY_NAMES.getOrDefault(owner, "isimsiz"), mcaFrame());
        } catch (Throwable ignored) {
        }
    }

    /** Cagri yiginindaki ilk MCA cercevesi — kapsamin nereden acildigi. */
    private static String mcaFrame() {
        try {
            // Returns the simple class name and method of the first frame whose class name
            // contains "conczin.mca"; a frame in a.b.conczin.mca.X.run gives "X#run", and no such
            // frame gives "?".
            for (StackTraceElement e : Thread.currentThread().getStackTrace()) {
                String cls = e.getClassName();
                if (cls.contains("conczin.mca")) {
                    return cls.substring(cls.lastIndexOf('.') + 1) + "#" + e.getMethodName();
                }
            }
            return "?";
        } catch (Throwable ignored) {
            return "?";
        }
    }

    /** Etkilesim bitince (finally) kapsami kapatir. */
    public static void popIdentityScope() {
        // Popping an empty stack does nothing, so a pop after the 16-entry clear in a push does
        // not throw.
        java.util.ArrayDeque<IdentityScope> stack = SCOPES.get();
        if (!stack.isEmpty()) {
            stack.pop();
        }
    }

    /** Bu thread'in tum kapsamlarini temizler. */
    private static void clearScopes() {
        // refreshIdentity calls this first, so scopes left on this thread by unmatched pushes are
        // dropped before the tables change.
        java.util.ArrayDeque<IdentityScope> stack = SCOPES.get();
        if (!stack.isEmpty()) {
            stack.clear();
        }
    }

    /** Eslenmis-uuid kancasi: en ic kapsamdaki oyuncunun kimlik UUID'sini dondurur. */
    public static UUID scopedEntityUuid(Entity entity) {
        // Only the innermost scope counts, and only for a Player whose m_36316_ id equals that
        // scope's owner. Top (A,V) with entity A gives V; with entity B, a non-player, a neutral
        // scope or an empty stack it gives null, meaning no remapping.
        java.util.ArrayDeque<IdentityScope> stack = SCOPES.get();
        if (stack.isEmpty()) {
            return null;
        }
        IdentityScope s = stack.peek();
        if (s.identity == null || !(entity instanceof net.minecraft.world.entity.player.Player)) {
            return null;
        }
        try {
            // owner is non-null here because both push methods store an owner only together with a
            // non-null identity.
            return s.owner.equals(((net.minecraft.world.entity.player.Player) entity).m_36316_().getId())
                    ? s.identity : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Akraba engeli kancasi: ayar aciksa ve diger taraf kapsamdaki kimlikse true. */
    public static boolean liftRelativeBlock(UUID other) {
        // True only when the config option is on and the innermost scope's identity equals other:
        // scope (A,V) with other V gives true, other W gives false. A config read failure counts
        // as false.
        try {
            if (other == null
                    || !Config.MCA_LIFT_RELATIVE_BLOCK.get()) {
                return false;
            }
            java.util.ArrayDeque<IdentityScope> stack = SCOPES.get();
            if (stack.isEmpty()) {
                return false;
            }
            IdentityScope s = stack.peek();
            return s.identity != null && s.identity.equals(other);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Eslenmis-isim kancasi: giyilen kimligin ADI. */
    public static String scopedIdentityName(Entity entity) {
        // Same owner check as scopedEntityUuid, then the name stored for that owner, which is null
        // when none was recorded by setIdentity.
        java.util.ArrayDeque<IdentityScope> stack = SCOPES.get();
        if (stack.isEmpty()) {
            return null;
        }
        IdentityScope s = stack.peek();
        if (s.identity == null || !(entity instanceof net.minecraft.world.entity.player.Player)) {
            return null;
        }
        try {
            if (!s.owner.equals(((net.minecraft.world.entity.player.Player) entity).m_36316_().getId())) {
                return null;
            }
        } catch (Throwable ignored) {
            return null;
        }
        return IDENTITY_NAMES.get(s.owner);
    }

    /**
     * Oyuncunun su anki kimligini yeniden hesaplar: once oyuncu morph'u,
     * yoksa MCA varyantinin NBT'si. Kimlik yoksa ya da oyuncunun kendisiyse
     * kimlik temizlenir.
     */
    public static void refreshIdentity(net.minecraft.world.entity.player.Player player) {
        // Player morphs win over variants. A player morph targeting another player gives a player
        // identity named from the morph; one targeting the player themself is ignored and the
        // current variant is checked instead. A variant tag contributes its NBT_UUID parsed as a
        // UUID and its NBT_NAME. A null result clears the tables, otherwise setIdentity replaces
        // them.
        if (player == null) {
            return;
        }
        clearScopes();
        // The level's f_46443_ flag selects the client-side or server-side one-time status log.
        if (player.m_9236_().f_46443_) {
            logClientBridgeOnce();
        } else {
            logBridgeStatusOnce();
        }
        // Without MCA the tables are left as they are; scopes on this thread were still cleared
        // above.
        if (!isMcaLoaded()) {
            return;
        }
        UUID playerUUID = player.m_20148_();
        UUID identity = null;
        boolean playerIdentity = false;
        String identityName = null;
        try {
            IMorphCapability cap =
                    player.getCapability(MorphCapabilityProvider.MORPH_CAP)
                            .resolve().orElse(null);
            if (cap != null) {
                // Oyuncu morph'u oncelikli.
                PlayerMorphData pm = cap.getCurrentPlayerMorph();
                if (pm != null && pm.getPlayerUUID() != null) {
                    UUID target = pm.getPlayerUUID();
                    if (!target.equals(playerUUID)) {
                        identity = target;
                        playerIdentity = true;
                        identityName = pm.getPlayerName();
                    }
                }
                if (identity == null) {
                    MorphVariant v = cap.getCurrentVariant();
                    if (v != null) {
                        CompoundTag nbt = v.getNbtData();
                        if (isMcaVariantNbt(nbt)) {
                            try {
                                // A malformed NBT_UUID string makes UUID.fromString throw; both
                                // values are reset so nothing half-parsed is stored and the
                                // identity is cleared below.
                                identity = UUID.fromString(nbt.m_128461_(NBT_UUID));
                                identityName = nbt.m_128461_(NBT_NAME);
                            } catch (Throwable ignored) {
                                identity = null;
                                identityName = null;
                            }
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        if (identity == null) {
            clearIdentity(playerUUID);
        } else {
            setIdentity(playerUUID, identity, playerIdentity, identityName);
        }
    }

    /** Sunucu acilisinda kopru durumunu bir kez loglar. */
    public static void onServerStart() {
        // The flag shared with refreshIdentity makes sure the server status is logged at most
        // once, whichever runs first.
        logBridgeStatusOnce();
    }

    /**
     * Each log runs at most once per run; the flag is set before logging, so an exception inside
     * does not cause a repeat.
     */
    private static boolean bridgeStatusLogged = false;
    private static boolean clientBridgeLogged = false;

    /** Client tarafinda kopru durumunu bir kez loglar. */
    private static void logClientBridgeOnce() {
        if (clientBridgeLogged) {
            return;
        }
        clientBridgeLogged = true;
        if (!isMcaLoaded()) {
            LOGGER.info("[MorphMCA] MCA kurulu degil — MCA destegi pasif (zararsiz).");
            return;
        }
        LOGGER.info("[MorphMCA] MCA kimlik koprusu CLIENT tarafinda da aktif "
                + "(kalpler ve iliski durumu client'ta dogru kimlik uzerinden okunur).");
    }

    private static void logBridgeStatusOnce() {
        if (bridgeStatusLogged) {
            return;
        }
        bridgeStatusLogged = true;
        // Without MCA only the passive notice is logged and no hook classes are inspected.
        if (!isMcaLoaded()) {
            LOGGER.info("[MorphMCA] MCA kurulu degil — MCA destegi pasif (zararsiz).");
            return;
        }
        // Mixin'lerin ekledigi metotlar '$morphosof$' isaretli adlarla
        // sinif yansimasi uzerinden aranir.
        try {
            // Markers are found by substring in declared method names of each target class. The
            // PlayerSaveData borrowed marker alone decides the applied line, while the second line
            // reports each part separately through injected and the platform-class checks.
            Class<?> psd = mcaClass("server.world.data.PlayerSaveData");
            if (psd == null) {
                LOGGER.info("[MorphMCA] MCA bulundu ama PlayerSaveData sinifi yok — kopru pasif.");
                return;
            }
            boolean applied = false;
            for (java.lang.reflect.Method m : psd.getDeclaredMethods()) {
                if (m.getName().contains("$morphosof$borrowed")) {
                    applied = true;
                    break;
                }
            }
            LOGGER.info("[MorphMCA] MCA destegi AKTIF — iliski/aile kimlik koprusu {}.",
                    applied ? "UYGULANDI" : "UYGULANAMADI (mixin hedefi cozulemedi)");
            LOGGER.info("[MorphMCA] kimlik koprusu parcalari: aile={} kalp={} "
                            + "diyalog={} cevap={} arayuz={} etkilesim={} "
                            + "yuzuk={} komut={} mesaj={} akraba={} "
                            + "isim={} uuid={} es={} bebek={} kayit={} tasima={} evlilikApi={} hamAnahtar={}",
                    injected("server.world.data.PlayerSaveData", "$morphosof$borrowed"),
                    injected("entity.ai.brain.VillagerBrain", "$morphosof$mcaPushMemoriesScope"),
                    injected("network.c2s.InteractionDialogueInitMessage", "$morphosof$mcaPushDialogueScope"),
                    injected("network.c2s.InteractionDialogueMessage", "$morphosof$mcaPushAnswerScope"),
                    injected("network.c2s.GetInteractDataRequest", "$morphosof$mcaPushInteractDataScope"),
                    injected("entity.VillagerEntityMCA", "$morphosof$mcaPushInteractScope"),
                    injected("entity.ai.BreedableRelationship", "$morphosof$mcaPushRingScope"),
                    injected("entity.interaction.VillagerCommandHandler", "$morphosof$mcaPushCommandScope"),
                    injected("network.c2s.InteractionVillagerMessage", "$morphosof$mcaPushVillagerMsgScope"),
                    injected("server.world.data.FamilyTreeNode", "$morphosof$mcaLiftRelative"),
                    identityNameBridgeInstalled(), entityUuidBridgeInstalled(), worldEntityBridgeInstalled(),
                    injected("entity.ai.Pregnancy", "$morphosof$procreateScope"),
                    injected("server.world.data.PlayerSaveData", "$morphosof$identitySaveData"),
                    injected("entity.ai.BreedableRelationship", "$morphosof$mcaCarryTickScope"),
                    injected("server.ServerInteractionManager", "$morphosof$scopeSendProposal"),
                    rawKeyBridgeInstalled());
        } catch (Throwable t) {
            LOGGER.info("[MorphMCA] kopru durumu dogrulanamadi: {}", t.toString());
        }
    }

    /** Verilen mixin parcasi mca sinifina eklenmis mi? (sinif yansimasiyla) */
    private static String injected(String relativeClass, String marker) {
        // Returns "OK" when some declared method name contains the marker, "--" when the class
        // exists without it, "yok" when the class cannot be found under either prefix, and "?" on
        // any reflection failure.
        try {
            Class<?> c = mcaClass(relativeClass);
            if (c == null) {
                return "yok";
            }
            for (java.lang.reflect.Method m : c.getDeclaredMethods()) {
                if (m.getName().contains(marker)) {
                    return "OK";
                }
            }
            return "--";
        } catch (Throwable t) {
            return "?";
        }
    }

    /** Isim kancasi Player uzerine eklenmis mi. */
    private static String identityNameBridgeInstalled() {
        // The class is referenced directly, so there is no "yok" case; a missing marker and a
        // failure both give "--".
        try {
            for (java.lang.reflect.Method m : net.minecraft.world.entity.player.Player.class
                    .getDeclaredMethods()) {
                if (m.getName().contains("$morphosof$mcaIdentityName")) {
                    return "OK";
                }
            }
            return "--";
        } catch (Throwable t) {
            return "--";
        }
    }

    /** uuid kancasi Entity uzerine eklenmis mi. */
    private static String entityUuidBridgeInstalled() {
        // getDeclaredMethods lists only Entity's own methods, so a marker added to a subclass is
        // not seen here.
        try {
            for (java.lang.reflect.Method m : net.minecraft.world.entity.Entity.class
                    .getDeclaredMethods()) {
                if (m.getName().contains("$morphosof$mcaScopedUuid")) {
                    return "OK";
                }
            }
            return "--";
        } catch (Throwable t) {
            return "--";
        }
    }

    /** Ham MCA anahtari kancasi ClientLanguage uzerine eklenmis mi?
     *  (Istemci sinifi — sunucuda "yok".) */
    private static String rawKeyBridgeInstalled() {
        // On a non-client dist the client class is not even requested and the answer is "yok"; on
        // a client, a missing class also gives "yok" and other failures give "?".
        if (net.minecraftforge.fml.loading.FMLEnvironment.dist != net.minecraftforge.api.distmarker.Dist.CLIENT) {
            return "yok";
        }
        try {
            Class<?> ls = Class.forName("net.minecraft.client.resources.language.ClientLanguage");
            for (java.lang.reflect.Method m : ls.getDeclaredMethods()) {
                if (m.getName().contains("$morphosof$fixRawMcaKey")) {
                    return "OK";
                }
            }
            return "--";
        } catch (ClassNotFoundException | NoClassDefFoundError t) {
            return "yok";
        } catch (Throwable t) {
            return "?";
        }
    }

    /** Varlik cozumu kancasi ServerLevel uzerine eklenmis mi. */
    private static String worldEntityBridgeInstalled() {
        // Same check against ServerLevel's own declared methods; "--" covers both a missing marker
        // and a failure.
        try {
            for (java.lang.reflect.Method m : net.minecraft.server.level.ServerLevel.class
                    .getDeclaredMethods()) {
                if (m.getName().contains("$morphosof$identityEntity")) {
                    return "OK";
                }
            }
            return "--";
        } catch (Throwable t) {
            return "--";
        }
    }

    /**
     * Kimligin MCA aile dugumu: oyuncu kimligi icin PlayerSaveData'dan,
     * koylu kimligi icin aile agacindan.
     */
    public static Object identityFamilyNode(ServerLevel level, UUID playerUUID) {
        // Player identities go through playerFamilyNode, villager identities straight to the
        // family tree; null when no identity is worn or the level is null.
        UUID identity = identityOf(playerUUID);
        if (identity == null || level == null) {
            return null;
        }
        if (isPlayerIdentity(playerUUID)) {
            return playerFamilyNode(level, identity);
        }
        return familyNode(level, identity);
    }

    // Ic ice cozumlemede ozyinelemeyi sinirlayan derinlik sayaci.
    private static final ThreadLocal<Integer> RESOLVE_DEPTH =
            ThreadLocal.withInitial(() -> 0);

    /** Oyuncu kaydindan aile dugumu; bulunamazsa aile agacina duser. */
    private static Object playerFamilyNode(ServerLevel level, UUID identity) {
        // When two lookups are already in progress on this thread, the save record is skipped and
        // the tree is used directly; the counter is lowered in finally and never below zero. A
        // missing save record returns null without the tree fallback, while a null getFamilyEntry
        // result or an exception falls back to familyNode.
        if (RESOLVE_DEPTH.get() > 1) {
            return familyNode(level, identity);
        }
        RESOLVE_DEPTH.set(RESOLVE_DEPTH.get() + 1);
        try {
            Object data = playerSaveData(level, identity);
            if (data == null) {
                return null;
            }
            Object fe = invoke(data, "getFamilyEntry");
            return fe != null ? fe : familyNode(level, identity);
        } catch (Throwable t) {
            return familyNode(level, identity);
        } finally {
            RESOLVE_DEPTH.set(Math.max(0, RESOLVE_DEPTH.get() - 1));
        }
    }

    /** MCA PlayerSaveData.get(level, uuid) — erisilemezse null. */
    private static Object playerSaveData(ServerLevel level, UUID uuid) {
        // Calls the static PlayerSaveData.get(ServerLevel, UUID); a missing class or method gives
        // null and a call failure is logged at debug.
        if (level == null || uuid == null) {
            return null;
        }
        try {
            Class<?> psd = mcaClass("server.world.data.PlayerSaveData");
            if (psd == null) {
                return null;
            }
            Method get = pub(psd, "get", ServerLevel.class, UUID.class);
            return get == null ? null : get.invoke(null, level, uuid);
        } catch (Throwable t) {
            LOGGER.debug("[McaSupport] oyuncu kaydi erisimi basarisiz: {}", t.toString());
            return null;
        }
    }

    /**
     * Kimligin cinsiyeti. Oyuncu kimligi icin once oyuncu kaydindan,
     * aksi halde aile dugumunden.
     */
    public static Object identityGender(ServerLevel level, UUID playerUUID) {
        // For player identities the save record's getGender is tried first. If that gives null,
        // the family node's gender accessor is used, which for player identities goes through the
        // save record again; villager identities use the tree node only.
        UUID identity = identityOf(playerUUID);
        if (identity != null && isPlayerIdentity(playerUUID)) {
            Object data = playerSaveData(level, identity);
            if (data != null) {
                Object g = invoke(data, "getGender");
                if (g != null) {
                    return g;
                }
            }
        }
        Object node = identityFamilyNode(level, playerUUID);
        if (node == null) {
            return null;
        }
        try {
            Object g = invoke(node, "gender");
            return g;
        } catch (Throwable t) {
            return null;
        }
    }

    /** Debug: bir villager'in aile dugumunu okunur metne indirir. */
    public static String describeNode(ServerLevel level, UUID uuid) {
        // Looks the UUID up directly in the family tree, so no identity table or save record is
        // involved.
        Object node = familyNode(level, uuid);
        return nodeText(node);
    }

    /** mca aile agacindan villager dugumu — erisilemezse null. */
    private static Object familyNode(ServerLevel level, UUID uuid) {
        // Calls the static FamilyTree.get(level), then getOrEmpty(uuid) on that tree. An Optional
        // result is unwrapped with an empty one giving null, and any other result is returned as
        // it is.
        if (level == null || uuid == null) {
            return null;
        }
        try {
            Class<?> treeCls = mcaClass("server.world.data.FamilyTree");
            if (treeCls == null) {
                return null;
            }
            Method get = pub(treeCls, "get", ServerLevel.class);
            if (get == null) {
                return null;
            }
            Object tree = get.invoke(null, level);
            if (tree == null) {
                return null;
            }
            Method getOrEmpty = pub(treeCls, "getOrEmpty", UUID.class);
            if (getOrEmpty == null) {
                return null;
            }
            Object result = getOrEmpty.invoke(tree, uuid);
            // getOrEmpty genellikle Optional doner; degilse direkt node.
            if (result instanceof java.util.Optional<?> opt) {
                return opt.orElse(null);
            }
            return result;
        } catch (Throwable t) {
            LOGGER.debug("[McaSupport] aile agaci erisimi basarisiz: {}", t.toString());
            return null;
        }
    }

    // ---------------- MCA sinif cozumleme ----------------

    private static Class<?> mcaClass(String relativePath) {
        // Tries the forge-prefixed package before the common one: "Config" is tried as
        // forge.net.conczin.mca.Config, then net.conczin.mca.Config. Only ClassNotFoundException
        // is caught here, so a linkage error reaches the caller's own catch.
        for (String prefix : new String[]{"forge.net.conczin.mca.", "net.conczin.mca."}) {
            try {
                return Class.forName(prefix + relativePath);
            } catch (ClassNotFoundException ignored) {
            }
        }
        return null;
    }

    /**
     * Key is class name, '#', method name, '/', parameter count, for example "X#setSkin/1";
     * parameter types are not part of it.
     */
    private static final Map<String, Method> METHOD_CACHE = new ConcurrentHashMap<>();

    /**
     * Metodu cozumler: once getMethod (public), olmazsa sinif hiyerarsisi
     * ve arayuzler yurunur. Bulunan metot erisilebilir yapilir ve
     * onbelleklenir.
     */
    private static Method pub(Class<?> cls, String name, Class<?>... params) {
        // getMethod finds public methods, inherited ones included; when it fails, declaredWalk
        // searches non-public declarations. Only found methods are cached, so a missing method is
        // searched for again on every call.
        if (cls == null) {
            return null;
        }
        String key = cls.getName() + "#" + name + "/" + params.length;
        Method cached = METHOD_CACHE.get(key);
        if (cached != null) {
            return cached;
        }
        Method found = null;
        try {
            found = cls.getMethod(name, params);
        } catch (Throwable ignored) {
            found = declaredWalk(cls, name, params);
        }
        if (found != null) {
            try {
                // setAccessible lets non-public methods found by declaredWalk be invoked; a
                // refusal is ignored, and the later call then fails inside the caller's catch.
                found.setAccessible(true);
            } catch (Throwable ignored) {
            }
            METHOD_CACHE.put(key, found);
        }
        return found;
    }

    /** Sinif + arayuz hiyerarsisinde metot arar. */
    private static Method declaredWalk(Class<?> cls, String name, Class<?>... params) {
        // For each class its own declarations are checked first, then its direct interfaces
        // through getMethod, then the superclass. The walk stops before Object, so methods
        // declared only there are not found this way.
        Class<?> c = cls;
        while (c != null && c != Object.class) {
            try {
                return c.getDeclaredMethod(name, params);
            } catch (Throwable ignored) {
            }
            for (Class<?> iface : c.getInterfaces()) {
                try {
                    return iface.getMethod(name, params);
                } catch (Throwable ignored) {
                }
            }
            c = c.getSuperclass();
        }
        return null;
    }

    /**
     * Calls a no-argument method by name. A failed lookup, or any exception from the call,
     * including one thrown by the target method itself, gives null, so callers cannot tell a null
     * return from a failure.
     */
    private static Object invoke(Object target, String name) {
        if (target == null) {
            return null;
        }
        Method m = pub(target.getClass(), name);
        if (m == null) {
            return null;
        }
        try {
            return m.invoke(target);
        } catch (Throwable t) {
            return null;
        }
    }

    /** PlayerSaveData'nin uuid alani. */
    public static UUID saveDataUuid(Object playerSaveData) {
        // Reads the field named uuid directly, searching superclasses too; a value that is not a
        // UUID gives null.
        if (playerSaveData == null) {
            return null;
        }
        try {
            Field f = findField(playerSaveData.getClass(), "uuid");
            if (f == null) {
                return null;
            }
            Object v = f.get(playerSaveData);
            return v instanceof UUID u ? u : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * getWorld is tried first; if it is missing or does not return a ServerLevel, the field named
     * world is read instead.
     */
    public static ServerLevel saveDataWorld(Object playerSaveData) {
        if (playerSaveData == null) {
            return null;
        }
        try {
            Object world = invoke(playerSaveData, "getWorld");
            if (world instanceof ServerLevel l) {
                return l;
            }
        } catch (Throwable ignored) {
        }
        try {
            Field f = findField(playerSaveData.getClass(), "world");
            if (f == null) {
                return null;
            }
            Object v = f.get(playerSaveData);
            return v instanceof ServerLevel l ? l : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /** Cozulen alanlarin onbellegi. */
    private static final Map<String, Field> FIELD_CACHE = new ConcurrentHashMap<>();

    /** Super siniflardaki alanlari da arar, erisilebilir kilar ve onbellekler. */
    private static Field findField(Class<?> cls, String name) {
        // Key is class name plus '.' plus field name, for example "X.uuid". The first class up the
        // chain that declares the name wins, so a subclass field hides a superclass field of the
        // same name. Only found fields are cached.
        if (cls == null) {
            return null;
        }
        String key = cls.getName() + "." + name;
        Field cached = FIELD_CACHE.get(key);
        if (cached != null) {
            return cached;
        }
        Field found = null;
        Class<?> c = cls;
        while (c != null && c != Object.class) {
            try {
                found = c.getDeclaredField(name);
                break;
            } catch (Throwable ignored) {
                c = c.getSuperclass();
            }
        }
        if (found != null) {
            try {
                found.setAccessible(true);
            } catch (Throwable ignored) {
            }
            FIELD_CACHE.put(key, found);
        }
        return found;
    }

    /**
     * Resolved once: panicParamLookedUp is set before the lookup, so a failed lookup is not
     * retried and panicParam keeps returning null afterwards.
     */
    private static Field panicParamField;
    private static boolean panicParamLookedUp;

    /** MCA'nin VillagerBrain.PANICKING CParameter degeri. */
    private static Object panicParam() {
        if (!panicParamLookedUp) {
            panicParamLookedUp = true;
            try {
                Class<?> brain = mcaClass("entity.ai.brain.VillagerBrain");
                if (brain != null) {
                    Field f = brain.getDeclaredField("PANICKING");
                    f.setAccessible(true);
                    panicParamField = f;
                }
            } catch (Throwable ignored) {
                panicParamField = null;
            }
        }
        try {
            // The Field object is cached but PANICKING's static value is read again on each call.
            return panicParamField == null ? null : panicParamField.get(null);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Panik kontrolunun sonucu yalnizca bir kez loglanir. */
    private static boolean panicDiagDone;

    /**
     * Only the first outcome is logged, success or failure; any later outcome, even a different
     * one, stays silent.
     */
    private static void logPanicDiag(boolean ok, String problem) {
        if (panicDiagDone) {
            return;
        }
        panicDiagDone = true;
        if (ok) {
            LOGGER.info("[MorphMCA] panik pozu kontrolu AKTIF (IsPanicking yazilabiliyor).");
        } else {
            LOGGER.warn("[MorphMCA] panik pozu kontrolu UYGULANAMADI: {}", problem);
        }
    }

    /**
     * Sahte MCA koylusunun PANICKING izlenen degerini setTrackedValue ile yazar.
     */
    public static void setPanicking(LivingEntity fake, boolean panicking) {
        // The tracked PANICKING parameter is written through setTrackedValue(CParameter, Object),
        // with panicking boxed to a Boolean. Each failing stage reports its own reason, but only
        // the first report of the run is logged.
        if (fake == null || !isMcaLoaded()) {
            return;
        }
        try {
            Object param = panicParam();
            if (param == null) {
                logPanicDiag(false, "PANICKING parametresi bulunamadi");
                return;
            }
            Class<?> cParam = mcaClass("util.network.datasync.CParameter");
            if (cParam == null) {
                logPanicDiag(false, "CParameter sinifi bulunamadi");
                return;
            }
            Method set = pub(fake.getClass(), "setTrackedValue", cParam, Object.class);
            if (set == null) {
                logPanicDiag(false, "setTrackedValue metodu bulunamadi");
                return;
            }
            set.invoke(fake, param, panicking);
            logPanicDiag(true, null);
        } catch (Throwable t) {
            logPanicDiag(false, t.toString());
        }
    }

    /** Oyuncu UUID'si -> panik pozunun bitecegi tick. */
    private static final Map<UUID, Integer> PANIC_UNTIL = new ConcurrentHashMap<>();
    /**
     * Length of the panic pose after a hit, in player ticks; also the largest valid distance from
     * now to a stored end tick.
     */
    private static final int PANIC_AFTER_HURT_TICKS = 24;

    /**
     * Oyuncu hasar aldiysa sahte MCA koylusunu kisa bir sure panik pozunda
     * tutar; sure dolunca pozu kapatir. MCA koylusu degilse bir sey yapmaz.
     */
    public static void syncPanic(net.minecraft.world.entity.player.Player player,
                                 LivingEntity fake) {
        if (player == null || fake == null) {
            return;
        }
        if (!isMcaVillagerType(fake.m_6095_())) {
            return;
        }
        // While f_20916_ is above zero, the end tick is set to now plus 24 on every call, so the
        // pose lasts 24 ticks past the last such call. Example: a hit seen at tick 100 stores 124;
        // at tick 110 with f_20916_ back at 0, 110 < 124 keeps panic on, and from tick 124 it is
        // off. If the counter restarts, say now is 5 with 124 stored, 124 - 5 = 119 exceeds 24, so
        // the entry is dropped and panic is cleared.
        int now = player.f_19797_;
        if (player.f_20916_ > 0) {
            PANIC_UNTIL.put(player.m_20148_(), now + PANIC_AFTER_HURT_TICKS);
        }
        Integer until = PANIC_UNTIL.get(player.m_20148_());
        if (until != null && until - now > PANIC_AFTER_HURT_TICKS) {
            // Tick sayaci sifirlandiysa (yeniden dogma) eski bitis tick'i gecersizdir.
            PANIC_UNTIL.remove(player.m_20148_());
            until = null;
        }
        setPanicking(fake, until != null && now < until);
    }

    /** Sorun giderme: oyuncunun su anki kimlik durumu + aile/esi metni. */
    public static String identityDescribe(ServerLevel level, UUID playerUUID) {
        // Player identities use playerFamilyNode, so the save record is consulted before the tree,
        // the same route identityFamilyNode takes.
        UUID identity = identityOf(playerUUID);
        if (identity == null || level == null) {
            return null;
        }
        boolean player = isPlayerIdentity(playerUUID);
        Object node = player ? playerFamilyNode(level, identity) : familyNode(level, identity);
        return (player ? "OYUNCU" : "MCA KOYLU") + " -> " + identity + " | aile: " + nodeText(node);
    }

    /**
     * Each accessor goes through invoke, so a missing one prints as null instead of failing the
     * whole text; "yok" marks a missing node and "?" any other failure.
     */
    private static String nodeText(Object node) {
        if (node == null) {
            return "yok";
        }
        try {
            Object name = invoke(node, "getName");
            Object partner = invoke(node, "partner");
            Object relationship = invoke(node, "getRelationshipState");
            return name + " (es=" + partner + ", durum=" + relationship + ")";
        } catch (Throwable t) {
            return "?";
        }
    }

    /** Teshis: kimlik esleme tablosunun kopyasi. */
    public static Map<UUID, UUID> identitySnapshot() {
        // Copied into a HashMap, so callers can iterate or change it without touching the live
        // table.
        return new java.util.HashMap<>(IDENTITIES);
    }

    /** Gercek MCA Config alanindaki int deger — okunamazsa -1. */
    public static int configInt(String field) {
        // Reads an int field from the object returned by Config.getInstance. A missing class,
        // instance or field, or a value that is not an Integer, gives -1, which
        // heartsBelowRequirement treats as an undefined threshold.
        try {
            Class<?> cfg = mcaClass("Config");
            if (cfg == null) {
                return -1;
            }
            Method getInstance = pub(cfg, "getInstance");
            Object inst = getInstance == null ? null : getInstance.invoke(null);
            if (inst == null) {
                return -1;
            }
            Field f = findField(cfg, field);
            if (f == null) {
                return -1;
            }
            Object v = f.get(inst);
            return v instanceof Integer i ? i : -1;
        } catch (Throwable t) {
            return -1;
        }
    }

    // ---------------- Gercek-oyuncu kopru API'si ----------------

    private static Object call(Object target, String name, Class<?>[] types, Object... args) {
        // Like invoke, but with explicit parameter types and arguments; a null target, a missing
        // method or any call failure gives null.
        if (target == null) {
            return null;
        }
        Method m = pub(target.getClass(), name, types);
        if (m == null) {
            return null;
        }
        try {
            return m.invoke(target, args);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Fetches the villager's brain first; without one there are no memories and heartsOf reports
     * -1.
     */
    private static Object memoriesOf(Entity villager, net.minecraft.world.entity.player.Player player) {
        Object brain = invoke(villager, "getVillagerBrain");
        if (brain == null) {
            return null;
        }
        return call(brain, "getMemoriesForPlayer", new Class[]{net.minecraft.world.entity.player.Player.class}, player);
    }

    /**
     * -1 stands for unknown hearts, including a null memories object, since invoke returns null
     * for a null target.
     */
    private static int heartsOf(Object memories) {
        Object v = invoke(memories, "getHearts");
        return v instanceof Integer i ? i : -1;
    }

    /** Oyuncunun KIMLIGIYLE bakildiginda koylunun hafizasindaki kalp. */
    public static int identityHearts(net.minecraft.world.entity.player.Player player, Entity villager) {
        if (!isMcaLoaded() || player == null || villager == null) {
            return -1;
        }
        // The scope is pushed before the lookup and popped in finally, so an exception cannot
        // leave it on the stack; realHearts runs the same lookup with no scope opened, which is
        // the only difference between the two.
        pushIdentityScope(player);
        try {
            return heartsOf(memoriesOf(villager, player));
        } catch (Throwable t) {
            return -1;
        } finally {
            popIdentityScope();
        }
    }

    /** Kimliksiz — oyuncunun gercek varligiyla bakildiginda kalp. */
    public static int realHearts(net.minecraft.world.entity.player.Player player, Entity villager) {
        if (!isMcaLoaded() || player == null || villager == null) {
            return -1;
        }
        try {
            return heartsOf(memoriesOf(villager, player));
        } catch (Throwable t) {
            return -1;
        }
    }

    /** Yakindaki en yakin MCA koylusu. */
    public static Entity nearestMcaVillager(net.minecraft.world.entity.player.Player player, double radius) {
        // d from m_20280_ is compared against radius * radius, the starting best value. Because of
        // <=, a later entity at an equal value replaces an earlier one, and entities beyond the
        // limit are never chosen.
        if (player == null || !isMcaLoaded()) {
            return null;
        }
        Entity best = null;
        double bestDist = radius * radius;
        try {
            for (Entity e : player.m_9236_().m_45933_(player, player.m_20191_().m_82400_(radius))) {
                if (!isMcaVillager(e)) {
                    continue;
                }
                double d = e.m_20280_(player);
                if (d <= bestDist) {
                    bestDist = d;
                    best = e;
                }
            }
        } catch (Throwable ignored) {
        }
        return best;
    }

    /**
     * Koylunun hafizasinda kimligin kalbini (0..100 araliginda) ayarlar.
     * true -> ayarlandi.
     */
    public static boolean setIdentityHearts(net.minecraft.world.entity.player.Player player,
                                            Entity villager, int value) {
        // The value is clamped to 0..100 before setHearts: 130 becomes 100 and -5 becomes 0. The
        // updated memories are then passed to the brain's updateMemories when both exist; true is
        // returned once setHearts has run, even if that update step is skipped.
        if (!isMcaLoaded() || player == null || villager == null) {
            return false;
        }
        pushIdentityScope(player);
        try {
            Object brain = invoke(villager, "getVillagerBrain");
            Object memories = memoriesOf(villager, player);
            if (memories == null) {
                return false;
            }
            Method set = pub(memories.getClass(), "setHearts", int.class);
            if (set == null) {
                return false;
            }
            set.invoke(memories, Math.max(0, Math.min(100, value)));
            if (brain != null) {
                Method update = pub(brain.getClass(), "updateMemories", memories.getClass());
                if (update != null) {
                    update.invoke(brain, memories);
                }
            }
            return true;
        } catch (Throwable t) {
            return false;
        } finally {
            popIdentityScope();
        }
    }

    // ---------------- Bazi MCA kancalarindan gercek oyuncu devralma ----------------

    /** Villagerin esinin UUID'si. */
    public static UUID partnerUuidOf(Entity villager) {
        // Expects getPartnerUUID to return an Optional; any other shape, an empty Optional or a
        // value that is not a UUID gives null.
        try {
            Object rel = invoke(villager, "getRelationships");
            Object opt = rel == null ? null : call(rel, "getPartnerUUID", new Class[0]);
            if (!(opt instanceof java.util.Optional<?> o) || !o.isPresent()
                    || !(o.get() instanceof UUID u)) {
                return null;
            }
            return u;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Belirli bir kimligi giyen GERCEK oyuncuyu dondurur — yalniz canli ve
     * cevrimici olani. Defterin tersine bak.
     */
    public static Player ownerOfIdentity(ServerLevel level, UUID identity) {
        // Unlike identityPartner, no player-identity flag is required, so wearers of villager
        // identities match too; the first online match in map order wins.
        if (level == null || identity == null || IDENTITIES.isEmpty()) {
            return null;
        }
        try {
            MinecraftServer server = level.m_7654_();
            if (server == null) {
                return null;
            }
            for (Map.Entry<UUID, UUID> e : IDENTITIES.entrySet()) {
                if (!identity.equals(e.getValue())) {
                    continue;
                }
                Player p = server.m_6846_().m_11259_(e.getKey());
                if (p != null && !p.m_213877_()) {
                    return p;
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Villagerin esi bir kimlikse o kimligi giyen oyuncunun kapsamini acar;
     * degilse bos bir kapsam acilir (pop ile dengeli kalsin diye).
     */
    public static void pushIdentityScopeForVillager(Entity villager) {
        // Each path pushes one scope: the wearer's scope when the villager's partner is an
        // identity worn by an online player, otherwise a neutral one. Callers must pop exactly
        // once afterwards.
        if (villager == null || IDENTITIES.isEmpty()) {
            pushIdentityScope((UUID) null);
            return;
        }
        try {
            ServerLevel sl = villager != null && villager.m_9236_() instanceof ServerLevel s ? s : null;
            UUID partner = villager == null ? null : partnerUuidOf(villager);
            Player owner = partner == null ? null : ownerOfIdentity(sl, partner);
            if (owner != null) {
                pushIdentityScope(owner);
                return;
            }
        } catch (Throwable ignored) {
        }
        pushIdentityScope((UUID) null);
    }

    /** relationship.entity alanindan sahibi koyluyu alir. */
    public static Entity relationshipOwner(Object relationship) {
        if (relationship == null) {
            return null;
        }
        try {
            Field f = findField(relationship.getClass(), "entity");
            if (f == null) {
                return null;
            }
            Object v = f.get(relationship);
            return v instanceof Entity e ? e : null;
        } catch (Throwable t) {
            return null;
        }
    }

    // ---------------- Ureme teshisi ----------------
    // Ciftlesme durumunda takili kalan koylular icin yavaslatilmis bir teshis.
    private static final Map<UUID, Long> PROCREATE_WARN = new ConcurrentHashMap<>();
    /**
     * One counter shared by every villager and thread, so the 1-in-20 sampling is global, not per
     * villager.
     */
    private static final AtomicInteger PROCREATE_PROBE = new AtomicInteger();

    /** Villager ciftlesme durumundaysa esini ve cozulen varligi loglar. */
    public static void warnIfProcreateStuck(Entity villager) {
        if (villager == null || !isMcaLoaded()) {
            return;
        }
        // Yalnizca her 20 cagrida bir yokla.
        if (PROCREATE_PROBE.incrementAndGet() % 20 != 0) {
            return;
        }
        try {
            Object rel = invoke(villager, "getRelationships");
            Object procreating = rel == null ? null : call(rel, "isProcreating", new Class[0]);
            if (!Boolean.TRUE.equals(procreating)) {
                return;
            }
            UUID id = villager.m_20148_();
            long now = System.currentTimeMillis();
            Long last = PROCREATE_WARN.get(id);
            // After sampling, each villager is warned about at most once per 30 seconds of
            // wall-clock time, tracked in PROCREATE_WARN by its UUID.
            if (last != null && now - last < 30_000) {
                return;
            }
            PROCREATE_WARN.put(id, now);

            UUID partner = partnerUuidOf(villager);
            Entity resolved = null;
            // The partner UUID is resolved on the server level with m_8791_; "yok" in the log
            // means nothing was found for it.
            if (partner != null && villager.m_9236_() instanceof ServerLevel sl) {
                resolved = sl.m_8791_(partner);
            }
            LOGGER.warn("[MorphMCA] bebek uretilemedi: {} hala ciftlestirme durumunda. "
                            + "es={} cozulen={} (esi yoksa: evlilik kimligin UUID'sine yazilmis,"
                            + " o kimlik su an kimse tarafindan giyilmiyor olabilir)",
                    displayNameOf(villager), partner, resolved == null ? "yok" : resolved.m_7755_().getString());
        } catch (Throwable ignored) {
        }
    }

    // ---------------- Evlilik raporu ----------------

    /** Evlilik/bebek teshis raporu — neden evlenemedigini/bebek yapamadigini gosterir. */
    public static String relationshipReport(net.minecraft.server.level.ServerPlayer player,
                                            Entity villager) {
        // Appends villager state and partner, then the worn identity's engagement, marriage and
        // dialogue type, then hearts under both views and MCA's thresholds. Any exception appends
        // its text and returns whatever was built so far.
        StringBuilder sb = new StringBuilder();
        sb.append("Koylu: ").append(displayNameOf(villager));
        try {
            Object rel = invoke(villager, "getRelationships");
            Object state = rel == null ? null : call(rel, "getRelationshipState", new Class[0]);
            UUID partner = partnerUuidOf(villager);
            sb.append("\nIliski: ").append(state == null ? "?" : state)
                    .append(" | es=").append(partner == null ? "yok" : partner);
            UUID owner = realOwnerUuid(player);
            UUID identity = owner == null ? null : identityOf(owner);
            if (identity != null) {
                // rel may be null here; call returns null for a null target, so engaged and
                // married then print false.
                Object engaged = call(rel, "isEngagedWith", new Class[]{UUID.class}, identity);
                Object married = call(rel, "isMarriedTo", new Class[]{UUID.class}, identity);
                sb.append("\nKimlik: ").append(identity).append(" (")
                        .append(IDENTITY_NAMES.getOrDefault(owner,
                                isPlayerIdentity(owner) ? "oyuncu" : "koylu"))
                        .append(')')
                        .append(" nisanli=").append(Boolean.TRUE.equals(engaged))
                        .append(" evli=").append(Boolean.TRUE.equals(married));
                Object type = call(villager, "getDialogueType",
                        new Class[]{Player.class}, player);
                sb.append(" | diyalogTipi=").append(type == null ? "?" : type);
            } else {
                sb.append("\nKimlik: YOK (gercek oyuncu olarak konusuyorsun)");
            }
            int identityHearts = identityHearts(player, villager);
            int realHearts = realHearts(player, villager);
            // Either threshold prints as -1 when it cannot be read, and the warning check below
            // then stays quiet.
            int marry = configInt("marriageHeartsRequirement");
            int engage = configInt("engagementHeartsRequirement");
            sb.append("\nKalp (giyilen kimlik): ").append(identityHearts)
                    .append(" | kalp (gercek sen): ").append(realHearts)
                    .append("\nEsikler: nisan=").append(engage)
                    .append(" evlilik=").append(marry).append(" bebek=100");
            if (heartsBelowRequirement(identityHearts, marry)) {
                sb.append("\n§eKalp evlilik esiginin altinda: MCA yuzugu ve"
                        + " bebek komutunu bu yuzden reddeder.");
            }
        } catch (Throwable t) {
            sb.append("\nOkunamadi: ").append(t);
        }
        return sb.toString();
    }

    /** Kalp biliniyor ve esik tanimliysa, kalp esigin altinda mi. */
    private static boolean heartsBelowRequirement(int hearts, int requirement) {
        // Unknown hearts (-1) or a missing threshold (-1 or 0) give false. Hearts 40 with
        // requirement 100 gives true; hearts -1 gives false.
        return hearts >= 0 && requirement > 0 && hearts < requirement;
    }

    // ---------------- MCA '#' bayrakli ceviri anahtarlari ----------------

    /** Anahtardan bos ve '#' ile baslayan parcalari atar. */
    public static String stripMcaFlags(String key) {
        // Example: "#T.mca.#x..greet" splits into "#T", "mca", "#x", "", "greet" and becomes
        // "mca.greet". A key made only of flags gives an empty string, not null.
        if (key == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (String part : key.split("\\.")) {
            if (part.isEmpty() || part.startsWith("#")) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('.');
            }
            sb.append(part);
        }
        return sb.toString();
    }

    /**
     * Bazi MCA anahtarlari icin yerlesik Turkce/Ingilizce metinler.
     */
    private static String builtinMcaText(String plainKey, boolean turkish) {
        // Matching is by suffix, so any prefix before these paths still matches; other keys return
        // null.
        if (plainKey == null) {
            return null;
        }
        if (plainKey.endsWith("interaction.procreate.fail.lowhearts")) {
            return turkish
                    ? "Önce benimle daha fazla zaman geçir! Bir çocuk için henüz hazır değilim."
                    : "Spend more time with me! I'm not ready for a child.";
        }
        if (plainKey.endsWith("interaction.procreate.fail.toosoon")) {
            return turkish ? "Yine mi?! Biraz ara verelim." : "Again?! Give me a break.";
        }
        if (plainKey.endsWith("interaction.procreate.fail.infertile")) {
            return turkish ? "Çocuğum olamaz..." : "I can't have children...";
        }
        if (plainKey.endsWith("interaction.relationship.fail.lowhearts")) {
            return turkish ? "Henüz seni yeterince tanımıyorum."
                    : "I don't know you well enough yet.";
        }
        return null;
    }

    /**
     * '#' ile baslayan cozulmemis MCA anahtarlari icin okunur metin: once
     * yerlesik metin, sonra bayraksiz anahtarin cevirisi, o da yoksa
     * bayraksiz anahtarin kendisi. Anahtar zaten cozulmusse null.
     */
    public static String readableMcaText(String key, String resolved) {
        // A non-null resolved text without '#' that differs from the key counts as already
        // translated. Otherwise the key is stripped and tried in order: built-in text, then the
        // game language, then the plain key itself. Example: "#a.b.x" resolved to itself gives
        // builtin text if any, else a translation of "a.b.x", else "a.b.x".
        try {
            if (key == null || !key.startsWith("#")) {
                return null;
            }
            // Kaynak zaten cozulmusse dokunma.
            if (resolved != null && !resolved.contains("#")
                    && !resolved.equals(key)) {
                return null;
            }
            String plain = stripMcaFlags(key);
            if (plain == null || plain.isEmpty()) {
                return null;
            }
            String builtin = builtinMcaText(plain, isTurkishLanguage());
            if (builtin != null) {
                return builtin;
            }
            try {
                // Language is reached reflectively; a translation counts only when it differs from
                // the plain key and has no '#'.
                Class<?> lang = Class.forName("net.minecraft.locale.Language");
                Object instance = lang.getMethod("getInstance").invoke(null);
                Object out = lang.getMethod("getOrDefault", String.class)
                        .invoke(instance, plain);
                if (out instanceof String s && !s.equals(plain)
                        && !s.contains("#")) {
                    return s;
                }
            } catch (Throwable ignored) {
            }
            return plain;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Oyun dili tr ile mi basliyor — sunucuda ya da bulunamazsa tr kabul edilir. */
    private static boolean isTurkishLanguage() {
        // The options and language fields are read by name through findField, so they are cached
        // like other fields; String.valueOf lets a code of any type be tested for the "tr" prefix.
        if (net.minecraftforge.fml.loading.FMLEnvironment.dist
                != net.minecraftforge.api.distmarker.Dist.CLIENT) {
            return true;
        }
        try {
            Class<?> mcClass = Class.forName("net.minecraft.client.Minecraft");
            Object mc = mcClass.getMethod("getInstance").invoke(null);
            Field options = findField(mcClass, "options");
            if (mc == null || options == null) {
                return true;
            }
            Object opt = options.get(mc);
            Field lang = opt == null ? null : findField(opt.getClass(), "language");
            Object code = lang == null ? null : lang.get(opt);
            return code == null
                    || String.valueOf(code).startsWith("tr");
        } catch (Throwable ignored) {
            return true;
        }
    }

    /** MCA varyantinin kayitli adi (MCA varyanti degilse bos kume). */
    public static Set<String> mcaVariantNames(MorphVariant variant) {
        // A new set is built on each call and holds at most the one stored NBT_NAME.
        Set<String> names = new HashSet<>();
        if (variant != null && isMcaVariantNbt(variant.getNbtData())) {
            names.add(variant.getNbtData().m_128461_(NBT_NAME));
        }
        return names;
    }
}
