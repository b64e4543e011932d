// Stand-in for Minecraft's CatVariant (host, not rebuilt): a cat coat with its texture; the vanilla coats register themselves in BuiltInRegistries.f_256754_.
package net.minecraft.world.entity.animal;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public record CatVariant(ResourceLocation f_218141_) { // texture
    static {
        for (String name : new String[] {"tabby", "black", "red", "siamese", "british_shorthair", "calico", "persian", "ragdoll", "white", "jellie", "all_black"}) {
            BuiltInRegistries.f_256754_.register(new ResourceLocation("minecraft", name),
                    new CatVariant(new ResourceLocation("minecraft", "textures/entity/cat/" + name + ".png")));
        }
    }

    // the first registered coat (the default of a new cat)
    static CatVariant first() { return BuiltInRegistries.f_256754_.iterator().next(); }
}
