// Stand-in for SecurityCraft's IOwnable (host, not rebuilt): a block entity with an owner; SecurityCraft itself is not installed here.
package net.geforcemods.securitycraft.api;

public interface IOwnable {
    void setOwner(String uuid, String name);
}
