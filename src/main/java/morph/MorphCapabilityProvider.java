package morph;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.util.LazyOptional;

/**
 * Attached to every player (CapabilityEvents): one IMorphCapability.Impl, saved with the player.
 */
public class MorphCapabilityProvider implements ICapabilitySerializable<CompoundTag> {
    public static final Capability<IMorphCapability> MORPH_CAP = CapabilityManager.get(new CapabilityToken<>() {});

    private final IMorphCapability.Impl impl = new IMorphCapability.Impl();
    private final LazyOptional<IMorphCapability> optional = LazyOptional.of(() -> impl);

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        return MORPH_CAP.orEmpty(cap, optional);
    }

    @Override
    public CompoundTag serializeNBT() {
        return impl.serializeNBT();
    }

    @Override
    public void deserializeNBT(CompoundTag nbt) {
        impl.deserializeNBT(nbt);
    }
}
