// Stand-in for Minecraft's WanderingTrader (host, not rebuilt): the wandering trader, made by its EntityType, with its base classes' behaviour.
package net.minecraft.world.entity.npc;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class WanderingTrader extends AbstractVillager {
    public WanderingTrader(EntityType<? extends WanderingTrader> type, Level level) { super(type, level); }
}
