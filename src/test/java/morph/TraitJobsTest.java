package morph;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Passives, traits, environment rules, damage rules, mob relations, restrictions, attributes and size. */
class TraitJobsTest extends GameTest {
    private static LivingEntity spawn(String id) {
        return (LivingEntity) game.spawn(new String[] {"spawn", id});
    }

    private static float hp() {
        return player().m_21223_();
    }

    private static void heal() {
        player().m_21153_(player().m_21233_());
    }

    private final List<BlockPos> wet = new ArrayList<>();
    private Vec3 start;

    /** Fills the player's block with water. */
    private void water() {
        BlockPos feet = player().m_20183_();
        player().m_9236_().m_46597_(feet, Blocks.f_49990_.m_49966_());
        wet.add(feet);
    }

    private void dry() {
        wet.forEach(pos -> player().m_9236_().m_46597_(pos, Blocks.f_50016_.m_49966_()));
        wet.clear();
    }

    @BeforeEach
    void night() {
        player().m_9236_().setDayTime(18000);
        start = player().m_20182_();
    }

    @AfterEach
    void clear() {
        dry();
        player().m_6034_(start.f_82479_, start.f_82480_, start.f_82481_); // teleports moved it
        player().m_20256_(Vec3.f_82478_);
        run("/morph clear", "tick 20"); // also past the hurt cooldown
        player().m_7311_(0);
        player().m_20301_(player().m_6062_());
        heal();
    }

    @Test
    void batFliesFishBreathesUnderWaterAndDemorphClearsBoth() {
        run("/morph transform bat", "tick 1");
        assertTrue(player().m_150110_().f_35936_, "bat may fly");
        water();
        run("/morph transform cod", "tick 1");
        assertFalse(player().m_150110_().f_35936_, "flight went with the bat");
        player().m_20301_(10);
        run("tick 1");
        assertTrue(player().m_21023_(MobEffects.f_19608_), "water breathing");
        assertEquals(300, player().m_20146_(), "air kept full");
        run("/morph clear", "tick 1");
        player().m_20301_(10);
        run("tick 1");
        assertFalse(player().m_21023_(MobEffects.f_19608_));
        assertEquals(10, player().m_20146_());
        assertFalse(player().m_150110_().f_35936_);
    }

    @Test
    void witherSkeletonShakesOffWitherAndSpiderWalksWebs() {
        run("/morph transform wither_skeleton");
        player().m_7292_(new MobEffectInstance(MobEffects.f_19615_, 200, 0));
        run("tick 1");
        assertFalse(player().m_21023_(MobEffects.f_19615_), "wither removed");
        run("/morph transform spider", "tick 1");
        assertTrue(WebWalkImmunity.isImmuneToWeb(player()), "spider walks through webs");
        run("/morph transform zombie", "tick 1");
        assertFalse(WebWalkImmunity.isImmuneToWeb(player()));
    }

    @Test
    void fishOnLandDriesOutWithBubblesThenIsHurt() {
        water();
        run("/morph transform cod", "tick 1");
        dry();
        assertEquals(10, bubbles(run("tick 10", "frame")), "10 full bubbles after 10 ticks of 300");
        assertEquals(5, bubbles(run("tick 150", "frame")), "half the air left");
        float before = hp();
        run("tick 140");
        assertEquals(before - 2.0F, hp(), 1e-6, "dried out: 2 damage once the air is gone");
    }

    private static long bubbles(String frame) {
        return frame.lines().filter(l -> l.startsWith("[hud] fill ") && l.endsWith(" #FF8FD8FF")).count();
    }

    @Test
    void zombieBurnsInDaylightAndEndermanIsHurtByWater() {
        run("/morph transform zombie", "tick 21");
        assertFalse(player().m_6060_(), "no burning at night");
        assertEquals(player().m_21233_(), hp(), 1e-6);
        player().m_9236_().setDayTime(1000);
        run("tick 21");
        assertTrue(player().m_6060_() && hp() < player().m_21233_(), "burns in daylight");

        player().m_7311_(0);
        player().m_9236_().setDayTime(18000);
        run("/morph transform enderman", "tick 20"); // past the hurt cooldown of the last burn
        heal();
        water();
        run("tick 1");
        assertTrue(hp() < player().m_21233_(), "hurt by water: " + hp());
        assertFalse(player().m_20069_(), "and teleported out of it");
    }

    @Test
    void blazeIgnoresFireAndTurtleTakesHalfDamage() {
        run("/morph transform blaze", "tick 1", "hurt 5 minecraft:in_fire");
        assertEquals(player().m_21233_(), hp(), 1e-6, "fire cancelled");
        run("hurt 4");
        assertEquals(player().m_21233_() - 4.0F, hp(), 1e-6, "other damage still hurts");
        run("/morph transform turtle", "tick 20");
        heal();
        run("hurt 4");
        assertEquals(player().m_21233_() - 2.0F, hp(), 1e-6, "turtle shell halves");
    }

    @Test
    void damageTraitsCancelTheirOwnDamageOnly() {
        Config.INNATE_TRAITS.set(List.of("minecraft:pig=explosion_immunity,drown_immunity,crush_immunity"));
        try {
            run("/morph transform chicken", "tick 1", "hurt 5 minecraft:fall");
            assertEquals(player().m_21233_(), hp(), 1e-6, "fall_negate (chicken)");
            run("/morph transform pig", "tick 20");
            heal();
            // 11 ticks apart: past the hurt cooldown each hit starts, cancelled or not
            run("hurt 5 minecraft:explosion", "tick 11", "hurt 5 minecraft:drown", "tick 11", "hurt 5 minecraft:in_wall", "tick 11",
                    "hurt 5 minecraft:fall");
            assertEquals(player().m_21233_() - 5.0F, hp(), 1e-6, "only the fall hurts the pig");
        } finally {
            Config.INNATE_TRAITS.set(List.of());
        }
    }

    @Test
    void tickTraitsActOnAirFallWaterAndCreepers() {
        Config.INNATE_TRAITS.set(List.of("minecraft:pig=air_drowning,enderman_water_teleport"));
        LivingEntity creeper = null;
        try {
            run("/morph transform pig", "tick 5");
            assertEquals(295, player().m_20146_(), "air_drowning: air runs out on land");
            water();
            run("tick 1");
            assertEquals(300, player().m_20146_(), "air back in water");
            run("tick 20");
            assertFalse(player().m_20069_(), "enderman_water_teleport: blinked out of the water");

            run("/morph transform chicken", "tick 1");
            player().m_6034_(start.f_82479_, start.f_82480_ + 10.0, start.f_82481_);
            player().m_6853_(false);
            player().m_20256_(new Vec3(0.0, -0.5, 0.0));
            run("tick 1");
            assertTrue(player().m_21023_(MobEffects.f_19591_), "float: slow falling while dropping");
            assertEquals(0.0F, player().f_19789_, "and no fall distance");
            player().m_6034_(start.f_82479_, start.f_82480_, start.f_82481_);

            run("/morph transform cat", "tick 1");
            creeper = spawn("minecraft:creeper");
            float from = creeper.m_20270_(player());
            run("tick 20");
            assertTrue(creeper.m_20270_(player()) > from + 1.0F, "cat_scare_creeper: the creeper runs off");
        } finally {
            Config.INNATE_TRAITS.set(List.of());
            if (creeper != null) run("kill " + creeper.m_19879_());
        }
    }

    @Test
    void ownKindAndHostileModeKeepMobsOffAndAHitMobTargetsBack() {
        Mob zombie = (Mob) spawn("minecraft:zombie");
        Mob skeleton = (Mob) spawn("minecraft:skeleton");
        Mob pig = (Mob) spawn("minecraft:pig");
        try {
            run("/morph transform zombie", "tick 20");
            assertNull(zombie.m_5448_(), "own kind");
            assertNull(skeleton.m_5448_(), "HOSTILE_MODE: hostiles leave a hostile morph alone");
            run("attack " + pig.m_19879_());
            assertSame(player(), pig.m_5448_(), "a hit mob targets back");
            Config.HOSTILE_MODE.set(false);
            run("tick 20");
            assertSame(player(), skeleton.m_5448_(), "HOSTILE_MODE off");
            assertNull(zombie.m_5448_(), "own kind still");
        } finally {
            Config.HOSTILE_MODE.set(true);
            run("kill " + zombie.m_19879_(), "kill " + skeleton.m_19879_(), "kill " + pig.m_19879_());
        }
    }

    @Test
    void zombieMayNotSleepAndAMorphedPlayersNameTagIsHidden() {
        run("/morph transform zombie", "tick 1");
        assertEquals(Player.BedSleepingProblem.OTHER_PROBLEM, player().startSleepInBed(player().m_20183_()));
        assertFalse(player().m_5803_());
        assertEquals(Event.Result.DENY, nameTagResult());
        run("/morph clear", "tick 1");
        assertNotEquals(Event.Result.DENY, nameTagResult());
    }

    private static Event.Result nameTagResult() {
        LocalPlayer lp = Minecraft.m_91087_().f_91074_;
        RenderNameTagEvent tag = new RenderNameTagEvent(lp, lp.m_5446_(), null, new PoseStack(), null, 0, 1.0F);
        MinecraftForge.EVENT_BUS.post(tag);
        return tag.getResult();
    }

    @Test
    void ironGolemFormSetsHealthAttackBoxAndEyeThenDemorphRestores() {
        ServerPlayer p = player();
        float width = p.m_20205_(), height = p.m_20206_(), eye = p.m_20192_();
        run("/morph transform iron_golem", "tick 1");
        assertEquals(100.0, p.m_21133_(Attributes.f_22276_), 1e-6);
        assertEquals(15.0, p.m_21133_(Attributes.f_22281_), 1e-6);
        assertEquals(1.4F, p.m_20205_(), 1e-3);
        assertEquals(2.7F, p.m_20206_(), 1e-3);
        assertEquals(2.295F, p.m_20192_(), 1e-3);
        run("/morph clear", "tick 1");
        assertEquals(20.0, p.m_21133_(Attributes.f_22276_), 1e-6);
        assertEquals(width, p.m_20205_(), 1e-3);
        assertEquals(height, p.m_20206_(), 1e-3);
        assertEquals(eye, p.m_20192_(), 1e-3);
    }
}
