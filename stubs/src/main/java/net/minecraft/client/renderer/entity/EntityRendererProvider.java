// Stand-in for Minecraft's EntityRendererProvider (host, not rebuilt): makes a renderer from the context.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T> m_174009_(Context context); // create

    class Context {
        private final EntityRenderDispatcher dispatcher;

        public Context(EntityRenderDispatcher dispatcher) {
            this.dispatcher = dispatcher;
        }

        public EntityRenderDispatcher m_174022_() { // getEntityRenderDispatcher
            return dispatcher;
        }
    }
}
