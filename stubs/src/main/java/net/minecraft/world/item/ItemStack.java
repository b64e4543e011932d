// Stand-in for Minecraft's ItemStack (host, not rebuilt): an item, a count and an optional NBT tag; copy, compare, save and load.
package net.minecraft.world.item;

import java.util.Objects;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public final class ItemStack {
    public static final ItemStack f_41583_ = new ItemStack((Item) null); // EMPTY
    private final Item item;
    private int count;
    private CompoundTag tag;

    public ItemStack(Item item) { this(item, 1); }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public boolean m_41619_() { // isEmpty()
        return this == f_41583_ || item == null || item == Items.AIR || count <= 0;
    }

    public Item m_41720_() { return m_41619_() ? Items.AIR : item; } // getItem()

    public int m_41613_() { return m_41619_() ? 0 : count; } // getCount()

    public void m_41764_(int n) { count = n; } // setCount

    public void m_41774_(int n) { count -= n; } // shrink

    public int m_41741_() { return m_41720_().m_41459_(); } // getMaxStackSize()

    public CompoundTag m_41783_() { return tag; } // getTag()

    public CompoundTag m_41784_() { // getOrCreateTag()
        if (tag == null) tag = new CompoundTag();
        return tag;
    }

    public ItemStack m_41777_() { // copy()
        if (m_41619_()) return f_41583_;
        ItemStack c = new ItemStack(item, count);
        if (tag != null) c.tag = tag.m_6426_();
        return c;
    }

    public static boolean m_41728_(ItemStack a, ItemStack b) { // isSameItemSameTags
        return a.m_41720_() == b.m_41720_() && (a.m_41619_() && b.m_41619_() || Objects.equals(a.tag, b.tag));
    }


    public CompoundTag m_41739_(CompoundTag out) { // save
        ResourceLocation id = BuiltInRegistries.ITEM.m_7981_(m_41720_());
        out.m_128359_("id", id == null ? "minecraft:air" : id.toString());
        out.m_128344_("Count", (byte) count);
        if (tag != null) out.m_128365_("tag", tag.m_6426_());
        return out;
    }

    public static ItemStack m_41712_(CompoundTag in) { // of (load)
        Item item = BuiltInRegistries.ITEM.getValue(ResourceLocation.m_135820_(in.m_128461_("id")));
        if (item == null || item == Items.AIR) return f_41583_;
        ItemStack s = new ItemStack(item, in.m_128445_("Count"));
        if (in.m_128425_("tag", 10)) s.tag = in.m_128469_("tag").m_6426_();
        return s;
    }

    @Override public String toString() { return m_41613_() + " " + m_41720_(); }
}
