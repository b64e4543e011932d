/*
 * Copies a saved morph variant tag onto a fake entity so it shows the stored look.
 * applyVariantToEntity first mirrors any DNA value into the entity's persistent data. It then
 * hands MCA-style tags to McaSupport and otherwise picks at most one per-type branch, matching
 * both the EntityType constant and the Java class. Each branch reads only the tag keys it knows
 * and writes them through entity calls or, for wolf, horse and llama, through reflected declared
 * fields. Villager and zombie villager share buildVillagerData, which resolves profession and type
 * names through the lookup helpers below.
 */
package morph;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Cat;
import net.minecraft.world.entity.animal.CatVariant;
import net.minecraft.world.entity.animal.Parrot;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.animal.horse.Llama;
import net.minecraft.world.entity.monster.ZombieVillager;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerData;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerType;
import net.minecraft.world.item.DyeColor;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "morphosof", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public class MorphVariantHandler {

    /**
     * Each failure is swallowed at the step where it happens, so a bad key only leaves that one
     * attribute unchanged and the caller never sees an exception; types with no matching branch
     * are left as they are.
     */
    public static void applyVariantToEntity(LivingEntity fake, EntityType<?> type, CompoundTag variantNbt) {
        if (fake == null || type == null || variantNbt == null) return;

        // DNA varyantı ise entity persistent data'ya da kopyala
        if (MorphVariant.isDnaVariant(variantNbt)) {
            // Runs before the MCA and per-type dispatch and has its own guard, so the DNA value is
            // stored even for MCA tags, and a failure here does not stop the variant from being
            // applied.
            try {
                fake.getPersistentData().m_128405_("morphosof:dna", MorphVariant.dnaOf(variantNbt));
            } catch (Throwable ignored) {}
        }

        try {
            // MCA varyantı ayrı işlenir
            if (McaSupport.isMcaVariantNbt(variantNbt)) {
                McaSupport.applyVariant(fake, variantNbt);
                // Returning here keeps an MCA tag from also being read by the vanilla branches
                // below.
                return;
            }

            // Each branch needs both the type constant and the instanceof match, so an entity
            // whose class does not fit its type skips the branch and falls through to the next
            // check.
            if (type == EntityType.f_20508_ && fake instanceof Parrot parrot) {
                if (variantNbt.m_128441_("Variant")) {
                    try {
                        int variantId = variantNbt.m_128451_("Variant");
                        parrot.m_28464_(Parrot.Variant.m_262398_(variantId));
                    } catch (Exception ignored) {}
                }
                if (variantNbt.m_128441_("IsBaby")) {
                    // IsBaby true passes -1 and false passes 1; the key is read only when present,
                    // so a tag without it leaves the current value alone.
                    try { parrot.m_146762_(variantNbt.m_128471_("IsBaby") ? -1 : 1); } catch (Exception ignored) {}
                }
                return;
            }

            if (type == EntityType.f_20553_ && fake instanceof Cat cat) {
                // Yeni versiyon: String variant (ResourceLocation veya plain name)
                String variantStr = variantNbt.m_128461_("variant");
                // A non-empty string variant always wins; the integer Variant key is consulted
                // only when the string is empty.
                if (!variantStr.isEmpty()) {
                    try {
                        ResourceLocation rl = ResourceLocation.m_135820_(variantStr);
                        if (rl != null) {
                            CatVariant cv = BuiltInRegistries.f_256754_.m_7745_(rl);
                            if (cv != null) cat.m_28464_(cv);
                        }
                    } catch (Exception ignored) {}
                } else {
                    // Eski versiyon: int variant index
                    if (variantNbt.m_128441_("Variant")) {
                        try {
                            // The integer is an index into this fixed list, e.g. Variant 3 becomes
                            // minecraft:siamese; values below 0 or above 10 are skipped and the
                            // cat keeps its current variant.
                            String[] oldOrder = {"tabby","tuxedo","red","siamese","british_shorthair","calico","persian","ragdoll","white","black","jellie"};
                            int variantId = variantNbt.m_128451_("Variant");
                            if (variantId >= 0 && variantId < oldOrder.length) {
                                ResourceLocation rl = ResourceLocation.m_135820_("minecraft:" + oldOrder[variantId]);
                                if (rl != null) {
                                    CatVariant cv = BuiltInRegistries.f_256754_.m_7745_(rl);
                                    if (cv != null) cat.m_28464_(cv);
                                }
                            }
                        } catch (Exception ignored) {}
                    }
                }
                if (variantNbt.m_128441_("CollarColor")) {
                    String colorName = variantNbt.m_128461_("CollarColor");
                    try {
                        DyeColor color = DyeColor.m_41057_(colorName, DyeColor.RED);
                        cat.m_28131_(color);
                    } catch (Exception ignored) {}
                }
                if (variantNbt.m_128441_("IsBaby")) {
                    cat.m_146762_(variantNbt.m_128471_("IsBaby") ? -1 : 1);
                }
                return;
            }

            // ===== Wolf =====
            if (type == EntityType.f_20499_ && fake instanceof Wolf wolf) {
                if (variantNbt.m_128441_("Variant")) {
                    int variantId = variantNbt.m_128451_("Variant");
                    try {
                        // Writes the tag's integer straight into a declared int field named
                        // variant by reflection; if the field does not exist or has another type,
                        // the exception is swallowed and the wolf keeps its variant.
                        Field f = Wolf.class.getDeclaredField("variant");
                        f.setAccessible(true);
                        f.setInt(wolf, variantId);
                    } catch (Exception ignored) {}
                }
                if (variantNbt.m_128441_("CollarColor")) {
                    String colorName = variantNbt.m_128461_("CollarColor");
                    try {
                        DyeColor color = DyeColor.m_41057_(colorName, DyeColor.RED);
                        wolf.m_30397_(color);
                    } catch (Exception ignored) {}
                }
                return;
            }

            // ===== Sheep =====
            if (type == EntityType.f_20520_ && fake instanceof Sheep sheep) {
                // Sheep colour is read as an integer id here, unlike the cat and wolf collars,
                // which read a name string.
                if (variantNbt.m_128441_("Color")) {
                    int colorId = variantNbt.m_128451_("Color");
                    try {
                        DyeColor color = DyeColor.m_41053_(colorId);
                        sheep.m_29855_(color);
                    } catch (Exception ignored) {}
                }
                if (variantNbt.m_128441_("Sheared")) {
                    sheep.m_29878_(variantNbt.m_128471_("Sheared"));
                }
                // Gökkuşağı koyun, görünmeyen "jeb_" adıyla sağlanır
                try {
                    // When Rainbow is off, only a name that is exactly jeb_ is cleared; any other
                    // custom name on the sheep stays.
                    if (variantNbt.m_128471_("Rainbow")) {
                        sheep.m_6593_(Component.m_237113_("jeb_"));
                        sheep.m_20340_(false);
                    } else {
                        // Rainbow yoksa önceden verilmiş "jeb_" adını kaldır
                        if (sheep.m_8077_() && "jeb_".equals(sheep.m_7770_().getString())) {
                            sheep.m_6593_(null);
                        }
                    }
                } catch (Exception ignored) {}
                return;
            }

            // ===== Horse =====
            if (type == EntityType.f_20457_ && fake instanceof Horse horse) {
                // Style, Color and Armor each go into their own reflected int field (markings,
                // variant, armor) under separate guards, so one missing field does not stop the
                // others from being set.
                if (variantNbt.m_128441_("Style")) {
                    int style = variantNbt.m_128451_("Style");
                    try {
                        Field f = Horse.class.getDeclaredField("markings");
                        f.setAccessible(true);
                        f.setInt(horse, style);
                    } catch (Exception ignored) {}
                }
                if (variantNbt.m_128441_("Color")) {
                    int color = variantNbt.m_128451_("Color");
                    try {
                        Field f = Horse.class.getDeclaredField("variant");
                        f.setAccessible(true);
                        f.setInt(horse, color);
                    } catch (Exception ignored) {}
                }
                if (variantNbt.m_128441_("Armor")) {
                    int armor = variantNbt.m_128451_("Armor");
                    try {
                        Field f = Horse.class.getDeclaredField("armor");
                        f.setAccessible(true);
                        f.setInt(horse, armor);
                    } catch (Exception ignored) {}
                }
                return;
            }

            // ===== Llama =====
            if (type == EntityType.f_20466_ && fake instanceof Llama llama) {
                if (variantNbt.m_128441_("Color")) {
                    int color = variantNbt.m_128451_("Color");
                    try {
                        // Only Color is applied for llamas, through a reflected int field named
                        // color; every other key in the tag is ignored.
                        Field f = Llama.class.getDeclaredField("color");
                        f.setAccessible(true);
                        f.setInt(llama, color);
                    } catch (Exception ignored) {}
                }
                return;
            }

            // ===== Villager (profil/level/type) =====
            if (type == EntityType.f_20492_ && fake instanceof Villager villager) {
                // The villager's current data is passed as the fallback, so profession and type
                // keys missing from the tag keep their present values.
                try { villager.m_34375_(buildVillagerData(variantNbt, villager.m_7141_())); } catch (Exception ignored) {}
                return;
            }

            // ===== ZombieVillager (profil/level/type) =====
            if (type == EntityType.f_20530_ && fake instanceof ZombieVillager zombieVillager) {
                try { zombieVillager.m_34375_(buildVillagerData(variantNbt, zombieVillager.m_7141_())); } catch (Exception ignored) {}
                return;
            }

            // ===== Ice and Fire Dragon (yaş) =====
            if (type != null && MorphVariant.isIceAndFireDragon(type) && variantNbt.m_128441_("AgeTicks")) {
                try {
                    int ageTicks = variantNbt.m_128451_("AgeTicks");

                    // setAgeInDays sınıf hiyerarşisinde yansıma ile aranır; yaş gün olarak verilir (24000 tick = 1 gün)
                    Method setAge = null;
                    Class<?> c = fake.getClass();
                    // Climbs from the runtime class toward Object and stops at the first class
                    // that itself declares setAgeInDays(int), so a subclass's declaration is found
                    // before a parent's.
                    while (c != null && c != Object.class) {
                        try {
                            setAge = c.getDeclaredMethod("setAgeInDays", int.class);
                            break;
                        } catch (NoSuchMethodException ignored) {
                            c = c.getSuperclass();
                        }
                    }
                    if (setAge != null) {
                        setAge.setAccessible(true);
                        // Integer division truncates, e.g. 60000 ticks gives 2 days and 23999
                        // gives 0.
                        setAge.invoke(fake, ageTicks / 24000);
                    }
                } catch (Exception ignored) {}
                // Returns even when no setAgeInDays was found, leaving the dragon's age untouched.
                return;
            }

        } catch (Exception ignored) {}
    }

    /** NBT'deki profession/type/level alanlarından VillagerData üretir (yoksa fallback alanı korunur). */
    private static VillagerData buildVillagerData(CompoundTag nbt, VillagerData fallback) {
        // Profession and type keys that are absent or fail to resolve keep these starting values.
        VillagerType type = fallback != null ? fallback.m_35560_() : VillagerType.f_35821_;
        VillagerProfession profession = fallback != null ? fallback.m_35571_() : VillagerProfession.f_35585_;
        // Level never comes from the fallback, so a tag without Level yields level 1 even if the
        // entity had a higher one.
        int level = 1;
        // The three keys are read in order inside one guard, so a failure partway keeps whatever
        // was already resolved.
        try {
            if (nbt.m_128441_("Profession")) {
                VillagerProfession vp = lookupProfession(nbt.m_128461_("Profession"));
                if (vp != null) profession = vp;
            }
            if (nbt.m_128441_("Type")) {
                VillagerType vt = lookupVillagerType(nbt.m_128461_("Type"));
                if (vt != null) type = vt;
            }
            if (nbt.m_128441_("Level")) {
                // Clamped to 1..5, e.g. 7 becomes 5, and 0 or -2 become 1.
                level = Math.max(1, Math.min(5, nbt.m_128451_("Level")));
            }
        } catch (Exception ignored) {}
        return new VillagerData(type, profession, level);
    }

    /** Yalın isim ("farmer") minecraft: ad alanında, "ns:name" biçimi olduğu gibi çözümlenir. */
    private static ResourceLocation toResourceLocation(String key) {
        if (key == null || key.isEmpty()) return null;
        // Only a colon after the first character counts as a namespace, e.g. farmer becomes
        // minecraft:farmer, mymod:smith stays as is, and :smith is prefixed to minecraft::smith.
        return (key.indexOf(':') > 0) ? ResourceLocation.m_135820_(key) : ResourceLocation.m_135820_("minecraft:" + key);
    }

    private static VillagerProfession lookupProfession(String key) {
        ResourceLocation rl = toResourceLocation(key);
        if (rl == null) return null;
        try {
            VillagerProfession vp = ForgeRegistries.VILLAGER_PROFESSIONS.getValue(rl);
            // Eski/karışık kaydedilmiş kimlikler için küçük harfe normalize deneme
            if (vp == null && key.indexOf(':') < 0 && !key.equals(key.toLowerCase(Locale.ROOT))) {
                rl = ResourceLocation.m_135820_("minecraft:" + key.toLowerCase(Locale.ROOT));
                if (rl != null) vp = ForgeRegistries.VILLAGER_PROFESSIONS.getValue(rl);
            }
            return vp;
        } catch (Exception ignored) { return null; }
    }

    private static VillagerType lookupVillagerType(String key) {
        ResourceLocation rl = toResourceLocation(key);
        if (rl == null) return null;
        // Villager types get one lookup with no lower-case retry, and any registry exception
        // becomes null, which buildVillagerData treats as keeping the current type.
        try { return BuiltInRegistries.f_256934_.m_7745_(rl); } catch (Exception ignored) { return null; }
    }
}
