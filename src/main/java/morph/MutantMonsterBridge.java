package morph;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import morph.handler.MutantMorphPolicy;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Client side of the Mutant Monsters morphs: plays the mod's animations on the fake entity
 * (by reflection on its {@code *_ANIMATION} fields and {@code setAnimation}), mirrors the
 * server's effects (death, downed, creeper white flash, snow golem throw) and the blocks the
 * Mutant Enderman carries. Reached only when a Mutant Monsters creature is the morph.
 */
public final class MutantMonsterBridge {

    private MutantMonsterBridge() {}

    private static final String SLOT_SECONDARY = "secondary";

    /** Player entity id -> animation requested by a key press, played on the next fake tick. */
    private static final Map<Integer, Request> PENDING = new ConcurrentHashMap<>();
    /** Player -> effect state sent by the server. */
    private static final Map<UUID, FxState> FX = new ConcurrentHashMap<>();
    /** Player -> carried block states, four slots (0 = empty). */
    private static final Map<UUID, int[]> HELD = new ConcurrentHashMap<>();
    /** Player entity id -> swinging on the previous tick. */
    private static final Map<Integer, Boolean> WAS_SWINGING = new ConcurrentHashMap<>();

    private static final Map<String, Optional<Field>> ANIM_FIELDS = new ConcurrentHashMap<>();
    private static final Map<String, Optional<Method>> METHODS = new ConcurrentHashMap<>();

    private enum Request { ABILITY, SECONDARY, TELEPORT, THROW }

    private static final class FxState {
        boolean dying;
        boolean downed;
        boolean white;
        int whiteTicks;
    }

    /** Registry path of a Mutant Monsters morph, or "" when the type is not one. */
    public static String morphPath(EntityType<?> type) {
        if (type == null) return "";
        ResourceLocation id = EntityType.m_20613_(type);
        if (id == null || !MutantMorphPolicy.MODID.equals(id.m_135827_())) return "";
        return MutantMorphPolicy.isMutant(id.m_135815_()) ? id.m_135815_() : "";
    }

    public static boolean isMutantType(EntityType<?> type) {
        return !morphPath(type).isEmpty();
    }

    /**
     * Whether a key press should start the animation of {@code slot} ("ability" or
     * "secondary"): the morph has such an animation, the matching cooldown is over and the
     * morph is neither dying nor downed.
     */
    public static boolean animationAllowed(Player player, String mutantPath, String slot) {
        if (player == null || !MutantMorphPolicy.isMutant(mutantPath)) return false;
        boolean secondary = SLOT_SECONDARY.equals(slot);
        String clip = secondary ? MutantMorphPolicy.secondaryAnimation(mutantPath)
                : MutantMorphPolicy.abilityAnimation(mutantPath);
        if (clip == null) return false;
        FxState st = FX.get(player.m_20148_());
        if (st != null && (st.dying || st.downed)) return false;
        String cdKey = secondary ? mutantPath + MutantMorphPolicy.SECONDARY_COOLDOWN_KEY : mutantPath;
        return !MorphManager.isAbilityOnCooldown(player.m_20148_(), cdKey);
    }

    public static void markAbilityPressed(int entityId, boolean secondary) {
        PENDING.put(entityId, secondary ? Request.SECONDARY : Request.ABILITY);
    }

    public static void markTeleportPressed(int entityId) {
        PENDING.put(entityId, Request.TELEPORT);
    }

    public static void markThrowPressed(int entityId, int slot) {
        if (slot >= 0) PENDING.put(entityId, Request.THROW);
    }

    /** The carried block states of the player, four slots (0 = empty). */
    public static int[] heldSlots(UUID playerId) {
        int[] slots = playerId == null ? null : HELD.get(playerId);
        return slots == null ? new int[MutantMorphPolicy.HELD_BLOCK_SLOTS] : slots.clone();
    }

    /** Applies an effect code from the server ({@code MutantMorphPolicy.FX_*}). */
    public static void applyFx(UUID playerId, LivingEntity fake, int fx) {
        if (playerId == null || fake == null) return;
        FxState st = FX.computeIfAbsent(playerId, k -> new FxState());
        String path = morphPath(fake.m_6095_());
        if (fx == MutantMorphPolicy.FX_DEATH_ANIM) {
            st.dying = true;
            fake.f_20919_ = 0;
            playAnimation(fake, MutantMorphPolicy.deathAnimation(path));
        } else if (MutantMorphPolicy.fxDeathEnd(fx)) {
            st.dying = false;
            fake.f_20919_ = 0;
        } else if (MutantMorphPolicy.fxCreeperWhiteOn(fx)) {
            st.white = true;
            st.whiteTicks = 0;
        } else if (MutantMorphPolicy.fxCreeperWhiteOff(fx)) {
            st.white = false;
            st.whiteTicks = 0;
            if (!st.dying && !st.downed) fake.f_20919_ = 0;
        } else if (MutantMorphPolicy.fxDownedOn(fx)) {
            st.downed = true;
        } else if (MutantMorphPolicy.fxDownedOff(fx)) {
            st.downed = false;
            if (!st.dying) fake.f_20919_ = 0;
        } else if (MutantMorphPolicy.fxSnowGolemThrow(fx)) {
            if (!invoke(fake, "setThrowing", boolean.class, true)) playAnimation(fake, "THROW_ANIMATION");
        }
    }

    /** Stores the carried block states and shows them in the fake's hands. */
    public static void applyHeldBlocks(UUID playerId, LivingEntity fake, int[] blockStates) {
        if (playerId == null) return;
        int[] slots = MutantMorphPolicy.normalizeHeldSlots(blockStates);
        int[] before = HELD.put(playerId, slots);
        if (fake == null) return;
        int[] ticks = heldTickArray(fake);
        for (int i = 0; i < slots.length; i++) {
            BlockState state = slots[i] == 0 ? null : Block.m_49803_(slots[i]);
            if (!invoke(fake, "setHeldBlock", int.class, BlockState.class, i, state)) {
                invoke(fake, "setHeldBlock", int.class, int.class, i, slots[i]);
            }
            boolean newlyHeld = slots[i] != 0 && (before == null || before[i] == 0);
            if (ticks != null && i < ticks.length) {
                if (newlyHeld) ticks[i] = MutantMorphPolicy.HELD_BLOCK_HOLD_TICK;
                else if (slots[i] == 0) ticks[i] = 0;
            }
        }
    }

    /** Per client tick: key-press animations, swing, death/downed pose and the white flash. */
    public static void onTick(Player player, LivingEntity fake) {
        if (player == null || fake == null) return;
        String path = morphPath(fake.m_6095_());
        int id = player.m_19879_();
        if (path.isEmpty()) {
            PENDING.remove(id);
            WAS_SWINGING.remove(id);
            return;
        }
        FxState st = FX.get(player.m_20148_());

        Request req = PENDING.remove(id);
        if (req != null && (st == null || (!st.dying && !st.downed))) {
            playAnimation(fake, switch (req) {
                case ABILITY -> MutantMorphPolicy.abilityAnimation(path);
                case SECONDARY -> MutantMorphPolicy.secondaryAnimation(path);
                case TELEPORT -> MutantMorphPolicy.teleportAnimation(path);
                case THROW -> MutantMorphPolicy.throwAnimation(path);
            });
        }

        // A new swing plays the melee clip, unless carried blocks turn it into a throw.
        boolean swinging = player.f_20911_;
        boolean was = Boolean.TRUE.equals(WAS_SWINGING.put(id, swinging));
        if (swinging && !was && req == null
                && !MutantMorphPolicy.throwInsteadOfAttack(MutantMorphPolicy.heldCount(heldSlots(player.m_20148_())))) {
            playAnimation(fake, MutantMorphPolicy.attackAnimation(path));
        }

        if (st == null) return;
        if (st.dying) {
            fake.f_20919_ = MutantMorphPolicy.deathTimeStep(fake.f_20919_, MutantMorphPolicy.deathTimeCap(path));
        } else if (st.downed) {
            fake.f_20919_ = MutantMorphPolicy.downedLieDeathTime(fake.f_20919_);
        } else if (st.white) {
            st.whiteTicks = Math.min(MutantMorphPolicy.CREEPER_WHITE_MAX_TICKS, st.whiteTicks + 1);
            fake.f_20919_ = st.whiteTicks * MutantMorphPolicy.WHITE_OVERLAY_MAX
                    / MutantMorphPolicy.CREEPER_WHITE_MAX_TICKS;
        }
    }

    /** Debug lines: path, animation support, current clip and tick, death time, block hold ticks. */
    public static String describe(LivingEntity fake) {
        if (fake == null) return "mutant: canli yok";
        StringBuilder sb = new StringBuilder();
        String path = morphPath(fake.m_6095_());
        sb.append("yol: ").append(path.isEmpty() ? "(mutant degil)" : path).append('\n');
        sb.append("setAnimation: ").append(setAnimationMethod(fake.getClass()) != null ? "var" : "YOK").append('\n');
        Object current = call(fake, "getAnimation");
        sb.append("oynayan: ").append(current == null ? "-" : animationName(fake.getClass(), current)).append('\n');
        Object tick = call(fake, "getAnimationTick");
        sb.append("animasyon tick: ").append(tick == null ? "-" : tick).append('\n');
        sb.append("deathTime: ").append(fake.f_20919_).append('\n');
        int[] ticks = heldTickArray(fake);
        sb.append("blok tutma tickleri: ").append(ticks == null ? "-" : Arrays.toString(ticks)).append('\n');
        return sb.toString();
    }

    // --- reflection -------------------------------------------------------------------

    /** Plays the static animation field {@code name} of the fake's class; false if unavailable. */
    private static boolean playAnimation(LivingEntity fake, String name) {
        if (fake == null || name == null) return false;
        try {
            Field f = animationField(fake.getClass(), name);
            if (f == null) return false;
            Object anim = f.get(null);
            if (anim == null) return false;
            Method set = setAnimationMethod(fake.getClass());
            if (set == null || !set.getParameterTypes()[0].isInstance(anim)) return false;
            set.invoke(fake, anim);
            invoke(fake, "setAnimationTick", int.class, 0);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static Field animationField(Class<?> cls, String name) {
        return ANIM_FIELDS.computeIfAbsent(cls.getName() + "#" + name, k -> {
            for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
                try {
                    Field f = c.getDeclaredField(name);
                    if (!Modifier.isStatic(f.getModifiers())) continue;
                    f.setAccessible(true);
                    return Optional.of(f);
                } catch (NoSuchFieldException ignored) {
                } catch (Throwable t) {
                    return Optional.empty();
                }
            }
            return Optional.empty();
        }).orElse(null);
    }

    private static Method setAnimationMethod(Class<?> cls) {
        return METHODS.computeIfAbsent(cls.getName() + "#setAnimation", k -> {
            try {
                for (Method m : cls.getMethods()) {
                    if (m.getName().equals("setAnimation") && m.getParameterCount() == 1
                            && !m.getParameterTypes()[0].isPrimitive()) {
                        return Optional.of(m);
                    }
                }
            } catch (Throwable ignored) {
            }
            return Optional.empty();
        }).orElse(null);
    }

    private static String animationName(Class<?> cls, Object anim) {
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                for (Field f : c.getDeclaredFields()) {
                    if (!Modifier.isStatic(f.getModifiers()) || !f.getType().isInstance(anim)) continue;
                    f.setAccessible(true);
                    if (f.get(null) == anim) return f.getName();
                }
            } catch (Throwable ignored) {
            }
        }
        return anim.toString();
    }

    /** The fake's {@code heldBlockTicks} array, or null. */
    private static int[] heldTickArray(LivingEntity fake) {
        for (Class<?> c = fake.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField("heldBlockTicks");
                f.setAccessible(true);
                return f.get(fake) instanceof int[] arr ? arr : null;
            } catch (NoSuchFieldException ignored) {
            } catch (Throwable t) {
                return null;
            }
        }
        return null;
    }

    private static Object call(Object target, String name) {
        try {
            return target.getClass().getMethod(name).invoke(target);
        } catch (Throwable t) {
            return null;
        }
    }

    private static boolean invoke(Object target, String name, Class<?> type, Object arg) {
        Method m = publicMethod(target.getClass(), name, type);
        if (m == null) return false;
        try {
            m.invoke(target, arg);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    private static boolean invoke(Object target, String name, Class<?> type0, Class<?> type1, Object arg0, Object arg1) {
        Method m = publicMethod(target.getClass(), name, type0, type1);
        if (m == null) return false;
        try {
            m.invoke(target, arg0, arg1);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    private static Method publicMethod(Class<?> cls, String name, Class<?>... params) {
        StringBuilder key = new StringBuilder(cls.getName()).append('#').append(name);
        for (Class<?> p : params) key.append(',').append(p.getName());
        return METHODS.computeIfAbsent(key.toString(), k -> {
            try {
                return Optional.of(cls.getMethod(name, params));
            } catch (Throwable t) {
                return Optional.empty();
            }
        }).orElse(null);
    }
}
