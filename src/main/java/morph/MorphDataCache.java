package morph;

import com.mojang.logging.LogUtils;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/**
 * Base stats of each morphable type, measured once on a temporary entity made in the level.
 * Types whose entity is not a LivingEntity (or cannot be made) have no data (null).
 */
public final class MorphDataCache {
    private static final Logger LOGGER = LogUtils.getLogger();

    private static final Map<EntityType<?>, MorphData> ADULT = new ConcurrentHashMap<>();
    private static final Map<EntityType<?>, MorphData> BABY = new ConcurrentHashMap<>();
    private static final Map<String, MorphData> VARIANT = new ConcurrentHashMap<>();
    private static final Set<EntityType<?>> NOT_MORPHABLE = ConcurrentHashMap.newKeySet();

    private MorphDataCache() {}

    /** Measured base values of one morph type. */
    public static class MorphData {
        public float width, height, eyeHeight, maxHealth;
        public double attackDamage, armor, armorToughness, attackSpeed, knockbackResistance, followRange;
        /** Below zero when the mob has no such attribute (the player's own value stays). */
        public double attackKnockback, entityReach, blockReach, flyingSpeed, swimSpeed;
        public double movementSpeed;
        public Set<MorphAbility> abilities = EnumSet.noneOf(MorphAbility.class);
    }

    public static MorphData getData(EntityType<?> type, Level level) {
        return cached(ADULT, type, level, false);
    }

    public static MorphData getBabyData(EntityType<?> type, Level level) {
        return cached(BABY, type, level, true);
    }

    /** Data measured with the variant's NBT loaded into the entity (size-changing variants). */
    public static MorphData getDataForVariant(EntityType<?> type, Level level, CompoundTag variantNbt) {
        if (variantNbt == null || variantNbt.m_128456_()) return getData(type, level);
        if (type == null || level == null || NOT_MORPHABLE.contains(type)) return null;
        String key = EntityType.m_20613_(type) + "#" + variantNbt;
        MorphData data = VARIANT.get(key);
        if (data == null) {
            data = measure(type, level, false, variantNbt);
            if (data == null) return getData(type, level);
            VARIANT.put(key, data);
        }
        return data;
    }

    public static MorphData getDataUncached(EntityType<?> type, Level level, boolean isBaby) {
        if (type == null || level == null) return null;
        return measure(type, level, isBaby, null);
    }

    public static Set<MorphAbility> abilitiesOf(EntityType<?> type, Level level) {
        MorphData data = getData(type, level);
        return data != null ? data.abilities : EnumSet.noneOf(MorphAbility.class);
    }

    private static MorphData cached(Map<EntityType<?>, MorphData> cache, EntityType<?> type, Level level, boolean baby) {
        if (type == null || NOT_MORPHABLE.contains(type)) return null;
        MorphData data = cache.get(type);
        if (data != null || level == null) return data;
        data = measure(type, level, baby, null);
        if (data == null) {
            if (!baby) NOT_MORPHABLE.add(type);
            return baby ? getData(type, level) : null;
        }
        cache.put(type, data);
        return data;
    }

    private static MorphData measure(EntityType<?> type, Level level, boolean baby, CompoundTag variantNbt) {
        Entity entity = null;
        try {
            entity = type.m_20615_(level);
            if (!(entity instanceof LivingEntity living)) return null;
            if (variantNbt != null) entity.m_20258_(variantNbt);
            if (baby && living instanceof Mob mob) mob.m_6863_(true);
            living.m_6210_();

            MorphData d = new MorphData();
            d.width = living.m_20205_();
            d.height = living.m_20206_();
            d.eyeHeight = living.m_20192_();
            d.maxHealth = living.m_21233_();
            d.attackDamage = attr(living, Attributes.f_22281_, 1.0);
            d.armor = attr(living, Attributes.f_22284_, 0.0);
            d.armorToughness = attr(living, Attributes.f_22285_, 0.0);
            d.attackSpeed = attr(living, Attributes.f_22283_, 4.0);
            d.knockbackResistance = attr(living, Attributes.f_22278_, 0.0);
            d.followRange = attr(living, Attributes.f_22277_, 32.0);
            d.attackKnockback = attr(living, Attributes.f_22282_, -1.0);
            d.entityReach = attr(living, forgeAttr("entity_reach"), -1.0);
            d.blockReach = attr(living, forgeAttr("block_reach"), -1.0);
            d.flyingSpeed = attr(living, Attributes.f_22280_, -1.0);
            d.swimSpeed = attr(living, forgeAttr("swim_speed"), -1.0);
            d.movementSpeed = attr(living, Attributes.f_22279_, 0.1);
            d.abilities = MorphAbility.scanFrom(living);
            return d;
        } catch (Throwable t) {
            LOGGER.debug("[Morph] no morph data for {}: {}", EntityType.m_20613_(type), t.toString());
            return null;
        } finally {
            if (entity != null) {
                try { entity.m_146870_(); } catch (Throwable ignored) {}
            }
        }
    }

    private static double attr(LivingEntity living, Attribute attribute, double fallback) {
        if (attribute == null) return fallback;
        AttributeInstance instance = living.m_21051_(attribute);
        return instance != null ? instance.m_22135_() : fallback;
    }

    private static Attribute forgeAttr(String path) {
        return ForgeRegistries.ATTRIBUTES.getValue(ResourceLocation.fromNamespaceAndPath("forge", path));
    }
}
