// Stand-in for Minecraft's ItemEntity (host, not rebuilt): an item stack lying in the level (death drops).
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.f_41583_;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(ITEM, level);
        m_6034_(x, y, z);
        item = stack;
    }

    // The dropped-item type is not in srg-constants.tsv: an unregistered type of item size.
    private static final EntityType<ItemEntity> ITEM = new EntityType<>(ItemEntity::new, net.minecraft.world.entity.MobCategory.MISC,
            net.minecraft.world.entity.EntityDimensions.m_20395_(0.25F, 0.25F), false);

    public ItemStack m_32055_() { return item; } // getItem
    public void m_32045_(ItemStack stack) { item = stack; } // setItem

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (item.m_41619_()) m_146870_();
    }
}
