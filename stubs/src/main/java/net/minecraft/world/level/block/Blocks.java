// Stand-in for Minecraft's Blocks (host, not rebuilt): the vanilla blocks the mod names, with their ids.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;

public class Blocks {
    private static final SoundType STONE = new SoundType("stone"), WOOD = new SoundType("wood"), GRAVEL = new SoundType("gravel");

    public static final Block f_50016_ = new Block("minecraft:air", false, 0.0F, STONE) { // AIR
        @Override public boolean isAir() { return true; }
    };
    public static final Block f_50069_ = solid("minecraft:stone", STONE); // STONE
    public static final Block f_50440_ = solid("minecraft:grass_block", new SoundType("grass")); // GRASS_BLOCK
    public static final Block f_50493_ = solid("minecraft:dirt", GRAVEL); // DIRT
    public static final Block f_50546_ = solid("minecraft:coarse_dirt", GRAVEL); // COARSE_DIRT
    public static final Block f_50599_ = solid("minecraft:podzol", GRAVEL); // PODZOL
    public static final Block f_152549_ = solid("minecraft:rooted_dirt", new SoundType("rooted_dirt")); // ROOTED_DIRT
    public static final Block f_220864_ = solid("minecraft:mud", new SoundType("mud")); // MUD
    public static final Block f_50129_ = solid("minecraft:clay", GRAVEL); // CLAY
    public static final Block f_49992_ = new FallingBlock("minecraft:sand", SoundType.f_56746_); // SAND
    public static final Block f_49993_ = new FallingBlock("minecraft:red_sand", SoundType.f_56746_); // RED_SAND
    public static final Block f_49994_ = new FallingBlock("minecraft:gravel", GRAVEL); // GRAVEL
    public static final Block f_50062_ = solid("minecraft:sandstone", STONE); // SANDSTONE
    public static final Block f_50394_ = solid("minecraft:red_sandstone", STONE); // RED_SANDSTONE
    public static final Block f_50080_ = solid("minecraft:obsidian", STONE); // OBSIDIAN
    public static final Block f_50723_ = solid("minecraft:crying_obsidian", STONE); // CRYING_OBSIDIAN
    public static final Block f_220863_ = solid("minecraft:reinforced_deepslate", STONE); // REINFORCED_DEEPSLATE
    public static final Block f_50126_ = solid("minecraft:ice", new SoundType("glass")); // ICE
    public static final Block f_50125_ = new Block("minecraft:snow", false, 0.1F, new SoundType("snow")) { // SNOW (a layer: stays on a solid block)
        @Override public boolean canSurvive(BlockState state, BlockGetter level, BlockPos pos) {
            BlockState below = level.m_8055_(pos.m_7495_());
            return below.hasCollision() && !below.m_60713_(f_50126_);
        }

        @Override public boolean canBeReplaced() { return true; }
    };
    public static final Block f_50705_ = solid("minecraft:oak_planks", WOOD); // OAK_PLANKS
    public static final Block f_50741_ = solid("minecraft:spruce_planks", WOOD); // SPRUCE_PLANKS
    public static final Block f_50742_ = solid("minecraft:birch_planks", WOOD); // BIRCH_PLANKS
    public static final Block f_50743_ = solid("minecraft:jungle_planks", WOOD); // JUNGLE_PLANKS
    public static final Block f_50744_ = solid("minecraft:acacia_planks", WOOD); // ACACIA_PLANKS
    public static final Block f_50745_ = solid("minecraft:dark_oak_planks", WOOD); // DARK_OAK_PLANKS
    public static final Block f_220865_ = solid("minecraft:mangrove_planks", WOOD); // MANGROVE_PLANKS
    public static final Block f_271304_ = solid("minecraft:cherry_planks", WOOD); // CHERRY_PLANKS
    public static final Block f_244477_ = solid("minecraft:bamboo_planks", WOOD); // BAMBOO_PLANKS
    public static final Block f_50655_ = solid("minecraft:crimson_planks", WOOD); // CRIMSON_PLANKS
    public static final Block f_50656_ = solid("minecraft:warped_planks", WOOD); // WARPED_PLANKS
    public static final Block f_50752_ = new Block("minecraft:bedrock", true, -1.0F, STONE); // BEDROCK
    public static final Block f_50375_ = new Block("minecraft:barrier", true, -1.0F, STONE); // BARRIER
    public static final Block f_50258_ = new Block("minecraft:end_portal_frame", true, -1.0F, new SoundType("glass")); // END_PORTAL_FRAME
    public static final Block f_50257_ = new Block("minecraft:end_portal", false, -1.0F, new SoundType("glass")); // END_PORTAL
    public static final Block f_50446_ = new Block("minecraft:end_gateway", false, -1.0F, new SoundType("glass")); // END_GATEWAY
    public static final Block f_50033_ = new WebBlock("minecraft:cobweb"); // COBWEB
    public static final Block f_49990_ = new LiquidBlock("minecraft:water", Fluids.f_76193_); // WATER

    static { // every block above registers itself under its id
        for (Block b : new Block[] {f_50016_, f_50069_, f_50440_, f_50493_, f_50546_, f_50599_, f_152549_, f_220864_, f_50129_,
                f_49992_, f_49993_, f_49994_, f_50062_, f_50394_, f_50080_, f_50723_, f_220863_, f_50126_, f_50125_, f_50705_,
                f_50741_, f_50742_, f_50743_, f_50744_, f_50745_, f_220865_, f_271304_, f_244477_, f_50655_, f_50656_, f_50752_,
                f_50375_, f_50258_, f_50257_, f_50446_, f_50033_, f_49990_}) {
            BuiltInRegistries.BLOCK.register(b.id(), b);
        }
    }

    private static Block solid(String id, SoundType sound) { return new Block(id, true, 1.0F, sound); }
}
