// Stand-in for Minecraft's CaveSpider (host, not rebuilt): the cave spider, made by its EntityType, with its base classes' behaviour.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class CaveSpider extends Spider {
    public CaveSpider(EntityType<? extends CaveSpider> type, Level level) { super(type, level); }
}
