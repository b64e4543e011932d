// Stand-in for Forge's PlayerSleepInBedEvent (host, not rebuilt): a player tries to sleep; a listener's BedSleepingProblem refuses it.
package net.minecraftforge.event.entity.player;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;

public class PlayerSleepInBedEvent extends PlayerEvent {
    private Player.BedSleepingProblem result;
    private final Optional<BlockPos> pos;

    public PlayerSleepInBedEvent(Player player, Optional<BlockPos> pos) {
        super(player);
        this.pos = pos;
    }

    public Player.BedSleepingProblem getResultStatus() { return result; }
    public void setResult(Player.BedSleepingProblem result) { this.result = result; }
    public BlockPos getPos() { return pos.orElse(null); }
    public Optional<BlockPos> getOptionalPos() { return pos; }
}
