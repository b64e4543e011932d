package morph;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;

/**
 * bookofdragons varlıklarına genotype ("gen") tohumlama köprüsü.
 *
 * <p>Genotype'ı olmayan bir ejderha için kitabın renderı doku yolunu çözemez. Bizim
 * işimiz yalnızca <b>tohum üretmek</b> (genotype + paletDraws) ve bunu
 * {@code setGenotypeAndDraws} ile varlığa yazmak; gerekirse düz-genetic bir yedek dokuyu
 * kitabın doku cache'ine veririz.
 *
 * <h3>Tam bağımlılıksızlık</h3>
 * Kitaba derleme bağlantısı YOK. Tam sınıf yolları {@code static final String} olarak
 * tutuluyor ve sınıflar başlatılmadan ({@code initialize=false}) yansımayla yükleniyor.
 * Yalnızca gerçek bir bookofdragons varlığı için reflection çağrılır.
 */
public final class BookDragonGenotype {

    private BookDragonGenotype() {}

    // ── Sabit sınıf yolları ────────────────────────────────────────────────────
    private static final String BASE = "net.magister.bookofdragons.entity.base.dragon.DragonBase";
    /**
     * Class names are kept as strings so this class loads without bookofdragons present. clazz
     * returns null for any name that cannot be found.
     */
    private static final String CONFIG_REGISTRY =
            "net.magister.bookofdragons.genetics.config.SpeciesGeneticsConfigRegistry";
    private static final String SPAWNER = "net.magister.bookofdragons.genetics.GeneticsSpawner";
    private static final String SPAWN_RESULT =
            "net.magister.bookofdragons.genetics.GeneticsSpawner$SpawnResult";
    private static final String SPECIES_CONFIG =
            "net.magister.bookofdragons.genetics.config.SpeciesGeneticsConfig";
    private static final String GENOTYPE = "net.magister.bookofdragons.genetics.Genotype";
    private static final String PALETTE_DRAWS = "net.magister.bookofdragons.genetics.PaletteDraws";

    // ── Sınıf başına cache'ler ─────────────────────────────────────────────────
    /** İsBook kararı (sınıf başına) — her çağrıda tekrar tür sorgusuna gerek yok. */
    private static final Map<Class<?>, Boolean> IS_BOOK = new ConcurrentHashMap<>();
    /** Tohumlanmış sınıflar — tanı için. */
    private static final Set<Class<?>> SEEDED = ConcurrentHashMap.newKeySet();

    /** Kitabın "yetişkin" büyüme aşamasının içsel değeri (yetişkinlik için {@code >= 2}). */
    public static final int BOOK_ADULT_GROWTH_STAGE = 2;

    /** Slot NBT'sine tohumlanan veri sürümü. */
    public static final int BOOK_DATA_VERSION = 1;

    /** Config'ten okunamadığında kullanılan art sürümü. */
    public static final int BOOK_ART_VERSION_FALLBACK = 1;

    /** Hedefin GÜNCEL veri sürümünü slot NBT'sine tohumlar. */
    public static final String TAG_DATA_VERSION = "DragonDataVersion";

    /** Hedefin GÜNCEL art sürümünü slot NBT'sine tohumlar. */
    public static final String TAG_ART_VERSION = "EntityArtVersion";

    /** Kitabın client tarafı genetik doku cache'i. */
    private static final String GENETICS_CACHE = "net.magister.bookofdragons.client.genetics.GeneticsTextureCache";

    // ── API ────────────────────────────────────────────────────────────────────

    /**
     * Varlık bookofdragons köküne ait mi? (EntityType namespace'i, yoksa sınıf
     * hiyerarşisi — kitaba bağımlı olmadan.) Sonuç sınıf başına cache'lenir.
     */
    public static boolean isBook(LivingEntity entity) {
        if (entity == null) return false;
        Class<?> cls = entity.getClass();
        // The result is cached per runtime class, including false, so later calls for the same
        // class skip both lookups. Entities that share a class share the answer.
        Boolean cached = IS_BOOK.get(cls);
        if (cached != null) return cached;
        // Önce EntityType namespace'ine bakalım.
        boolean value = false;
        try {
            // Any failure while reading the registry key is swallowed, and the package check below
            // decides.
            ResourceLocation key = EntityType.m_20613_(entity.m_6095_());
            if (key != null && "bookofdragons".equals(key.m_135827_())) value = true;
        } catch (Throwable ignored) {}
        if (!value) {
            // Fallback: sınıf veya üst sınıflardan herhangi biri bookofdragons paketindeyse.
            for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
                // Walking up the superclasses also matches classes from other packages that extend
                // a bookofdragons base.
                if (c.getName().startsWith("net.magister.bookofdragons.")) {
                    value = true;
                    break;
                }
            }
        }
        IS_BOOK.put(cls, value);
        return value;
    }

    /**
     * Bir bookofdragons varlığının HAZIR olduğundan emin olur:
     * 1. Yetişkin büyüme aşamasına çeker.
     * 2. Genotype + paletDraws üretir, {@code setGenotypeAndDraws} ile yazar.
     *
     * <p>{@code hasGenotype()} zaten varsa genotype'a dokunulmaz.
     *
     * @return genotype hazır ise true.
     */
    public static boolean ensure(LivingEntity dragon) {
        // Every step below goes through reflection, and any throw ends in false. A false result
        // therefore says nothing about which step failed.
        if (!isBook(dragon)) return false;

        // 1) Büyüme aşamasını yetişkine çek.
        ensureAdult(dragon);
        // 1b) Persistent NBT'deki DNA varyantını UUID'ye işle.
        stampFromEntity(dragon);
        // 1c) Genotype zaten varsa yeniden üretme.
        if (hasGenotype(dragon)) return true;

        Class<?> base = clazz(BASE);
        if (base == null || !base.isInstance(dragon)) return false;

        try {
            // 2) DragonType yoksa genotype üretilmez.
            Method getType = base.getMethod("getDragonType");
            Object dragonType = getType.invoke(dragon);
            if (dragonType == null) return false;
            // Genotype config'i küçük harfli tür anahtarıyla aranır.
            String species = speciesOf(dragon);
            // An empty key means no species could be read. There is nothing to look up in the
            // config registry, so no genotype is generated.
            if (species.isEmpty()) return false;

            Class<?> registry = clazz(CONFIG_REGISTRY);
            Class<?> spawnerCls = clazz(SPAWNER);
            Class<?> resultCls = clazz(SPAWN_RESULT);
            Class<?> configCls = clazz(SPECIES_CONFIG);
            Class<?> genotypeCls = clazz(GENOTYPE);
            Class<?> drawsCls = clazz(PALETTE_DRAWS);
            if (registry == null || spawnerCls == null || resultCls == null
                    || configCls == null || genotypeCls == null || drawsCls == null) {
                return false;
            }

            Method getConfig = registry.getMethod("getConfig", String.class);
            Object config = getConfig.invoke(null, species);
            if (config == null) return false;

            // 3) Spawner — RandomSource ile wild genotype üretimi.
            Constructor<?> spawnerCtor = spawnerCls.getConstructor(
                    RandomSource.class);
            // The seed reads the UUID, which stampFromEntity has already rewritten from the DNA
            // variant. The same species and DNA therefore give the same genotype.
            Object spawner = spawnerCtor.newInstance(
                    seedRandom(species, dragon));
            Method generate = spawnerCls.getMethod("generateWildGenotype", configCls, String.class);
            Object result = generate.invoke(spawner, config, species);
            if (result == null) return false;

            Object genotype = resultCls.getField("genotype").get(result);
            Object draws = resultCls.getField("paletteDraws").get(result);
            // Both fields must be present. A genotype without palette draws is never written.
            if (genotype == null || draws == null) return false;

            // 4) Üretilen genotype ve paletDraws'u varlığa yaz.
            Method set = base.getMethod("setGenotypeAndDraws", genotypeCls, drawsCls);
            set.invoke(dragon, genotype, draws);
            // Only the class is recorded, for seededClassCount, so seeding many entities of one
            // class counts once.
            SEEDED.add(dragon.getClass());

            // paletDraws boşsa düz-genetic yedek dokuyu cache'e ver.
            applyFlatFallback(species, draws, dragon);
            // The fallback result does not affect the return value, because the genotype is
            // already written by this point.
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Bookofdragons varlığını zorla yetişkin büyüme aşamasına çeker.
     * {@code DragonBase.getGrowthStage()} &lt; {@link #BOOK_ADULT_GROWTH_STAGE} ise
     * {@code setGrowthStage(2)}. Ayrıca büyüme ilerlemesini sıfırlar ve spawn-scale
     * sayacını temizler.
     *
     * @return büyüme aşaması ya da spawn-scale sayacı yazıldıysa true.
     */
    public static boolean ensureAdult(LivingEntity dragon) {
        if (!isBook(dragon)) return false;
        Class<?> base = clazz(BASE);
        if (base == null || !base.isInstance(dragon)) return false;
        boolean wrote = false;
        try {
            Object stage = base.getMethod("getGrowthStage").invoke(dragon);
            // Stages at or above 2 are left unchanged. Only a lower Integer stage is raised.
            if (stage instanceof Integer current && current < BOOK_ADULT_GROWTH_STAGE) {
                base.getMethod("setGrowthStage", int.class).invoke(dragon, BOOK_ADULT_GROWTH_STAGE);
                wrote = true;
            }
            // Büyüme ilerlemesini her çağrıda sıfırla.
            try {
                // Resetting progress does not count as a write, so on its own it never makes this
                // method return true.
                base.getMethod("setGrowthProgress", int.class).invoke(dragon, 0);
            } catch (Throwable ignored) {
            }
            // Kalan spawn-scale sayacını temizle.
            try {
                Object spawnTicks = base.getMethod("getSpawnScaleTicks").invoke(dragon);
                if (spawnTicks instanceof Integer ticks && ticks > 0) {
                    base.getMethod("setSpawnScaleTicks", int.class).invoke(dragon, 0);
                    wrote = true;
                }
            } catch (Throwable ignored) {
            }
        } catch (Throwable ignored) {
            // Only failures in reading or setting the growth stage reach here. The inner blocks
            // swallow their own errors.
            return false;
        }
        if (wrote) SEEDED.add(dragon.getClass());
        return wrote;
    }

    /**
     * Morph slotuna yazılacak NBT için güncel sürüm anahtarlarını TOHUMLAR.
     *
     * @param dragon hedef — isBook değilse dokunulmaz
     * @param nbt    yazılacak NBT (mutate EDİLMEZ; gerekirse kopyası döner)
     * @return tohumlanmış (veya dokunulmamış özgün) NBT
     */
    public static CompoundTag seedVersionKeys(LivingEntity dragon, CompoundTag nbt) {
        if (dragon == null || nbt == null || !isBook(dragon)) return nbt;
        try {
            int art = artVersionOf(dragon);
            // A copy is made if either key is below the current version. An up-to-date tag comes
            // back as the same instance, so callers must not count on getting a fresh tag.
            if (nbt.m_128451_(TAG_DATA_VERSION) >= BOOK_DATA_VERSION
                    && nbt.m_128451_(TAG_ART_VERSION) >= art) {
                return nbt; // hedef zaten güncel — alloc etmeye gerek yok
            }
            // Writing into a copy leaves the caller's tag unchanged.
            CompoundTag copy = nbt.m_6426_();
            copy.m_128405_(TAG_DATA_VERSION, BOOK_DATA_VERSION);
            copy.m_128405_(TAG_ART_VERSION, art);
            return copy;
        } catch (Throwable ignored) {
            // On failure the original tag is returned without version keys.
            return nbt;
        }
    }

    /**
     * Hedefin GÜNCEL art sürümünü verir: kitabın species config'indeki
     * {@code getArtVersion()}; okunamazsa veya pozitif değilse
     * {@link #BOOK_ART_VERSION_FALLBACK}.
     */
    public static int artVersionOf(LivingEntity dragon) {
        try {
            String species = speciesOf(dragon);
            if (species.isEmpty()) return BOOK_ART_VERSION_FALLBACK;
            Class<?> registry = clazz(CONFIG_REGISTRY);
            if (registry == null) return BOOK_ART_VERSION_FALLBACK;
            Object config = registry.getMethod("getConfig", String.class).invoke(null, species);
            if (config == null) return BOOK_ART_VERSION_FALLBACK;
            Object version = config.getClass().getMethod("getArtVersion").invoke(config);
            // Zero, negative or non-Integer versions from the config are treated as unreadable.
            return (version instanceof Integer i && i > 0) ? i : BOOK_ART_VERSION_FALLBACK;
        } catch (Throwable ignored) {
            return BOOK_ART_VERSION_FALLBACK;
        }
    }

    /** Canlının DragonType adını lowercase stabil kimlik olarak döndür. */
    static String speciesOf(LivingEntity dragon) {
        if (dragon == null) return "";
        try {
            Object type = dragon.getClass().getMethod("getDragonType").invoke(dragon);
            // ROOT locale keeps the lowercased key the same whatever the system language.
            if (type instanceof Enum<?> e) {
                return e.name().toLowerCase(Locale.ROOT);
            }
        } catch (Throwable ignored) {}
        try {
            // Without an enum DragonType, the path of the entity type's registry key is used
            // instead.
            ResourceLocation key = EntityType.m_20613_(dragon.m_6095_());
            if (key == null) return "";
            return DragonMorphPolicy.speciesOf(key.m_135815_());
        } catch (Throwable ignored) {}
        return "";
    }

    /** PaletteDraws boş mu? null ise boş sayılır; okunamazsa boş değil sayılır. */
    private static boolean drawsEmpty(Object draws) {
        if (draws == null) return true;
        try {
            Object value = draws.getClass().getMethod("isEmpty").invoke(draws);
            // A non-Boolean result counts as not empty.
            return value instanceof Boolean b && b;
        } catch (Throwable ignored) {
            // Failure counts as not empty, so the fallback texture is not applied when emptiness
            // is unknown.
            return false;
        }
    }

    /**
     * PaletteDraws boşsa düz-genetic yedek dokuyu kitabın doku cache'ine
     * {@code setFallbackTexture} ile verir. PaletteDraws boş değilse dokunulmaz.
     */
    private static boolean applyFlatFallback(String species, Object draws, LivingEntity dragon) {
        // A null species or an empty species means no texture path can be built.
        if (species == null || species.isEmpty() || !drawsEmpty(draws)) return false;
        try {
            Class<?> cacheCls = clazz(GENETICS_CACHE);
            if (cacheCls == null) return false;
            Object cache = cacheCls.getField("INSTANCE").get(null);
            if (cache == null) return false;
            ResourceLocation flat = flatTexture(species, dragon);
            if (flat == null) return false;
            cacheCls.getMethod("setFallbackTexture", ResourceLocation.class).invoke(cache, flat);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Tür anahtarı ve DNA indeksinden stabil UUID üret.
     */
    public static UUID identityFor(EntityType<?> type, int dna) {
        // A null type maps to the key "?", so every untyped id shares one species part.
        String species = type == null ? "?" : String.valueOf(EntityType.m_20613_(type));
        return DnaVariantPolicy.identity(species, dna);
    }

    /**
     * Hedef canlının UUID'sini DNA varyantına bağlı stabil kimliğe çevir.
     *
     * @return UUID gerçekten değiştirildiyse true.
     */
    public static boolean stamp(LivingEntity dragon, EntityType<?> type, int dna) {
        if (dragon == null) return false;
        if (!isBook(dragon)) return false;
        try {
            // The index is clamped before both the UUID and the table entry, so dnaIndexOf returns
            // the clamped value.
            int index = DnaVariantPolicy.clamp(dna);
            UUID id = identityFor(type != null ? type : dragon.m_6095_(), index);
            // The entry is recorded even when the UUID already matches. A cleared table therefore
            // refills on the next stamp.
            DNA_BY_ID.put(id, index);
            // Past 1024 entries the whole table is dropped rather than trimmed. Until an id is
            // stamped again, dnaIndexOf returns 0 for it.
            if (DNA_BY_ID.size() > DNA_TRACK_MAX) DNA_BY_ID.clear();
            // UUID zaten aynıysa yazma.
            if (id.equals(dragon.m_20148_())) return false;
            dragon.m_20084_(id);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Mod-stable kimlik → varyant. stamp edilmemişse 0. */
    public static int dnaIndexOf(UUID id) {
        // A null id or an unknown id both give 0.
        Integer v = id == null ? null : DNA_BY_ID.get(id);
        return v == null ? 0 : v.intValue();
    }

    /**
     * UUID → DNA indeksi tablosu. Renderlar UUID ile DNA aramak istediklerinde
     * buraya bakar; {@link #stamp} doldurur.
     */
    private static final Map<UUID, Integer> DNA_BY_ID = new ConcurrentHashMap<>();
    private static final int DNA_TRACK_MAX = 1024;

    /** Resource path prefix for flat-genetic fallback textures. */
    private static final String DNA_PREFIX = "textures/entity/dragon/genetics/";

    public static boolean stamp(LivingEntity dragon, CompoundTag variantNbt) {
        return stamp(dragon, dragon == null ? null : dragon.m_6095_(), MorphVariant.dnaOf(variantNbt));
    }

    /** Persistent NBT'den DNA okuyup UUID'ye işler. */
    public static boolean stampFromEntity(LivingEntity dragon) {
        if (dragon == null) return false;
        try {
            return stamp(dragon, dragon.m_6095_(), MorphVariant.dnaOf(dragon.getPersistentData()));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * GeneticsSpawner için RandomSource. Tür adını ve UUID'yi baz alarak
     * deterministik bir tohum üretir — aynı tür ve UUID yine aynı genotype'ı üretir.
     */
    private static RandomSource seedRandom(String species,
                                           LivingEntity dragon) {
        long seed = 0x9E3779B97F4A7C15L; // 64-bit altın oran sabiti
        seed ^= species.hashCode() * 0x2545F4914F6CDD1DL;
        try {
            seed ^= dragon.m_20148_().getMostSignificantBits();
            seed ^= dragon.m_20148_().getLeastSignificantBits() * 31L;
        } catch (Throwable ignored) {}
        return RandomSource.m_216335_(seed);
    }

    /**
     * Var olan ilk düz-genetic yedek PNG'yi bul:
     * {@code bookofdragons:textures/entity/dragon/genetics/<species>/<species>_N.png},
     * N=0..3; tarama varlığın DNA indeksinden başlar. Hiçbiri yoksa null.
     */
    static ResourceLocation flatTexture(String species, LivingEntity dragon) {
        // Başlangıç varyantı DNA indeksinden gelir; bulunamazsa sıradakiler denenir.
        int start = Math.floorMod(dragon == null ? 0 : dnaIndexOf(dragon.m_20148_()), 4);
        // floorMod keeps the start in 0..3 even for a negative index. With start 2, the order
        // tried is 2, 3, 0, 1.
        for (int n = 0; n < 4; n++) {
            int i = (start + n) % 4;
            ResourceLocation rl = ResourceLocation.fromNamespaceAndPath("bookofdragons",
                    DNA_PREFIX + species + "/" + species + "_" + i + ".png");
            if (textureExists(rl)) return rl;
        }
        return null;
    }

    /** Doku dosyası kaynaklarda var mı (yalnız klient). */
    private static boolean textureExists(ResourceLocation rl) {
        // Off the client no texture can be checked. flatTexture then returns null, and no fallback
        // is set.
        if (FMLEnvironment.dist != Dist.CLIENT) return false;
        try {
            Minecraft mc = Minecraft.m_91087_();
            if (mc == null) return false;
            return mc.m_91098_().m_213713_(rl).isPresent();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Canlı bir varlığın bookofdragons genotype'ına sahip olup olmadığını yansımayla okur. */
    public static boolean hasGenotype(LivingEntity dragon) {
        try {
            // Any failure, including a null entity or a missing method, reads as no genotype.
            Object value = dragon.getClass().getMethod("hasGenotype").invoke(dragon);
            return value instanceof Boolean b && b;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Tanı için — kaç sınıf tohumlandı. */
    public static int seededClassCount() {
        return SEEDED.size();
    }

    private static Class<?> clazz(String name) {
        try {
            // initialize=false avoids running the class's static initializers just to look it up.
            return Class.forName(name, false, BookDragonGenotype.class.getClassLoader());
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Tanı — varlığın genotype durumunu özetleyen metin.
     */
    public static String describe(LivingEntity dragon) {
        if (dragon == null) return "dob genotype: canli yok";
        StringBuilder sb = new StringBuilder();
        sb.append("dob genotype: ").append(isBook(dragon) ? "evet" : "hayir").append('\n');
        sb.append("sinif: ").append(dragon.getClass().getName()).append('\n');
        sb.append("hasGenotype: ").append(hasGenotype(dragon) ? "evet" : "HAYIR (doku yolu yok!)").append('\n');
        // tür — reflection
        try {
            Object t = dragon.getClass().getMethod("getDragonType").invoke(dragon);
            sb.append("tur: ").append(t).append('\n');
        } catch (Throwable ignored) {
            sb.append("tur: okunamadi\n");
        }
        return sb.toString();
    }
}
