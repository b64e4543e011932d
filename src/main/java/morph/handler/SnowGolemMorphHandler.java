package morph.handler;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BiomeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Server-side behaviour for Snow Golem / Mutant Snow Golem morphs.
 *
 * <ul>
 *   <li><b>Melting</b> (both): ultra-warm dimensions and melting biomes damage
 *       the player periodically.</li>
 *   <li><b>Snow trail</b> (both): snow layers are placed around the player's
 *       feet, respecting {@code mobGriefing}.</li>
 *   <li><b>Water</b> (both): periodic drowning damage while in water.</li>
 *   <li><b>Frozen Stride</b> (mutant only): being in water launches the mutant
 *       upward; once out of the water the surface it left freezes into ice,
 *       respecting {@code mobGriefing}.</li>
 *   <li><b>Spread</b> (mutant only): standing still on the ground spreads snow
 *       around the mutant.</li>
 *   <li><b>Ice throw</b> (both): launches an ice block or hits the looked-at
 *       target directly.</li>
 * </ul>
 */
public final class SnowGolemMorphHandler
{
    /**
     * Per-player keys in persistent data. The *_AT and SWIM_END values are tick deadlines compared
     * with the player's tick count.
     */
    private static final String K_MELT_AT  = "morph_snow_melt_at";
    private static final String K_WATER_AT = "morph_snow_water_at";
    private static final String K_SWIM_END = "morph_snow_swim_end";
    private static final String K_SWIM_X   = "morph_snow_swim_x";
    private static final String K_SWIM_Y   = "morph_snow_swim_y";
    private static final String K_SWIM_Z   = "morph_snow_swim_z";
    private static final String K_SWIM_ICE_DONE = "morph_snow_ice_done";
    private static final String K_SWIM_AT  = "morph_snow_swim_at";
    private static final String K_SPREAD_AT = "morph_snow_spread_at";

    private SnowGolemMorphHandler() {}

    /** True once {@code at} is reached, or if it lies further ahead than {@code span} ticks. */
    private static boolean due(int now, int at, int span)
    {
        // The second clause keeps a cooldown from stalling when a stored deadline lies too far
        // ahead. For example, with now=5, at=1000 and span=30, 995 > 30, so it is due at once.
        return now >= at || at - now > span;
    }

    /**
     * Runs the melt, water and trail checks in that order for any snow golem family morph. The
     * spread check runs only for the mutant.
     */
    public static void tick(ServerPlayer sp, String morphPath)
    {
        // A null player or a morph outside the family does nothing and touches no stored keys.
        if (sp == null || !MutantMorphPolicy.isSnowGolemFamily(morphPath)) return;
        melt(sp);
        water(sp, morphPath);
        snowTrail(sp);
        if ("mutant_snow_golem".equals(morphPath)) snowSpread(sp);
    }

    // ---- Melting ----------------------------------------------------------

    private static void melt(ServerPlayer sp)
    {
        ServerLevel level = sp.m_284548_();
        boolean ultraWarm = level.m_6042_().f_63857_();
        boolean meltingBiome = level.m_204166_(sp.m_20183_())
                .m_203656_(BiomeTags.f_263828_);
        if (!MutantMorphPolicy.snowGolemMelts(ultraWarm, meltingBiome)) return;

        // Damage at most every 30 ticks.
        CompoundTag data = sp.getPersistentData();
        if (!due(sp.f_19797_, data.m_128451_(K_MELT_AT), 30)) return;
        // The deadline is written before the damage. For example, a hit at tick 100 means the next
        // one can come at tick 130 at the earliest.
        data.m_128405_(K_MELT_AT, sp.f_19797_ + 30);
        sp.m_6469_(sp.m_269291_().m_269549_(), 4.0f);
    }

    // ---- Water damage + Mutant Frozen Stride -----------------------------

    /**
     * Drowning damage while in water, and Mutant: Frozen Stride. In water the
     * mutant is launched upward for 20 ticks; once it has left the water during
     * that window, the water surface it started from freezes into ice.
     */
    private static void water(ServerPlayer sp, String morphPath)
    {
        CompoundTag data = sp.getPersistentData();
        int now = sp.f_19797_;
        ServerLevel level = sp.m_284548_();
        boolean mutant = "mutant_snow_golem".equals(morphPath);

        // While in water, drowning damage comes at most once per 40 ticks, for both morphs.
        if (sp.m_20069_() && due(now, data.m_128451_(K_WATER_AT), 40))
        {
            data.m_128405_(K_WATER_AT, now + 40);
            sp.m_6469_(sp.m_269291_().m_269063_(), 2.0f);
        }

        // A launch needs no open window and at least 20 ticks since the last launch. SWIM_AT
        // equals SWIM_END, so launches are at least one window apart.
        if (mutant && sp.m_20069_() && !data.m_128441_(K_SWIM_END) && due(now, data.m_128451_(K_SWIM_AT), 20))
        {
            // Both terms use the same random call, so each horizontal push is symmetric about
            // zero. The scale is 0.9; the vertical value is fixed at 1.5.
            double impulseX = (sp.m_217043_().m_188500_() - sp.m_217043_().m_188500_()) * 0.9;
            double impulseZ = (sp.m_217043_().m_188500_() - sp.m_217043_().m_188500_()) * 0.9;
            sp.m_20334_(impulseX, 1.5, impulseZ);
            sp.f_19864_ = true;
            BlockPos start = sp.m_20183_();
            data.m_128405_(K_SWIM_X, start.m_123341_());
            // The stored Y is one below the launch block, so the surface search starts beneath the
            // feet.
            data.m_128405_(K_SWIM_Y, start.m_123342_() - 1);
            data.m_128405_(K_SWIM_Z, start.m_123343_());
            data.m_128405_(K_SWIM_END, now + 20);
            data.m_128405_(K_SWIM_AT, now + 20);
            // Clearing the flag lets this new window freeze once.
            data.m_128473_(K_SWIM_ICE_DONE);
        }
        // Everything below runs only while a window is open.
        if (!data.m_128441_(K_SWIM_END)) return;

        int end = data.m_128451_(K_SWIM_END);
        // Counts down from 20. For example, a launch at tick 100 gives end=120, and at tick 104
        // jumpTick is 16.
        int jumpTick = end - now;
        // Clears an expired window, or a stale one more than 20 ticks ahead. This also clears
        // state left over after switching to the non-mutant morph.
        if (jumpTick <= 0 || jumpTick > 20)
        {
            data.m_128473_(K_SWIM_END);
            data.m_128473_(K_SWIM_ICE_DONE);
            return;
        }

        // The non-mutant only ever clears stale window state.
        if (!mutant) return;
        if (data.m_128471_(K_SWIM_ICE_DONE)) return;
        // Freezes at most once per window, only after leaving the water, and not during the first
        // 4 ticks after launch.
        if (sp.m_20069_() || jumpTick > 16) return;
        // Same game-rule gate as the snow trail and spread.
        if (!level.m_46469_().m_46207_(GameRules.f_46132_)) return;

        BlockPos prev = new BlockPos(
                data.m_128451_(K_SWIM_X),
                data.m_128451_(K_SWIM_Y),
                data.m_128451_(K_SWIM_Z));
        int surfaceY = waterSurfaceY(level, prev);
        // Waits until the player's floored Y reaches the surface it started from.
        if (surfaceY > Mth.m_14107_(sp.m_20186_())) return;

        BlockPos surface = new BlockPos(prev.m_123341_(), surfaceY, prev.m_123343_());
        BlockState ice = Blocks.f_50126_.m_49966_();
        // The box is 5 high, 3 wide on X and 5 deep on Z around the surface. The policy may skip
        // each cell using a fresh random value.
        for (int dy = -2; dy <= 2; dy++)
        for (int dx = -1; dx <= 1; dx++)
        for (int dz = -2; dz <= 2; dz++)
        {
            if (MutantMorphPolicy.swimIceSkips(dx, dy, dz, sp.m_217043_().m_188503_(64))) continue;
            BlockPos pos = surface.m_7918_(dx, dy, dz);
            if (level.m_46859_(pos) || level.m_46801_(pos))
                level.m_7731_(pos, ice, 3);
        }
        // One extra block two above the surface centre.
        BlockPos above = surface.m_6630_(2);
        if (level.m_46859_(above)) level.m_7731_(above, ice, 3);
        // Marks the window done so later ticks in it do not freeze again.
        data.m_128379_(K_SWIM_ICE_DONE, true);
    }

    /**
     * Returns the highest Y reached by stepping up while the block above passes the check. If the
     * block above pos fails, this is pos's own Y, whether or not pos itself passes.
     */
    private static int waterSurfaceY(ServerLevel level, BlockPos pos)
    {
        int y = pos.m_123342_();
        while (level.m_46801_(new BlockPos(pos.m_123341_(), y + 1, pos.m_123343_())))
            y++;
        return y;
    }

    // ---- Snow trail -----------------------------------------------------

    /** Places snow layers at four offsets around the player's feet. */
    private static void snowTrail(ServerPlayer sp)
    {
        ServerLevel level = sp.m_284548_();
        if (!level.m_46469_().m_46207_(GameRules.f_46132_)) return;
        if (!level.m_8055_(sp.m_20183_()).m_60819_().m_76178_()) return;
        BlockState snow = Blocks.f_50125_.m_49966_();
        // Each position is floored separately, so offsets under one block may land in the feet
        // cell or a neighbour. Two offsets may also hit the same cell.
        for (int i = 0; i < 4; i++)
        {
            int x = Mth.m_14107_(sp.m_20185_() + MutantMorphPolicy.snowTrailOffsetX(i));
            int y = Mth.m_14107_(sp.m_20186_());
            int z = Mth.m_14107_(sp.m_20189_() + MutantMorphPolicy.snowTrailOffsetZ(i));
            BlockPos pos = new BlockPos(x, y, z);
            if (level.m_46859_(pos) && snow.m_60710_(level, pos))
                level.m_46597_(pos, snow);
        }
    }

    // ---- Mutant Stationary Spread ------------------------------------------

    /** Spreads snow around a mutant standing still on the ground. */
    private static void snowSpread(ServerPlayer sp)
    {
        ServerLevel level = sp.m_284548_();
        CompoundTag data = sp.getPersistentData();
        // Stillness is judged from horizontal movement since the previous tick only; vertical
        // motion is ignored.
        boolean stationary = MutantMorphPolicy.snowSpreadWhileIdle(
                sp.m_20185_() - sp.f_19854_, sp.m_20189_() - sp.f_19856_);
        if (!stationary) return;
        if (!sp.m_20096_() || sp.m_20069_()) return;
        if (!level.m_46469_().m_46207_(GameRules.f_46132_)) return;
        // Spread at most every 10 ticks.
        if (!due(sp.f_19797_, data.m_128451_(K_SPREAD_AT), 10)) return;
        data.m_128405_(K_SPREAD_AT, sp.f_19797_ + 10);

        BlockState snow = Blocks.f_50125_.m_49966_();
        // The same radius sets both the cell count and the offsets, so they stay consistent.
        int radius = 2;
        for (int i = 0; i < MutantMorphPolicy.snowSpreadCells(radius); i++)
        {
            BlockPos pos = new BlockPos(
                    Mth.m_14107_(sp.m_20185_() + MutantMorphPolicy.snowSpreadX(radius, i)),
                    Mth.m_14107_(sp.m_20186_()),
                    Mth.m_14107_(sp.m_20189_() + MutantMorphPolicy.snowSpreadZ(radius, i)));
            if (level.m_46859_(pos) && snow.m_60710_(level, pos))
                level.m_46597_(pos, snow);
        }
    }

    // ---- Ice throw ---------------------------------------------------------

    public static boolean throwIce(ServerPlayer sp)
    {
        LivingEntity target = MutantMorphHandler.findLookTarget(sp, 16.0);
        // A direct hit is only a fallback used when the launch fails and a target was found within
        // 16 blocks.
        if (MutantMorphHandler.launchBlock(sp, Blocks.f_50126_.m_49966_(), target))
            return true;
        // Returns false only when nothing was launched and nothing was hit.
        if (target == null) return false;
        target.m_6469_(sp.m_269291_().m_269075_(sp), 6.0f);
        sp.m_284548_().m_8767_(ParticleTypes.f_123754_,
                target.m_20185_(), target.m_20188_(), target.m_20189_(),
                12, 0.3, 0.3, 0.3, 0.05);
        return true;
    }
}
