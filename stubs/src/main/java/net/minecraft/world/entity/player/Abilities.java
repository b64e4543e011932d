// Stand-in for Minecraft's Abilities (host, not rebuilt): a player's fly/build/invulnerable flags and speeds, saved under "abilities".
package net.minecraft.world.entity.player;

import net.minecraft.nbt.CompoundTag;

public class Abilities {
    public boolean f_35934_; // invulnerable
    public boolean f_35935_; // flying
    public boolean f_35936_; // mayfly
    public boolean f_35937_; // instabuild
    public boolean f_35938_ = true; // mayBuild
    private float flyingSpeed = 0.05F;
    private float walkingSpeed = 0.1F;

    public float m_35942_() { return flyingSpeed; } // getFlyingSpeed
    public void m_35943_(float speed) { flyingSpeed = speed; } // setFlyingSpeed
    public float m_35947_() { return walkingSpeed; } // getWalkingSpeed
    public void m_35948_(float speed) { walkingSpeed = speed; } // setWalkingSpeed

    public void m_35945_(CompoundTag tag) { // addSaveData
        CompoundTag a = new CompoundTag();
        a.m_128379_("invulnerable", f_35934_);
        a.m_128379_("flying", f_35935_);
        a.m_128379_("mayfly", f_35936_);
        a.m_128379_("instabuild", f_35937_);
        a.m_128379_("mayBuild", f_35938_);
        a.m_128350_("flySpeed", flyingSpeed);
        a.m_128350_("walkSpeed", walkingSpeed);
        tag.m_128365_("abilities", a);
    }

    public void m_35950_(CompoundTag tag) { // loadSaveData
        if (!tag.m_128441_("abilities")) return;
        CompoundTag a = tag.m_128469_("abilities");
        f_35934_ = a.m_128471_("invulnerable");
        f_35935_ = a.m_128471_("flying");
        f_35936_ = a.m_128471_("mayfly");
        f_35937_ = a.m_128471_("instabuild");
        f_35938_ = a.m_128471_("mayBuild");
        flyingSpeed = a.m_128457_("flySpeed");
        walkingSpeed = a.m_128457_("walkSpeed");
    }
}
