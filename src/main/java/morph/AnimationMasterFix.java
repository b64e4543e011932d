package morph;

import net.minecraft.world.entity.EntityType;

/**
 * Master animasyon denetleyicisi. Yurume animasyonu, animasyon hizi, uyku
 * offseti ve hareket hizi degerlerini morph tipine gore merkezi olarak verir.
 */
public class AnimationMasterFix {

    /**
     * Verilen entity tipinin yurume animasyonu alip almayacagina karar verir.
     *
     * @param type morph'un entity tipi (null oyuncu)
     * @return true = normal yurume animasyonu oynasin, false = statik animasyon
     */
    public static boolean canWalkAnimate(EntityType<?> type) {
        // A null type means player form, which always gets the walk animation.
        if (type == null) return true; // Oyuncu her zaman yurur.

        // A type in either list gets a static animation. All other types, including unlisted ones,
        // return true.
        if (type == EntityType.f_20509_
                || type == EntityType.f_20549_
                || type == EntityType.f_20550_
                || type == EntityType.f_20508_) {
            return false;
        }

        if (type == EntityType.f_20480_
                || type == EntityType.f_147034_
                || type == EntityType.f_20556_
                || type == EntityType.f_20519_
                || type == EntityType.f_20559_) {
            return false;
        }

        return true;
    }

    /**
     * Verilen entity tipi icin animasyon hiz carpanini dondurur.
     *
     * @param type morph'un entity tipi (null oyuncu)
     * @return hiz carpani (varsayilan 1.0)
     */
    public static float getAnimSpeedMult(EntityType<?> type) {
        if (type == null) return 1.0F;

        // The first matching check wins, so a type added to two branches takes the earlier value.
        if (type == EntityType.f_20490_) return 0.6F;

        if (type == EntityType.f_20480_ || type == EntityType.f_147034_) return 0.5F;

        if (type == EntityType.f_20526_ || type == EntityType.f_20468_) return 0.7F;

        // Normal hiz: animasyon kendi hizinda kalsin.
        if (type == EntityType.f_20492_ || type == EntityType.f_20494_ ||
            type == EntityType.f_20553_ || type == EntityType.f_20517_ ||
            type == EntityType.f_20510_ || type == EntityType.f_20557_ ||
            type == EntityType.f_20520_ || type == EntityType.f_20555_) {
            return 1.0F;
        }

        if (type == EntityType.f_20457_ || type == EntityType.f_20560_) return 1.2F;

        // Both of these types also return false from canWalkAnimate.
        if (type == EntityType.f_20509_) return 1.3F;
        if (type == EntityType.f_20549_) return 1.2F;

        // Default: normal hiz.
        return 1.0F;
    }

    /**
     * Uyuyan oyuncunun govdesine uygulanacak Y ekseni offseti.
     * Su an tum morphlar icin 0.
     *
     * @return model.setPos icin ek Y offset
     */
    public static float getSleepOffsetY() {
        // This returns the same value for every morph and takes no type.
        return 0.0F;
    }

    /**
     * Verilen morph entity tipine karsilik gelen temel hiz degerini doner.
     * 0.10 = normal oyuncu hizi.
     *
     * @param type morph'un entity tipi (null → varsayilan hiz)
     * @return temel hiz degeri
     */
    public static double getMovementSpeed(EntityType<?> type) {
        // Values are relative to the 0.10 player base. For example, 0.04 is 40% of it and 0.15 is
        // 150%.
        if (type == null) return 0.10;

        if (type == EntityType.f_20490_) return 0.04;

        if (type == EntityType.f_20480_ || type == EntityType.f_147034_) return 0.04;

        if (type == EntityType.f_20526_ || type == EntityType.f_20468_) return 0.08;

        if (type == EntityType.f_20492_ || type == EntityType.f_20494_) return 0.10;

        if (type == EntityType.f_20553_) return 0.10;

        if (type == EntityType.f_20517_) return 0.10;

        if (type == EntityType.f_20557_ || type == EntityType.f_20510_ || type == EntityType.f_20520_) return 0.10;

        if (type == EntityType.f_20457_) return 0.15;

        if (type == EntityType.f_20509_) return 0.15;

        // Default.
        return 0.10;
    }
}
