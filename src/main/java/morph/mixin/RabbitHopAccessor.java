package morph.mixin;

import net.minecraft.world.entity.animal.Rabbit;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Rabbit'in private sıçrama sayaçlarına erişim. */
@Mixin(Rabbit.class)
public interface RabbitHopAccessor {
    @Accessor("jumpTicks")
    int morphosof$getJumpTicks();
    @Accessor("jumpTicks")
    void morphosof$setJumpTicks(int v);
    @Accessor("jumpDuration")
    int morphosof$getJumpDuration();
    @Accessor("jumpDuration")
    void morphosof$setJumpDuration(int v);
}
