// Stand-in for SecurityCraft's OwnableBlockEntity (host, not rebuilt): the owned block entity a mixin targets; no instance exists here.
package net.geforcemods.securitycraft.api;

public abstract class OwnableBlockEntity implements IOwnable { }
