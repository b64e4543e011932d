/*
 * Checks at runtime whether each listed mixin handler actually landed in its target class, and
 * logs the result. status looks up a target class by name without initializing it. It then scans
 * that class's declared methods for a name containing the handler name, and turns every failure
 * into a state string instead of throwing. report runs status over a hook array and tallies the
 * states into three counters. It writes one INFO summary and, when some hook is dead, logs each
 * dead hook at WARN. reportCommon feeds both built-in arrays through report, and commonHooks hands
 * out a copy of the first.
 */
package morph;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;

import org.slf4j.Logger;

/**
 * Mixin kancalarının hedef sınıflarda gerçekten uygulanıp uygulanmadığını raporlar.
 *
 * <p>Her kanca için hedef sınıf yüklenmeden bulunur ve tutucu metodun adı aranır:
 * <ul>
 *   <li><b>VAR</b>    : hedef sınıfta tutucu metot bulundu.</li>
 *   <li><b>MOD_YOK</b>: hedef sınıf bulunamadı (mod kurulu değil).</li>
 *   <li><b>YOK</b> ve diğerleri: hedef var ama tutucu metot yok ya da okunamadı; kanca ölü sayılır.</li>
 * </ul>
 */
public final class MorphHookReport {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Bir kanca: mixin adı, hedef sınıfın tam adı, tutucu metot adı ve açıklama. */
    public record Hook(String mixin, String target, String handler, String what) {}

    /**
     * Every member is static, so no instances are made.
     */
    private MorphHookReport() {}

    /** Ortak (mod hedefli) kancaların listesi. */
    private static final Hook[] COMMON_HOOKS = {
            new Hook("MowziePillarGauntletMixin",
                    "com.bobmowzie.mowziesmobs.server.ability.abilities.player.geomancy.SpawnPillarAbility",
                    "morphosof$sculptorGauntlet",
                    "Sculptor sutun yetenegi (I) eldiven olmadan baslar"),
            new Hook("MowzieTunnelingGauntletMixin",
                    "com.bobmowzie.mowziesmobs.server.ability.abilities.player.geomancy.TunnelingAbility",
                    "morphosof$sculptorGauntlet",
                    "Sculptor tuneli: eldiven kapisi acilir"),
            new Hook("MowzieTunnelingGauntletMixin",
                    "com.bobmowzie.mowziesmobs.server.ability.abilities.player.geomancy.TunnelingAbility",
                    "morphosof$tunnelHoldingGauntlet",
                    "Sculptor tuneli: sag tik tutunca blok kirar"),
            new Hook("MowzieTunnelingGauntletMixin",
                    "com.bobmowzie.mowziesmobs.server.ability.abilities.player.geomancy.TunnelingAbility",
                    "morphosof$tunnelKeepGauntlet",
                    "Sculptor tuneli: ilk tick'te kapanmaz"),
            new Hook("MowzieTunnelingGauntletMixin",
                    "com.bobmowzie.mowziesmobs.server.ability.abilities.player.geomancy.TunnelingAbility",
                    "morphosof$tunnelHoldingGauntletLocal",
                    "Sculptor tuneli: yedek kapi (yerel degisken)"),
            new Hook("MowzieBlockSwapperHoldMixin",
                    "com.bobmowzie.mowziesmobs.server.entity.effects.EntityBlockSwapper",
                    "morphosof$holdMorphTunnel",
                    "kazilan yer oyuncunun ustune geri konmaz"),
            new Hook("MowzieBlockSwapperHoldMixin",
                    "com.bobmowzie.mowziesmobs.server.entity.effects.EntityBlockSwapper"
                            + "$EntityBlockSwapperSculptor",
                    "morphosof$holdMorphTunnel",
                    "kazilan yer (cok bloklu bolge) oyuncunun ustune geri konmaz"),
            new Hook("MowzieAbilityEndMixin",
                    "com.bobmowzie.mowziesmobs.server.ability.Ability",
                    "morphosof$traceEnd",
                    "yetenek bitis izi (yalnizca prob acikken)"),
            new Hook("MowzieRepelEntitiesMixin",
                    "com.bobmowzie.mowziesmobs.server.entity.MowzieEntity",
                    "morphosof$noSelfShove",
                    "fake canli oyuncuyu ITEMEZ (hep doguya kaymanin gercek sebebi)"),
            new Hook("MowzieRepelEntitiesMixin",
                    "com.bobmowzie.mowziesmobs.server.entity.frostmaw.EntityFrostmaw",
                    "morphosof$noSelfShove",
                    "Frostmaw morph'u oyuncuyu doguya itemez (kendi yazdigi itis dongusu)"),
            new Hook("MowzieRepelEntitiesMixin",
                    "com.bobmowzie.mowziesmobs.server.entity.wroughtnaut.EntityWroughtnaut",
                    "morphosof$noSelfShove",
                    "Ferrous morph'u oyuncuyu itemez (kendi yazdigi itis dongusu)"),
            new Hook("MowzieRoarPushShieldMixin",
                    "com.bobmowzie.mowziesmobs.server.entity.frostmaw.EntityFrostmaw",
                    "morphosof$noSelfRoarPush",
                    "Frostmaw morph'u kendi roar itisiyle oyuncuyu itemez"),
            new Hook("MowzieIceCrystalGateMixin",
                    "com.bobmowzie.mowziesmobs.server.ability.abilities.player.IceBreathAbility",
                    "morphosof$frostBreathCrystalGate",
                    "Frostmaw buz nefesi: morph kanalinda kristal sarti atlanir "
                            + "(nefes akisi kesilmez)"),
    };

    /** Vanilya sınıflarını hedefleyen kancaların listesi. */
    private static final Hook[] VANILLA_HOOKS = {
            new Hook("LivingEntityMixin", "net.minecraft.world.entity.LivingEntity",
                    "morphosof$rootedMorphCannotWalk",
                    "köklenmiş morph (Foliaath) oyuncuyu yürütmez"),
            new Hook("LivingEntityMixin", "net.minecraft.world.entity.LivingEntity",
                    "morphosof$rootedMorphNoInput",
                    "köklenmiş morph: yürüme GİRDİ VEKTÖRÜ kesilir (engelin asıl parçası)"),
            new Hook("EntityMixin", "net.minecraft.world.entity.Entity",
                    "morphosof$heldStillCannotMove",
                    "duruş kilidi: fake morph canlısı kendi tick'inde yer değiştiremez "
                            + "(Mowzie yürümesinin kökü)"),
    };

    /**
     * Returns a clone, so a caller that reorders or overwrites entries in the returned array
     * leaves COMMON_HOOKS untouched; the Hook records themselves are shared.
     */
    public static Hook[] commonHooks() {
        return COMMON_HOOKS.clone();
    }

    /** Ortak ve vanilya kancalarını raporlar. */
    public static void reportCommon() {
        // The common set is reported before the vanilla set, so the two INFO summaries appear in
        // that order, tagged ortak and vanilya.
        report("ortak", COMMON_HOOKS);
        report("vanilya", VANILLA_HOOKS);
    }

    /** Bir kanca kümesini raporlar: toplam sayaçlarla tek bir INFO satırı, her ölü kanca için ayrı WARN. */
    public static void report(String side, Hook[] hooks) {
        // live counts VAR, absent counts MOD_YOK, and dead counts every other state (YOK,
        // YUKLENEMEDI, OKUNAMADI), so the three always add up to hooks.length.
        int live = 0;
        int dead = 0;
        int absent = 0;
        // Collects one name=state token per hook, in array order, for the summary line.
        StringBuilder line = new StringBuilder();
        for (Hook h : hooks) {
            String state = status(h);
            switch (state) {
                case "VAR" -> live++;
                case "MOD_YOK" -> absent++;
                default -> dead++;
            }
            // The separator goes before every token but the first, so three hooks give a=VAR |
            // b=YOK | c=VAR.
            if (!line.isEmpty()) {
                line.append(" | ");
            }
            // The mixin name is cut to at most 24 characters: MowzieTunnelingGauntletMixin (28
            // characters) prints as MowzieTunnelingGauntletM, while shorter names pass whole.
            line.append(h.mixin(), 0, Math.min(h.mixin().length(), 24))
                    .append('=')
                    .append(state);
        }
        // Placeholder order matters: uygulandi takes live, hedef-yok takes dead and
        // mod-kurulu-degil takes absent. An empty hook array logs three zeros and an empty list.
        LOGGER.info("[MorphHook] kanca raporu ({}): uygulandi={} hedef-yok={} mod-kurulu-degil={} :: {}",
                side,
                live,
                dead,
                absent,
                line);
        // The warning pass runs only when at least one hook was counted dead. It calls status
        // again for each hook instead of keeping the first results, so every hook is checked twice
        // in that case.
        if (dead > 0) {
            for (Hook h : hooks) {
                String state = status(h);
                // Uses the same split as the counter switch, so anything other than VAR or MOD_YOK
                // is warned about, together with its handler name and description.
                if (!"VAR".equals(state) && !"MOD_YOK".equals(state)) {
                    LOGGER.warn("[MorphHook] KANCA OLU ({}): {}/{} durumu={} -> {}. Hedef metot bulunamadi, "
                            + "duzeltme SESSIZCE devre disi.",
                            side,
                            h.mixin(),
                            h.handler(),
                            state,
                            h.what());
                }
            }
        }
    }

    /** Bir kancanın durumu: VAR / YOK / MOD_YOK / YUKLENEMEDI / OKUNAMADI. Hata fırlatmaz. */
    public static String status(Hook h) {
        Class<?> target;
        try {
            // The false flag loads the class without running its static initializers, so probing
            // does not start the target's setup; this class's own loader does the lookup.
            target = Class.forName(h.target(), false, MorphHookReport.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError e) {
            // Hedef sınıf yok: mod kurulu değil.
            return "MOD_YOK";
        } catch (Throwable t) {
            // A missing class and any LinkageError are both reported as MOD_YOK by the catch
            // above; only other throwables end up as YUKLENEMEDI.
            return "YUKLENEMEDI";
        }
        String want = h.handler();
        try {
            // getDeclaredMethods lists only methods declared by the target itself, so a handler
            // present only in a superclass yields YOK. The first matching method ends the scan.
            for (Method m : target.getDeclaredMethods()) {
                String n = m.getName();
                // Tam ad ya da tutucu adını içeren metot adı kabul edilir.
                if (n.equals(want) || n.contains(want)) {
                    // A substring match also accepts longer names. For example,
                    // morphosof$tunnelHoldingGauntlet is contained in
                    // morphosof$tunnelHoldingGauntletLocal, so either method being present
                    // satisfies the shorter hook.
                    return "VAR";
                }
            }
            // The class loaded, but no declared method name contains the handler, so the hook
            // counts as dead.
            return "YOK";
        } catch (Throwable t) {
            // Reflection errors while listing methods, such as a signature naming a class that
            // cannot be resolved, become OKUNAMADI instead of propagating.
            return "OKUNAMADI";
        }
    }
}
