// Stand-in for Minecraft's InteractionResult (host, not rebuilt): the outcome of a use or click.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS, CONSUME, PASS, FAIL;

    public boolean m_19077_() { return this == SUCCESS || this == CONSUME; } // consumesAction()
}
