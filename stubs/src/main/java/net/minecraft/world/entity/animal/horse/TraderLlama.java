// Stand-in for Minecraft's TraderLlama (host, not rebuilt): the trader llama, made by its EntityType, with its base classes' behaviour.
package net.minecraft.world.entity.animal.horse;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class TraderLlama extends Llama {
    public TraderLlama(EntityType<? extends TraderLlama> type, Level level) { super(type, level); }
}
