package morph;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

/**
 * Modelinin önü, varlığın baktığı yönün tersinde olan morph'lar için dünya açısı ofseti.
 * Ender ejderhası yRot'un tersine uçar (ileri yönü -yRot'tur): sahte varlık oyuncunun
 * bakışına 180° eklenerek döndürülür, eğimi de bu yüzden ters işaretlidir.
 */
public final class MorphFacing {

    private MorphFacing() {}

    /** Oyuncunun yaw'ına eklenecek derece. */
    public static float worldOffset(LivingEntity fake) {
        return fake != null && fake.m_6095_() == EntityType.f_20565_ ? 180.0F : 0.0F;
    }

    /** Oyuncunun pitch'i ile çarpılacak işaret (ters modellerde -1). */
    public static float pitchSign(LivingEntity fake) {
        return worldOffset(fake) == 180.0F ? -1.0F : 1.0F;
    }
}
