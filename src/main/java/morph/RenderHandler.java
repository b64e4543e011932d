package morph;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import morph.mixin.EntityRendererShadowAccessor;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.joml.Quaternionf;
import org.slf4j.Logger;

/**
 * Morph'lu oyuncuyu morph'u olarak çizer. Her oyuncu için bir sahte varlık (mob morph'u) ya da
 * sahte oyuncu (oyuncu formu) tutulur; MorphAnimationTickHandler bunları her tik oyuncudan
 * besler, burada oyuncunun kendi çizimi iptal edilip yerine sahte varlık çizilir. Form
 * değişiminde MorphTransition süresince bırakılan form ile yeni form seçilen stille çizilir.
 * Menü ve stil ekranı önizlemeleri de buradan çizilir.
 */
public class RenderHandler {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Bir oyuncu formunun yerine çizilen sahte oyuncu. */
    public static class FakePlayerMorph {
        final PlayerMorphData data;
        public final AbstractClientPlayer fakePlayer;

        FakePlayerMorph(PlayerMorphData data, AbstractClientPlayer fakePlayer) {
            this.data = data;
            this.fakePlayer = fakePlayer;
        }
    }

    private record FakeEntry(Entity entity, EntityType<?> type, CompoundTag variantNbt) {}

    private record FromEntry(String key, LivingEntity entity) {}

    private static final Map<UUID, FakeEntry> FAKE_ENTITIES = new ConcurrentHashMap<>();
    private static final Map<UUID, FakePlayerMorph> FAKE_PLAYERS = new ConcurrentHashMap<>();
    /** Sahte oyuncu UUID'si -> "slim" / "default". */
    private static final Map<UUID, String> FAKE_MODELS = new ConcurrentHashMap<>();
    private static final Map<UUID, Boolean> WATER_STATE = new ConcurrentHashMap<>();
    /** Dönüşüm sürerken bırakılan formun çizim varlığı. */
    private static final Map<UUID, FromEntry> TRANSITION_FROM = new ConcurrentHashMap<>();
    /** Dönüşümde kendi görünümü çizilen oyuncular (iç içe çizimde kendi çizimine bırakılır). */
    private static final Set<UUID> DRAWING_SELF = ConcurrentHashMap.newKeySet();
    /** Oyuncu renderer'larının asıl gölge yarıçapı. */
    private static final Map<Object, Float> OWN_SHADOW = new ConcurrentHashMap<>();
    private static final Set<EntityType<?>> FAILED_TYPES = ConcurrentHashMap.newKeySet();

    private static volatile Field modelPartsField;
    private static volatile Field touchingWaterField;
    private static volatile boolean reflectionResolved;

    // ------------------------------------------------------------------
    // Sahte varlıklar
    // ------------------------------------------------------------------

    public static Entity getFakeEntity(UUID playerId) {
        FakeEntry e = playerId == null ? null : FAKE_ENTITIES.get(playerId);
        return e == null ? null : e.entity();
    }

    /** Oyuncunun mob morph'u için sahte varlık; tür, varyant ya da dünya değişince yeniden yapılır. */
    public static Entity ensureFakeEntity(Player player, EntityType<?> type) {
        if (player == null || type == null) return null;
        UUID id = player.m_20148_();
        CompoundTag nbt = currentVariantNbt(player, type);
        FakeEntry e = FAKE_ENTITIES.get(id);
        if (e != null && e.type() == type && e.entity().m_9236_() == player.m_9236_()
                && Objects.equals(e.variantNbt(), nbt)) {
            return e.entity();
        }
        if (e != null) forget(e.entity());
        Entity fake = createForm(player.m_9236_(), type, nbt);
        if (fake == null) {
            FAKE_ENTITIES.remove(id);
            return null;
        }
        fake.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_());
        fake.m_146922_(player.m_146908_());
        fake.m_146867_();
        MowzieWalkState.markFakeEntity(fake);
        FAKE_ENTITIES.put(id, new FakeEntry(fake, type, nbt == null ? null : nbt.m_6426_()));
        return fake;
    }

    public static FakePlayerMorph ensureFakePlayer(Player player, PlayerMorphData data) {
        if (player == null || data == null) return null;
        UUID id = player.m_20148_();
        FakePlayerMorph f = FAKE_PLAYERS.get(id);
        registerFakePlayerModel(data);
        if (f != null && f.data.getPlayerUUID().equals(data.getPlayerUUID())
                && f.fakePlayer.m_9236_() == player.m_9236_()) {
            return f;
        }
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return null;
        MorphSkinResolver.ensureSkin(data);
        AbstractClientPlayer fake = newFakePlayer(level, data);
        fake.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_());
        fake.m_146922_(player.m_146908_());
        fake.m_146867_();
        f = new FakePlayerMorph(data, fake);
        FAKE_PLAYERS.put(id, f);
        return f;
    }

    /** Tüm oyuncuların sahte varlıklarını bırakır; bir sonraki tikte yeniden yapılırlar. */
    public static void resetCache() {
        FAKE_ENTITIES.clear();
        FAKE_PLAYERS.clear();
        MowzieLegRest.clearAll();
        MowzieWalkState.clearFakeMarks();
    }

    public static void resetCache(Player player) {
        if (player == null) return;
        FakeEntry e = FAKE_ENTITIES.remove(player.m_20148_());
        if (e != null) forget(e.entity());
        FAKE_PLAYERS.remove(player.m_20148_());
    }

    /** Oyuncuya ait her şeyi bırakır (ölüm, çıkış, form kaybı). */
    public static void clearPlayer(UUID playerId) {
        if (playerId == null) return;
        FakeEntry e = FAKE_ENTITIES.remove(playerId);
        if (e != null) forget(e.entity());
        FAKE_PLAYERS.remove(playerId);
        TRANSITION_FROM.remove(playerId);
        WATER_STATE.remove(playerId);
        MorphNeck.forget(playerId);
    }

    /** Menü kapanınca: önizleme pozu takipleri ve artık çizilmeyen sahte oyuncu modelleri. */
    public static void clearPreviewCaches() {
        BookDragonPose.clear();
        CobblemonSupport.clearPreviewAnimAges();
        Set<UUID> live = ConcurrentHashMap.newKeySet();
        for (FakePlayerMorph f : FAKE_PLAYERS.values()) live.add(f.data.getPlayerUUID());
        FAKE_MODELS.keySet().retainAll(live);
    }

    /** Dünyada olmayan (menü/morph için yapılmış) bir istemci oyuncusu mu. */
    public static boolean isFakePlayerEntity(Entity entity) {
        if (!(entity instanceof AbstractClientPlayer)) return false;
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        return level == null || level.m_6815_(entity.m_19879_()) != entity;
    }

    public static String getFakePlayerModelName(UUID fakePlayerId) {
        return fakePlayerId == null ? null : FAKE_MODELS.get(fakePlayerId);
    }

    public static void registerFakePlayerModel(PlayerMorphData data) {
        if (data == null || data.getSkinModel() == null) return;
        FAKE_MODELS.put(data.getPlayerUUID(), "slim".equalsIgnoreCase(data.getSkinModel()) ? "slim" : "default");
    }

    /** Gerçek oyuncunun görünen model parçaları (şapka, ceket, kollar...) sahte oyuncuya kopyalanır. */
    @SuppressWarnings("unchecked")
    public static void syncPlayerModelParts(Player real, AbstractClientPlayer fake) {
        resolveReflection();
        if (real == null || fake == null || modelPartsField == null) return;
        try {
            EntityDataAccessor<Byte> key = (EntityDataAccessor<Byte>) modelPartsField.get(null);
            fake.m_20088_().m_135381_(key, real.m_20088_().m_135370_(key));
        } catch (Throwable ignored) {
        }
    }

    /** Sahte mob'un pozu: uyku ve ölüm oyuncudan, mob'un kendi özel pozları (oturan deve...) korunur. */
    public static Pose morphRenderPose(Player player) {
        if (player.m_5803_()) return Pose.SLEEPING;
        if (player.m_21224_()) return Pose.DYING;
        Entity fake = getFakeEntity(player.m_20148_());
        Pose own = fake == null ? Pose.STANDING : fake.m_20089_();
        return switch (own) {
            case STANDING, CROUCHING, SWIMMING, FALL_FLYING, SPIN_ATTACK, SLEEPING, DYING -> Pose.STANDING;
            default -> own;
        };
    }

    /** Enderman morph'u eldeki bloğu taşır. */
    public static void syncEndermanCarriedBlock(Player player, LivingEntity fake) {
        if (!(fake instanceof EnderMan enderman)) return;
        ItemStack held = player.m_21205_();
        BlockState carried = held.m_41720_() instanceof BlockItem block ? block.m_40614_().m_49966_() : null;
        if (enderman.m_32530_() != carried) enderman.m_32521_(carried);
    }

    public static void updateWaterState(Player player) {
        WATER_STATE.put(player.m_20148_(), player.m_20072_());
    }

    public static boolean isWaterState(UUID playerId) {
        return playerId != null && WATER_STATE.getOrDefault(playerId, false);
    }

    /** Su canlısı sahtesine oyuncunun su durumunu verir (karada çırpınma / suda yüzme çizimi). */
    public static void applyWaterStateToFake(LivingEntity fake, boolean inWater) {
        resolveReflection();
        if (fake == null) return;
        try {
            if (touchingWaterField != null) touchingWaterField.setBoolean(fake, inWater);
        } catch (Throwable ignored) {
        }
        if (inWater) fake.m_20301_(fake.m_6062_());
    }

    // ------------------------------------------------------------------
    // Dünyada çizim
    // ------------------------------------------------------------------

    @SubscribeEvent
    public static void onRenderPlayer(RenderPlayerEvent.Pre event) {
        Player player = event.getEntity();
        if (player == null || isFakePlayerEntity(player)) return;
        UUID id = player.m_20148_();
        if (DRAWING_SELF.contains(id) || player.m_5833_()) {
            ownShadow(event, false);
            return;
        }
        IMorphCapability cap = player.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
        if (cap == null) return;
        LivingEntity form = currentForm(player, cap);
        boolean transforming = MorphTransition.isActive(id);
        if (!transforming) TRANSITION_FROM.remove(id);
        LivingEntity from = transforming ? transitionFrom(player) : null;
        if (form == null && from == null) {
            ownShadow(event, false);
            return;
        }
        event.setCanceled(true);
        float pt = event.getPartialTick();
        EntityRenderDispatcher dispatcher = Minecraft.m_91087_().m_91290_();
        LivingEntity to = form != null ? form : player;
        if (transforming) {
            float progress = MorphTransition.getProgress(id) + pt / Math.max(1, MorphTransition.getMaxTicks(id));
            renderTransformPhase(MorphTransformStyle.getEffective(id), player, from, true, to, Math.min(1.0F, progress),
                    dispatcher, event.getPoseStack(), event.getMultiBufferSource(), event.getPackedLight(), pt,
                    0.0F, 0.0F, 0.0F, 1.0F);
        } else {
            drawForm(player, to, true, dispatcher, event.getPoseStack(), event.getMultiBufferSource(),
                    event.getPackedLight(), pt, 0.0F, 0.0F, 0.0F, 1.0F, 1.0F, 1.0F);
        }
        if (!MorphGuiPreview.active()) MorphPlayerShadow.markMorphShadowDrawn(player);
        ownShadow(event, MorphPlayerShadow.consumeSuppression(player));
    }

    /**
     * Dönüşümün bir anı: {@code from} formundan {@code to} formuna, stile göre (0 Glitch, 1 Mutasyon,
     * 2 Gölge, 3 Aura, 4 Aşırı Yük) ölçek/konum oyunuyla. {@code inWorld} iken iki form da oyuncunun
     * konum ve açılarını alır; önizlemede varlıklar çağıranın verdiği pozla çizilir.
     */
    public static void renderTransformPhase(int style, Player player, LivingEntity from, boolean inWorld,
                                            LivingEntity to, float progress, EntityRenderDispatcher dispatcher,
                                            PoseStack pose, MultiBufferSource buffers, int light, float partialTick,
                                            float x, float y, float z, float scale) {
        if (to == null) to = from;
        if (from == null) from = to;
        if (to == null) return;
        float p = Math.max(0.0F, Math.min(1.0F, progress));
        float half = p < 0.5F ? p / 0.5F : (p - 0.5F) / 0.5F;
        switch (style) {
            case 1 -> { // Organik mutasyon: eski beden şişip yassılır, yeni beden taşarak büyür
                if (p < 0.5F) {
                    float swell = scale * (1.0F + 0.25F * (float) Math.sin(half * Math.PI));
                    drawForm(player, from, inWorld, dispatcher, pose, buffers, light, partialTick, x, y, z,
                            swell, scale * Math.max(0.02F, 1.0F - half), swell);
                } else {
                    float grow = scale * Math.max(0.02F, half + 0.2F * (float) Math.sin(half * Math.PI));
                    drawForm(player, to, inWorld, dispatcher, pose, buffers, light, partialTick, x, y, z, grow, grow, grow);
                }
            }
            case 2 -> { // Gölge ve ruh: eski form yere gömülür, yenisi yerden yükselir
                LivingEntity e = p < 0.5F ? from : to;
                float sink = p < 0.5F ? half : 1.0F - half;
                drawForm(player, e, inWorld, dispatcher, pose, buffers, light, partialTick, x,
                        y - e.m_20206_() * sink * scale, z, scale, scale, scale);
            }
            case 3 -> { // Aura çözülmesi: eski form yukarı doğru incelir, yenisi ince bir sütundan toplanır
                float k = p < 0.5F ? 1.0F - half : half;
                drawForm(player, p < 0.5F ? from : to, inWorld, dispatcher, pose, buffers, light, partialTick, x, y, z,
                        scale * Math.max(0.02F, k), scale * (1.3F - 0.3F * k), scale * Math.max(0.02F, k));
            }
            case 4 -> { // Aşırı yük: eski form yıldırıma (%33) kadar giderek sarsılır, sonra yeni form
                float strike = 0.33F;
                if (p < strike) {
                    float shake = 0.12F * (p / strike) * scale;
                    drawForm(player, from, inWorld, dispatcher, pose, buffers, light, partialTick,
                            x + jitter(from) * shake, y, z + jitter(from) * shake, scale, scale, scale);
                } else {
                    drawForm(player, to, inWorld, dispatcher, pose, buffers, light, partialTick, x, y, z, scale, scale, scale);
                }
            }
            default -> { // Gerçeklik bozulması: iki form titreşerek yer değiştirir, yeni form giderek baskınlaşır
                LivingEntity e = to.m_217043_().m_188501_() < p ? to : from;
                float shift = 0.08F * scale;
                drawForm(player, e, inWorld, dispatcher, pose, buffers, light, partialTick,
                        x + jitter(e) * shift, y, z + jitter(e) * shift, scale, scale, scale);
            }
        }
    }

    private static float jitter(LivingEntity e) {
        return e.m_217043_().m_188501_() * 2.0F - 1.0F;
    }

    private static void drawForm(Player player, LivingEntity form, boolean inWorld, EntityRenderDispatcher dispatcher,
                                 PoseStack pose, MultiBufferSource buffers, int light, float pt,
                                 float x, float y, float z, float sx, float sy, float sz) {
        boolean self = form == player;
        if (inWorld && player != null && !self) copyRenderState(player, form);
        pose.m_85836_();
        pose.m_85837_(x, y, z);
        if (inWorld && player != null && !self && !(form instanceof Player)) {
            double[] lunge = ModdedMorphAnimationBridge.lungeOffset(player, pt);
            pose.m_85837_(lunge[0], lunge[1], lunge[2]);
        }
        pose.m_85841_(sx, sy, sz);
        float yaw = form.f_19859_ + (form.m_146908_() - form.f_19859_) * pt;
        if (self) DRAWING_SELF.add(player.m_20148_());
        try {
            MorphWalkReadSite.freeze(form, pt);
            dispatcher.m_114384_(form, 0.0, 0.0, 0.0, yaw, pt, pose, buffers, light);
            if (MowzieBoneTrace.enabled() && dispatcher.m_114382_(form) instanceof LivingEntityRenderer<?, ?> lr) {
                MowzieBoneTrace.sample(lr.m_7200_(), form);
            }
        } catch (Throwable t) {
            if (FAILED_TYPES.add(form.m_6095_())) {
                LOGGER.warn("[Morph] {} cizilemedi: {}", form.m_6095_().m_147048_(), t.toString());
            }
        } finally {
            if (self) DRAWING_SELF.remove(player.m_20148_());
            pose.m_85849_();
        }
    }

    /** Konum, açı, hasar/ölüm sayaçları ve görünmezlik oyuncudan; mob sahtesinde yüz ofseti ve boyun. */
    private static void copyRenderState(Player p, LivingEntity f) {
        boolean mob = !(f instanceof Player);
        float off = mob ? MorphFacing.worldOffset(f) : 0.0F;
        float sign = mob ? MorphFacing.pitchSign(f) : 1.0F;
        double lift = mob && MowzieWalkState.isHoveringMorph(f) ? MowzieWalkState.HOVER_LIFT_BLOCKS : 0.0;
        f.m_6034_(p.m_20185_(), p.m_20186_() + lift, p.m_20189_());
        f.f_19854_ = p.f_19854_;
        f.f_19855_ = p.f_19855_ + lift;
        f.f_19856_ = p.f_19856_;
        f.f_19790_ = p.f_19790_;
        f.f_19791_ = p.f_19791_ + lift;
        f.f_19792_ = p.f_19792_;
        f.m_146922_(p.m_146908_() + off);
        f.f_19859_ = p.f_19859_ + off;
        f.m_146926_(p.m_146909_() * sign);
        f.f_19860_ = p.f_19860_ * sign;
        f.f_20883_ = p.f_20883_ + off;
        f.f_20884_ = p.f_20884_ + off;
        f.f_20885_ = p.f_20885_ + off;
        f.f_20886_ = p.f_20886_ + off;
        f.f_20916_ = p.f_20916_;
        f.f_20917_ = p.f_20917_;
        f.f_20919_ = p.f_20919_;
        f.m_6842_(p.m_20145_());
        if (mob && !MorphGuiPreview.active() && MorphNeck.enabled()) MorphNeck.apply(p, f);
    }

    /** Morph çizildiyse oyuncunun kendi gölgesi bastırılır, değilse asıl yarıçapı geri verilir. */
    private static void ownShadow(RenderPlayerEvent.Pre event, boolean suppress) {
        Object renderer = event.getRenderer();
        if (!(renderer instanceof EntityRendererShadowAccessor shadow)) return;
        float radius = shadow.morphosof$shadowRadius();
        if (radius > 0.0F) OWN_SHADOW.putIfAbsent(renderer, radius);
        shadow.morphosof$setShadowRadius(suppress ? 0.0F : OWN_SHADOW.getOrDefault(renderer, radius));
    }

    private static LivingEntity currentForm(Player player, IMorphCapability cap) {
        PlayerMorphData playerMorph = cap.getCurrentPlayerMorph();
        if (playerMorph != null) {
            FakePlayerMorph f = ensureFakePlayer(player, playerMorph);
            return f == null ? null : f.fakePlayer;
        }
        EntityType<?> type = cap.getCurrentMorph();
        if (type == null || type == EntityType.f_20532_) return null;
        return ensureFakeEntity(player, type) instanceof LivingEntity living ? living : null;
    }

    /** Dönüşümde bırakılan form: önceki mob/varyant, başka bir oyuncu ya da oyuncunun kendisi. */
    private static LivingEntity transitionFrom(Player player) {
        UUID id = player.m_20148_();
        EntityType<?> prevType = MorphTransition.getPrevMorph(id);
        PlayerMorphData prevPlayer = MorphTransition.getPrevPlayer(id);
        if (prevType == null && prevPlayer == null) return null;
        if (prevType == null && prevPlayer.getPlayerUUID().equals(id)) return player;
        MorphVariant variant = MorphTransition.getPrevVariant(id);
        CompoundTag nbt = prevType != null && variant != null && variant.getType() == prevType ? variant.getNbtData() : null;
        String key = prevType != null ? EntityType.m_20613_(prevType) + "|" + nbt : "player|" + prevPlayer.getPlayerUUID();
        FromEntry e = TRANSITION_FROM.get(id);
        if (e != null && e.key().equals(key)) return e.entity();
        LivingEntity made = null;
        if (prevType != null) {
            if (createForm(player.m_9236_(), prevType, nbt) instanceof LivingEntity living) made = living;
        } else if (Minecraft.m_91087_().f_91073_ != null) {
            registerFakePlayerModel(prevPlayer);
            made = newFakePlayer(Minecraft.m_91087_().f_91073_, prevPlayer);
        }
        if (made == null) return null;
        TRANSITION_FROM.put(id, new FromEntry(key, made));
        return made;
    }

    private static CompoundTag currentVariantNbt(Player player, EntityType<?> type) {
        IMorphCapability cap = player.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
        MorphVariant variant = cap == null ? null : cap.getCurrentVariant();
        return variant != null && variant.getType() == type ? variant.getNbtData() : null;
    }

    /** Türün bir örneği, varyant NBT'si yüklenip varyant uygulanmış (menüdeki önizlemeyle aynı yol). */
    private static Entity createForm(Level level, EntityType<?> type, CompoundTag variantNbt) {
        Entity e;
        try {
            e = type.m_20615_(level);
        } catch (Throwable t) {
            e = null;
        }
        if (e == null) {
            if (FAILED_TYPES.add(type)) LOGGER.warn("[Morph] sahte varlik yapilamadi: {}", EntityType.m_20613_(type));
            return null;
        }
        if (e instanceof LivingEntity living) {
            if (variantNbt != null) {
                try {
                    living.m_20258_(MorphRenderScaleFix.seed(type, variantNbt));
                } catch (Throwable ignored) {
                }
                MorphVariantHandler.applyVariantToEntity(living, type, variantNbt);
            } else {
                MorphRenderScaleFix.applyTo(living);
            }
            BookDragonGenotype.ensure(living);
        }
        return e;
    }

    private static AbstractClientPlayer newFakePlayer(ClientLevel level, PlayerMorphData data) {
        return new AbstractClientPlayer(level, data.resolveProfile()) {
            @Override
            public boolean m_5833_() {
                return false;
            }

            @Override
            public boolean m_7500_() {
                return false;
            }

            @Override
            public ResourceLocation m_108560_() {
                Minecraft mc = Minecraft.m_91087_();
                ResourceLocation loc = mc.m_91109_() != null ? mc.m_91109_().m_240306_(this.m_36316_()) : null;
                return loc != null ? loc : DefaultPlayerSkin.m_118627_(this.m_20148_());
            }

            @Override
            public String m_108564_() {
                String model = getFakePlayerModelName(this.m_20148_());
                return model != null ? model : super.m_108564_();
            }
        };
    }

    private static void forget(Entity fake) {
        if (fake instanceof LivingEntity living) {
            MowzieLegRest.release(living);
            MowzieWalkState.forgetPoseBlend(living);
        }
    }

    private static void resolveReflection() {
        if (reflectionResolved) return;
        modelPartsField = field(Player.class, "f_36089_", "DATA_PLAYER_MODE_CUSTOMISATION");
        touchingWaterField = field(Entity.class, "f_19798_", "wasTouchingWater");
        reflectionResolved = true;
    }

    private static Field field(Class<?> owner, String... names) {
        for (String name : names) {
            try {
                Field f = owner.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    // ------------------------------------------------------------------
    // Menü önizlemesi
    // ------------------------------------------------------------------

    /**
     * Menü hücresine (sol üst x,y; kenar size) canlıyı imleci izleyerek çizer. Ölçek MorphMenuScale'den
     * (ölçülü ejderha kutuları, config çarpanları), saydamlık artışı MorphMenuAlpha'dan gelir; modlu
     * canlılar (Book/Berk ejderhaları, Cobblemon) önce önizleme pozuna alınır.
     */
    public static void renderEntityInInventory(GuiGraphics graphics, int x, int y, int size, LivingEntity entity,
                                               int mouseX, int mouseY) {
        if (graphics == null || entity == null) return;
        EntityType<?> type = entity.m_6095_();
        float[] box = MorphMenuScale.modelBox(type);
        boolean cobblemon = CobblemonSupport.isCobblemonType(type);
        float scale = MorphMenuScale.factor(type) * MorphMenuScale.previewScale(size,
                Math.max(entity.m_20205_(), entity.m_20206_()), box != null ? box[1] : 0.0F, box != null, cobblemon);
        float lift = box != null ? MorphMenuScale.anchorCorrection(box[2], box[1]) * scale : 0.0F;
        int cx = x + size / 2;
        int cy = Math.round(y + size - MorphMenuScale.ANCHOR_MARGIN + lift);
        float ax = (float) Math.atan((cx - mouseX) / 40.0F);
        float ay = (float) Math.atan((y + size / 2.0F - mouseY) / 40.0F);
        Quaternionf camera = new Quaternionf().rotateX(ay * 20.0F * ((float) Math.PI / 180.0F));
        Quaternionf rotation = new Quaternionf().rotateZ((float) Math.PI).mul(camera);

        BookDragonPose.menuPreview(entity);
        BerkMorphState.menuPreviewPose(entity);
        BerkMorphState.tickPreviewAnimations(entity);
        if (cobblemon) {
            CobblemonSupport.ensurePreviewLived(entity);
            CobblemonSupport.ensurePreviewPose(entity);
            ClientLevel level = Minecraft.m_91087_().f_91073_;
            CobblemonSupport.advancePreviewAnimation(entity, level != null ? (int) level.m_46467_() : -1);
        }

        float body = entity.f_20883_, yRot = entity.m_146908_(), xRot = entity.m_146909_();
        float head = entity.f_20885_, headO = entity.f_20886_;
        entity.f_20883_ = 180.0F + ax * 20.0F;
        entity.m_146922_(180.0F + ax * 40.0F);
        entity.m_146926_(-ay * 20.0F);
        entity.f_20885_ = entity.m_146908_();
        entity.f_20886_ = entity.m_146908_();
        float alpha = MorphMenuAlpha.factor(type);
        if (alpha > 1.0F) RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, alpha);
        try {
            InventoryScreen.m_280432_(graphics, cx, cy, Math.max(1, Math.round(scale)), rotation, camera, entity);
        } finally {
            if (alpha > 1.0F) RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            entity.f_20883_ = body;
            entity.m_146922_(yRot);
            entity.m_146926_(xRot);
            entity.f_20885_ = head;
            entity.f_20886_ = headO;
        }
    }
}
