/*
 * Registers the /morph and /morphadmin command trees on a Brigadier dispatcher and implements
 * every handler they point to. Player-facing branches turn the caller into a mob, a mob variant or
 * another player, edit the unlocked-morph menu held in the MORPH_CAP capability, and clear the
 * active morph. Admin branches print debug reports, change shifter ("race") settings in Config,
 * bridge MCA villager identities through McaSupport, and buy biomass upgrades through
 * BiomassHandler. Most mutating handlers follow the same order: change the capability, send
 * SyncMorphPacket to trackers and self, send SyncUnlockedMorphsPacket to the player, then call
 * MorphAttributeHandler.applyMorphImmediately. Morphing into a player by name first matches online
 * players and otherwise runs an asynchronous HTTP lookup against the Mojang profile and session
 * services, then applies the result back on the server thread.
 */
package morph;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.net.http.HttpClient;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MorphCommand {

    private static final Logger LOGGER = LoggerFactory.getLogger("Morphosof");

    /**
     * Lazily filled set of full registry ids ("namespace:path") whose entity types produce a
     * LivingEntity. It feeds mob suggestions; null means not built yet, and clearCache resets it
     * to null so the next suggestion rebuilds it.
     */
    private static Set<String> cachedLivingEntityIds = null;

    /**
     * One shared client for both profile lookups: connects within five seconds and follows
     * redirects with the NORMAL policy. Each request also gets its own eight-second timeout from
     * apiRequest.
     */
    private static final HttpClient API_CLIENT = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    /**
     * Turns user text into a registered entity type, or empty for null, blank, unparsable or
     * unregistered ids. Surrounding whitespace is trimmed first, so " cat " and "cat" resolve the
     * same.
     */
    private static Optional<EntityType<?>> resolveEntityType(String rawId) {
        if (rawId == null) return Optional.empty();
        String s = rawId.trim();
        if (s.isEmpty()) return Optional.empty();

        // m_135820_ is treated as possibly returning null for text it cannot parse. Only in that
        // case, and only when the text has no colon, a second try is made with "minecraft:"
        // prepended.
        ResourceLocation rl = ResourceLocation.m_135820_(s);
        if (rl == null && !s.contains(":")) {
            rl = ResourceLocation.m_135820_("minecraft:" + s);
        }
        if (rl == null) return Optional.empty();

        // containsKey runs before getValue so an unknown id gives an empty Optional instead of
        // whatever the registry returns for a missing key.
        if (!ForgeRegistries.ENTITY_TYPES.containsKey(rl)) return Optional.empty();
        return Optional.ofNullable(ForgeRegistries.ENTITY_TYPES.getValue(rl));
    }

    /**
     * Builds both command roots. Every executor returns Command.SINGLE_SUCCESS (1) on success and
     * 0 on failure, and that value becomes the command's result.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {

        // The "transform" and "menu" literals are attached more than once. Brigadier merges
        // children with the same name into one node, so "menu del", "menu add" and "menu list" all
        // end up under a single "menu" node.
        dispatcher.register(
                Commands.m_82127_("morph")
                        .requires(src -> src.m_6761_(2))

                        .then(Commands.m_82127_("transform")
                                .then(Commands.m_82129_("mob", StringArgumentType.greedyString())
                                        .suggests(MorphCommand::suggestMobs)
                                        .executes(MorphCommand::executeTransform)))

                        .then(Commands.m_82127_("transform")
                                .then(Commands.m_82127_("player")
                                        .executes(MorphCommand::executeTransformPlayer)
                                        .then(Commands.m_82129_("name", StringArgumentType.greedyString())
                                                .suggests(MorphCommand::suggestPlayers)
                                                .executes(MorphCommand::executeTransformPlayerNamed))))

                        .then(Commands.m_82127_("menu")
                                .then(Commands.m_82127_("del")
                                        .then(Commands.m_82129_("mob", StringArgumentType.greedyString())
                                                .suggests(MorphCommand::suggestMobs)
                                                .executes(MorphCommand::executeMenuDel)))
                                .then(Commands.m_82127_("del")
                                        .then(Commands.m_82127_("all")
                                                .executes(MorphCommand::executeMenuDelAll)
                                                .then(Commands.m_82129_("mod", StringArgumentType.greedyString())
                                                        .suggests(MorphCommand::suggestMods)
                                                        .executes(MorphCommand::executeMenuDelAllMods)))))

                        .then(Commands.m_82127_("menu")
                                .then(Commands.m_82127_("add")
                                        .then(Commands.m_82129_("mob", StringArgumentType.greedyString())
                                                .suggests(MorphCommand::suggestMobs)
                                                .executes(MorphCommand::executeMenuAdd)))
                                .then(Commands.m_82127_("add")
                                        .then(Commands.m_82127_("all")
                                                .executes(MorphCommand::executeMenuAddAll)
                                                .then(Commands.m_82129_("mod", StringArgumentType.greedyString())
                                                        .suggests(MorphCommand::suggestMods)
                                                        .executes(MorphCommand::executeMenuAddAllMods)))))

                        .then(Commands.m_82127_("menu")
                                .then(Commands.m_82127_("list")
                                        .executes(MorphCommand::executeMenuList)))

                        .then(Commands.m_82127_("clear")
                                .executes(MorphCommand::executeClear))
        );

        // Admin root: debug reports, shifter race controls, the MCA relationship bridge and
        // biomass upgrades.
        dispatcher.register(
                Commands.m_82127_("morphadmin")
                        .requires(src -> src.m_6761_(2))

                        .then(Commands.m_82127_("version")
                                .executes(MorphCommand::executeVersion))

                        .then(Commands.m_82127_("animdebug")
                                .executes(MorphCommand::executeAnimDebug))

                        .then(Commands.m_82127_("camdebug")
                                .executes(MorphCommand::executeCamDebug))

                        .then(Commands.m_82127_("speeddebug")
                                .executes(MorphCommand::executeSpeedDebug))

                        .then(Commands.m_82127_("race")
                                .then(Commands.m_82127_("status")
                                        .executes(MorphCommand::executeRaceStatus)
                                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                                .executes(MorphCommand::executeRaceStatusOther)))
                                .then(Commands.m_82127_("set")
                                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                                .then(Commands.m_82129_("value", StringArgumentType.word())
                                                        .executes(MorphCommand::executeRaceSet))))
                                .then(Commands.m_82127_("random")
                                        .executes(MorphCommand::executeRaceRandomUndecided)
                                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                                .executes(MorphCommand::executeRaceRandomPlayer)))
                                .then(Commands.m_82127_("auto")
                                        .then(Commands.m_82129_("value", StringArgumentType.word())
                                                .executes(MorphCommand::executeRaceAuto)))
                                .then(Commands.m_82127_("chance")
                                        .then(Commands.m_82129_("value", DoubleArgumentType.doubleArg(0d, 1d))
                                                .executes(MorphCommand::executeRaceChance)))
                                .then(Commands.m_82127_("mode")
                                        .then(Commands.m_82129_("value", StringArgumentType.word())
                                                .executes(MorphCommand::executeRaceMode))))

                        .then(Commands.m_82127_("sculptordebug")
                                .executes(MorphCommand::executeSculptorDebug))

                        .then(Commands.m_82127_("biomass")
                                .executes(MorphCommand::executeBiomass))

                        // ---- MCA iliski koprusu ----
                        .then(Commands.m_82127_("mca")
                                .then(Commands.m_82127_("add")
                                        .executes(ctx -> executeMcaAdd(ctx, 64))
                                        .then(Commands.m_82127_("name")
                                                .then(Commands.m_82129_("text", StringArgumentType.greedyString())
                                                        .executes(MorphCommand::executeMcaAddName)))
                                        .then(Commands.m_82129_("radius", IntegerArgumentType.integer(1, 512))
                                                .executes(ctx -> executeMcaAdd(ctx, IntegerArgumentType.getInteger(ctx, "radius")))))
                                .then(Commands.m_82127_("list")
                                        .executes(MorphCommand::executeMcaList))
                                .then(Commands.m_82127_("clear")
                                        .executes(MorphCommand::executeMcaClear))
                                .then(Commands.m_82127_("transform")
                                        .then(Commands.m_82129_("text", StringArgumentType.greedyString())
                                                .executes(MorphCommand::executeMcaTransform)))
                                .then(Commands.m_82127_("identity")
                                        .executes(MorphCommand::executeMcaIdentity))
                                .then(Commands.m_82127_("status")
                                        .executes(MorphCommand::executeMcaStatus))
                                .then(Commands.m_82127_("hearts")
                                        .then(Commands.m_82129_("amount", IntegerArgumentType.integer(0, 100))
                                                .executes(MorphCommand::executeMcaHearts))))

                        .then(Commands.m_82127_("upgrade")
                                .then(Commands.m_82129_("type", StringArgumentType.string())
                                        .suggests((ctx, builder) -> {
                                            // Fixed completions for the upgrade type;
                                            // executeUpgrade maps each one to a
                                            // "biomass_"-prefixed upgrade id.
                                            builder.suggest("capacity");
                                            builder.suggest("absorption");
                                            builder.suggest("regen");
                                            return builder.buildFuture();
                                        })
                                        .executes(MorphCommand::executeUpgrade)))
        );
    }

    /**
     * Toggles the SculptorGeomancy debug dump for the calling player. Any Throwable, including the
     * one m_81375_ may throw for a non-player source, is reported as "must be run by a player" and
     * returns 0.
     */
    private static int executeSculptorDebug(CommandContext<CommandSourceStack> ctx) {
        try {
            ServerPlayer player = ctx.getSource().m_81375_();
            SculptorGeomancy.toggleDebugDump(player);
            return Command.SINGLE_SUCCESS;
        } catch (Throwable t) {
            ctx.getSource().m_81352_(Component.m_237113_("§cBu komut bir oyuncu tarafindan calistirilmali."));
            return 0;
        }
    }

    /**
     * Replies with the build tag from MorphBuildTag; it needs no player and changes no state.
     */
    private static int executeVersion(CommandContext<CommandSourceStack> ctx) {
        ctx.getSource().m_288197_(() -> Component.m_237113_(
                "§bMorph of PKG §7| §f" + morph.MorphBuildTag.tag()), false);
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Only runs when FMLEnvironment.dist is CLIENT, because AnimationDebugReport reads client-side
     * model state. On a dedicated server the handler returns 0 with an error; otherwise each
     * report line is sent as its own message.
     */
    private static int executeAnimDebug(CommandContext<CommandSourceStack> ctx) {
        if (FMLEnvironment.dist != Dist.CLIENT) {
            ctx.getSource().m_81352_(Component.m_237113_(
                    "§canimdebug yalnizca istemcide calisir (morph modelini cizen taraf istemcidir)."));
            return 0;
        }
        for (String line : AnimationDebugReport.build()) {
            ctx.getSource().m_288197_(() -> Component.m_237113_(line), false);
        }
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Same client-only guard and line-by-line output as animdebug, but with the camera report from
     * MorphCameraReport.
     */
    private static int executeCamDebug(CommandContext<CommandSourceStack> ctx) {
        if (FMLEnvironment.dist != Dist.CLIENT) {
            ctx.getSource().m_81352_(Component.m_237113_(
                    "§ccamdebug yalnizca istemcide calisir (kamerayi cizen taraf istemcidir)."));
            return 0;
        }
        for (String line : MorphCameraReport.build()) {
            ctx.getSource().m_288197_(() -> Component.m_237113_(line), false);
        }
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Needs a Player as the command entity. It sends the server-side attack-speed report lines,
     * writes the same report to the log, then asks for the client report so both sides can be
     * compared.
     */
    private static int executeSpeedDebug(CommandContext<CommandSourceStack> ctx) {
        Player player = ctx.getSource().m_81373_() instanceof Player p ? p : null;
        if (player == null) {
            ctx.getSource().m_81352_(Component.m_237113_(
                    "§cspeeddebug bir oyuncu tarafindan calistirilmali."));
            return 0;
        }
        for (String line : morph.MorphAttributeHandler.attackSpeedReport(player, "SUNUCU")) {
            ctx.getSource().m_288197_(() -> Component.m_237113_(line), false);
        }
        morph.MorphAttributeHandler.logAttackSpeedReport(player, "SUNUCU");
        morph.MorphAttributeHandler.requestClientReport();
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Resolves a player-selector argument and turns any failure (no match, parse error) into null,
     * so callers can show one "player is not online" message.
     */
    private static ServerPlayer argPlayer(CommandContext<CommandSourceStack> ctx, String arg) {
        try {
            return EntityArgument.m_91474_(ctx, arg);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Status for the caller. When m_230896_ gives null (e.g. the console), the reply tells the
     * user to name a player instead.
     */
    private static int executeRaceStatus(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer self = ctx.getSource().m_230896_();
        if (self == null) {
            ctx.getSource().m_81352_(Component.m_237113_(
                    "§ckullanici gerekli: /morphadmin race status <oyuncu>"));
            return 0;
        }
        return printRaceStatus(ctx, self);
    }

    private static int executeRaceStatusOther(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer target = argPlayer(ctx, "player");
        if (target == null) {
            ctx.getSource().m_81352_(Component.m_237113_("§coyuncu cevrimici degil."));
            return 0;
        }
        return printRaceStatus(ctx, target);
    }

    /**
     * Prints three lines: global settings (morph mode, random-on-join, chance formatted to two
     * decimals with Locale.ROOT), the target's shifter flag with whether ShifterGate.canMorph
     * allows morphing, and a usage hint.
     */
    private static int printRaceStatus(CommandContext<CommandSourceStack> ctx, ServerPlayer target) {
        IMorphCapability cap = target.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
        String mode = ShifterGate.modeOn() ? "§aACIK" : "§7kapali";
        // A missing capability is shown as "flag not found"; otherwise ShifterPolicy.describe
        // formats the pair (isShifter, isShifterDecided).
        String flag = cap == null ? "§cbayrak bulunamadi"
                : ShifterPolicy.describe(cap.isShifter(), cap.isShifterDecided());
        ctx.getSource().m_288197_(() -> Component.m_237113_(
                "§b[donusen] §fmorph modu: " + mode
                        + " §7| giri\u015fte rastgele dagitim: "
                        + (ShifterGate.randomOnJoin() ? "§aACIK" : "§7KAPALI")
                        + " §7| olasilik: §f" + String.format(java.util.Locale.ROOT, "%.2f", ShifterGate.chance())),
                false);
        ctx.getSource().m_288197_(() -> Component.m_237113_(
                "§f" + target.m_7755_().getString() + ": §e" + flag
                        + (ShifterGate.canMorph(cap) ? " §a(morph kullanabilir)" : " §c(morph kullanamaz)")),
                false);
        ctx.getSource().m_288197_(() -> Component.m_237113_(
                "§7komutlar: §frace set <player> shifter|normal §7\u00b7 §frace random [<player>] §7\u00b7 §frace auto/chance/mode"),
                false);
        return Command.SINGLE_SUCCESS;
    }

    private static int executeRaceSet(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer target = argPlayer(ctx, "player");
        if (target == null) {
            ctx.getSource().m_81352_(Component.m_237113_("§coyuncu cevrimici degil."));
            return 0;
        }
        // The value is trimmed and lower-cased here because parseRaceValue, unlike parseOnOff,
        // does no normalising of its own.
        String raw = StringArgumentType.getString(ctx, "value").trim().toLowerCase(Locale.ROOT);
        Boolean value = parseRaceValue(raw);
        if (value == null) {
            ctx.getSource().m_81352_(Component.m_237113_(
                    "§cgecersiz deger: §f" + raw + "§c \u2014 'shifter' veya 'normal' yaz."));
            return 0;
        }
        applyRace(target, value, ctx);
        return Command.SINGLE_SUCCESS;
    }

    private static int executeRaceRandomPlayer(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer target = argPlayer(ctx, "player");
        if (target == null) {
            ctx.getSource().m_81352_(Component.m_237113_("§coyuncu cevrimici degil."));
            return 0;
        }
        // Rolls with the target's own random source against the configured chance, then applies
        // the result as if it had been set by hand.
        boolean shifter = ShifterPolicy.roll(target.m_217043_().m_188500_(), ShifterGate.chance());
        applyRace(target, shifter, ctx);
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Rolls a race for every online player whose flag is not yet decided. Decided players are
     * counted as skipped, and players without the capability are skipped without being counted
     * anywhere. With three online players, one decided and two rolled true and false, the summary
     * reads 1 shifter, 1 normal, 1 already decided.
     */
    private static int executeRaceRandomUndecided(CommandContext<CommandSourceStack> ctx) {
        int granted = 0;
        int none = 0;
        int skipped = 0;
        for (ServerPlayer p : ctx.getSource().m_81377_().m_6846_().m_11314_()) {
            IMorphCapability cap = p.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
            if (cap == null) continue;
            if (cap.isShifterDecided()) { skipped++; continue; }
            boolean shifter = ShifterPolicy.roll(p.m_217043_().m_188500_(), ShifterGate.chance());
            applyRace(p, shifter, ctx);
            if (shifter) granted++; else none++;
        }
        // Copies of the counters, because the message lambda can only capture effectively final
        // locals.
        int g = granted, n = none, s = skipped;
        ctx.getSource().m_288197_(() -> Component.m_237113_(
                "§b[donusen] §frastgele dagitim: §a" + g + " donusen §7\u00b7 §f" + n + " normal §7\u00b7 " + s + " zaten kararli"), true);
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Switches random assignment on join and saves Config right away, so the value outlives a
     * restart; parseOnOff returning null means unrecognised text and leaves Config untouched.
     */
    private static int executeRaceAuto(CommandContext<CommandSourceStack> ctx) {
        Boolean on = parseOnOff(StringArgumentType.getString(ctx, "value"));
        if (on == null) {
            ctx.getSource().m_81352_(Component.m_237113_("§cgecersiz deger — 'on' veya 'off' yaz."));
            return 0;
        }
        Config.SHIFTER_RANDOM_ON_JOIN.set(on);
        Config.save();
        ctx.getSource().m_288197_(() -> Component.m_237113_(
                "§b[donusen] §fgiri\u015fte rastgele dagitim: " + (on ? "§aACIK" : "§7KAPALI")
                        + " §7(artik yalnizca 'race set' ile verilir)"), true);
        return Command.SINGLE_SUCCESS;
    }

    private static int executeRaceChance(CommandContext<CommandSourceStack> ctx) {
        double value = DoubleArgumentType.getDouble(ctx, "value");
        // The argument is already limited to 0 to 1, and clampChance is applied again before
        // storing. The confirmation reads the value back through ShifterGate.chance(), so it shows
        // what was actually stored.
        Config.SHIFTER_RANDOM_CHANCE.set(ShifterPolicy.clampChance(value));
        Config.save();
        double now = ShifterGate.chance();
        ctx.getSource().m_288197_(() -> Component.m_237113_(
                "§b[donusen] §folasilik: §e" + String.format(Locale.ROOT, "%.2f", now)
                        + (now <= 0 ? " §7(rastgelelik KAPALI — yeni oyuncularin hicbiri otomatik donusen olmaz)" : "")),
                true);
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Sets SHIFTER_ONLY: when on, only shifters may morph, which is what raceBlocksCommand and
     * printRaceStatus check through ShifterGate.
     */
    private static int executeRaceMode(CommandContext<CommandSourceStack> ctx) {
        Boolean on = parseOnOff(StringArgumentType.getString(ctx, "value"));
        if (on == null) {
            ctx.getSource().m_81352_(Component.m_237113_("§cgecersiz deger — 'on' veya 'off' yaz."));
            return 0;
        }
        Config.SHIFTER_ONLY.set(on);
        Config.save();
        ctx.getSource().m_288197_(() -> Component.m_237113_(
                "§b[donusen] §fmod: " + (on ? "§aACIK §7(yalnizca donusenler morph kullanir)" : "§7KAPALI §f(herkes morph kullanir)")),
                true);
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Accepts English and Turkish yes/no words plus "1"/"0" after trimming and lower-casing with
     * Locale.ROOT. Null input becomes an empty string, and any unknown word returns null instead
     * of false.
     */
    private static Boolean parseOnOff(String raw) {
        String s = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        return switch (s) {
            case "on", "acik", "açık", "evet", "var", "true", "yes", "1" -> Boolean.TRUE;
            case "off", "kapali", "kapalı", "hayir", "hayır", "false", "no", "0", "yok" -> Boolean.FALSE;
            default -> null;
        };
    }

    /**
     * Same idea as parseOnOff plus "shifter(s)", "donusen" and "normal", but it expects input
     * already trimmed and lower-cased; "Shifter" with a capital S would return null if passed in
     * raw.
     */
    private static Boolean parseRaceValue(String raw) {
        return switch (raw) {
            case "shifter", "shifters", "on", "donusen", "dönüşen",
                    "evet", "var", "true", "yes", "1", "acik", "açık" -> Boolean.TRUE;
            case "normal", "off", "hayir", "hayır", "yok", "false", "no", "0", "kapali", "kapalı" -> Boolean.FALSE;
            default -> null;
        };
    }

    /**
     * Writes the race flag, syncs it to the target, clears any active morph when the target
     * becomes normal, tells the target through a translation key, and reports to the source.
     * Without the capability nothing changes and only an error is sent.
     */
    private static void applyRace(ServerPlayer target, boolean shifter, CommandContext<CommandSourceStack> ctx) {
        IMorphCapability cap = target.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
        if (cap == null) {
            ctx.getSource().m_81352_(Component.m_237113_("§coyuncunun morph verisi yok."));
            return;
        }
        ShifterGate.setShifter(cap, shifter);
        ShifterGate.syncTo(target, cap);
        // Clearing happens after the flag is written and synced, so a normal player cannot keep
        // wearing a morph they are no longer allowed to use.
        if (!shifter) clearMorphOf(target, cap);
        target.m_5661_(Component.m_237115_(shifter ? "morph.race.became" : "morph.race.removed"), false);
        ctx.getSource().m_288197_(() -> Component.m_237113_(
                "§b[donusen] §f" + target.m_7755_().getString() + " §7-> " + (shifter ? "§aSHIFTER" : "§7normal")), true);
    }

    /**
     * Does nothing when neither a mob morph nor a player morph is active, so no clear packet or
     * log line is produced for players already in their own form.
     */
    private static void clearMorphOf(ServerPlayer target, IMorphCapability cap) {
        if (cap.getCurrentMorph() == null && cap.getCurrentPlayerMorph() == null) return;
        SyncMorphPacket.clearMorphAuthoritative(target);
        LOGGER.info("[Morph] donusen kaldirildi, morph temizlendi: {}", target.m_7755_().getString());
    }

    /**
     * Returns true when the command must stop. Sources without a player entity, such as the
     * console, are never blocked; a player who fails ShifterGate.canMorph gets deny() applied and
     * an error message.
     */
    private static boolean raceBlocksCommand(CommandContext<CommandSourceStack> ctx) {
        Player player = ctx.getSource().m_81373_() instanceof Player p ? p : null;
        if (player == null) return false;
        if (ShifterGate.canMorph(player)) return false;
        ShifterGate.deny(player);
        ctx.getSource().m_81352_(Component.m_237113_(
                "§cbunun icin 'shifter' olmalisin: /morphadmin race set <player> shifter"));
        return true;
    }

    /**
     * Morphs the caller into a mob. The greedy text is "<id> [baby] [v=<variant>]" or a "player"
     * form that is handed to the player handlers. Registry check, disabled-mob check and a
     * cancellable MorphEvent all run before any capability change.
     */
    private static int executeTransform(CommandContext<CommandSourceStack> ctx) {
        if (raceBlocksCommand(ctx)) return 0;
        try {
            ServerPlayer player = ctx.getSource().m_81375_();
            String id = StringArgumentType.getString(ctx, "mob");

            // A bare "player" means "back to own form"; "player <name>" (the name taken from index
            // 7, after the seven-character prefix) morphs into that player.
            if (id.equalsIgnoreCase("player")) {
                return executeTransformPlayer(ctx);
            }

            String idLower = id.toLowerCase(java.util.Locale.ROOT);
            if (idLower.startsWith("player ") && id.length() > 7) {
                return executeTransformIntoPlayer(ctx, id.substring(7).trim());
            }

            if (id == null || id.trim().isEmpty()) {
                ctx.getSource().m_81352_(Component.m_237115_("morph.command.invalid_mob_id"));
                return 0;
            }
            // Tokens after the id are read in any order; unknown tokens are ignored and a later v=
            // overrides an earlier one. For example "minecraft:cat baby v=3" gives mobId
            // "minecraft:cat", isBaby true and variantId "3". Because tokens are lower-cased,
            // variant text is lower-cased too.
            String[] parts = id.trim().split("\\s+");
            String mobId = parts[0];
            boolean tempIsBaby = false;
            String tempVariantId = null;

            for (int i = 1; i < parts.length; i++) {
                String part = parts[i].toLowerCase(Locale.ROOT);
                if (part.equals("baby")) {
                    tempIsBaby = true;
                } else if (part.startsWith("v=")) {
                    tempVariantId = part.substring(2);
                }
            }

            final boolean isBaby = tempIsBaby;
            final String variantId = tempVariantId;

            // Only the first token is resolved, so an id written as "cat" passes through the
            // minecraft: fallback in resolveEntityType.
            EntityType<?> type = resolveEntityType(mobId).orElse(null);
            if (type == null) {
                ctx.getSource().m_81352_(Component.m_237115_("morph.command.invalid_mob_id"));
                return 0;
            }

            // The disabled check uses the registry's full key rather than the typed text, so "cat"
            // and "minecraft:cat" are both checked as "minecraft:cat".
            String fullMobId = net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getKey(type).toString();
            if (Config.isMobDisabled(fullMobId)) {
                ctx.getSource().m_288197_(() -> Component.m_237115_("morph.command.cannot_morph"), false);
                return 0;
            }

            MorphEvent.Morph morphEvent = new MorphEvent.Morph(player, type);
            // Forge's EVENT_BUS.post returns true when a listener cancels the event; the command
            // then returns 0 without a message and without touching the capability.
            if (MinecraftForge.EVENT_BUS.post(morphEvent)) return 0;

            player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
                // Builds variant NBT: IsBaby when the baby token was given, and Variant as an int
                // when the v= text parses as one (v=3 stores 3) or as a string otherwise (v=red
                // stores "red").
                CompoundTag variantNbt = new CompoundTag();
                if (isBaby) {
                    variantNbt.m_128379_("IsBaby", true);
                }
                if (variantId != null && !variantId.isEmpty()) {
                    try {
                        variantNbt.m_128405_("Variant", Integer.parseInt(variantId));
                    } catch (NumberFormatException e) {
                        variantNbt.m_128359_("Variant", variantId);
                    }
                }

                MorphVariant createdVariant = null;
                // Any baby or v= token, even an empty "v=", takes the variant path: the exact
                // variant is unlocked and made current. Otherwise only the base type is unlocked,
                // and only if it was missing.
                if (isBaby || variantId != null) {
                    createdVariant = new MorphVariant(type, variantNbt);
                    cap.unlockVariant(createdVariant);
                    cap.setCurrentVariant(createdVariant);
                } else {
                    if (!cap.hasUnlocked(type)) cap.unlock(type);
                }
                // applyMorph runs before setCurrentMorph, and the capability is set before the
                // packets below are built, so the packets carry the new state.
                MorphManager.applyMorph(player, type);
                cap.setCurrentMorph(type);

                if (createdVariant != null) {
                    // Trackers and the player itself get the morph; the packet carries the variant
                    // when one was created, so clients render the baby or variant form instead of
                    // the plain type.
                    NetworkHandler.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
                            new SyncMorphPacket(player.m_19879_(), player.m_20148_(), createdVariant));
                } else {
                    NetworkHandler.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
                            new SyncMorphPacket(player.m_19879_(), player.m_20148_(), type));
                }

                // The unlocked-list packet goes only to the morphing player and only when f_8906_
                // is non-null.
                if (player.f_8906_ != null) {
                    NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                            new SyncUnlockedMorphsPacket(
                                    cap.getUnlockedMorphs(),
                                    cap.getUnlockedPlayerMorphs(),
                                    cap.getUnlockedVariants()));
                }

                morph.MorphAttributeHandler.applyMorphImmediately(player);
            });

            // The success text echoes the typed mob id plus markers, e.g. "cat [Baby] [v=3]", not
            // the resolved registry key.
            String suffix = "";
            if (isBaby) suffix += " [Baby]";
            if (variantId != null) suffix += " [v=" + variantId + "]";
            String finalMsg = mobId + suffix;
            ctx.getSource().m_288197_(() ->
                    Component.m_237110_("morph.command.transform_success", finalMsg), false);
            return Command.SINGLE_SUCCESS;
        } catch (Exception e) {
            ctx.getSource().m_81352_(Component.m_237110_("morph.command.error", e.getMessage()));
            return 0;
        }
    }

    /**
     * Returns the caller to their own form by clearing the morph through SyncMorphPacket. The
     * success message is only sent when the capability exists, yet the command returns 1 either
     * way.
     */
    private static int executeTransformPlayer(CommandContext<CommandSourceStack> ctx) {
        if (raceBlocksCommand(ctx)) return 0;
        try {
            ServerPlayer player = ctx.getSource().m_81375_();
            // A one-element array is used so the ifPresent lambda can record that the capability
            // was present.
            final boolean[] success = new boolean[]{false};
            player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
                SyncMorphPacket.clearMorphAuthoritative(player);
                success[0] = true;
            });
            if (success[0]) {
                ctx.getSource().m_288197_(() ->
                        Component.m_237115_("morph.command.transform_player_success"), false);
            }
            return Command.SINGLE_SUCCESS;
        } catch (Exception e) {
            ctx.getSource().m_81352_(Component.m_237110_("morph.command.error", e.getMessage()));
            return 0;
        }
    }

    /**
     * Morphs into a named player. An online match (case-insensitive) is applied at once with a
     * sound and message. Otherwise the asynchronous lookup starts and 1 is returned before it
     * finishes; later results reach the player through m_5661_.
     */
    private static int executeTransformIntoPlayer(CommandContext<CommandSourceStack> ctx, String targetName) {
        if (raceBlocksCommand(ctx)) return 0;
        try {
            ServerPlayer player = ctx.getSource().m_81375_();

            ServerPlayer target = findOnlinePlayer(ctx, targetName);
            if (target != null) {
                applyPlayerMorph(player, target.m_20148_(), target.m_7755_().getString(), target.m_36316_());
                player.m_5496_(net.minecraft.sounds.SoundEvents.f_11852_, 1.0f, 1.0f);
                ctx.getSource().m_288197_(() ->
                        Component.m_237110_("morph.command.player_transform_success", target.m_7755_().getString()), false);
                return Command.SINGLE_SUCCESS;
            }

            lookupOfflineAsync(player, targetName, true);
            return Command.SINGLE_SUCCESS;
        } catch (Exception e) {
            ctx.getSource().m_81352_(Component.m_237110_("morph.command.error", e.getMessage()));
            return 0;
        }
    }

    private static int executeTransformPlayerNamed(CommandContext<CommandSourceStack> ctx) {
        return executeTransformIntoPlayer(ctx, StringArgumentType.getString(ctx, "name"));
    }

    /**
     * Compares the trimmed, lower-cased name with each online player's lower-cased display name
     * and returns the first hit; blank or null names return null without scanning.
     */
    private static ServerPlayer findOnlinePlayer(CommandContext<CommandSourceStack> ctx, String targetName) {
        if (targetName == null || targetName.trim().isEmpty()) return null;
        String targetLower = targetName.trim().toLowerCase(Locale.ROOT);
        for (ServerPlayer online : ctx.getSource().m_81377_().m_6846_().m_11314_()) {
            if (online.m_7755_().getString().toLowerCase(Locale.ROOT).equals(targetLower)) {
                return online;
            }
        }
        return null;
    }

    /**
     * Resolves an offline or unknown player name to a UUID and GameProfile off the server thread,
     * then either applies the player morph (morphNow true) or adds it to the menu (false). Blank
     * names are rejected at once and no lookup starts.
     */
    private static void lookupOfflineAsync(ServerPlayer player, String targetName, final boolean morphNow) {
        if (targetName == null || targetName.trim().isEmpty()) {
            player.m_5661_(Component.m_237115_("morph.command.invalid_mob_id"), true);
            return;
        }

        final String cleanName = targetName.trim();
        player.m_5661_(Component.m_237110_("morph.command.lookup", cleanName), true);

        // supplyAsync without an executor runs on the common fork-join pool, so the blocking HTTP
        // calls below keep off the server thread. The result is a two-element array {UUID,
        // GameProfile}, or null only when even the fallback fails.
        CompletableFuture.<Object[]>supplyAsync(() -> {
            try {
                UUID uuid = fetchUUIDFromMojang(cleanName);
                GameProfile profile;

                // A name the profile service does not know falls back to the name-based offline
                // UUID and a profile with no texture properties; a known name gets the session
                // profile, which can carry skin and cape textures.
                if (uuid == null) {
                    LOGGER.info("Mojang UUID not found for {}, using offline UUID", cleanName);
                    uuid = offlineUUID(cleanName);
                    profile = new GameProfile(uuid, cleanName);
                } else {
                    LOGGER.info("Mojang UUID found: {} for {}", uuid, cleanName);
                    profile = fetchProfileFromSession(uuid);
                    LOGGER.info("Session profile fetched for {}: properties={}", cleanName, profile.getProperties().containsKey("textures"));
                }

                return new Object[]{uuid, profile};
            } catch (Exception e) {
                // Any failure in the lookup chain is logged and still produces an offline UUID
                // profile, so network errors degrade to the offline identity instead of a "not
                // found" message.
                LOGGER.error("Player morph lookup failed for: {}", cleanName, e);
                try {
                    UUID offline = offlineUUID(cleanName);
                    return new Object[]{offline, new GameProfile(offline, cleanName)};
                } catch (Exception e2) {
                    return null;
                }
            }
        }).thenAccept(result -> {
            // thenAccept runs on the pool thread, so the server is needed to hop back onto the
            // server thread; if the player has no server by then, the result is dropped without a
            // message.
            var server = player.m_20194_();
            if (server == null) {
                return;
            }

            // All capability and packet work happens inside server.execute. The player is checked
            // again because they may have left or disconnected while the HTTP requests were
            // running.
            server.execute(() -> {
                if (player.m_213877_() || player.f_8906_ == null) {
                    return;
                }

                try {
                    if (result == null) {
                        player.m_5661_(Component.m_237110_("morph.command.player_not_found", cleanName), true);
                        return;
                    }

                    // The array layout is fixed by the lookup lambda: index 0 is the UUID, index 1
                    // the profile.
                    UUID uuid = (UUID) result[0];
                    GameProfile profile = (GameProfile) result[1];

                    if (morphNow) {
                        applyPlayerMorph(player, uuid, cleanName, profile);
                        player.m_5496_(net.minecraft.sounds.SoundEvents.f_11852_, 1.0f, 1.0f);
                        player.m_5661_(Component.m_237110_("morph.command.player_transform_success", cleanName), true);
                    } else {
                        addPlayerMorphToMenu(player, cleanName, uuid, profile);
                    }
                } catch (Exception ex) {
                    LOGGER.error("Player morph apply failed for: {}", cleanName, ex);
                    player.m_5661_(Component.m_237110_("morph.command.player_not_found", cleanName), true);
                }
            });
        });
    }

    /**
     * Scans for MCA villagers within the radius and unlocks a variant for each one that McaSupport
     * can turn into a MorphVariant, along with the villager's base entity type. The reply counts
     * every usable villager found and lists only the names that were new to the menu.
     */
    private static int executeMcaAdd(CommandContext<CommandSourceStack> ctx, int radius) {
        try {
            ServerPlayer player = ctx.getSource().m_81375_();

            if (!McaSupport.isMcaLoaded()) {
                ctx.getSource().m_81352_(Component.m_237113_(
                        "§cMinecraft Comes Alive (MCA) kurulu degil."));
                return 0;
            }

            List<String> added = new ArrayList<>();
            int[] total = new int[]{0};

            List<net.minecraft.world.entity.Entity> villagers =
                    McaSupport.scanNearby(player.m_284548_(), player.m_20182_(), radius);

            player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
                for (net.minecraft.world.entity.Entity villager : villagers) {
                    MorphVariant variant = McaSupport.variantFrom(villager);
                    if (variant == null) continue;

                    total[0]++;

                    // unlockVariant is called in both branches; the branch only decides whether
                    // the display name goes into the "new" list.
                    if (!cap.hasUnlockedVariant(variant)) {
                        cap.unlockVariant(variant);
                        added.add(variant.getDisplayName());
                    } else {
                        cap.unlockVariant(variant);
                    }

                    if (!cap.hasUnlocked(villager.m_6095_())) {
                        cap.unlock(villager.m_6095_());
                    }
                }

                // The unlocked-list sync is sent even when no villager was found, before the
                // zero-count check below.
                NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                        new SyncUnlockedMorphsPacket(
                                cap.getUnlockedMorphs(),
                                cap.getUnlockedPlayerMorphs(),
                                cap.getUnlockedVariants()));
            });

            if (total[0] == 0) {
                ctx.getSource().m_81352_(Component.m_237113_(
                        "§eCevrede MCA koylusu bulunamadi (yaricap: " + radius + " blok)."));
                return 0;
            }

            // Names are joined with a grey comma; the message says "no new ones" when every
            // villager found was already unlocked.
            String summary = String.join("§7, §f", added);
            int totalCount = total[0];
            ctx.getSource().m_288197_(() -> Component.m_237113_(
                    "§a" + totalCount + " MCA koylusu menuye eklendi.§r"
                            + (added.isEmpty() ? " §7(yenisi yok)" : "\n§fYeni: §a" + summary)
            ), false);
            player.m_5496_(net.minecraft.sounds.SoundEvents.f_12509_, 0.8f, 1.0f);
            return Command.SINGLE_SUCCESS;
        } catch (Exception e) {
            ctx.getSource().m_81352_(Component.m_237110_("morph.command.error", e.getMessage()));
            return 0;
        }
    }

    /**
     * Like mca add, but with a fixed 256-block radius, keeping only villagers whose lower-cased
     * display name contains the lower-cased text. If the text trims to empty, every nearby
     * villager matches.
     */
    private static int executeMcaAddName(CommandContext<CommandSourceStack> ctx) {
        try {
            ServerPlayer player = ctx.getSource().m_81375_();

            if (!McaSupport.isMcaLoaded()) {
                ctx.getSource().m_81352_(Component.m_237113_(
                        "§cMinecraft Comes Alive (MCA) kurulu degil."));
                return 0;
            }

            String text = StringArgumentType.getString(ctx, "text").trim().toLowerCase(Locale.ROOT);
            List<String> added = new ArrayList<>();
            int[] found = new int[]{0};

            List<net.minecraft.world.entity.Entity> villagers =
                    McaSupport.scanNearby(player.m_284548_(), player.m_20182_(), 256);

            // Villagers are de-duplicated by entity UUID, so the same villager seen twice in the
            // scan result is counted once.
            Set<String> seen = new HashSet<>();
            player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
                for (net.minecraft.world.entity.Entity villager : villagers) {
                    if (!McaSupport.displayNameOf(villager).toLowerCase(Locale.ROOT).contains(text)) continue;
                    if (!seen.add(villager.m_20148_().toString())) continue;

                    MorphVariant variant = McaSupport.variantFrom(villager);
                    if (variant == null) continue;

                    found[0]++;
                    boolean isNew = !cap.hasUnlockedVariant(variant);
                    cap.unlockVariant(variant);
                    if (!cap.hasUnlocked(villager.m_6095_())) cap.unlock(villager.m_6095_());
                    if (isNew) added.add(variant.getDisplayName());
                }

                NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                        new SyncUnlockedMorphsPacket(
                                cap.getUnlockedMorphs(),
                                cap.getUnlockedPlayerMorphs(),
                                cap.getUnlockedVariants()));
            });

            if (found[0] == 0) {
                ctx.getSource().m_81352_(Component.m_237113_(
                        "§e\"" + text + "\" adina uyan MCA koylusu bulunamadi."));
                return 0;
            }

            int count = found[0];
            ctx.getSource().m_288197_(() -> Component.m_237113_(
                    "§a" + count + " koylu eslesti§7, yeni eklenen: §f" + added.size()), false);
            player.m_5496_(net.minecraft.sounds.SoundEvents.f_12509_, 0.8f, 1.0f);
            return Command.SINGLE_SUCCESS;
        } catch (Exception e) {
            ctx.getSource().m_81352_(Component.m_237110_("morph.command.error", e.getMessage()));
            return 0;
        }
    }

    /**
     * Lists only unlocked variants whose NBT McaSupport recognises as MCA data, numbered from 1,
     * each with display name, entity type name and the stored McaUUID string. Returns 0 when none
     * are found.
     */
    private static int executeMcaList(CommandContext<CommandSourceStack> ctx) {
        try {
            ServerPlayer player = ctx.getSource().m_81375_();

            StringBuilder sb = new StringBuilder("\n§b=== MCA Morphlari ===\n");
            int[] count = new int[]{0};

            player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
                for (MorphVariant v : cap.getUnlockedVariants()) {
                    if (!McaSupport.isMcaVariantNbt(v.getNbtData())) continue;
                    count[0]++;
                    String uuid = v.getNbtData().m_128461_("McaUUID");
                    sb.append("§f").append(count[0])
                            .append(". §a").append(v.getDisplayName())
                            .append(" §7[").append(v.getType().m_20676_().getString()).append("]")
                            .append(" §8").append(uuid).append("\n");
                }
            });

            if (count[0] == 0) {
                ctx.getSource().m_288197_(() -> Component.m_237113_(
                        "§eMenude MCA koylusu yok. §7/morphadmin mca add"), false);
                return 0;
            }

            sb.append("§b=====================");
            ctx.getSource().m_288197_(() -> Component.m_237113_(sb.toString()), false);
            return Command.SINGLE_SUCCESS;
        } catch (Exception e) {
            ctx.getSource().m_81352_(Component.m_237110_("morph.command.error", e.getMessage()));
            return 0;
        }
    }

    /**
     * refreshIdentity runs first, so the description reflects the current morph rather than stale
     * identity data.
     */
    private static int executeMcaIdentity(CommandContext<CommandSourceStack> ctx) {
        try {
            ServerPlayer player = ctx.getSource().m_81375_();
            if (!McaSupport.isMcaLoaded()) {
                ctx.getSource().m_81352_(Component.m_237113_("§cMinecraft Comes Alive (MCA) kurulu degil."));
                return 0;
            }
            McaSupport.refreshIdentity(player);

            String desc = McaSupport.identityDescribe(player.m_284548_(), player.m_20148_());
            // A null description means the bridge is inactive; that is still reported as a normal
            // result and returns 1.
            if (desc == null) {
                ctx.getSource().m_288197_(() -> Component.m_237113_(
                        "§eKimlik koprusu su an PASIF.\n§7(morph yok, kendine dondun veya morph MCA/oyuncu kimligi tasimiyor)"), false);
                return 1;
            }

            String label = desc;
            // When the identity is another player, the name is looked up first among online
            // players and then in the server's m_129927_ profile cache; each step swallows its own
            // failures so the UUID is still shown on its own.
            if (McaSupport.isPlayerIdentity(player.m_20148_())) {
                UUID id = McaSupport.identityOf(player.m_20148_());
                String name = null;
                try {
                    ServerPlayer online = player.f_8924_.m_6846_().m_11259_(id);
                    if (online != null) name = online.m_36316_().getName();
                } catch (Throwable ignored) {}
                if (name == null) {
                    try {
                        java.util.Optional<GameProfile> entry =
                                player.f_8924_.m_129927_() != null
                                        ? player.f_8924_.m_129927_().m_11002_(id)
                                        : java.util.Optional.empty();
                        if (entry.isPresent()) name = entry.get().getName();
                    } catch (Throwable ignored) {}
                }
                // Every occurrence of the identity UUID text in the description is replaced with
                // "uuid (name)".
                if (name != null) label = label.replace(id.toString(), id + " §7(" + name + ")");
            }

            final String out = label;
            ctx.getSource().m_288197_(() -> Component.m_237113_(
                    "§bKimlik koprusu AKTIF\n§7" + out
                            + "\n§7Evlilik/boşanma/çocuk ve kalp değişimleri bu kimliğe işler."), false);
            return Command.SINGLE_SUCCESS;
        } catch (Exception e) {
            ctx.getSource().m_81352_(Component.m_237110_("morph.command.error", e.getMessage()));
            return 0;
        }
    }

    /**
     * Picks the villager the command acts on. The hit result of m_19907_ with reach 8.0 is used
     * when it is an EntityHitResult on an MCA villager; otherwise, or on any Throwable,
     * nearestMcaVillager searches within 24.0.
     */
    private static net.minecraft.world.entity.Entity findMcaVillager(ServerPlayer player) {
        try {
            net.minecraft.world.phys.HitResult hit = player.m_19907_(8.0, 0.0F, false);
            if (hit instanceof net.minecraft.world.phys.EntityHitResult ehr
                    && McaSupport.isMcaVillager(ehr.m_82443_())) {
                return ehr.m_82443_();
            }
        } catch (Throwable ignored) {}
        return McaSupport.nearestMcaVillager(player, 24.0);
    }

    /**
     * Refreshes the identity, finds a villager, then prints McaSupport.relationshipReport split on
     * newlines, each line sent as a separate prefixed message.
     */
    private static int executeMcaStatus(CommandContext<CommandSourceStack> ctx) {
        try {
            ServerPlayer player = ctx.getSource().m_81375_();
            if (!McaSupport.isMcaLoaded()) {
                ctx.getSource().m_81352_(Component.m_237113_("§cMinecraft Comes Alive (MCA) kurulu degil."));
                return 0;
            }
            McaSupport.refreshIdentity(player);
            net.minecraft.world.entity.Entity villager = findMcaVillager(player);
            if (villager == null) {
                ctx.getSource().m_81352_(Component.m_237113_(
                        "§cYakinlarda MCA koylusu yok. §7Bir koyluye 8 blok kadar yaklas veya 24 blok icinde dur."));
                return 0;
            }

            String report = McaSupport.relationshipReport(player, villager);
            for (String line : report.split("\n")) {
                final String out = line;
                ctx.getSource().m_288197_(() -> Component.m_237113_("§b[MCA] §7" + out), false);
            }
            return Command.SINGLE_SUCCESS;
        } catch (Exception e) {
            ctx.getSource().m_81352_(Component.m_237110_("morph.command.error", e.getMessage()));
            return 0;
        }
    }

    /**
     * Sets the heart value between the current identity and the chosen villager to 0 to 100. The
     * value is read before and after the write so the reply shows the actual change, e.g. "10 ->
     * 50", even if MCA adjusts the stored number.
     */
    private static int executeMcaHearts(CommandContext<CommandSourceStack> ctx) {
        try {
            ServerPlayer player = ctx.getSource().m_81375_();
            if (!McaSupport.isMcaLoaded()) {
                ctx.getSource().m_81352_(Component.m_237113_("§cMinecraft Comes Alive (MCA) kurulu degil."));
                return 0;
            }
            McaSupport.refreshIdentity(player);
            net.minecraft.world.entity.Entity villager = findMcaVillager(player);
            if (villager == null) {
                ctx.getSource().m_81352_(Component.m_237113_("§cYakinlarda MCA koylusu yok."));
                return 0;
            }

            int amount = IntegerArgumentType.getInteger(ctx, "amount");
            int before = McaSupport.identityHearts(player, villager);
            boolean ok = McaSupport.setIdentityHearts(player, villager, amount);
            if (!ok) {
                ctx.getSource().m_81352_(Component.m_237113_("§cKalp yazilamadi (MCA surumu farkli olabilir)."));
                return 0;
            }
            int after = McaSupport.identityHearts(player, villager);
            ctx.getSource().m_288197_(() -> Component.m_237113_(
                    "§aKalp ayarlandi: §7" + before + " §a-> §7" + after
                            + " §7(" + McaSupport.displayNameOf(villager) + ")"), false);
            return Command.SINGLE_SUCCESS;
        } catch (Exception e) {
            ctx.getSource().m_81352_(Component.m_237110_("morph.command.error", e.getMessage()));
            return 0;
        }
    }

    /**
     * Removes every MCA variant from the menu. If the active variant was one of them, the morph is
     * cleared, then the list is synced and attributes are reapplied even when nothing was removed.
     */
    private static int executeMcaClear(CommandContext<CommandSourceStack> ctx) {
        try {
            ServerPlayer player = ctx.getSource().m_81375_();
            final int[] removed = new int[]{0};

            player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
                // Whether the current variant is an MCA one is decided before removal, so the
                // decision does not depend on what the loop changes.
                MorphVariant current = cap.getCurrentVariant();
                boolean currentIsMca = current != null
                        && McaSupport.isMcaVariantNbt(current.getNbtData());

                // The loop iterates over a copy because removeUnlockedVariant changes the
                // collection being walked.
                for (MorphVariant v : new ArrayList<>(cap.getUnlockedVariants())) {
                    if (McaSupport.isMcaVariantNbt(v.getNbtData())) {
                        cap.removeUnlockedVariant(v);
                        removed[0]++;
                    }
                }

                if (currentIsMca) {
                    SyncMorphPacket.clearMorphAuthoritative(player);
                }

                NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                        new SyncUnlockedMorphsPacket(
                                cap.getUnlockedMorphs(),
                                cap.getUnlockedPlayerMorphs(),
                                cap.getUnlockedVariants()));
                MorphAttributeHandler.applyMorphImmediately(player);
            });

            int count = removed[0];
            if (count == 0) {
                ctx.getSource().m_288197_(() -> Component.m_237113_("§eSilinecek MCA morphu yoktu."), false);
                return 0;
            }
            ctx.getSource().m_288197_(() -> Component.m_237113_(
                    "§a" + count + " MCA koylusu menuden silindi."), false);
            return Command.SINGLE_SUCCESS;
        } catch (Exception e) {
            ctx.getSource().m_81352_(Component.m_237110_("morph.command.error", e.getMessage()));
            return 0;
        }
    }

    /**
     * Enters an MCA villager identity by name: unlocked MCA variants are searched first, then
     * villagers within 256 blocks. The first substring match wins in each search. The variant is
     * then unlocked, made current and synced.
     */
    private static int executeMcaTransform(CommandContext<CommandSourceStack> ctx) {
        try {
            ServerPlayer player = ctx.getSource().m_81375_();

            if (!McaSupport.isMcaLoaded()) {
                ctx.getSource().m_81352_(Component.m_237113_(
                        "§cMinecraft Comes Alive (MCA) kurulu degil."));
                return 0;
            }

            String text = StringArgumentType.getString(ctx, "text").trim().toLowerCase(Locale.ROOT);

            MorphVariant[] match = new MorphVariant[]{null};

            player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
                for (MorphVariant v : cap.getUnlockedVariants()) {
                    if (!McaSupport.isMcaVariantNbt(v.getNbtData())) continue;
                    if (v.getDisplayName().toLowerCase(Locale.ROOT).contains(text)) {
                        match[0] = v;
                        // This return leaves only the ifPresent lambda, ending the search at the
                        // first matching unlocked variant.
                        return;
                    }
                }
            });

            if (match[0] == null) {
                List<net.minecraft.world.entity.Entity> villagers = McaSupport.scanNearby(
                        player.m_284548_(), player.m_20182_(), 256);
                for (net.minecraft.world.entity.Entity villager : villagers) {
                    if (McaSupport.displayNameOf(villager).toLowerCase(Locale.ROOT).contains(text)) {
                        // variantFrom can return null for a villager it cannot convert; match
                        // stays null and the not-found message follows.
                        match[0] = McaSupport.variantFrom(villager);
                        break;
                    }
                }
            }

            if (match[0] == null) {
                ctx.getSource().m_81352_(Component.m_237113_(
                        "§e\"" + text + "\" adinda MCA koylusu bulunamadi."));
                return 0;
            }

            MorphVariant variant = match[0];
            // Only the current variant is set here, with no call to setCurrentMorph or
            // MorphManager.applyMorph; appearance reaches clients through the SyncMorphPacket
            // carrying the variant.
            player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
                cap.unlockVariant(variant);
                cap.setCurrentVariant(variant);

                NetworkHandler.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
                        new SyncMorphPacket(player.m_19879_(), player.m_20148_(), variant));
                NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                        new SyncUnlockedMorphsPacket(
                                cap.getUnlockedMorphs(),
                                cap.getUnlockedPlayerMorphs(),
                                cap.getUnlockedVariants()));
                MorphAttributeHandler.applyMorphImmediately(player);
            });

            player.m_5496_(net.minecraft.sounds.SoundEvents.f_11852_, 1.0f, 1.0f);
            ctx.getSource().m_288197_(() -> Component.m_237113_(
                    "§aMCA kimligine girildi: §f" + variant.getDisplayName()
                            + "\n§7(Aile/iliski verisi bu koyluye aittir; boşanma, çocuk ve kalp değişimleri onun üzerine işler.)"), false);
            return Command.SINGLE_SUCCESS;
        } catch (Exception e) {
            ctx.getSource().m_81352_(Component.m_237110_("morph.command.error", e.getMessage()));
            return 0;
        }
    }

    /**
     * Adds a player morph built from the UUID, name and profile. When the capability's player list
     * already contains an equal entry, only the "already added" message is sent. Messages go to
     * the player through m_5661_ because this can run from the async lookup callback, where no
     * command source is at hand.
     */
    private static void addPlayerMorphToMenu(ServerPlayer player, String targetName, UUID targetUUID, GameProfile targetProfile) {
        PlayerMorphData data = new PlayerMorphData(targetUUID, targetName);
        data.setGameProfile(targetProfile);

        player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
            if (!cap.getUnlockedPlayerMorphs().contains(data)) {
                cap.unlockPlayer(data);

                NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                        new SyncUnlockedMorphsPacket(
                                cap.getUnlockedMorphs(),
                                cap.getUnlockedPlayerMorphs(),
                                cap.getUnlockedVariants()));

                player.m_5661_(Component.m_237110_("morph.command.menu_add_success", targetName), true);
            } else {
                player.m_5661_(Component.m_237110_("morph.command.menu_add_already", targetName), true);
            }
        });
    }

    /**
     * Unlocks and activates a player morph, records it in SecurityCraftIdentityStore under the
     * morphing player's own UUID, then syncs the morph to trackers and self and the unlocked list
     * to the player. The shifter check is left to the caller.
     */
    private static void applyPlayerMorph(ServerPlayer player, UUID targetUUID, String targetDisplayName, GameProfile targetProfile) {
        player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
            PlayerMorphData data = new PlayerMorphData(targetUUID, targetDisplayName);
            data.setGameProfile(targetProfile);
            cap.unlockPlayer(data);
            cap.setCurrentPlayerMorph(data);

            SecurityCraftIdentityStore.registerMorphIdentity(player.m_20148_(), data);

            NetworkHandler.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
                    new SyncMorphPacket(player.m_19879_(), player.m_20148_(), data));

            NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new SyncUnlockedMorphsPacket(
                            cap.getUnlockedMorphs(),
                            cap.getUnlockedPlayerMorphs(),
                            cap.getUnlockedVariants()));
        });
    }

    /**
     * Removes one entry from the menu. The greedy text is routed: "all" wipes everything, "all
     * <mod>" removes by mod, "player <name>" removes a player morph, and anything else is resolved
     * as an entity type.
     */
    private static int executeMenuDel(CommandContext<CommandSourceStack> ctx) {
        try {
            ServerPlayer player = ctx.getSource().m_81375_();
            String id = StringArgumentType.getString(ctx, "mob");

            String allLower = id.trim().toLowerCase(Locale.ROOT);
            if (allLower.equals("all")) {
                return executeMenuDelAll(ctx);
            }
            if (allLower.startsWith("all ")) {
                String query = id.trim().substring(4).trim();
                return query.isEmpty() ? executeMenuDelAll(ctx) : removeAllMods(ctx, query);
            }

            String idLower = id.toLowerCase(Locale.ROOT);
            if (idLower.startsWith("player ") && id.length() > 7) {
                return executeMenuDelPlayer(ctx, id.substring(7).trim());
            }

            EntityType<?> type = resolveEntityType(id).orElse(null);
            if (type == null) {
                ctx.getSource().m_81352_(Component.m_237115_("morph.command.invalid_mob_id"));
                return 0;
            }

            player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
                // An active morph of the removed type is cleared first, so the player is not left
                // wearing a morph that is no longer in their menu.
                if (cap.getCurrentMorph() == type) {
                    SyncMorphPacket.clearMorphAuthoritative(player);
                }
                cap.removeUnlocked(type);

                if (player.f_8906_ != null)
                    NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                            new SyncUnlockedMorphsPacket(
                                    cap.getUnlockedMorphs(),
                                    cap.getUnlockedPlayerMorphs(),
                                    cap.getUnlockedVariants()));
                morph.MorphAttributeHandler.applyMorphImmediately(player);
            });

            // The success message is sent even when the type was never unlocked, since the result
            // of removeUnlocked is not checked here.
            ctx.getSource().m_288197_(() ->
                    Component.m_237110_("morph.command.menu_del_success", id), false);
            return Command.SINGLE_SUCCESS;
        } catch (Exception e) {
            ctx.getSource().m_81352_(Component.m_237110_("morph.command.error", e.getMessage()));
            return 0;
        }
    }

    /**
     * Adds to the menu without morphing. Routing matches executeMenuDel, plus a "cobblemon:"
     * namespace branch and the same baby/v= token parsing as executeTransform; results are
     * reported from inside the capability lambda.
     */
    private static int executeMenuAdd(CommandContext<CommandSourceStack> ctx) {
        try {
            ServerPlayer player = ctx.getSource().m_81375_();
            String id = StringArgumentType.getString(ctx, "mob");

            String allLower = id.trim().toLowerCase(Locale.ROOT);
            if (allLower.equals("all")) {
                return executeMenuAddAll(ctx);
            }
            if (allLower.startsWith("all ")) {
                String query = id.trim().substring(4).trim();
                return query.isEmpty() ? executeMenuAddAll(ctx) : addAllMatching(ctx, query);
            }

            if (id == null || id.trim().isEmpty()) {
                ctx.getSource().m_81352_(Component.m_237115_("morph.command.invalid_mob_id"));
                return 0;
            }

            String idLower = id.toLowerCase(java.util.Locale.ROOT);
            if (idLower.startsWith("player ") && id.length() > 7) {
                return executeMenuAddPlayer(ctx, id.substring(7).trim());
            }

            String[] parts = id.trim().split("\\s+");
            String mobId = parts[0];
            boolean tempIsBaby = false;
            String tempVariantId = null;

            for (int i = 1; i < parts.length; i++) {
                String part = parts[i].toLowerCase(java.util.Locale.ROOT);
                if (part.equals("baby")) {
                    tempIsBaby = true;
                } else if (part.startsWith("v=")) {
                    tempVariantId = part.substring(2);
                }
            }

            final boolean isBaby = tempIsBaby;
            final String variantId = tempVariantId;

            String lower = mobId.toLowerCase(java.util.Locale.ROOT);
            // The namespace check is case-insensitive and happens before resolveEntityType, so
            // these ids go to the species handler instead of the entity registry.
            if (lower.startsWith("cobblemon:")) {
                return executeMenuAddCobblemon(ctx, mobId);
            }

            EntityType<?> type = resolveEntityType(mobId).orElse(null);
            if (type == null) {
                ctx.getSource().m_81352_(Component.m_237115_("morph.command.invalid_mob_id"));
                return 0;
            }

            player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
                CompoundTag variantNbt = new CompoundTag();
                if (isBaby) variantNbt.m_128379_("IsBaby", true);
                if (variantId != null && !variantId.isEmpty()) {
                    try {
                        variantNbt.m_128405_("Variant", Integer.parseInt(variantId));
                    } catch (NumberFormatException e) {
                        variantNbt.m_128359_("Variant", variantId);
                    }
                }

                // A baby or v= token adds only that exact variant; the base type is not unlocked
                // in this branch. Adding a variant that is already present reports "already added"
                // and sends no packet.
                if (isBaby || variantId != null) {
                    MorphVariant variant = new MorphVariant(type, variantNbt);
                    if (!cap.hasUnlockedVariant(variant)) {
                        cap.unlockVariant(variant);

                        NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                                new SyncUnlockedMorphsPacket(
                                        cap.getUnlockedMorphs(),
                                        cap.getUnlockedPlayerMorphs(),
                                        cap.getUnlockedVariants()));
                        String suffix = (isBaby ? " [Baby]" : "") + (variantId != null ? " [v=" + variantId + "]" : "");
                        String finalMsgId = mobId + suffix;
                        ctx.getSource().m_288197_(() ->
                                Component.m_237110_("morph.command.menu_add_success", finalMsgId), false);
                    } else {
                        ctx.getSource().m_81352_(Component.m_237110_("morph.command.menu_add_already", mobId));
                    }
                } else {
                    // The plain branch unlocks the base type and syncs only when it was missing.
                    if (!cap.hasUnlocked(type)) {
                        cap.unlock(type);

                        NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                                new SyncUnlockedMorphsPacket(
                                        cap.getUnlockedMorphs(),
                                        cap.getUnlockedPlayerMorphs(),
                                        cap.getUnlockedVariants()));
                        ctx.getSource().m_288197_(() ->
                                Component.m_237110_("morph.command.menu_add_success", mobId), false);
                    } else {
                        ctx.getSource().m_81352_(Component.m_237110_("morph.command.menu_add_already", mobId));
                    }
                }
            });

            return Command.SINGLE_SUCCESS;
        } catch (Exception e) {
            ctx.getSource().m_81352_(Component.m_237110_("morph.command.error", e.getMessage()));
            return 0;
        }
    }

    /**
     * Removes every unlocked player morph whose stored name equals the given name ignoring case,
     * so several entries with different UUIDs but the same name all go. If the active player morph
     * has that name it is cleared first.
     */
    private static int executeMenuDelPlayer(CommandContext<CommandSourceStack> ctx, String targetName) {
        try {
            ServerPlayer player = ctx.getSource().m_81375_();

            if (targetName == null || targetName.trim().isEmpty()) {
                ctx.getSource().m_81352_(Component.m_237115_("morph.command.invalid_mob_id"));
                return 0;
            }

            String clean = targetName.trim();
            final boolean[] removed = new boolean[]{false};

            player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
                PlayerMorphData current = cap.getCurrentPlayerMorph();
                if (current != null && current.getPlayerName().equalsIgnoreCase(clean)) {
                    SyncMorphPacket.clearMorphAuthoritative(player);
                }

                for (PlayerMorphData data : new ArrayList<>(cap.getUnlockedPlayerMorphs())) {
                    if (data.getPlayerName().equalsIgnoreCase(clean) && cap.removeUnlockedPlayer(data)) {
                        removed[0] = true;
                    }
                }

                if (removed[0]) {
                    NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                            new SyncUnlockedMorphsPacket(
                                    cap.getUnlockedMorphs(),
                                    cap.getUnlockedPlayerMorphs(),
                                    cap.getUnlockedVariants()));
                    MorphAttributeHandler.applyMorphImmediately(player);
                }
            });

            if (removed[0]) {
                ctx.getSource().m_288197_(() ->
                        Component.m_237110_("morph.command.menu_del_success", clean), false);
            } else {
                ctx.getSource().m_81352_(Component.m_237110_("morph.command.player_not_found", clean));
            }
            // Returns 0 and reports "player not found" when no entry matched, unlike the mob
            // removal, which always reports success.
            return removed[0] ? Command.SINGLE_SUCCESS : 0;
        } catch (Exception e) {
            ctx.getSource().m_81352_(Component.m_237110_("morph.command.error", e.getMessage()));
            return 0;
        }
    }

    /**
     * Adds a player morph to the menu. Online players are used directly; otherwise the async
     * lookup runs with morphNow false and 1 is returned before it finishes.
     */
    private static int executeMenuAddPlayer(CommandContext<CommandSourceStack> ctx, String targetName) {
        try {
            ServerPlayer player = ctx.getSource().m_81375_();
            if (targetName == null || targetName.trim().isEmpty()) {
                ctx.getSource().m_81352_(Component.m_237115_("morph.command.invalid_mob_id"));
                return 0;
            }

            ServerPlayer target = findOnlinePlayer(ctx, targetName);
            if (target != null) {
                addPlayerMorphToMenu(player, target.m_7755_().getString(), target.m_20148_(), target.m_36316_());
                return Command.SINGLE_SUCCESS;
            }

            lookupOfflineAsync(player, targetName, false);
            return Command.SINGLE_SUCCESS;
        } catch (Exception e) {
            ctx.getSource().m_81352_(Component.m_237110_("morph.command.error", e.getMessage()));
            return 0;
        }
    }

    /**
     * Adds a species variant: the id is lower-cased and given a "cobblemon:" prefix if it has no
     * namespace. Support must be loaded and the species known, then the NBT and the carrier entity
     * type are built, each failing with its own message.
     */
    private static int executeMenuAddCobblemon(CommandContext<CommandSourceStack> ctx, String mobId) {
        try {
            ServerPlayer player = ctx.getSource().m_81375_();

            String speciesId = mobId.trim().toLowerCase(java.util.Locale.ROOT);
            if (!speciesId.contains(":")) {
                speciesId = "cobblemon:" + speciesId;
            }

            if (!CobblemonSupport.isLoaded()) {
                ctx.getSource().m_81352_(Component.m_237115_("morph.command.invalid_mob_id"));
                return 0;
            }

            if (!CobblemonSupport.isKnownSpecies(speciesId)) {
                ctx.getSource().m_81352_(Component.m_237115_("morph.command.invalid_mob_id"));
                return 0;
            }

            // The species is stored as NBT on a variant of CobblemonSupport.pokemonType(), so
            // every species shares one entity type and differs only by NBT.
            net.minecraft.nbt.CompoundTag nbt = CobblemonSupport.buildVariantNbtFromSpecies(speciesId);
            if (nbt == null) {
                ctx.getSource().m_81352_(Component.m_237110_("morph.command.error", "Cobblemon species NBT build failed"));
                return 0;
            }

            EntityType<?> type = CobblemonSupport.pokemonType();
            if (type == null) {
                ctx.getSource().m_81352_(Component.m_237115_("morph.command.invalid_mob_id"));
                return 0;
            }

            MorphVariant variant = new MorphVariant(type, nbt);
            player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
                // A new variant also unlocks the carrier type when missing, so the base type
                // appears in the menu too.
                if (!cap.hasUnlockedVariant(variant)) {
                    cap.unlockVariant(variant);
                    if (!cap.hasUnlocked(type)) cap.unlock(type);

                    NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                            new SyncUnlockedMorphsPacket(
                                    cap.getUnlockedMorphs(),
                                    cap.getUnlockedPlayerMorphs(),
                                    cap.getUnlockedVariants()));

                    ctx.getSource().m_288197_(() ->
                            Component.m_237110_("morph.command.menu_add_success", variant.getDisplayName()), false);
                } else {
                    ctx.getSource().m_81352_(Component.m_237110_("morph.command.menu_add_already", mobId));
                }
            });

            return Command.SINGLE_SUCCESS;
        } catch (Exception e) {
            ctx.getSource().m_81352_(Component.m_237110_("morph.command.error", e.getMessage()));
            return 0;
        }
    }

    /**
     * Empties all three menu collections (mob types, players, variants) after clearing any active
     * morph unconditionally, then syncs when f_8906_ is non-null and reapplies attributes.
     */
    private static int executeMenuDelAll(CommandContext<CommandSourceStack> ctx) {
        try {
            ServerPlayer player = ctx.getSource().m_81375_();
            player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
                SyncMorphPacket.clearMorphAuthoritative(player);

                cap.clearUnlockedMorphs();
                cap.clearUnlockedPlayers();
                cap.clearUnlockedVariants();

                if (player.f_8906_ != null)
                    NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                            new SyncUnlockedMorphsPacket(
                                    cap.getUnlockedMorphs(),
                                    cap.getUnlockedPlayerMorphs(),
                                    cap.getUnlockedVariants()));
                morph.MorphAttributeHandler.applyMorphImmediately(player);
            });
            ctx.getSource().m_288197_(() ->
                    Component.m_237115_("morph.command.menu_del_all_success"), false);
            return Command.SINGLE_SUCCESS;
        } catch (Exception e) {
            ctx.getSource().m_81352_(Component.m_237110_("morph.command.error", e.getMessage()));
            return 0;
        }
    }

    private static int executeMenuAddAll(CommandContext<CommandSourceStack> ctx) {
        return addAllMatching(ctx, null);
    }

    private static int executeMenuAddAllMods(CommandContext<CommandSourceStack> ctx) {
        return addAllMatching(ctx, StringArgumentType.getString(ctx, "mod"));
    }

    /**
     * Unlocks every eligible entity type, or only those matching the mod query when it is
     * non-null. A query that matches nothing fails before the capability is touched.
     */
    private static int addAllMatching(CommandContext<CommandSourceStack> ctx, String query) {
        try {
            ServerPlayer player = ctx.getSource().m_81375_();

            if (query != null && MorphModFilter.count(query) == 0) {
                ctx.getSource().m_81352_(
                        Component.m_237110_("morph.command.menu_mod_not_found", query.trim()));
                return 0;
            }

            // The count is the number of new unlocks, types plus variants, not the number of
            // matching types; the mod success message also shows MorphModFilter.count(query) for
            // comparison.
            int finalCount = addAllFromMod(player, query, ctx.getSource().m_81372_());
            if (query == null) {
                ctx.getSource().m_288197_(() ->
                        Component.m_237110_("morph.command.menu_add_all_success", finalCount), false);
            } else {
                String label = modLabel(query);
                ctx.getSource().m_288197_(() ->
                        Component.m_237110_("morph.command.menu_add_all_mod_success",
                                label, finalCount, MorphModFilter.count(query)), false);
            }
            return Command.SINGLE_SUCCESS;
        } catch (Exception e) {
            ctx.getSource().m_81352_(Component.m_237110_("morph.command.error", e.getMessage()));
            return 0;
        }
    }

    /**
     * Walks the whole entity registry and unlocks what passes every filter, counting each newly
     * unlocked type and each newly unlocked variant. A mod with two new types, one of them
     * bringing three new variants, gives 5. Already unlocked entries add nothing.
     */
    static int addAllFromMod(ServerPlayer player, String query, Level level) {
        final int[] count = {0};
        player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
            ForgeRegistries.ENTITY_TYPES.forEach(type -> {
                // The EntityType.f_20532_ constant is skipped outright.
                if (type == EntityType.f_20532_) return;

                // Types that normalizeMorphType maps to some other type are skipped, so only the
                // normalised form is unlocked.
                if (MorphVariant.normalizeMorphType(type) != type) return;

                if (query != null && !MorphModFilter.matches(type, query)) return;

                String fullId = ForgeRegistries.ENTITY_TYPES.getKey(type).toString();
                if (Config.isMobDisabled(fullId)) return;

                try {
                    // Types without MorphDataCache data, or whose lookup throws, are skipped.
                    if (MorphDataCache.getData(type, level) == null) return;
                } catch (Exception ignored) {
                    return;
                }

                if (!cap.hasUnlocked(type)) {
                    cap.unlock(type);
                    count[0]++;
                }

                // Variant-capable types also unlock every variant from
                // MorphVariant.allVariantsFor, each counted on its own.
                if (MorphVariant.supportsVariants(type)) {
                    for (MorphVariant v : MorphVariant.allVariantsFor(type)) {
                        if (!cap.hasUnlockedVariant(v)) {
                            cap.unlockVariant(v);
                            count[0]++;
                        }
                    }
                }
            });

            // One sync is sent after the whole registry walk instead of one per type.
            if (player.f_8906_ != null) {
                NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                        new SyncUnlockedMorphsPacket(
                                cap.getUnlockedMorphs(),
                                cap.getUnlockedPlayerMorphs(),
                                cap.getUnlockedVariants()));
            }
            morph.MorphAttributeHandler.applyMorphImmediately(player);
        });
        return count[0];
    }

    private static int executeMenuDelAllMods(CommandContext<CommandSourceStack> ctx) {
        return removeAllMods(ctx, StringArgumentType.getString(ctx, "mod"));
    }

    /**
     * Removes everything belonging to the mod query; a query with no matches fails first with "mod
     * not found" and changes nothing.
     */
    private static int removeAllMods(CommandContext<CommandSourceStack> ctx, String query) {
        try {
            ServerPlayer player = ctx.getSource().m_81375_();

            if (MorphModFilter.count(query) == 0) {
                ctx.getSource().m_81352_(
                        Component.m_237110_("morph.command.menu_mod_not_found", query.trim()));
                return 0;
            }

            int finalRemoved = removeAllFromMod(player, query);
            String label = modLabel(query);
            ctx.getSource().m_288197_(() ->
                    Component.m_237110_("morph.command.menu_del_all_mod_success",
                            label, finalRemoved), false);
            return Command.SINGLE_SUCCESS;
        } catch (Exception e) {
            ctx.getSource().m_81352_(Component.m_237110_("morph.command.error", e.getMessage()));
            return 0;
        }
    }

    /**
     * Removes matching base types and all variants of each such type, counting every removal. Only
     * unlocked base types are examined, so variants whose base type is not unlocked stay in the
     * menu.
     */
    static int removeAllFromMod(ServerPlayer player, String query) {
        final int[] removed = {0};
        player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {

            // Matches are gathered first from a copy, then removed, so the capability's set is not
            // changed while it is being iterated.
            List<EntityType<?>> doomed = new ArrayList<>();
            for (EntityType<?> type : new ArrayList<>(cap.getUnlockedMorphs())) {
                if (MorphModFilter.matches(type, query)) doomed.add(type);
            }

            for (EntityType<?> type : doomed) {
                // An active morph of a doomed type is cleared before its entry is removed.
                if (cap.getCurrentMorph() == type) {
                    SyncMorphPacket.clearMorphAuthoritative(player);
                }
                if (cap.removeUnlocked(type)) removed[0]++;

                for (MorphVariant v : new ArrayList<>(cap.getUnlockedVariants())) {
                    if (v.getType() == type && cap.removeUnlockedVariant(v)) removed[0]++;
                }
            }

            if (player.f_8906_ != null) {
                NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                        new SyncUnlockedMorphsPacket(
                                cap.getUnlockedMorphs(),
                                cap.getUnlockedPlayerMorphs(),
                                cap.getUnlockedVariants()));
            }
            morph.MorphAttributeHandler.applyMorphImmediately(player);
        });
        return removed[0];
    }

    /**
     * Label for messages: when the normalised query equals a known namespace, the canonical
     * namespace is shown; otherwise the trimmed text as typed. A null query becomes "all".
     */
    private static String modLabel(String query) {
        String trimmed = query == null ? "all" : query.trim();
        String ns = MorphModFilter.normalize(trimmed);
        for (String candidate : MorphModFilter.namespaces()) {
            if (candidate.equals(ns)) return candidate;
        }
        return trimmed;
    }

    /**
     * Lists only unlocked base entity types, numbered from 1 with display name and registry id;
     * player morphs and variants are not shown. An empty set gets the "empty" translation.
     */
    private static int executeMenuList(CommandContext<CommandSourceStack> ctx) {
        try {
            ServerPlayer player = ctx.getSource().m_81375_();
            player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
                Set<EntityType<?>> morphs = cap.getUnlockedMorphs();
                if (morphs.isEmpty()) {
                    ctx.getSource().m_288197_(() ->
                            Component.m_237115_("morph.command.menu_list_empty"), false);
                    return;
                }
                StringBuilder sb = new StringBuilder("\n§b=== Morph Menu ===\n");
                int i = 1;
                for (EntityType<?> type : morphs) {
                    sb.append("§f").append(i++).append(". §a").append(type.m_20676_().getString())
                            .append(" §7(").append(ForgeRegistries
                                    .ENTITY_TYPES.getKey(type).toString())
                            .append(")\n");
                }
                sb.append("§b==================");
                ctx.getSource().m_288197_(() -> Component.m_237113_(sb.toString()), false);
            });
            return Command.SINGLE_SUCCESS;
        } catch (Exception e) {
            ctx.getSource().m_81352_(Component.m_237110_("morph.command.error", e.getMessage()));
            return 0;
        }
    }

    /**
     * Clears the active morph, then plays the morph sound at the player's position through m_6263_
     * with a null first argument.
     */
    private static int executeClear(CommandContext<CommandSourceStack> ctx) {
        try {
            ServerPlayer player = ctx.getSource().m_81375_();

            SyncMorphPacket.clearMorphAuthoritative(player);

            player.m_284548_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    net.minecraft.sounds.SoundEvents.f_11852_, net.minecraft.sounds.SoundSource.PLAYERS,
                    1.0f, 1.0f);
            ctx.getSource().m_288197_(() ->
                    Component.m_237115_("morph.command.clear_success"), false);
            return Command.SINGLE_SUCCESS;
        } catch (Exception e) {
            ctx.getSource().m_81352_(Component.m_237110_("morph.command.error", e.getMessage()));
            return 0;
        }
    }

    /**
     * Shows current biomass over capacity to one decimal, plus each upgrade level next to the flat
     * cost from Config. String.format here uses the default locale, unlike the race chance, which
     * uses Locale.ROOT.
     */
    private static int executeBiomass(CommandContext<CommandSourceStack> ctx) {
        try {
            ServerPlayer player = ctx.getSource().m_81375_();
            double biomass = BiomassHandler.getBiomass(player);
            double max = BiomassHandler.getMaxCapacity(player);
            int capLevel = BiomassHandler.getUpgradeLevel(player, "biomass_capacity");
            int absLevel = BiomassHandler.getUpgradeLevel(player, "biomass_absorption");
            int regenLevel = BiomassHandler.getUpgradeLevel(player, "biomass_regen");

            ctx.getSource().m_288197_(() -> Component.m_237113_(
                    "\n§6=== Biomass ===\n" +
                            "§fBiomass: §a" + String.format("%.1f", biomass) + " §7/ §e" + String.format("%.1f", max) + "\n" +
                            "§7Capacity Level: §f" + capLevel + " §7(Next: §e" + Config.BIOMASS_CAPACITY_COST.get() + "§7)\n" +
                            "§7Absorption Level: §f" + absLevel + " §7(Next: §e" + Config.BIOMASS_ABSORPTION_COST.get() + "§7)\n" +
                            "§7Regen Level: §f" + regenLevel + " §7(Next: §e" + Config.BIOMASS_REGEN_COST.get() + "§7)\n" +
                            "§6=================="
            ), true);
            return Command.SINGLE_SUCCESS;
        } catch (Exception e) {
            ctx.getSource().m_81352_(Component.m_237110_("morph.command.error", e.getMessage()));
            return 0;
        }
    }

    /**
     * Buys one biomass upgrade. The type is matched case-insensitively to an upgrade id; unknown
     * types fail before any purchase attempt.
     */
    private static int executeUpgrade(CommandContext<CommandSourceStack> ctx) {
        try {
            ServerPlayer player = ctx.getSource().m_81375_();
            String type = StringArgumentType.getString(ctx, "type");

            String upgradeId = switch (type.toLowerCase(Locale.ROOT)) {
                case "capacity" -> "biomass_capacity";
                case "absorption" -> "biomass_absorption";
                case "regen" -> "biomass_regen";
                default -> null;
            };

            if (upgradeId == null) {
                ctx.getSource().m_81352_(Component.m_237110_("morph.command.invalid_upgrade", type));
                return 0;
            }

            boolean success = BiomassHandler.purchaseUpgrade(player, upgradeId);
            if (success) {
                ctx.getSource().m_288197_(() ->
                        Component.m_237110_("morph.command.upgrade_bought", type), false);
                player.m_5496_(net.minecraft.sounds.SoundEvents.f_12275_, 1.0f, 1.0f);
                return Command.SINGLE_SUCCESS;
            } else {
                // When purchaseUpgrade returns false, the reply shows current biomass and the
                // Config cost that belongs to the chosen upgrade.
                double current = BiomassHandler.getBiomass(player);
                double cost = "biomass_capacity".equals(upgradeId) ? Config.BIOMASS_CAPACITY_COST.get()
                        : "biomass_absorption".equals(upgradeId) ? Config.BIOMASS_ABSORPTION_COST.get()
                        : Config.BIOMASS_REGEN_COST.get();
                ctx.getSource().m_81352_(Component.m_237110_("morph.command.insufficient_biomass",
                        String.format("%.1f", current), cost));
                return 0;
            }
        } catch (Exception e) {
            ctx.getSource().m_81352_(Component.m_237110_("morph.command.error", e.getMessage()));
            return 0;
        }
    }

    /**
     * Drops the cached living-entity id set; the next mob suggestion rebuilds it from the
     * registry.
     */
    public static void clearCache() {
        cachedLivingEntityIds = null;
    }

    /**
     * Builds the set once by testing, for each registered type, whether m_20615_ for the given
     * level returns a LivingEntity. Later calls return the cached set regardless of the level
     * passed.
     */
    private static Set<String> getLivingEntityIds(Level level) {
        if (cachedLivingEntityIds != null) return cachedLivingEntityIds;

        cachedLivingEntityIds = new HashSet<>();
        ForgeRegistries.ENTITY_TYPES.forEach(type -> {
            if (type.m_20615_(level) instanceof net.minecraft.world.entity.LivingEntity) {
                cachedLivingEntityIds.add(ForgeRegistries.ENTITY_TYPES.getKey(type).toString());
            }
        });
        return cachedLivingEntityIds;
    }

    /**
     * Suggests mod names from MorphModFilter for the lower-cased remaining input.
     */
    private static CompletableFuture<Suggestions> suggestMods(CommandContext<CommandSourceStack> context, SuggestionsBuilder builder) {
        String input = builder.getRemainingLowerCase();
        for (String name : MorphModFilter.suggestions(input)) {
            builder.suggest(name);
        }
        return builder.buildFuture();
    }

    /**
     * Mob suggestions. After "all" it offers "all" and "all <mod>"; otherwise it offers every
     * cached living id containing the input as a substring, and always adds "player".
     */
    private static CompletableFuture<Suggestions> suggestMobs(CommandContext<CommandSourceStack> context, SuggestionsBuilder builder) {
        String input = builder.getRemainingLowerCase();

        if (input.equals("all") || input.startsWith("all ")) {
            builder.suggest("all");
            // "all" alone gives an empty filter; for "all cr" the text after the four-character
            // "all " prefix, "cr", filters the mod names.
            String rest = input.equals("all") ? "" : input.substring(4).trim();
            for (String name : MorphModFilter.suggestions(rest)) {
                builder.suggest("all " + name);
            }
            return builder.buildFuture();
        }

        Set<String> livingIds = getLivingEntityIds(context.getSource().m_81372_());

        for (String id : livingIds) {
            if (input.isEmpty() || id.toLowerCase(Locale.ROOT).contains(input)) {
                builder.suggest(id);
            }
        }
        builder.suggest("player");

        return builder.buildFuture();
    }

    /**
     * Suggests online player names containing the input, ignoring case; any failure leaves the
     * suggestions gathered so far.
     */
    private static CompletableFuture<Suggestions> suggestPlayers(CommandContext<CommandSourceStack> context, SuggestionsBuilder builder) {
        String input = builder.getRemainingLowerCase();
        try {
            for (ServerPlayer online : context.getSource().m_81377_().m_6846_().m_11314_()) {
                String name = online.m_7755_().getString();
                if (input.isEmpty() || name.toLowerCase(Locale.ROOT).contains(input)) {
                    builder.suggest(name);
                }
            }
        } catch (Exception ignored) {}
        return builder.buildFuture();
    }

    /**
     * GET request builder with an eight-second response timeout, on top of the client's
     * five-second connect timeout.
     */
    private static java.net.http.HttpRequest.Builder apiRequest(String url) {
        return java.net.http.HttpRequest.newBuilder()
                .uri(java.net.URI.create(url))
                .timeout(Duration.ofSeconds(8))
                .GET();
    }

    /**
     * Name-based (type 3) UUID of "OfflinePlayer:" plus the name in UTF-8. The same name always
     * gives the same UUID, but the input is case-sensitive, so "Alex" and "alex" get different
     * UUIDs.
     */
    private static UUID offlineUUID(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /**
     * Asks the Mojang profile API for the UUID of a username. Returns null for any non-200 status,
     * a body without "id", or any exception, which callers treat as "use the offline UUID".
     */
    private static UUID fetchUUIDFromMojang(String username) {
        try {
            java.net.http.HttpRequest request = apiRequest("https://api.mojang.com/users/profiles/minecraft/" + username).build();
            java.net.http.HttpResponse<String> response = API_CLIENT.send(request, java.net.http.HttpResponse.BodyHandlers.ofString());

            if (response.statusCode() != 200) return null;

            com.google.gson.JsonObject root = com.google.gson.JsonParser.parseString(response.body()).getAsJsonObject();
            if (!root.has("id")) return null;

            // The API returns the id without hyphens; the regex puts them back in 8-4-4-4-12
            // groups, turning 32 characters like "aaaaaaaabbbbccccddddeeeeeeeeeeee" into
            // "aaaaaaaa-bbbb-cccc-dddd-eeeeeeeeeeee" so UUID.fromString accepts it.
            String uuidStr = root.get("id").getAsString()
                    .replaceAll("(\\w{8})(\\w{4})(\\w{4})(\\w{4})(\\w{12})", "$1-$2-$3-$4-$5");
            return UUID.fromString(uuidStr);
        } catch (Exception e) {
            LOGGER.error("Mojang API UUID lookup failed for: {}", username, e);
            return null;
        }
    }

    /**
     * Fetches the session profile for a UUID and rebuilds its "textures" property. On a non-200
     * status or any exception it returns a profile with the UUID, an empty name and no properties.
     */
    private static GameProfile fetchProfileFromSession(UUID uuid) {
        try {
            java.net.http.HttpRequest request = apiRequest("https://sessionserver.mojang.com/session/minecraft/profile/"
                    + uuid.toString().replace("-", "")).build();
            java.net.http.HttpResponse<String> response = API_CLIENT.send(request, java.net.http.HttpResponse.BodyHandlers.ofString());

            if (response.statusCode() == 200) {
                String json = response.body();
                com.google.gson.JsonObject root = com.google.gson.JsonParser.parseString(json).getAsJsonObject();
                // The name comes from the response and may differ in case from what the user
                // typed; callers keep their own typed name for PlayerMorphData.
                String name = root.has("name") ? root.get("name").getAsString() : "";
                GameProfile profile = new GameProfile(uuid, name);
                if (root.has("properties") && root.get("properties").isJsonArray()) {
                    for (com.google.gson.JsonElement el : root.getAsJsonArray("properties")) {
                        com.google.gson.JsonObject prop = el.getAsJsonObject();
                        // Only properties named "textures" that have a value are read; all others
                        // are skipped.
                        if (prop == null || !prop.has("name") || !"textures".equals(prop.get("name").getAsString()) || !prop.has("value"))
                            continue;
                        // The property value is Base64-encoded JSON; after decoding, only its
                        // "textures" object is used.
                        String decoded = new String(Base64.getDecoder().decode(prop.get("value").getAsString()),
                                java.nio.charset.StandardCharsets.UTF_8);
                        com.google.gson.JsonObject textures = com.google.gson.JsonParser.parseString(decoded)
                                .getAsJsonObject().getAsJsonObject("textures");
                        if (textures == null) continue;
                        String skinUrl = null, capeUrl = null;
                        boolean slim = false;
                        if (textures.has("SKIN")) {
                            com.google.gson.JsonObject skin = textures.getAsJsonObject("SKIN");
                            if (skin != null && skin.has("url")) skinUrl = skin.get("url").getAsString();
                            if (skin != null && skin.has("metadata")) {
                                com.google.gson.JsonObject meta = skin.getAsJsonObject("metadata");
                                slim = meta != null && meta.has("model") && "slim".equals(meta.get("model").getAsString());
                            }
                        }
                        if (textures.has("CAPE")) {
                            com.google.gson.JsonObject cape = textures.getAsJsonObject("CAPE");
                            if (cape != null && cape.has("url")) capeUrl = cape.get("url").getAsString();
                        }
                        // A new textures JSON is written holding just the skin URL (with slim
                        // metadata when the model is "slim") and the cape URL. It is
                        // Base64-encoded and stored with a null signature, and the loop stops at
                        // the first textures property that yielded a URL.
                        if (skinUrl != null || capeUrl != null) {
                            StringBuilder texJson = new StringBuilder("{\"textures\":{");
                            if (skinUrl != null) {
                                texJson.append("\"SKIN\":{\"url\":\"").append(skinUrl).append("\"");
                                if (slim) texJson.append(",\"metadata\":{\"model\":\"slim\"}");
                                texJson.append("}");
                            }
                            if (capeUrl != null) {
                                if (skinUrl != null) texJson.append(",");
                                texJson.append("\"CAPE\":{\"url\":\"").append(capeUrl).append("\"}");
                            }
                            texJson.append("}}");
                            profile.getProperties().put("textures",
                                    new Property("textures", Base64.getEncoder()
                                            .encodeToString(texJson.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8)), null));
                            break;
                        }
                    }
                }
                return profile;
            }
        } catch (Exception e) {
            LOGGER.error("Session lookup failed for: {}", uuid, e);
        }
        // Reached on a non-200 status or after a logged exception; lookupOfflineAsync still uses
        // this profile, so the morph proceeds without skin data.
        return new GameProfile(uuid, "");
    }
}
