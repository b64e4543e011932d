// Stand-in for Minecraft's Inventory (host, not rebuilt): 36 main slots, 4 armor, offhand and the selected hotbar slot; add merges into like stacks, then empty slots; saved as a list.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;

public class Inventory {
    public final Player f_35978_; // player
    public final List<ItemStack> f_35974_ = filled(36); // items
    public final List<ItemStack> f_35975_ = filled(4); // armor (feet, legs, chest, head)
    public final List<ItemStack> f_35976_ = filled(1); // offhand
    public int f_35977_; // selected

    public Inventory(Player player) { this.f_35978_ = player; }

    private static List<ItemStack> filled(int size) {
        List<ItemStack> list = new ArrayList<>(size);
        for (int i = 0; i < size; i++) list.add(ItemStack.f_41583_);
        return list;
    }

    public ItemStack m_36056_() { return f_35977_ >= 0 && f_35977_ < 9 ? f_35974_.get(f_35977_) : ItemStack.f_41583_; } // getSelected
    public int m_6643_() { return f_35974_.size() + f_35975_.size() + f_35976_.size(); } // getContainerSize

    private List<ItemStack> section(int[] slot) {
        if (slot[0] < f_35974_.size()) return f_35974_;
        slot[0] -= f_35974_.size();
        if (slot[0] < f_35975_.size()) return f_35975_;
        slot[0] -= f_35975_.size();
        return slot[0] < f_35976_.size() ? f_35976_ : null;
    }

    public ItemStack m_8020_(int index) { // getItem
        int[] slot = {index};
        List<ItemStack> list = section(slot);
        return list == null ? ItemStack.f_41583_ : list.get(slot[0]);
    }

    public void m_6836_(int index, ItemStack stack) { // setItem
        int[] slot = {index};
        List<ItemStack> list = section(slot);
        if (list != null) list.set(slot[0], stack);
    }

    public boolean m_36054_(ItemStack stack) { // add: the given stack shrinks by what was taken
        if (stack.m_41619_()) return false;
        for (int i = 0; i < f_35974_.size() && !stack.m_41619_(); i++) {
            ItemStack there = f_35974_.get(i);
            if (there.m_41619_() || !ItemStack.m_41728_(there, stack)) continue;
            int move = Math.min(stack.m_41613_(), there.m_41741_() - there.m_41613_());
            if (move <= 0) continue;
            there.m_41764_(there.m_41613_() + move);
            stack.m_41764_(stack.m_41613_() - move);
        }
        for (int i = 0; i < f_35974_.size() && !stack.m_41619_(); i++) {
            if (!f_35974_.get(i).m_41619_()) continue;
            f_35974_.set(i, stack.m_41777_());
            stack.m_41764_(0);
        }
        return stack.m_41619_();
    }

    public ListTag m_36026_(ListTag list) { // save
        for (int i = 0; i < m_6643_(); i++) {
            ItemStack stack = m_8020_(i);
            if (stack.m_41619_()) continue;
            CompoundTag tag = new CompoundTag();
            tag.m_128405_("Slot", i);
            stack.m_41739_(tag);
            list.add(tag);
        }
        return list;
    }

    public void m_36035_(ListTag list) { // load
        for (int i = 0; i < m_6643_(); i++) m_6836_(i, ItemStack.f_41583_);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.m_128728_(i);
            m_6836_(tag.m_128451_("Slot"), ItemStack.m_41712_(tag));
        }
    }
}
