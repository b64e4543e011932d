package morph;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.SmallFireball;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The active ability, grabbing and riding. */
class AbilityJobsTest extends GameTest {
    private static LivingEntity spawn(String id) {
        return (LivingEntity) game.spawn(new String[] {"spawn", id});
    }

    private static List<SmallFireball> fireballs() {
        return player().m_284548_().m_6443_(SmallFireball.class, player().m_20191_().m_82400_(64.0), e -> e.m_19749_() == player());
    }

    @AfterEach
    void clear() {
        // the shots of the abilities fly on: take them away so they hit nothing later
        player().m_284548_().m_6443_(Projectile.class, player().m_20191_().m_82400_(256.0), e -> e.m_19749_() == player())
                .forEach(Entity::m_146870_);
        MorphManager.clearPlayer(player().m_20148_());
        player().m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        run("/morph clear");
    }

    @Test
    void blazeShootsAFireballThenWaitsForTheCooldown() {
        int before = fireballs().size();
        run("/morph transform blaze", "key key.morph.ability", "tick 2");
        assertEquals(before + 1, fireballs().size(), "one small fireball");
        assertTrue(MorphManager.isAbilityOnCooldown(player().m_20148_(), "blaze"));
        run("key key.morph.ability", "tick 2");
        assertEquals(before + 1, fireballs().size(), "second press within the cooldown does nothing");
        MorphManager.clearPlayer(player().m_20148_());
        run("key key.morph.ability", "tick 2");
        assertEquals(before + 2, fireballs().size(), "once the cooldown is over it fires again");
    }

    @Test
    void phantomDivesOnceWhileItKeepsFallingFast() {
        Vec3 start = player().m_20182_();
        run("/morph transform phantom", "hold key.sneak");
        player().m_6034_(start.f_82479_, 200.0, start.f_82481_);
        player().m_6853_(false);
        int dives = 0;
        for (int i = 0; i < 20; i++) {
            player().m_20334_(0.0, -1.0, 0.0);
            if (run("tick 1").contains("Dive!")) dives++;
        }
        run("release key.sneak");
        player().m_183634_();
        player().m_6034_(start.f_82479_, start.f_82480_, start.f_82481_);
        assertEquals(1, dives, "the fall dive waits for the phantom's cooldown");
    }

    @Test
    void silverfishSneakingInsideStoneBurrowsInsteadOfStandingOnIt() {
        Vec3 start = player().m_20182_();
        run("/morph transform silverfish", "hold key.sneak", "tick 1");
        player().m_6034_(start.f_82479_, start.f_82480_ - 0.5, start.f_82481_);
        player().m_20334_(0.0, 0.0, 0.0);
        player().m_6853_(false);
        player().f_19862_ = false;
        run("tick 5", "release key.sneak");
        double y = player().m_20186_();
        player().m_6034_(start.f_82479_, start.f_82480_, start.f_82481_);
        assertTrue(y < start.f_82480_, "it stays in the stone instead of landing on top of it");
    }

    @Test
    void skeletonWithAnItemInHandAnswersEmptyHand() {
        run("/morph transform skeleton");
        player().m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42398_));
        String out = run("key key.morph.ability", "tick 2");
        assertTrue(out.contains("Your main hand must be empty to shoot."), out);
        assertFalse(MorphManager.isAbilityOnCooldown(player().m_20148_(), "skeleton"), "nothing shot");
        player().m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        run("key key.morph.ability", "tick 2");
        assertTrue(MorphManager.isAbilityOnCooldown(player().m_20148_(), "skeleton"), "empty hand: shot");
    }

    @Test
    void routingTellsWhichMorphsHaveAnActiveAbilityAndTheirCooldownKeys() {
        assertTrue(MorphAbilityRouting.hasActiveAbility("minecraft", "blaze"));
        assertFalse(MorphAbilityRouting.hasActiveAbility("minecraft", "pig"));
        assertFalse(MorphAbilityRouting.hasActiveAbility("minecraft", ""));
        assertTrue(MorphAbilityRouting.hasActiveAbility("iceandfire", "fire_dragon"), "modded morphs are routed");
        assertEquals(List.of("blaze"), MorphAbilityRouting.cooldownKeys("blaze"));
        assertEquals(List.of("frostmaw", "frostmaw_breath", "frostmaw_quake"), MorphAbilityRouting.cooldownKeys("frostmaw"));
        assertEquals(List.of("fire_dragon", "dragon_breath_stream"), MorphAbilityRouting.cooldownKeys("fire_dragon"));
        assertEquals(1, MorphAbilityRouting.hudRowCount("minecraft", "blaze", false, false, false, false));
        assertEquals(0, MorphAbilityRouting.hudRowCount("minecraft", "zombie", false, false, false, false), "passive only");

        String out = run("/morph transform cow", "key key.morph.ability", "tick 1");
        assertTrue(out.contains("This morph has no active ability."), out);
        out = run("/morph transform zombie", "key key.morph.ability", "tick 1");
        assertTrue(out.contains("This morph has no active ability."), out);
        assertFalse(MorphManager.isAbilityOnCooldown(player().m_20148_()), "no cooldown for either");
    }

    @Test
    void aVanillaMobListedInExtraExploderMobsExplodesAtThePlayer() {
        Config.EXTRA_EXPLODER_MOBS.set(List.of("minecraft:pig"));
        try {
            String out = run("/morph transform pig", "tick 30", "key key.morph.ability", "tick 1");
            assertTrue(out.contains("Sssss... you are about to explode!"), out);
            assertTrue(MorphManager.isAbilityOnCooldown(player().m_20148_(), "pig"));
            ServerPlayer before = player();
            run("tick 40");
            assertNotSame(before, player(), "the point-blank blast killed the pig-morphed player, who respawned");
        } finally {
            Config.EXTRA_EXPLODER_MOBS.set(List.of());
        }
    }

    @Test
    void guardianLaserHurtsTheNearestMobOverTicks() {
        LivingEntity cow = spawn("minecraft:cow");
        try {
            String out = run("/morph transform guardian", "key key.morph.ability", "tick 1");
            assertTrue(out.contains("Laser locked on"), out);
            float start = cow.m_21223_();
            assertTrue(MorphManager.getAbilityCooldownRemaining(player().m_20148_(), "guardian") > 14_000, "15 s cooldown");
            run("tick 25");
            assertEquals(start - 4.0F, cow.m_21223_(), 1e-6, "a 2-damage pulse every 10 ticks");
        } finally {
            run("kill " + cow.m_19879_());
        }
    }

    @Test
    void onlyAMorphListedInExtraGrabMobsGrabsAndCarries() {
        LivingEntity chicken = spawn("minecraft:chicken");
        try {
            String out = run("/morph transform polar_bear", "use " + chicken.m_19879_());
            assertFalse(out.contains("Grabbed"), "not listed: no grab");
            Config.EXTRA_GRAB_MOBS.set(List.of("minecraft:iron_golem"));
            out = run("/morph transform iron_golem", "use " + chicken.m_19879_());
            assertTrue(out.contains("Grabbed Chicken in your claws!") && !out.contains("Released"), out);
            assertTrue(chicken.m_20068_(), "held prey floats");
            Vec3 at = player().m_20182_();
            player().m_6034_(at.f_82479_ + 5.0, at.f_82480_, at.f_82481_);
            run("tick 3");
            assertTrue(chicken.m_20270_(player()) < 2.5F, "carried along as the player moves: " + chicken.m_20270_(player()));
            player().m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
        } finally {
            Config.EXTRA_GRAB_MOBS.set(List.of());
            run("kill " + chicken.m_19879_());
        }
    }

    @Test
    void aMorphedPlayerRidesAMountableMobWhenMountRideableAllows() {
        LivingEntity pig = spawn("minecraft:pig");
        LivingEntity cow = spawn("minecraft:cow");
        try {
            run("/morph transform zombie");
            Config.MOUNT_RIDEABLE.set(false);
            run("use " + pig.m_19879_());
            assertNull(player().m_20202_(), "switched off");
            Config.MOUNT_RIDEABLE.set(true);
            run("use " + cow.m_19879_());
            assertNull(player().m_20202_(), "a cow is not rideable");
            String out = run("use " + pig.m_19879_());
            assertSame(pig, player().m_20202_());
            assertTrue(out.contains("You are riding Pig"), out);
        } finally {
            Config.MOUNT_RIDEABLE.set(true);
            player().m_8127_();
            run("kill " + pig.m_19879_(), "kill " + cow.m_19879_());
        }
    }
}
