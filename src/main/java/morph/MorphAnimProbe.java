package morph;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.WalkAnimationState;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Morph animasyon zinciri için sunucu açılışı denetimi: sahte varlıkların yürüme döngüsünü
 * kopyalamak için yansımayla okunan WalkAnimationState alanları, eşya kullanma durumunun
 * yazılabilmesi ve örnek türlerin hangi animasyon köprüsüne düştüğü (yürüme izni, hız çarpanı,
 * yüz ofseti, GeckoLib / LLibrary / AzureLib / Mowzie / Cobblemon). {@code -Dmorphosof.animDebug=true}.
 */
public class MorphAnimProbe {

    private static final Logger LOGGER = LoggerFactory.getLogger("Morphosof");

    private static final EntityType<?>[] VANILLA_SAMPLES = {
        EntityType.f_20501_, EntityType.f_20524_, EntityType.f_20566_, EntityType.f_20457_,
        EntityType.f_20517_, EntityType.f_20508_, EntityType.f_20565_, EntityType.f_243976_,
    };
    private static final String[][] WALK_FIELDS = {
        {"f_267358_", "position"}, {"f_267371_", "speed"}, {"f_267406_", "speedOld"},
    };

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        if (!Boolean.getBoolean("morphosof.animDebug")) return;
        try {
            report(event.getServer().m_129783_());
        } catch (Throwable t) {
            LOGGER.warn("[MorphAnim] denetim basarisiz", t);
        }
    }

    private static void report(ServerLevel level) {
        LOGGER.info("[MorphAnim] === animasyon zinciri denetimi ===");
        List<String> walk = new ArrayList<>();
        for (String[] names : WALK_FIELDS) walk.add(names[1] + "=" + fieldName(names));
        LOGGER.info("[MorphAnim] WalkAnimationState alanlari: {}", String.join(", ", walk));

        Entity sample = EntityType.f_20524_.m_20615_(level);
        if (sample instanceof LivingEntity living) {
            MorphUseItemAccess.writeUseState(living, new ItemStack(Items.f_42411_), 20, true);
            LOGGER.info("[MorphAnim] esya kullanma yazimi: {}", MorphUseItemAccess.describe(living));
            MorphUseItemAccess.clear(living);
            living.m_146870_();
        }

        for (EntityType<?> type : samples()) {
            ResourceLocation id = EntityType.m_20613_(type);
            Entity e;
            try {
                e = type.m_20615_(level);
            } catch (Throwable t) {
                e = null;
            }
            if (!(e instanceof LivingEntity fake)) {
                LOGGER.info("[MorphAnim] {} -> canli degil / olusturulamadi", id);
                if (e != null) e.m_146870_();
                continue;
            }
            LOGGER.info(String.format(Locale.ROOT,
                    "[MorphAnim] %s (%s): yurume=%s hiz=%.2f yuz=%.0f/%.0f | gecko=%s llibrary=%s azure=%s mowzie=%s cobblemon=%s",
                    id, fake.getClass().getSimpleName(), AnimationMasterFix.canWalkAnimate(type),
                    AnimationMasterFix.getAnimSpeedMult(type), MorphFacing.worldOffset(fake), MorphFacing.pitchSign(fake),
                    GeckoLibAnimationBridge.isGeckoAnimatable(fake), LLibraryAnimationBridge.isLLibraryAnimatable(fake),
                    AzureLibAnimationBridge.isAzureAnimatable(fake), MowzieAnimationBridge.isMowzieMorph(fake),
                    CobblemonSupport.isCobblemonType(type)));
            fake.m_146870_();
        }
        LOGGER.info("[MorphAnim] === denetim bitti ===");
    }

    /** Vanilya örnekleri + kurulu her modun ilk canlı türü (en fazla 8 mod). */
    private static List<EntityType<?>> samples() {
        List<EntityType<?>> out = new ArrayList<>(List.of(VANILLA_SAMPLES));
        Set<String> namespaces = new LinkedHashSet<>();
        for (ResourceLocation id : ForgeRegistries.ENTITY_TYPES.getKeys()) {
            if (id.m_135827_().equals("minecraft") || namespaces.size() >= 8 || !namespaces.add(id.m_135827_())) continue;
            EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(id);
            if (type != null) out.add(type);
        }
        return out;
    }

    private static String fieldName(String[] names) {
        for (String name : names) {
            try {
                Field f = WalkAnimationState.class.getDeclaredField(name);
                return f.getName();
            } catch (NoSuchFieldException ignored) {
            }
        }
        return "YOK";
    }
}
