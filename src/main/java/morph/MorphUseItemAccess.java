/*
 * Writes three parts of a LivingEntity's item-use state through reflection: the used stack, the
 * remaining-use counter, and the using flag. The fields and the flag method are looked up lazily
 * on the first public call and cached in static fields for every later call. writeUseState is the
 * single writer. beginGauntletUse, endUse and refreshGauntletUse decide what it writes, and
 * copyRemaining copies only the counter. Each write resets lastWriteError and then collects
 * failures in it, so describe can report them alongside the live use state.
 */
package morph;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link LivingEntity}'nin {@code useItem} / {@code useItemRemaining} alanlarını ve kullanma bayrağını
 * yansımayla yazar; böylece bir varlık eldiven (gauntlet) kullanıyormuş gibi gösterilebilir.
 */
public final class MorphUseItemAccess {

    private static final Logger LOGGER = LoggerFactory.getLogger("Morphosof");

    /**
     * Once set, lookup is never repeated, so a field or method that was not found stays null for
     * the rest of the run and every writer quietly skips it.
     */
    private static boolean resolved = false;
    @Nullable private static Field useItem;
    @Nullable private static Field useItemRemaining;
    @Nullable private static Method setLivingEntityFlag;  // (int, boolean) -> void

    private MorphUseItemAccess() { }

    private static void resolve() {
        if (resolved) return;
        // Setting the flag before the lookups means a failing lookup is not retried on later calls
        // either.
        resolved = true;
        // Alanlar: önce SRG adı, sonra eşlenmiş ad, en son tür taraması.
        useItem = findField("f_20935_", "useItem", ItemStack.class);
        useItemRemaining = findField("f_20936_", "useItemRemaining", int.class);
        // Bayrak yöntemi: önce SRG adı, sonra eşlenmiş ad.
        try {
            setLivingEntityFlag = LivingEntity.class.getDeclaredMethod("m_21155_", int.class, boolean.class);
        } catch (Throwable t) {
            try {
                setLivingEntityFlag = LivingEntity.class.getDeclaredMethod("setLivingEntityFlag", int.class, boolean.class);
            } catch (Throwable ignored) {
                setLivingEntityFlag = null;
            }
        }
        // getDeclaredMethod can return a non-public method, so access is opened once here rather
        // than on each invoke.
        if (setLivingEntityFlag != null) setLivingEntityFlag.setAccessible(true);
        // Only the counter is reported; a missing useItem field stays silent and shows up only as
        // alanlarimi=false in describe.
        if (useItemRemaining == null) {
            LOGGER.warn("[Morph] LivingEntity.useItemRemaining bulunamadi (SRG/eslenmis ad/deger taramasi basarisiz)");
        }
    }

    @Nullable
    private static Field findField(String srg, String mapped, Class<?> type) {
        try {
            Field f = LivingEntity.class.getDeclaredField(srg);
            f.setAccessible(true);
            if (f.getType() == type) return f;
        } catch (Throwable ignored) { }
        try {
            Field f = LivingEntity.class.getDeclaredField(mapped);
            f.setAccessible(true);
            if (f.getType() == type) return f;
        } catch (Throwable ignored) { }
        // Son çare (yalnızca int için): "f_" ile başlayan tek int alanı; birden fazlaysa belirsizdir, kullanılmaz
        try {
            Field found = null;
            for (Field f : LivingEntity.class.getDeclaredFields()) {
                if (f.getType() == type) {
                    f.setAccessible(true);
                    if (type == int.class && f.getName().startsWith("f_")) {
                        // A second int field starting with "f_" makes the choice ambiguous, so
                        // null is returned instead of guessing; two candidates therefore resolve
                        // to nothing.
                        if (found != null) return null;
                        found = f;
                    }
                }
            }
            return found;
        } catch (Throwable ignored) { }
        return null;
    }

    /**
     * Volatile, so a describe call on another thread sees the message from the most recent write.
     */
    @Nullable private static volatile String lastWriteError = null;
    @Nullable public static String lastWriteError() { return lastWriteError; }

    /**
     * Kullanılan öğeyi, kalan süreyi ve kullanma bayrağını yazar; oluşan hatalar
     * {@link #lastWriteError()} içinde toplanır.
     */
    public static void writeUseState(LivingEntity entity, ItemStack stack, int remaining, boolean using) {
        resolve();
        // Cleared on every call, so the message describes only the latest write and not earlier
        // ones.
        lastWriteError = null;
        try {
            if (useItem != null) useItem.set(entity, stack);
        } catch (Throwable t) {
            lastWriteError = "useItem: " + t;
        }
        try {
            if (useItemRemaining != null) useItemRemaining.setInt(entity, remaining);
        } catch (Throwable t) {
            // Messages are joined with " | ", for example "kalan: … | bayrak yok" when the counter
            // write throws and no flag method was found.
            lastWriteError = (lastWriteError == null ? "" : lastWriteError + " | ") + "kalan: " + t;
        }
        try {
            // Writes living-entity flag index 1 with the requested using value.
            if (setLivingEntityFlag != null) setLivingEntityFlag.invoke(entity, 1, using);
            else lastWriteError = (lastWriteError == null ? "" : lastWriteError + " | ") + "bayrak yok";
        } catch (Throwable t) {
            lastWriteError = (lastWriteError == null ? "" : lastWriteError + " | ") + "bayrak: " + t;
        }
    }

    /** Kaynak bir öğe kullanıyorsa kalan kullanım süresini hedefe kopyalar. */
    public static void copyRemaining(LivingEntity source, LivingEntity target) {
        resolve();
        if (useItemRemaining == null) return;
        try {
            // The counter is copied only while the source reports that it is using an item;
            // otherwise the target is left unchanged.
            if (!source.m_6117_()) return;
            useItemRemaining.setInt(target, source.m_21212_());
        } catch (Throwable ignored) { }
    }

    /**
     * Varlık bir şey kullanmıyorsa ya da başka bir öğe kullanıyorsa eldiven kullanımını başlatır;
     * aksi halde mevcut kullanım durumunu yeniden yazar.
     */
    public static boolean refreshGauntletUse(LivingEntity entity) {
        resolve();
        try {
            if (entity == null) return false;
            ItemStack current = entity.m_21211_();
            // An empty stack, or an entity that is not using anything, starts a fresh gauntlet use
            // instead of rewriting the current state.
            if (current.m_41619_() || !entity.m_6117_()) return beginGauntletUse(entity);
            Item gauntlet = MowzieAbilityBridge.earthrendGauntlet();
            // If the gauntlet item is unavailable, whatever item is currently in use is kept and
            // rewritten below.
            if (gauntlet != null && current.m_41720_() != gauntlet) return beginGauntletUse(entity);
            // The remaining count is kept at least 1, so a counter of 0 is written back as 1 and
            // the use does not end at once.
            writeUseState(entity, current, Math.max(1, entity.m_21212_()), true);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Hata ayıklama için kullanım durumunu özetler. */
    public static String describe(LivingEntity entity) {
        resolve();
        try {
            return "kullaniyor=" + entity.m_6117_() + " kalan=" + entity.m_21212_()
                    + " useItem=" + (entity.m_21211_().m_41619_() ? "BOS" : entity.m_21211_().m_41720_())
                    + " alanlarimi=" + (useItem != null && useItemRemaining != null)
                    + " hata=" + (lastWriteError == null ? "--" : lastWriteError);
        } catch (Throwable t) {
            return "olculemedi:" + t;
        }
    }

    /** Kullanımı sonlandırır; bayrak hâlâ açıksa vanilla yoluyla durdurur. */
    public static void clear(LivingEntity entity) {
        endUse(entity);
        try {
            // If the using flag still reads true over an empty stack after endUse, for example
            // because the flag method could not be resolved, the entity's own stop-using call is
            // used as a fallback.
            if (entity.m_6117_() && entity.m_21211_().m_41619_()) {
                entity.m_21253_();
            }
        } catch (Throwable ignored) { }
    }

    /** Kullanılan el; okunamazsa ana el. */
    public static InteractionHand usedHand(LivingEntity entity) {
        try {
            return entity.m_7655_();
        } catch (Throwable t) {
            return InteractionHand.MAIN_HAND;
        }
    }

    /** Kullanım-guard mixin'i uygulandı mı. */
    public static final AtomicBoolean WIPE_GUARD_APPLIED = new AtomicBoolean(false);

    public static void markWipeGuardApplied() {
        // compareAndSet lets only the first caller log, even if the mixin reports itself more than
        // once.
        if (WIPE_GUARD_APPLIED.compareAndSet(false, true)) {
            LOGGER.info("[Morph] kullanim-guard mixin'i yuklendi (vanilla 'kullanmiyor' silisi engellenecek)");
        }
    }

    public static boolean wipeGuardApplied() {
        return WIPE_GUARD_APPLIED.get();
    }

    /** Eldiven öğesi varsa uzun süreli kullanımını başlatır; yoksa false. */
    public static boolean beginGauntletUse(LivingEntity entity) {
        Item gauntlet = MowzieAbilityBridge.earthrendGauntlet();
        if (gauntlet == null) return false;
        // Starts the use with a fresh gauntlet stack and a remaining count of 72000.
        writeUseState(entity, new ItemStack(gauntlet), 72000, true);
        return true;
    }

    public static void endUse(LivingEntity entity) {
        // Ends the use by writing the shared empty stack, a count of 0, and a false flag.
        writeUseState(entity, ItemStack.f_41583_, 0, false);
    }
}
