package morph;

import com.mojang.logging.LogUtils;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

public class MorphCommonEventHandler {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Oyuncu başına ejderha nefes akışının süresi (tick). */
    private static final Map<UUID, Integer> dragonStreamTicks = new ConcurrentHashMap<>();
    private static final Map<UUID, Boolean> dragonStreamWarned = new ConcurrentHashMap<>();
    private static final Map<UUID, Boolean> dragonStreamAuto = new ConcurrentHashMap<>();
    /** Oyuncunun şu an tuttuğu varlıklar. */
    private static final Map<UUID, List<Entity>> dragonGrabbed = new ConcurrentHashMap<>();
    /** Vurulan taşınan varlıklar için sarsma efekti süresi (tick). */
    private static final Map<UUID, Integer> carriedShakeFx = new ConcurrentHashMap<>();

    /** Taşınan varlığa verilen vuruş hasarı sürerken true. */
    private static boolean shakeDamageInProgress = false;

    /** Yakalamadan sonra bırakmanın engellendiği son tick. */
    private static final Map<UUID, Integer> grabGraceUntil = new ConcurrentHashMap<>();
    /** Yakalamanın başladığı tick. */
    private static final Map<UUID, Integer> grabStartTick = new ConcurrentHashMap<>();

    /** Ejderha akış süresini saniye olarak metne çevirir. */
    private static String dragonStreamSeconds(Player player) {
        float age = 1.0f;
        try {
            IMorphCapability cap = player.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
            if (cap != null && cap.getCurrentVariant() != null) {
                float f = MorphVariant.dragonAgeFactor(cap.getCurrentVariant());
                if (f > 0.0f) age = f;
            }
        } catch (Throwable ignored) {}
        double secs = MorphAbilityRouting.dragonStreamTicks(age) / 20.0d;
        return String.format(Locale.ROOT, "%.0f", secs);
    }

    /** Akış başlangıç mesajı için elemente özel dil anahtarı; dilde yoksa genel anahtar. */
    private static String dragonStreamStartKey(Player player) {
        String base = "morph.ability.dragon.stream_start";
        try {
            EntityType<?> type = player.getCapability(MorphCapabilityProvider.MORPH_CAP)
                .map(IMorphCapability::getCurrentMorph).orElse(null);
            if (type == null) return base;
            String path = ForgeRegistries.ENTITY_TYPES.getKey(type).m_135815_();
            String element = switch (path) {
                case "fire_dragon" -> "fire";
                case "ice_dragon" -> "ice";
                case "lightning_dragon" -> "lightning";
                default -> null;
            };
            if (element == null) return base;
            String key = base + "." + element;
            return Language.m_128107_().m_6722_(key) ? key : base;
        } catch (Throwable ignored) { return base; }
    }

    /** Akışı kapatır; akış yeterince uzun sürdüyse bekleme süresi koyar ve bitişi bildirir. */
    private static void finishDragonStream(Player player, int ticks) {
        UUID uuid = player.m_20148_();
        removeDragonStreamSpeed(player);
        dragonStreamTicks.remove(uuid);
        dragonStreamWarned.remove(uuid);
        dragonStreamAuto.remove(uuid);
        if (ticks >= 6) {
            MorphManager.setAbilityCooldown(uuid, "dragon_breath_stream", 15);
            playDragonRoar(player, false);
            player.m_5661_(Component.m_237115_("morph.ability.dragon.stream_end"), true);
        }
    }

    /** Varlık herhangi bir oyuncu tarafından tutuluyor mu. */
    private static boolean isEntityGrabbed(Entity target) {
        for (List<Entity> list : dragonGrabbed.values()) {
            if (list.contains(target)) return true;
        }
        return false;
    }

    /** Aynı anda taşınabilecek varlık sayısı. */
    private static int grabCapacity(Player player) {
        int[] cap = new int[]{1};
        player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(c -> _lambda$grabCapacity$17(cap, c));
        if (boolConf(Config.CARRY_SINGLE_TARGET, true)) cap[0] = Math.min(cap[0], 1);
        return cap[0];
    }

    private static boolean boolConf(ForgeConfigSpec.BooleanValue v, boolean def) {
        try { return v == null ? def : v.get(); } catch (Throwable ignored) { return def; }
    }

    /** Taşınan varlık sayısına göre hız çarpanı; taşınan yoksa 1. */
    public static float carrySlowFactor(UUID playerId) {
        List<Entity> list = dragonGrabbed.get(playerId);
        if (list == null || list.isEmpty()) return 1.0f;
        double per = doubleConf(Config.CARRY_SLOW_PER_ENTITY, 0.12);
        double floor = doubleConf(Config.CARRY_SLOW_FLOOR, 0.5);
        return (float) Math.max(Math.min(1.0, floor), 1.0 - per * list.size());
    }

    private static double doubleConf(ForgeConfigSpec.DoubleValue v, double def) {
        try { return v == null ? def : v.get(); } catch (Throwable ignored) { return def; }
    }

    /** Taşıyıcının NBT'deki morph boyutu; yoksa oyuncunun kendi boyutu. */
    public static float[] carrierSize(Player player) {
        float w = 0F;
        float h = 0F;
        try {
            w = player.getPersistentData().m_128457_("morph_width");
            h = player.getPersistentData().m_128457_("morph_height");
        } catch (Throwable ignored) {}
        if (w <= 0F) w = player.m_20205_();
        if (h <= 0F) h = player.m_20206_();
        return new float[]{Math.max(0.2F, w), Math.max(0.4F, h)};
    }

    /** Hedef, taşıyıcının boyutuna (ejderhada yaşına) göre taşınabilir mi. */
    public static boolean canCarrySize(Player player, Entity target) {
        double ratio = doubleConf(Config.CARRY_MAX_SIZE_RATIO, 1.5);
        boolean dragon = false;
        float age = 0.0F;
        try {
            IMorphCapability cap = player.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
            if (cap != null && cap.getCurrentMorph() != null) {
                EntityType<?> morph = cap.getCurrentMorph();
                dragon = isDragonMorphType(morph);
                if (dragon && cap.getCurrentVariant() != null) {
                    age = MorphVariant.dragonAgeFactor(cap.getCurrentVariant());
                }
            }
        } catch (Throwable ignored) {}
        ratio = MorphAbilityRouting.carrySizeRatio(dragon, age, ratio);
        float[] c = carrierSize(player);
        double carrierScore = MorphAbilityRouting.carrySizeScore(c[0], c[1]);
        double targetScore = MorphAbilityRouting.carrySizeScore(target.m_20205_(), target.m_20206_());
        return MorphAbilityRouting.canCarryBySize(carrierScore, targetScore, ratio);
    }

    /** Yakalama menzili: taşınan her varlıkla daralır, ayara göre taşıyıcı boyutuyla ölçeklenir. */
    public static double grabRange(Player player) {
        double base = doubleConf(Config.CARRY_GRAB_MAX_DISTANCE, 3.5);
        double per = doubleConf(Config.CARRY_GRAB_RANGE_PER_ENTITY, 0.7);
        double min = doubleConf(Config.CARRY_GRAB_RANGE_MIN, 1.5);
        int held = 0;
        List<Entity> cırnak = dragonGrabbed.get(player.m_20148_());
        if (cırnak != null) held = cırnak.size();
        double range = Math.max(Math.min(base, min), base - per * held);
        if (boolConf(Config.CARRY_GRAB_SIZE_SCALE, true)) {
            float[] c = carrierSize(player);
            // 1.8 (oyuncu boyu) referans alınır; çarpan 0.6 ile 2.0 arasında tutulur.
            double sizeboyut = Math.max(c[0], c[1]);
            double refRange = 1.8;
            double sizeFactor = sizeboyut / refRange;
            sizeFactor = Math.max(0.6, Math.min(2.0, sizeFactor));
            range *= sizeFactor;
        }
        return range;
    }

    /** Varlığa sağ tıklamada yakalamayı dener. */
    @SubscribeEvent
    public static void onGrabEntity(PlayerInteractEvent.EntityInteract event) {
        if (event.isCanceled() || event.getLevel().f_46443_) return;
        Player player = event.getEntity();
        if (player.m_5833_()) return;
        player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(c -> _lambda$onGrabEntity$18(player, event, c));
    }

    /** Varlığa sağ tıklamada, hedef binilebilirse ona biner. */
    @SubscribeEvent
    public static void onMountEntity(PlayerInteractEvent.EntityInteract event) {
        if (event.isCanceled() || event.getLevel().f_46443_) return;
        if (!mountRideableEnabled()) return;
        Player player = event.getEntity();
        if (player == null || !player.m_6084_() || player.m_5833_()) return;
        if (player.m_20159_()) return; // zaten biniyor
        Entity target = event.getTarget();
        if (target == null || target == player) return;
        // Oyuncunun kendi tuttuğu varlığa binilmez.
        List<Entity> cırnak = dragonGrabbed.get(player.m_20148_());
        if (cırnak != null && cırnak.contains(target)) return;
        EntityType<?> morphM = player.getCapability(MorphCapabilityProvider.MORPH_CAP)
            .map(IMorphCapability::getCurrentMorph).orElse(null);
        // Boş elle pençeyle yakalayabilen morph binmez, yakalar.
        if (player.m_21205_().m_41619_() && canClawGrab(morphM)) return;
        if (!isMountableTarget(target)) return;
        if (player.m_6144_()) return;
        // Korunan bir eşya eldeyse binme yerine eşya kullanılır.
        ResourceLocation heldItem = ForgeRegistries.ITEMS.getKey(player.m_21205_().m_41720_());
        if (MorphMountPolicy.protectedItem(heldItem == null ? null : heldItem.toString())) return;
        // Hayvanı besleyen eşya eldeyse beslemeye izin verilir.
        if (!player.m_21205_().m_41619_()
            && target instanceof Animal an
            && an.m_6898_(player.m_21205_())) return;
        if (!player.m_20329_(target)) return;
        event.setCanceled(true);
        player.m_5661_(Component.m_237110_("morph.mount.riding", target.m_7755_()), true);
    }

    /** MOUNT_RIDEABLE ayarı; okunamazsa açık sayılır. */
    private static boolean mountRideableEnabled() {
        try { return Config.MOUNT_RIDEABLE.get(); }
        catch (Throwable ignored) { return true; }
    }

    /** Canlı hedefin türü binme kuralına uyuyor mu. */
    private static boolean isMountableTarget(Entity target) {
        if (!(target instanceof LivingEntity)) return false;
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(target.m_6095_());
        if (id == null) return false;
        boolean hostile = target instanceof Enemy;
        return MorphMountPolicy.isMountable(
            id.toString(),
            true,
            hostile,
            mountExtraRideable());
    }

    /** Ayardaki ek binilebilir türler; kırpılmış, küçük harfli, boşlar atılmış. */
    private static Collection<String> mountExtraRideable() {
        try {
            List<? extends String> raw = Config.MOUNT_EXTRA_RIDEABLE.get();
            List<String> out = new ArrayList<>();
            for (String s : raw) if (s != null) {
                String t = s.trim().toLowerCase(Locale.ROOT);
                if (!t.isEmpty()) out.add(t);
            }
            return out;
        } catch (Throwable ignored) { return List.of(); }
    }

    /**
     * Hedefi yakalar; hedef zaten tutuluyorsa bırakır. Yalnızca sunucuda çalışır.
     *
     * @return yakalama ya da bırakma gerçekleştiyse true
     */
    private static boolean grabTarget(Player player, LivingEntity target) {
        if (player == null || target == null) return false;
        if (player.m_9236_().f_46443_) return false;
        if (isUngrabbable(target)) {
            player.m_5661_(Component.m_237115_("morph.grab.cant"), true);
            return false;
        }
        if (isEntityGrabbed(target)) {
            releaseOneGrab(player, target); return true;
        }
        double maxRange = grabRange(player);
        if (player.m_20182_().m_82554_(target.m_20182_()) > maxRange) {
            player.m_5661_(Component.m_237110_("morph.grab.too_far", String.format(Locale.ROOT, "%.1f", maxRange)), true);
            return false;
        }
        if (!canCarrySize(player, target)) {
            float[] car = carrierSize(player);
            LOGGER.info("[MorphGrab] '{}' reddedildi: kendinden buyuk (hedef {}x{} > tasiyici {}x{})",
                target.m_7755_().getString(),
                String.format(Locale.ROOT, "%.2f", target.m_20205_()),
                String.format(Locale.ROOT, "%.2f", target.m_20206_()),
                String.format(Locale.ROOT, "%.2f", car[0]),
                String.format(Locale.ROOT, "%.2f", car[1]));
            player.m_5661_(Component.m_237115_("morph.grab.too_big"), true);
            return false;
        }
        List<Entity> list = dragonGrabbed.computeIfAbsent(player.m_20148_(), k -> new ArrayList<>());
        int gesCap = grabCapacity(player);
        if (list.size() >= gesCap) {
            player.m_5661_(Component.m_237115_("morph.grab.full"), true);
            return false;
        }
        list.add(target);
        // Tutulan varlık yerçekimsiz ve durgun.
        target.m_20242_(true);
        target.m_20334_(0.0, 0.0, 0.0);
        grabGraceUntil.put(player.m_20148_(), player.f_19797_ + grabGraceTicks());
        grabStartTick.put(player.m_20148_(), player.f_19797_);
        sendGrabAnim(player, true);
        playGrabSound(player, true);
        player.m_5661_(grabMessage(player, target), true);
        return true;
    }

    /** Tutma biçimine göre yakalama mesajı; dilde özel anahtar yoksa genel anahtar. */
    private static Component grabMessage(Player player, Entity target) {
        String name = target.m_7755_().getString();
        String suffix = MorphAbilityRouting.grabMessageSuffix(holdGripName(player, target));
        String key = "morph.grab.grabbed" + suffix;
        try {
            if (!suffix.isEmpty() && !Language.m_128107_().m_6722_(key)) key = "morph.grab.grabbed";
        } catch (Throwable ignored) { key = "morph.grab.grabbed"; }
        return Component.m_237110_(key, name);
    }

    /** Hedefin tutulacağı noktanın tutma adı; bulunamazsa null. */
    private static String holdGripName(Player player, Entity target) {
        try {
            if (player == null || target == null) return null;
            EntityType<?> morphType = player.getCapability(MorphCapabilityProvider.MORPH_CAP)
                .map(IMorphCapability::getCurrentMorph).orElse(null);
            if (morphType == null) return null;
            MorphHoldAnchors.Kind kind = anchorKind(player, morphType);
            float renderSize = (kind == MorphHoldAnchors.Kind.DRAGON)
                ? dragonRenderSize(player) : 0F;
            List<MorphHoldAnchors.Anchor> anchors =
                MorphHoldAnchors.anchors(kind,
                    player.m_20205_(), player.m_20206_(), renderSize,
                    target.m_20205_(), target.m_20206_(), !player.m_20096_(),
                    0.0, mouthFlightStretch());
            MorphHoldAnchors.Anchor chosen =
                (kind == MorphHoldAnchors.Kind.DRAGON)
                ? MorphHoldAnchors.chooseDragonHold(anchors)
                : MorphHoldAnchors.chooseHold(anchors,
                    MorphHoldAnchors.preySize(
                        target.m_20205_(), target.m_20206_()),
                    MorphHoldAnchors.preferredTier(kind));
            if (chosen == null) return null;
            // Pençe tutuşu, talon tutan morphlarda TALON olarak adlandırılır.
            String name = chosen.part().gripName();
            if ("CLAW".equals(name) && CarryCarriers.grip(morphType) == CarryCarriers.Grip.TALON) {
                name = "TALON";
            }
            return name;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Boş elle nişan alınan varlığı yakalar. Işın bir varlığa değmezse ve
     * yakın bir bloğa bakılmıyorsa, tutma noktalarına en yakın varlık denenir.
     */
    public static boolean grabFromCrosshair(Player player) {
        if (player == null || player.m_9236_().f_46443_) return false;
        if (player.m_5833_() || !player.m_21205_().m_41619_()) return false;
        EntityType<?> morphType = player.getCapability(MorphCapabilityProvider.MORPH_CAP)
            .map(IMorphCapability::getCurrentMorph).orElse(null);
        if (morphType == null || !canClawGrab(morphType)) return false;
        double reset = grabRange(player);
        if (reset <= 0.3) return false;
        try {
            Vec3 start = player.m_20299_(1.0f);
            Vec3 look = player.m_20252_(1.0f);
            double fortress = reset;
            boolean aimingAtUsableBlock = false;
            HitResult blockHit = player.m_19907_(reset, 1.0f, false);
            if (blockHit.m_6662_() == HitResult.Type.BLOCK) {
                // Işın bloğun biraz önünde kesilir.
                double blockDistance = start.m_82554_(blockHit.m_82450_());
                fortress = Math.min(fortress, blockDistance - 0.25);
                aimingAtUsableBlock = blockDistance <= 4.5;
            }
            if (fortress <= 0.3) return false;
            Vec3 end = start.m_82549_(look.m_82490_(fortress));
            AABB box = player.m_20191_()
                .m_82369_(look.m_82490_(fortress)).m_82400_(1.0D);
            EntityHitResult hit =
                ProjectileUtil.m_37287_(
                    player, start, end, box,
                    e -> e instanceof LivingEntity && e != player && e.m_6087_(),
                    fortress * fortress);
            if (hit != null && hit.m_82443_() instanceof LivingEntity lt) {
                return grabTarget(player, lt);
            }
            if (aimingAtUsableBlock) return false;
            LivingEntity anchored = nearestGrabbableByAnchor(player, morphType, fortress);
            if (anchored == null) return false;
            return grabTarget(player, anchored);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Görüş hattındaki, tutma noktalarına en yakın yakalanabilir varlık; yoksa null. */
    private static LivingEntity nearestGrabbableByAnchor(Player player, EntityType<?> morph, double radius) {
        if (player == null || morph == null || !CarryCarriers.canGrab(morph)) return null;
        try {
            MorphHoldAnchors.Kind kind = anchorKind(player, morph);
            float renderSize = (kind == MorphHoldAnchors.Kind.DRAGON)
                ? dragonRenderSize(player) : 0F;
            Vec3 origin = player.m_20182_();
            // Yatay bakış yönü ve sağ yön.
            Vec3 firing = new Vec3(
                player.m_20154_().f_82479_, 0.0, player.m_20154_().f_82481_);
            if (firing.m_82556_() < 1.0E-4) firing = new Vec3(0.0, 0.0, 1.0);
            firing = firing.m_82541_();
            Vec3 right =
                new Vec3(-firing.f_82481_, 0.0, firing.f_82479_);
            boolean airborne = !player.m_20096_();
            LivingEntity best = null;
            double bestDist = Double.MAX_VALUE;
            List<LivingEntity> candidates = player.m_9236_().m_6443_(LivingEntity.class,
                player.m_20191_().m_82400_(radius + 1.0),
                e -> e != player && e.m_6084_() && e.m_6087_() && !isUngrabbable(e) && !isEntityGrabbed(e));
            for (LivingEntity e : candidates) {
                if (!player.m_142582_(e)) continue;
                double tw = e.m_20205_();
                double th = e.m_20206_();
                List<MorphHoldAnchors.Anchor> anchors =
                    MorphHoldAnchors.anchors(kind,
                        player.m_20205_(), player.m_20206_(), renderSize, tw, th, airborne,
                        0.0, mouthFlightStretch());
                double distance = MorphHoldAnchors.minDistance(anchors,
                    origin.f_82479_, origin.f_82480_, origin.f_82481_,
                    firing.f_82479_, firing.f_82481_,
                    right.f_82479_, right.f_82481_,
                    e.m_20185_(), e.m_20186_() + th * 0.5, e.m_20189_(),
                    tw, th, radius);
                if (Double.isNaN(distance) || distance >= bestDist) continue;
                bestDist = distance;
                best = e;
            }
            return best;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Morph için tutma noktası türü; belirlenemezse CLAW. */
    private static MorphHoldAnchors.Kind anchorKind(Player player, EntityType<?> morphType) {
        try {
            if (CarryCarriers.grip(morphType) == CarryCarriers.Grip.HAND) {
                return MorphHoldAnchors.Kind.HAND;
            }
        } catch (Throwable ignored) {}
        try {
            return switch (CarryCarriers.style(morphType)) {
                case DRAGON -> MorphHoldAnchors.Kind.DRAGON;
                case EAGLE -> MorphHoldAnchors.Kind.EAGLE;
                case CLAW -> MorphHoldAnchors.Kind.CLAW;
            };
        } catch (Throwable ignored) {}
        return MorphHoldAnchors.Kind.CLAW;
    }

    /** Taşınan canlı varlıklara boyutlarına göre hasar verir; isabet sayısını döndürür. */
    public static int punchCarried(Player player) {
        if (player == null || player.m_9236_().f_46443_) return 0;
        List<Entity> list = dragonGrabbed.get(player.m_20148_());
        if (list == null || list.isEmpty()) return 0;
        float dihol = (float) doubleConf(Config.CARRY_PUNCH_DAMAGE, 4.0);
        if (dihol <= 0.0f) return 0;
        int hits = 0;
        for (Entity e : new ArrayList<>(list)) {
            if (e instanceof LivingEntity le && le.m_6084_() && !le.m_20147_()) {
                double factor = shakeSizeFactor(e);
                shakeDamageInProgress = true;
                try {
                    if (le.m_6469_(player.m_9236_().m_269111_().m_269075_(player),
                        (float) (dihol * factor))) {
                        carriedShakeFx.put(e.m_20148_(), 8);
                        hits++;
                    }
                } finally { shakeDamageInProgress = false; }
                // Vuruşun verdiği itme sıfırlanır, varlık tutulmaya devam eder.
                e.m_20256_(Vec3.f_82478_);
            }
        }
        if (hits > 0) player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
            SoundEvents.f_12316_, SoundSource.PLAYERS, 0.7f, 1.0f);
        return hits;
    }

}
