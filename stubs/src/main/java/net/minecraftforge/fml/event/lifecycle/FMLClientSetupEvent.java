// Stand-in for Forge's FMLClientSetupEvent (host, not rebuilt): the client setup step on the mod bus.
package net.minecraftforge.fml.event.lifecycle;

public class FMLClientSetupEvent extends ParallelDispatchEvent { }
