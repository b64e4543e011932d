// Stand-in for Minecraft's NbtUtils (host, not rebuilt): UUIDs as 4-int arrays and game profiles to/from NBT.
package net.minecraft.nbt;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import java.util.UUID;

public final class NbtUtils {
    public static IntArrayTag m_129226_(UUID id) { // createUUID
        long hi = id.getMostSignificantBits(), lo = id.getLeastSignificantBits();
        return new IntArrayTag(new int[]{(int) (hi >> 32), (int) hi, (int) (lo >> 32), (int) lo});
    }

    public static UUID m_129233_(Tag tag) { // loadUUID
        if (!(tag instanceof IntArrayTag a) || a.m_128648_().length != 4)
            throw new IllegalArgumentException("Expected UUID-Tag to be of type IntArrayTag with length 4, but found " + tag);
        int[] v = a.m_128648_();
        return new UUID((long) v[0] << 32 | (v[1] & 0xFFFFFFFFL), (long) v[2] << 32 | (v[3] & 0xFFFFFFFFL));
    }

    public static GameProfile m_129228_(CompoundTag tag) { // readGameProfile
        String name = tag.m_128425_("Name", 8) ? tag.m_128461_("Name") : null;
        UUID id = tag.m_128403_("Id") ? tag.m_128342_("Id") : null;
        if (name == null && id == null) return null;
        GameProfile profile = new GameProfile(id, name);
        CompoundTag props = tag.m_128469_("Properties");
        for (String key : props.m_128431_()) {
            ListTag list = props.m_128437_(key, 10);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag p = list.m_128728_(i);
                String value = p.m_128461_("Value");
                profile.getProperties().put(key, p.m_128425_("Signature", 8)
                        ? new Property(key, value, p.m_128461_("Signature")) : new Property(key, value));
            }
        }
        return profile;
    }

    public static CompoundTag m_129230_(CompoundTag tag, GameProfile profile) { // writeGameProfile
        if (profile.getName() != null && !profile.getName().isEmpty()) tag.m_128359_("Name", profile.getName());
        if (profile.getId() != null) tag.m_128362_("Id", profile.getId());
        if (!profile.getProperties().isEmpty()) {
            CompoundTag props = new CompoundTag();
            for (String key : profile.getProperties().keySet()) {
                ListTag list = new ListTag();
                for (Property p : profile.getProperties().get(key)) {
                    CompoundTag pt = new CompoundTag();
                    pt.m_128359_("Value", p.getValue());
                    if (p.getSignature() != null) pt.m_128359_("Signature", p.getSignature());
                    list.add(pt);
                }
                props.m_128365_(key, list);
            }
            tag.m_128365_("Properties", props);
        }
        return tag;
    }
}
