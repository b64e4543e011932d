// Stand-in for Minecraft's EntityDataSerializers (host, not rebuilt): the serializers the mod names.
package net.minecraft.network.syncher;

public class EntityDataSerializers {
    public static final EntityDataSerializer<Integer> f_135028_ = new EntityDataSerializer<>("int"); // INT
    public static final EntityDataSerializer<Float> f_135029_ = new EntityDataSerializer<>("float"); // FLOAT
}
