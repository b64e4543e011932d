/*
 * Builds the text lines of a client-side debug panel that describes the local player's current
 * morph and the animation state of its render entity. build() first adds a separator and the build
 * tag. It then checks in order for a world and player, the morph capability, a chosen morph type
 * and a living fake entity, and it returns early with one status line when any of these is
 * missing. Past those checks it adds the renderer, tick health and beam channel state, then each
 * animation bridge's description, the walk inputs and the freeze decision. Bridge text blocks are
 * indented by prefix, and numbers are formatted by num.
 */
package morph;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import morph.handler.MutantMorphPolicy;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Oyuncunun morph govdesindeki animasyon durumunu okuyan tek-dokunus raporu.
 *
 * Rapor sunlari gosterir:
 *  - Derleme etiketi (calisan jar hangisi?)
 *  - Citadel / GeckoLib / Mutant Monsters / AzureLib / Mowzie animasyon yollari
 *  - Yurume hizi ve faz (walkSpeed/faz) ile konum farklari
 *  - Bacak yukseklikleri (LegSolver)
 *  - Aktif LLibrary animasyonu ve dondurme karari
 */
@OnlyIn(Dist.CLIENT)
public final class AnimationDebugReport {

    /**
     * Only static helpers are offered, so no instances are made.
     */
    private AnimationDebugReport() {}

    /** Panele akitilacak satirlar (ilk satirlar baslik). */
    public static List<String> build() {
        List<String> out = new ArrayList<>();
        // This struck-through run of spaces draws a horizontal rule, and it is added again at the
        // very end so the report has a frame.
        out.add("§8§m                                        ");
        out.add("§bMorph build§7: §f" + MorphBuildTag.tag());

        Minecraft mc = Minecraft.m_91087_();
        // Both client fields are checked before any capability or entity access, so outside a
        // world the report stops after the two header lines.
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            out.add("§cDunyada degilsin (once bir dunyaya gir).");
            return out;
        }

        // orElse(null) turns an absent capability into null, and the next check handles that case.
        IMorphCapability cap = mc.f_91074_.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
        if (cap == null) {
            out.add("§cMorph capability bulunamadi.");
            return out;
        }
        EntityType<?> type = cap.getCurrentMorph();
        // A null morph type means the player is in its own form, so there is no render entity to
        // inspect.
        if (type == null) {
            out.add("§7Morph: §fyok§7 (player formu — animasyon kopru yolu kullanilmaz)");
            return out;
        }
        MorphVariant variant = cap.getCurrentVariant();
        out.add("§bMorph§7: §f" + ForgeRegistries.ENTITY_TYPES.getKey(type));
        // The variant is optional, and its line is simply left out when it is null.
        if (variant != null) out.add("§bVariant etiketi§7: §f" + variant.getDisplayName());

        // The fake render entity is looked up by the player's m_20148_ value and may not exist
        // yet.
        Entity fake = RenderHandler.getFakeEntity(mc.f_91074_.m_20148_());
        out.add("§bFake entity§7: §f" + (fake == null ? "— (henuz olusturulmadi)" : fake.getClass().getName()));

        // A null fake also fails this instanceof test, so both a missing entity and a non-living
        // one end the report here.
        if (!(fake instanceof LivingEntity le)) {
            out.add("§7Canli olmayan morph — animasyon kopruleri devre disi.");
            return out;
        }

        // --- Renderer (morph + variant) ---
        try {
            // Throwable is caught so that a failing renderer lookup shows only the exception's
            // simple name and does not abort the report.
            EntityRenderer<? super LivingEntity> renderer = mc.m_91290_().m_114382_(le);
            out.add("§bRenderer§7: §f" + renderer.getClass().getName());
        } catch (Throwable t) {
            out.add("§bRenderer§7: §cokunamadi (" + t.getClass().getSimpleName() + ")");
        }

        // --- Entity tick sagligi (animasyon kopruleri icin) ---
        out.add("§bEntity tick saglikli mi§7: §f" + ModdedMorphAnimationBridge.isTickOk(mc.f_91074_.m_19879_()));

        // --- AC nefes/isin kanali ---
        // AKTIF iken boyun kilidi devrededir; okunamazsa varsayilanlar kalir.
        boolean acActive = false;
        // These defaults stay in place if a call throws. If isActive succeeds but the config read
        // fails, acActive keeps its value and suppressOn stays true.
        boolean suppressOn = true;
        try {
            acActive = AcBeamClient.isActive(mc.f_91074_.m_20148_());
            suppressOn = Config.AC_BEAM_SUPPRESS_ATTACK_ANIM.get();
        } catch (Throwable ignored) {}
        // The neck lock is shown as on exactly when the beam channel is active.
        out.add("§bAC nefes/isin kanali§7: §f" + (acActive ? "AKTIF" : "kapali")
            + "§7 | vurus animasyonu bastirma: §f" + (suppressOn ? "acik" : "KAPALI (config)")
            + "§7 | boyun kilidi: §f" + (acActive ? "devrede" : "—")
            + "§7 | animasyon: §f" + ModdedMorphAnimationBridge.currentAnimation(le));

        // --- Citadel yolu ---
        out.add("§6--- Citadel animasyon yolu ---");
        out.addAll(prefix(ModdedMorphAnimationBridge.describeCitadel(le)));

        // --- GeckoLib yolu ---
        out.add("§6--- GeckoLib animasyon yolu ---");
        out.addAll(prefix(GeckoLibAnimationBridge.describe(le)));

        // --- Mutant Monsters yolu: yalniz mutant morphlarda gosterilir ---
        {
            // The Mutant Monsters section is added only when the policy recognises this morph's
            // path as a mutant.
            String mutantPath = MutantMonsterBridge.morphPath(type);
            if (MutantMorphPolicy.isMutant(mutantPath)) {
                out.add("§6--- Mutant Monsters animasyon yolu ---");
                out.addAll(prefix(MutantMonsterBridge.describe(le)));
            }
        }

        // --- AzureLib yolu ---
        out.add("§6--- AzureLib animasyon yolu ---");
        out.addAll(prefix(AzureLibAnimationBridge.describe(le)));

        // --- Mowzie durum alanlari ---
        out.add("§6--- Mowzie's durum alanlar\u0131 ---");
        out.addAll(prefix(MowzieAnimationBridge.describe(le)));

        // --- Yurume girdileri: modun modeli bunlari okur ---
        out.add("§6--- Yurume girdileri (model bunlari okur) ---");
        out.add("§7  vanilya dongu: hiz=§f" + num(MowzieWalkState.walkSpeed(le))
            + "§7 faz=§f" + num(le.f_267362_.m_267756_())
            + "§7 isMoving=§f" + le.f_267362_.m_267780_()
            + "§7 (oyuncu duruyorsa hiz 0 olmali)");
        // These are the X and Z differences from the previous-tick coordinates, plus the
        // horizontal length of the motion vector. For example, motion (0.3, 0.4) gives
        // delta=0.500.
        out.add("§7  konum farki=§f" + num(le.m_20185_() - le.f_19854_)
            + "§7, §f" + num(le.m_20189_() - le.f_19856_)
            + "§7 delta=§f" + num(Math.hypot(le.m_20184_().f_82479_, le.m_20184_().f_82481_))
            + "§7 onGround=§f" + le.m_20096_());
        // moveDir + Mowzie'nin kendi yurume sayaci (timer/prevtimer): model
        // pozu bu ikisi arasinda interpole edilir.
        out.add("§7  moveDir*: §f" + num(MowzieWalkState.moveDir(le, 0)) + "§7/§f" + num(MowzieWalkState.moveDir(le, 1))
            + "§7/§f" + num(MowzieWalkState.moveDir(le, 2)) + "§7/§f" + num(MowzieWalkState.moveDir(le, 3))
            + "§7 | yurume sayaci(CA) timer/prevtimer=§f" + MowzieWalkState.walkAnimTimer(le)
            + "§7/§f" + MowzieWalkState.walkAnimPrevTimer(le)
            + "§7 (IKISI DE 0 olmali: model pozu bunlar arasinda interpole edilir)");
        // LegSolver ciktilari + aktif LLibrary animasyonu.
        out.add("§7  bacak cozucusu (LegSolver)=§f" + MowzieWalkState.legHeights(le)
            + "§7 | LLibrary animasyon=§f" + ModdedMorphAnimationBridge.currentAnimation(le));
        // GeckoLib esige bagli isMoving karari; dururken false olmali.
        out.add("§7  GeckoLib klip karari (isMoving)=§f"
            + MowzieWalkState.geckoIsMoving(le, 1.0f, MowzieWalkState.geckoThreshold())
            + "§7 (esik=§f" + MowzieWalkState.geckoThreshold() + "§7; dururken false olmali)");
        out.add("§7  okuma-noktasi dondurma sayaci=§f" + MowzieWalkState.readSiteFreezes()
            + "§7 (artmali; sabitse EntityRenderDispatcher mixin'i devrede degil)");

        // --- Tutma karari: animasyon ne zaman donduruluyor, ne zaman serbest ---
        out.add("§6--- Tutma karari (dondurme neden acik/kapali) ---");
        // If shouldWalkFor throws, the result counts as false, so the report then shows the freeze
        // as on.
        boolean shouldWalkNow;
        try {
            shouldWalkNow = MowzieWalkState.shouldWalkFor(le, mc.f_91074_);
        } catch (Throwable t) {
            shouldWalkNow = false;
        }
        // The player's own horizontal speed is shown so it can be compared with the morph's walk
        // inputs above.
        double playerDeltaH = Math.hypot(mc.f_91074_.m_20184_().f_82479_, mc.f_91074_.m_20184_().f_82481_);
        out.add("§7  oyuncu: yatay hiz=§f" + num(playerDeltaH)
            + "§7 yerde=§f" + mc.f_91074_.m_20096_()
            + "§7 suda=§f" + mc.f_91074_.m_20069_()
            + "§7 biniliyor=§f" + mc.f_91074_.m_20159_());
        // The freeze state is the inverse of shouldWalk: true means the freeze is off, and false
        // means it is on.
        out.add("§7  shouldWalk=§f" + shouldWalkNow
            + "§7 -> dondurme " + (shouldWalkNow
                ? "§cKAPALI§7 (oyuncu yuruyor sayiliyor; animasyon modun kendi kodundan geliyor)"
                : "§aACIK§7 (duran sinyaller notrleniyor)"));
        out.add("§7  koklenmis(alwaysStill)=§f" + MowzieWalkState.isAlwaysStill(le)
            + "§7 | frame=§f" + MowzieWalkState.frameDebug(le)
            + "§7 | LLibrary klip=§f" + llClipFor(le)
            + "§7 (frame ve klip tick'i ARTMIYORSA saat kilitli, artiyorsa animasyon akiyor)");

        out.add("§8§m                                        ");
        return out;
    }

    /**
     * Aktif LLibrary oynaticisinin o anki klip adi + klip tick'i ("ad@tick").
     * Klip yoksa veya NO_ANIMATION ise "-", okuma hata verirse "?" doner;
     * rapor asla cokmesin diye savunmaci tutulur.
     */
    private static String llClipFor(LivingEntity le) {
        // Every failure is caught, and the method returns "?" instead of propagating the error.
        try {
            String name = LLibraryAnimationBridge.currentClipName(le);
            // A null name, an empty name or NO_ANIMATION all collapse to "-". Any other name is
            // joined to its tick, for example "walk@12".
            if (name == null || name.isEmpty() || "NO_ANIMATION".equals(name)) return "-";
            return name + "@" + LLibraryAnimationBridge.currentClipTick(le);
        } catch (Throwable ignored) {
            return "?";
        }
    }

    private static String num(double v) {
        // NaN prints as "--". Other values print with three decimals using Locale.ROOT, so the
        // separator is always a dot, for example 0.12345 becomes "0.123".
        if (Double.isNaN(v)) return "--";
        return String.format(Locale.ROOT, "%.3f", v);
    }

    private static List<String> prefix(String block) {
        List<String> out = new ArrayList<>();
        // The block is split on newlines, empty lines are dropped, and each remaining line gets a
        // grey two-space indent.
        for (String line : block.split("\n")) {
            if (!line.isEmpty()) out.add("§7  " + line);
        }
        return out;
    }
}
