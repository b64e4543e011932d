/*
 * Picks the step sound a morphed player makes and returns it as a Profile holding sound, volume,
 * pitch, a silent flag and a source tag, or null so the normal block sound stays. resolve checks
 * in a fixed order where the first match wins: missing morph or disabled config, the silent set,
 * special cases that read player or block state, the static table, MobSoundResolver, then a name
 * search for modded types. TABLE and SILENT_TYPES are built once at class load and only read after
 * that. describeStep and audit report on the same data, and config reads fall back to defaults
 * when they throw.
 */
package morph;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

public final class MorphStepSounds {
    /**
     * Filled only in the static block below; resolve hands out these same Profile instances rather
     * than new ones.
     */
    private static final Map<EntityType<?>, Profile> TABLE = new HashMap<>();
    /**
     * Checked before the special cases and TABLE, so a type listed here would never reach a table
     * entry of its own.
     */
    private static final Set<EntityType<?>> SILENT_TYPES = Set.of(EntityType.f_217014_, EntityType.f_20550_, EntityType.f_20556_, EntityType.f_20519_, EntityType.f_20489_, EntityType.f_20516_, EntityType.f_217013_);
    static {
        // Most entries use volume 0.15 and pitch 1.0; the two at the end of the block use volume
        // 1.0 and 10.0.
        TABLE.put(EntityType.f_20557_, Profile.of(SoundEvents.f_11834_, 0.15F, 1.0F, "tablo"));
        TABLE.put(EntityType.f_20555_, Profile.of(SoundEvents.f_11754_, 0.15F, 1.0F, "tablo"));
        TABLE.put(EntityType.f_20510_, Profile.of(SoundEvents.f_12237_, 0.15F, 1.0F, "tablo"));
        TABLE.put(EntityType.f_20520_, Profile.of(SoundEvents.f_12345_, 0.15F, 1.0F, "tablo"));
        TABLE.put(EntityType.f_20499_, Profile.of(SoundEvents.f_12624_, 0.15F, 1.0F, "tablo"));
        TABLE.put(EntityType.f_20514_, Profile.of(SoundEvents.f_12284_, 0.15F, 1.0F, "tablo"));
        TABLE.put(EntityType.f_20507_, Profile.of(SoundEvents.f_12182_, 0.15F, 1.0F, "tablo"));
        TABLE.put(EntityType.f_20508_, Profile.of(SoundEvents.f_12226_, 0.15F, 1.0F, "tablo"));
        TABLE.put(EntityType.f_20466_, Profile.of(SoundEvents.f_12099_, 0.15F, 1.0F, "tablo"));
        TABLE.put(EntityType.f_20488_, Profile.of(SoundEvents.f_12099_, 0.15F, 1.0F, "tablo"));
        TABLE.put(EntityType.f_217012_, Profile.of(SoundEvents.f_215696_, 0.15F, 1.0F, "tablo"));
        TABLE.put(EntityType.f_147035_, Profile.of(SoundEvents.f_144151_, 0.15F, 1.0F, "tablo"));
        TABLE.put(EntityType.f_271264_, Profile.of(SoundEvents.f_271325_, 0.15F, 1.0F, "tablo"));
        TABLE.put(EntityType.f_20479_, Profile.of(SoundEvents.f_12435_, 0.15F, 1.0F, "tablo"));
        TABLE.put(EntityType.f_20554_, Profile.of(SoundEvents.f_12435_, 0.15F, 1.0F, "tablo"));
        TABLE.put(EntityType.f_20523_, Profile.of(SoundEvents.f_12422_, 0.15F, 1.0F, "tablo"));
        TABLE.put(EntityType.f_20567_, Profile.of(SoundEvents.f_11856_, 0.15F, 1.0F, "tablo"));
        TABLE.put(EntityType.f_20518_, Profile.of(SoundEvents.f_12361_, 0.15F, 1.0F, "tablo"));
        TABLE.put(EntityType.f_20456_, Profile.of(SoundEvents.f_11963_, 0.15F, 1.0F, "tablo"));
        TABLE.put(EntityType.f_20500_, Profile.of(SoundEvents.f_12597_, 0.15F, 1.0F, "tablo"));
        TABLE.put(EntityType.f_20511_, Profile.of(SoundEvents.f_12299_, 0.15F, 1.0F, "tablo"));
        TABLE.put(EntityType.f_20512_, Profile.of(SoundEvents.f_12305_, 0.15F, 1.0F, "tablo"));
        TABLE.put(EntityType.f_20460_, Profile.of(SoundEvents.f_12010_, 1.0F, 1.0F, "tablo"));
        // The 10.0 volume is stored as given; nothing in this class clamps it against maxVolume.
        TABLE.put(EntityType.f_217015_, Profile.of(SoundEvents.f_215773_, 10.0F, 1.0F, "tablo"));
    }

    /**
     * Holder for static members only, so it is never instantiated.
     */
    private MorphStepSounds() {}

    /**
     * Returns null when the player has no morph, when step sounds are off, or when no source below
     * yields a sound. Earlier checks win, so moving a branch changes which types reach the table.
     */
    @Nullable
    public static Profile resolve(Player player, BlockPos pos, BlockState state) {
        EntityType<?> type = morphType(player);
        if (type == null)
            return null;
        // The morph check comes first, so config is read only for morphed players.
        if (!stepSoundsEnabled())
            return null;

        // The shared SILENT profile has a null sound, volume 0 and silent true.
        if (SILENT_TYPES.contains(type))
            return Profile.SILENT;

        // Built fresh on each call because the sound depends on the player's current state; the
        // boolean chooses between two sounds at volume 1.0.
        if (type == EntityType.f_20482_) {
            boolean lava = player.m_20077_();
            return Profile.of(lava ? SoundEvents.f_12464_ : SoundEvents.f_12463_, 1.0F, 1.0F, "tablo");
        }

        if (type == EntityType.f_243976_) {
            // Matches when the block's SoundType is that exact constant, compared with ==.
            boolean sand = state.getSoundType(player.m_9236_(), pos, player) == SoundType.f_56746_;
            return Profile.of(sand ? SoundEvents.f_244016_ : SoundEvents.f_244506_, 1.0F, 1.0F, "tablo");
        }

        if (type == EntityType.f_20490_) {
            // Baby and adult forms get different sounds at the usual 0.15 volume.
            boolean baby = player.m_6162_();
            return Profile.of(baby ? SoundEvents.f_12488_ : SoundEvents.f_12487_, 0.15F, 1.0F, "tablo");
        }

        // Five types share this branch; these types' entries in TABLE, if any, are never used
        // because this returns first.
        if (type == EntityType.f_20457_ || type == EntityType.f_20560_
                || type == EntityType.f_20503_
                || type == EntityType.f_20525_
                || type == EntityType.f_20502_) {
            SoundType st = state.getSoundType(player.m_9236_(), pos, player);
            // True if the state matches any of these eleven Blocks constants; otherwise the second
            // sound is used.
            boolean wood = state.m_60713_(Blocks.f_50705_)
                    || state.m_60713_(Blocks.f_50741_)
                    || state.m_60713_(Blocks.f_50742_)
                    || state.m_60713_(Blocks.f_50743_)
                    || state.m_60713_(Blocks.f_50744_)
                    || state.m_60713_(Blocks.f_50745_)
                    || state.m_60713_(Blocks.f_220865_)
                    || state.m_60713_(Blocks.f_271304_)
                    || state.m_60713_(Blocks.f_244477_)
                    || state.m_60713_(Blocks.f_50655_)
                    || state.m_60713_(Blocks.f_50656_);
            // Volume follows the block's own SoundType, scaled by 0.15, and pitch is copied
            // unchanged: a block volume of 1.0 gives 0.15, one of 0.8 gives 0.12.
            return Profile.of(wood ? SoundEvents.f_12036_ : SoundEvents.f_12035_, st.f_56731_ * 0.15F,
                    st.f_56732_, "tablo");
        }

        // Reached only by types outside the silent set and the special branches above.
        Profile tabled = TABLE.get(type);
        if (tabled != null)
            return tabled;

        // Uses the mob's own step sound and tags it "getStepSound" so describeStep and callers can
        // tell where it came from.
        SoundEvent own = MobSoundResolver.step(type, player.m_9236_());
        if (own != null)
            return Profile.of(own, 0.15F, 1.0F, "getStepSound");

        // Only modded types, and only when the config allows it, get a name search using the
        // candidates step, walk and footstep.
        if (MobSoundResolver.isModded(type) && creatureOwnSoundsEnabled()) {
            SoundEvent named = MorphSoundHandler.moddedSoundPublic(type, "step", "walk", "footstep");
            if (named != null)
                return Profile.of(named, 0.15F, 1.0F, "modluIsim");
        }

        // No source matched, so the caller's normal step handling applies.
        return null;
    }

    /**
     * Immutable result of resolve; silent is true only for SILENT, and every other instance comes
     * from of with silent false.
     */
    public static final class Profile {
        @Nullable
        public final SoundEvent sound;

        public final float volume;

        public final float pitch;

        public final boolean silent;

        public final String source;

        private Profile(@Nullable SoundEvent sound, float volume, float pitch, boolean silent, String source) {
            this.sound = sound;
            this.volume = volume;
            this.pitch = pitch;
            this.silent = silent;
            this.source = source;
        }

        static Profile of(SoundEvent sound, float volume, float pitch, String source) {
            return new Profile(sound, volume, pitch, false, source);
        }

        /**
         * Shared by every silent type; its source tag is "sessiz".
         */
        static final Profile SILENT = new Profile(null, 0.0F, 0.0F, true, "sessiz");
    }

    /**
     * Reads TABLE alone, so silent types and types handled only by a special branch give null.
     */
    @Nullable
    public static SoundEvent tableStep(EntityType<?> type) {
        Profile p = TABLE.get(type);
        return p == null ? null : p.sound;
    }

    /**
     * Text summary in resolve's order, but it skips the config checks, the special branches and
     * the modded name search, so for those types it reports what the table or MobSoundResolver
     * alone would give.
     */
    public static String describeStep(EntityType<?> type, Player player) {
        if (type == null)
            return "tur yok";
        if (SILENT_TYPES.contains(type))
            return "SESSIZ (playStepSound bos)";
        Profile tabled = TABLE.get(type);
        if (tabled != null)
            return "tablo -> " + soundName(tabled.sound, player) + " vol=" + tabled.volume + " pitch="
                    + tabled.pitch;
        SoundEvent own = MobSoundResolver.step(type, player.m_9236_());
        if (own != null)
            return "getStepSound -> " + soundName(own, player);
        return "yok -> vanilya blok sesi";
    }

    /**
     * Registry key as text; String.valueOf turns a missing key into "null", and a throwing lookup
     * falls back to the sound's m_11660_ value.
     */
    private static String soundName(@Nullable SoundEvent sound, Player player) {
        if (sound == null)
            return "-";
        try {
            return String.valueOf(ForgeRegistries.SOUND_EVENTS.getKey(sound));
        } catch (Throwable t) {
            return sound.m_11660_().toString();
        }
    }

    /**
     * Lists table entries whose registry path contains any token; the break keeps it to at most
     * one message per entry, naming the first token that matched.
     */
    public static List<String> audit() {
        List<String> violations = new ArrayList<>();
        String[] bad = {
                "_hurt", "_ambient", "_death", "_die", "_primed",
                "_stare", "_scream", "_bite", "_roar", "_loop",
                "_flap", "_attack", "_spit", "_scream"
        };
        for (Map.Entry<EntityType<?>, Profile> e : TABLE.entrySet()) {
            Profile p = e.getValue();
            // An entry without a sound has no path to check.
            if (p.sound == null)
                continue;
            String path = pathOf(p.sound);
            for (String token : bad) {
                if (path.contains(token)) {
                    violations.add(EntityType.m_20613_(e.getKey()) + " adim sesi '" + path + "' (" + token
                            + " iceriyor)");
                    break;
                }
            }
        }
        return violations;
    }

    /**
     * Registry path without namespace, or "?" when there is no key or the lookup throws; "?"
     * contains none of audit's tokens.
     */
    public static String pathOf(SoundEvent sound) {
        try {
            ResourceLocation rl = ForgeRegistries.SOUND_EVENTS.getKey(sound);
            return rl == null ? "?" : rl.m_135815_();
        } catch (Throwable t) {
            return "?";
        }
    }

    @Nullable
    private static EntityType<?> morphType(Player player) {
        return player.getCapability(MorphCapabilityProvider.MORPH_CAP)
                .filter(cap -> cap != null && cap.getCurrentMorph() != null)
                .map(cap -> cap.getCurrentMorph())
                .orElse(null);
    }

    /**
     * Any Throwable while reading the value gives true, so step sounds stay on.
     */
    public static boolean stepSoundsEnabled() {
        try {
            return Config.STEP_SOUNDS.get();
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * Falls back to 1.0 when the value can't be read; not called anywhere in this class.
     */
    public static float maxVolume() {
        try {
            return Config.STEP_SOUND_MAX_VOLUME.get().floatValue();
        } catch (Throwable ignored) {
            return 1.0F;
        }
    }

    /**
     * Falls back to true on any read failure, like stepSoundsEnabled.
     */
    private static boolean creatureOwnSoundsEnabled() {
        try {
            return Config.MODDED_OWN_SOUNDS.get();
        } catch (Throwable ignored) {
            return true;
        }
    }
}
