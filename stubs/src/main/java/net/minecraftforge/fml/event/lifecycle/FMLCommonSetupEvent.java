// Stand-in for Forge's FMLCommonSetupEvent (host, not rebuilt): the common setup step on the mod bus.
package net.minecraftforge.fml.event.lifecycle;

public class FMLCommonSetupEvent extends ParallelDispatchEvent { }
