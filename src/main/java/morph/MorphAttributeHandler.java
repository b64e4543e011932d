/*
 * Keeps a player's attribute base values, one movement-speed modifier and stored body dimensions
 * in line with the morph held in MORPH_CAP. Each END-phase player tick builds a state key from the
 * morph type and variant NBT and compares it with the last key stored for that player's side. Only
 * when the key changes does it reset and then reapply the attributes. The attack-speed base is
 * worked out again on every tick from a stored per-player override and the modifiers on that
 * attribute. Respawn, logout and applyMorphImmediately use the same maps outside the tick, and the
 * report methods format and log the attack-speed state.
 */
package morph;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.LoggerFactory;

/**
 * All members are static, so every player on both sides shares the maps below, each keyed by
 * player UUID.
 */
public class MorphAttributeHandler {

    /**
     * Fixed modifier id: applyMorphSpeedModifier and resetPlayerAttributesInner look the modifier
     * up by it, so each player carries at most one morph speed modifier and reapplying replaces it
     * instead of stacking.
     */
    private static final UUID MORPH_SPEED_UUID = UUID.fromString("7f2a5a9b-3c7b-4e7a-9d6e-9b2f1d3a4c11");

    /**
     * Server-side last applied key per player. An empty string means no morph is applied. A
     * missing entry means nothing has been applied since login or since transfer was switched off;
     * the tick uses that to decide whether a reset is needed and whether to keep the current
     * health.
     */
    private static final Map<UUID, String> lastAppliedState = new ConcurrentHashMap<>();
    // İstemci tarafı oyuncu kopyası için ayrı durum (tek oyunculu modda sunucu ile aynı JVM'de çalışır).
    private static final Map<UUID, String> lastAppliedStateClient = new ConcurrentHashMap<>();
    // Uygulanan morpun saldırı hızı (oyuncuya görünen değer); her oyuncu tick'inde korunur.
    private static final Map<UUID, Double> attackSpeedOverride = new ConcurrentHashMap<>();

    // true ise bir sonraki istemci tick'inde saldırı-hız teşhisi istemci tarafında da konsola basılır.
    private static volatile boolean pendingClientReport = false;

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase does work, so the steps below run once per tick and not twice.
        if (event.phase != TickEvent.Phase.END) return;
        Player player = event.player;

        // MCA kimliğini her tick tazele.
        McaSupport.refreshIdentity(player);

        // The flag is cleared before logging, so only one client-side tick prints the report even
        // when several players tick on that side.
        if (pendingClientReport && player.m_9236_().f_46443_) {
            pendingClientReport = false;
            logAttackSpeedReport(player, "ISTEMCI");
        }

        // Nothing is applied or reset while m_21223_() is zero or below; the identity refresh and
        // the pending report above still run.
        if (player.m_21223_() <= 0) return;

        MorphMode mode = Config.getCurrentMode();
        // Öznitelik aktarımı kapalı: daha önce uygulanan morp öznitelikleri bir kez sıfırlanır.
        if (!mode.isTransferAttributes()) {
            // A present entry means morph attributes were applied earlier. Resetting and then
            // removing the entry makes this a one-time reset, so later ticks with transfer off do
            // nothing.
            UUID uuid = player.m_20148_();
            String previous = appliedStates(player).get(uuid);
            if (previous != null) {
                resetPlayerAttributes(player);
                appliedStates(player).remove(uuid);
                try { player.m_6210_(); } catch (Throwable ignored) {}
            }
            return;
        }

        player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
            EntityType<?> morphType = cap.getCurrentMorph();
            UUID uuid = player.m_20148_();
            String stateKey = stateKey(player, morphType);
            String previous = appliedStates(player).get(uuid);

            // Runs before the key comparison, so a change of held item updates the attack-speed
            // base even when the morph state is unchanged.
            maintainAttackSpeed(player, morphType);

            // A null previous never matches, because stateKey returns a string in every case.
            if (Objects.equals(stateKey, previous)) return;

            // With no morph, a reset happens only if something was applied before; a first tick
            // without a morph just records "" so later ticks skip.
            if (morphType == null) {
                if (previous != null) resetPlayerAttributes(player);
                appliedStates(player).put(uuid, stateKey);
            } else {
                // Girişten sonraki ilk uygulama: kayıtlı can korunur, yeniden giriş iyileştirmez.
                float health = player.m_21223_();
                // health is read before applying because the apply may rewrite it to the morph
                // value when FirstAid is absent. On the first apply after login (previous null) it
                // is put back, limited by m_21233_(): a saved 14 with a new limit of 10 gives 10.
                // On later changes the applied value stays.
                applyMorphAttributes(player, morphType);
                if (previous == null) player.m_21153_(Math.min(health, player.m_21233_()));
                appliedStates(player).put(uuid, stateKey);
            }
            // Boyutlar değişmiş olabilir — hitbox'u hemen yenile.
            try { player.m_6210_(); } catch (Throwable ignored) {}
        });
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Clearing all three maps means a returning player starts with previous null, so the first
        // apply after login keeps their saved health.
        UUID uuid = event.getEntity().m_20148_();
        lastAppliedState.remove(uuid);
        lastAppliedStateClient.remove(uuid);
        attackSpeedOverride.remove(uuid);
    }

    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        Player player = event.getEntity();
        player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
            EntityType<?> morphType = cap.getCurrentMorph();

            // Respawn reapplies without comparing keys. It records the key in lastAppliedState
            // whichever side runs it, so the next server tick sees an equal key and skips.
            if (morphType == null) {
                resetPlayerAttributes(player);
                lastAppliedState.put(player.m_20148_(), "");
                try { player.m_6210_(); } catch (Throwable ignored) {}
            } else {
                applyMorphAttributes(player, morphType);
                lastAppliedState.put(player.m_20148_(), stateKey(player, morphType));
                try { player.m_6210_(); } catch (Throwable ignored) {}
            }
        });

        // Sunucuda: morp durumunu ve favorileri istemciye yeniden gönder.
        if (!player.m_9236_().f_46443_ && player instanceof ServerPlayer sp) {
            // After the attributes are applied, three packets go to this player: current morph
            // state, favorites, and unlocked morphs, player morphs and variants.
            sp.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
                NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp), SyncMorphPacket.currentStatePacket(sp, cap));
                NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp), SyncFavoritesPacket.fromCapability(cap));
                NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp),
                        new SyncUnlockedMorphsPacket(cap.getUnlockedMorphs(), cap.getUnlockedPlayerMorphs(), cap.getUnlockedVariants()));
            });
        }
    }

    // Oyuncunun tarafına (istemci/sunucu) ait uygulanan durum haritası.
    private static Map<UUID, String> appliedStates(Player player) {
        // Separate maps matter in single-player, where both sides tick the same UUID in one JVM; a
        // shared map would let one side's key make the other side skip its own apply.
        return player.m_9236_().f_46443_ ? lastAppliedStateClient : lastAppliedState;
    }

    private static String stateKey(Player player, EntityType<?> morphType) {
        // Key format is the registry key, "#", then the variant NBT text only if the current
        // variant belongs to this type. Two variants of one type therefore differ, while a variant
        // left over from another type is ignored.
        if (morphType == null) return "";
        final String[] variantPart = {""};
        player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
            MorphVariant v = cap.getCurrentVariant();
            if (v != null && v.getType() == morphType && v.getNbtData() != null) {
                variantPart[0] = v.getNbtData().toString();
            }
        });
        return EntityType.m_20613_(morphType) + "#" + variantPart[0];
    }

    private static void applyMorphAttributes(Player player, EntityType<?> morphType) {
        // Both apply and reset run inside FirstAidSupport.preserve, and the reset done first
        // inside the inner method runs within this same call.
        FirstAidSupport.preserve(player, () -> applyMorphAttributesInner(player, morphType));
    }

    private static void applyMorphAttributesInner(Player player, EntityType<?> morphType) {
        // Starting from the reset defaults means attributes this morph does not set keep no values
        // from the previous morph. It also drops the stored attack-speed override until
        // applyAttackSpeed stores a new one.
        resetPlayerAttributes(player);

        // Yalnızca mevcut morp türüne ait aktif varyant.
        final MorphVariant[] variantHolder = {null};
        player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
            MorphVariant v = cap.getCurrentVariant();
            if (v != null && v.getType() == morphType) variantHolder[0] = v;
        });
        MorphVariant activeVariant = variantHolder[0];
        // Baby data is used only when the matching variant's NBT has IsBaby set; a variant of
        // another type counts as no variant.
        boolean isBaby = activeVariant != null
                && activeVariant.getNbtData() != null
                && activeVariant.getNbtData().m_128471_("IsBaby");

        // Bebek varyantlar için ayrı önbellek verisi.
        MorphDataCache.MorphData data =
                isBaby
                        ? MorphDataCache.getBabyData(morphType, player.m_9236_())
                        : MorphDataCache.getData(morphType, player.m_9236_());

        // Önbellekte yoksa doğrudan hesapla.
        if (data == null) {
            data = MorphDataCache.getDataUncached(morphType, player.m_9236_(), isBaby);
        }
        // If neither the cache nor direct computation gives data, the player stays at the reset
        // defaults and no dimensions are stored.
        if (data == null) return;

        // Varyanta göre boyut ölçeği.
        float variantScale = MorphVariant.variantSizeScale(activeVariant);

        // Dragon data, when present, replaces health, damage, speed and all three dimensions. Its
        // values are used as they are, without the 1.0 health floor and without variantScale;
        // without it, a cache maxHealth of 0 becomes 1.0.
        MorphVariant.DragonData dd =
                MorphVariant.dragonDataAtAge(
                        morphType,
                        activeVariant != null ? activeVariant.getNbtData() : null,
                        player.m_9236_());
        float morphMaxHealth =
                dd != null ? dd.maxHealth : Math.max(1.0f, data.maxHealth);
        double morphAttackDamage = dd != null ? dd.attackDamage : data.attackDamage;
        double morphArmor = data.armor;
        double morphArmorToughness = data.armorToughness;

        // Cobblemon: pozitif tür istatistikleri varsayılanların yerine geçer.
        if (CobblemonSupport.isCobblemonType(morphType) && activeVariant != null) {
            // Only positive species values replace the defaults; a 0 or negative return keeps the
            // cache or dragon value, one stat at a time.
            String species = CobblemonSupport.speciesIdFromEntityNbt(activeVariant.getNbtData());
            float hp = CobblemonSupport.maxHealthForSpecies(species);
            if (hp > 0) morphMaxHealth = hp;

            float atk = CobblemonSupport.attackDamageForSpecies(species);
            if (atk > 0) morphAttackDamage = atk;

            float armor = CobblemonSupport.armorForSpecies(species);
            if (armor > 0) morphArmor = armor;

            float tough = CobblemonSupport.armorToughnessForSpecies(species);
            if (tough > 0) morphArmorToughness = tough;
        }

        // FirstAid yoksa can havuzunu doğrudan ayarla.
        if (!FirstAidSupport.isPresent()) {
            // With FirstAid present, the f_22276_ base and the value set by m_21153_ are left
            // alone; otherwise both become morphMaxHealth, which is why onPlayerTick restores the
            // saved value on a first apply.
            setBase(player, Attributes.f_22276_, morphMaxHealth);
            player.m_21153_(morphMaxHealth);
        }
        // The attack speed set below is clamped inside applyAttackSpeed and kept per player, so
        // maintainAttackSpeed can rebuild the base each tick.
        setBase(player, Attributes.f_22281_, morphAttackDamage);
        // Morp saldırı hızı, yapılandırmadaki geçersiz kılmalarla çözülür.
        applyAttackSpeed(player, MorphAttackSpeed.resolve(morphIdOf(morphType), data.attackSpeed, attackSpeedOverrides()));
        setBase(player, Attributes.f_22284_, morphArmor);
        setBase(player, Attributes.f_22285_, morphArmorToughness);
        setBase(player, Attributes.f_22278_, data.knockbackResistance);
        setBase(player, Attributes.f_22277_, data.followRange);
        // Extras are capped and negatives are skipped: an entityReach of 20 is written as 12,
        // while -1 leaves the reset default of 3.0.
        applyExtraAttribute(player, Attributes.f_22282_, data.attackKnockback, 5.0);
        applyExtraAttribute(player, attrById("forge:entity_reach"), data.entityReach, 12.0);
        applyExtraAttribute(player, attrById("forge:block_reach"), data.blockReach, 12.0);
        applyExtraAttribute(player, Attributes.f_22280_, data.flyingSpeed, 4.0);
        applyExtraAttribute(player, attrById("forge:swim_speed"), data.swimSpeed, 8.0);
        // Batman morpları için dengeli hız değeri varsa onu kullan.
        String batmanPath = batmanPathOf(morphType);
        // A positive balanced speed from BatmanMorphPolicy replaces the dragon or cache speed; 0
        // or less keeps it.
        double morphSpeed = dd != null ? dd.movementSpeed : data.movementSpeed;
        if (batmanPath != null) {
            double balanced = BatmanMorphPolicy.balancedSpeed(batmanPath);
            if (balanced > 0) morphSpeed = balanced;
        }
        applyMorphSpeedModifier(player, morphType, morphSpeed);

        // Varyant ölçeğiyle gerçek boyutlar.
        float realWidth = dd != null ? dd.width : data.width * variantScale;
        // Dimension precedence, each step overwriting the last: dragon values (unscaled) or cache
        // values times variantScale, then CobblemonSupport variant dimensions, then
        // BatmanMorphPolicy dimensions. Example: cache height 2.0, eyeHeight 0 and scale 0.5 give
        // height 1.0 and eye 2.0 * 0.85 * 0.5 = 0.85.
        float realHeight = dd != null ? dd.height : data.height * variantScale;
        float realEyeHeight =
                dd != null
                        ? dd.eyeHeight
                        : (data.eyeHeight > 0 ? data.eyeHeight : data.height * 0.85f) * variantScale;

        // Cobblemon varyantının kendi boyutları.
        if (activeVariant != null && CobblemonSupport.isCobblemonType(morphType)) {
            EntityDimensions cobbleDims = CobblemonSupport.variantDimensions(activeVariant.getNbtData());
            if (cobbleDims != null) {
                realWidth = cobbleDims.f_20377_;
                realHeight = cobbleDims.f_20378_;
                // This path sets eye height to 0.80 of its own height instead of 0.85; a height of
                // 1.5 gives 1.2.
                realEyeHeight = realHeight * 0.80f;
            }
        }
        // Batman boyutları en son uygulanır, böylece varyant ölçeği / Cobblemon bunları ezmez.
        if (batmanPath != null) {
            // The clamp that follows keeps eye height between 0.1 and height - 0.01; height 0.5
            // with eye 0.6 gives 0.49. For heights under 0.11 the 0.1 lower bound wins and the eye
            // sits above the top.
            float[] batmanDims = BatmanMorphPolicy.dimensions(batmanPath);
            if (batmanDims != null) {
                realWidth = batmanDims[0];
                realHeight = batmanDims[1];
                realEyeHeight = batmanDims[2];
            }
        }

        // Göz yüksekliğini 0.1 ile boyun hemen altı arasında tut.
        realEyeHeight = Math.max(0.1f, Math.min(realEyeHeight, realHeight - 0.01f));

        // Ayar açıksa büyük morplar boyutlarına göre daha uzun menzil alır.
        boolean reachBySize = true;
        // If the config value cannot be read, size-based reach stays on; these writes replace the
        // plain reach values set earlier in this method.
        try { reachBySize = Config.BIG_MORPH_REACH.get(); } catch (Throwable ignored) {}
        if (reachBySize) {
            // Size comes from the final dimensions, after the Cobblemon and BatmanMorphPolicy
            // overrides, and the same 12.0 caps apply.
            double size = MorphReach.morphSize(realWidth, realHeight);
            double ownEntity = data.entityReach;
            double ownBlock = data.blockReach;
            applyExtraAttribute(player, attrById("forge:entity_reach"),
                    MorphReach.entityReach(ownEntity, size, true), 12.0);
            applyExtraAttribute(player, attrById("forge:block_reach"),
                    MorphReach.blockReach(ownBlock, size, true), 12.0);
        }

        // Boyutlar kalıcı veriye yazılır.
        player.getPersistentData().m_128350_("morph_width", realWidth);
        // resetPlayerAttributesInner removes these keys, so their presence marks an applied morph;
        // the stored values are the final, clamped ones.
        player.getPersistentData().m_128350_("morph_height", realHeight);
        player.getPersistentData().m_128350_("morph_eye_height", realEyeHeight);
        MorphEyeHeight.remember(player, realEyeHeight);

        // Ejderha verisi varsa göz noktası ileri kaydırılır (EYE_ON_HEAD).
        double eyeForward = 0.0;
        // The forward eye offset is computed only with dragon data. If EYE_ON_HEAD cannot be read
        // the offset is still applied, and without dragon data 0.0 is stored.
        if (dd != null) {
            try {
                if (Config.EYE_ON_HEAD.get()) eyeForward = MorphEyeAnchor.forward(dd.renderSize);
            } catch (Throwable ignored) {
                eyeForward = MorphEyeAnchor.forward(dd.renderSize);
            }
        }
        player.getPersistentData().m_128350_("morph_eye_forward", (float) eyeForward);
        MorphEyePoint.remember(player, eyeForward);
        // morph_dims_type and morph_dims_variant record which type and variant the stored
        // dimensions belong to; the variant key is removed when no variant matches, so an old one
        // is not kept.
        ResourceLocation rl = EntityType.m_20613_(morphType);
        if (rl != null) player.getPersistentData().m_128359_("morph_dims_type", rl.toString());
        if (activeVariant != null)
            player.getPersistentData().m_128359_("morph_dims_variant", activeVariant.getVariantKey());
        else player.getPersistentData().m_128473_("morph_dims_variant");
    }

    /**
     * Morp özniteliklerini bir sonraki tick'i beklemeden hemen uygular.
     */
    public static void applyMorphImmediately(Player player) {
        // Makes the same decision as onPlayerTick without waiting for a tick. It reads and writes
        // only lastAppliedState whatever the side, skips maintainAttackSpeed, and does not keep
        // the prior health on a first apply.
        if (player == null || player.m_21223_() <= 0) return;
        McaSupport.refreshIdentity(player);
        UUID uuid = player.m_20148_();

        MorphMode mode = Config.getCurrentMode();
        if (!mode.isTransferAttributes()) {
            // When transfer is off, this branch returns before the hitbox refresh at the end of
            // the method.
            String previous = lastAppliedState.get(uuid);
            if (previous != null) {
                resetPlayerAttributes(player);
                lastAppliedState.remove(uuid);
            }
            return;
        }

        player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
            EntityType<?> morphType = cap.getCurrentMorph();
            String stateKey = stateKey(player, morphType);
            String previous = lastAppliedState.get(uuid);
            if (Objects.equals(stateKey, previous)) return;
            if (morphType == null) {
                if (previous != null) resetPlayerAttributes(player);
                lastAppliedState.put(uuid, stateKey);
            } else {
                applyMorphAttributes(player, morphType);
                // Storing the key here makes the next server tick see an equal key and not reapply
                // the same morph.
                lastAppliedState.put(uuid, stateKey);
            }
        });
        // Boyutları hemen yenile.
        try { player.m_6210_(); } catch (Throwable ignored) {}
    }

    // Morp hızını oyuncu tabanına (0.1) göre sınırlı bir MULTIPLY_TOTAL değiştiricisi olarak uygular.
    private static void applyMorphSpeedModifier(Player player, EntityType<?> morphType, double morphSpeed) {
        AttributeInstance speed = player.m_21051_(Attributes.f_22279_);
        if (speed == null) return;
        // The old morph modifier is removed first, so a change of morph replaces it instead of
        // adding to it.
        AttributeModifier existing = speed.m_22111_(MORPH_SPEED_UUID);
        if (existing != null) speed.m_22130_(existing);
        final double playerBase = 0.1d;
        double amount = 0.0;
        // amount = morphSpeed / 0.1 - 1, applied as MULTIPLY_TOTAL. Examples: 0.25 gives 1.5; 0.5
        // gives 4.0, capped at 1.5, or 3.0 for BatmanMorphPolicy types; 0.02 gives -0.8, raised to
        // -0.7. Speeds within 0.001 of 0.1, or not positive, add no modifier.
        if (morphSpeed > 0.0 && Math.abs(morphSpeed - playerBase) > 0.001) {
            amount = (morphSpeed / playerBase) - 1.0;
            double maxAmount = batmanPathOf(morphType) != null ? 3.0 : 1.5;
            amount = Math.max(-0.7, Math.min(maxAmount, amount));
        }
        if (amount != 0.0) {
            speed.m_22118_(new AttributeModifier(MORPH_SPEED_UUID, "morph_speed", amount, AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
    }

    // Morpun kayıt yolu; morp bir Batman morpu değilse null.
    private static String batmanPathOf(EntityType<?> morphType) {
        if (morphType == null) return null;
        try {
            ResourceLocation key = EntityType.m_20613_(morphType);
            // Returns the path part only when BatmanMorphPolicy accepts the namespace; any
            // exception gives null, which callers treat as not such a type.
            if (key == null || !BatmanMorphPolicy.isBatman(key.m_135827_())) return null;
            return key.m_135815_();
        } catch (Throwable t) {
            return null;
        }
    }

    // Varlık türünün kayıt kimliği, yoksa boş dize.
    private static String morphIdOf(EntityType<?> morphType) {
        try {
            ResourceLocation key = EntityType.m_20613_(morphType);
            // MorphAttackSpeed.resolve receives the empty string when no key is found, and
            // attackSpeedReport shows it as "yok".
            return key != null ? key.toString() : "";
        } catch (Throwable t) {
            return "";
        }
    }

    // Yapılandırmadaki saldırı hızı geçersiz kılmaları; okunamazsa varsayılanlar.
    private static List<String> attackSpeedOverrides() {
        try {
            // Configured entries go through mergedOverrides; if reading the config throws, only
            // the default list is used.
            return MorphAttackSpeed.mergedOverrides(Config.ATTACK_SPEED_OVERRIDES.get());
        } catch (Throwable t) {
            return MorphAttackSpeed.defaultOverrides();
        }
    }

    // Morp saldırı hızını kaydeder ve tabanı eldeki eşyaya göre ayarlar.
    private static void applyAttackSpeed(Player player, double morphOverride) {
        AttributeInstance instance = player.m_21051_(Attributes.f_22283_);
        if (instance == null) return;
        // The clamped value is stored per UUID before the base is written; maintainAttackSpeed
        // reuses it each tick, and a reset or a null morph removes it.
        double override = MorphAttackSpeed.clamp(morphOverride);
        attackSpeedOverride.put(player.m_20148_(), override);
        instance.m_22100_(desiredAttackSpeedBase(instance, override));
    }

    // Eşya etkisi hesaba katılarak istenen taban değer.
    private static double desiredAttackSpeedBase(AttributeInstance instance, double morphOverride) {
        // The override and the item delta are first combined into a target total, which is then
        // converted back into the base that gives that total with the same delta.
        double itemDelta = itemSpeedDelta(instance);
        return MorphAttackSpeed.baseForTotal(
                MorphAttackSpeed.totalWithHeldItem(morphOverride, itemDelta), itemDelta);
    }

    // Her tick saldırı hızı tabanını eşya değişikliklerine göre korur.
    private static void maintainAttackSpeed(Player player, EntityType<?> morphType) {
        UUID uuid = player.m_20148_();
        Double override = attackSpeedOverride.get(uuid);
        // With no stored override nothing happens, so players without an applied morph keep
        // whatever base they have.
        if (override == null) return;
        if (morphType == null) {
            attackSpeedOverride.remove(uuid);
            return;
        }
        AttributeInstance instance = player.m_21051_(Attributes.f_22283_);
        if (instance == null) return;
        // Yalnızca değer farklıysa yaz.
        double base = desiredAttackSpeedBase(instance, override);
        // The 0.0001 tolerance keeps an unchanged base from being rewritten every tick.
        if (Math.abs(base - instance.m_22115_()) > 0.0001) instance.m_22100_(base);
    }

    // Saldırı hızı değiştiricilerinin 4.0 tabanına göre toplam etkisi.
    static double itemSpeedDelta(AttributeInstance instance) {
        if (instance == null) return 0.0;
        // A fixed 4.0 is used instead of the instance's current base, so the delta depends only on
        // the modifiers and not on the base this class writes. Example: one ADDITION of -2.4 and
        // no multipliers gives (4.0 - 2.4) * 1 * 1 = 1.6.
        double base = 4.0; // saldırı hızının varsayılan tabanı
        double addition = 0.0;
        double multiplyBase = 0.0;
        double multiplyTotal = 1.0;
        try {
            for (AttributeModifier modifier : instance.m_22122_()) {
                if (modifier == null) continue;
                switch (modifier.m_22217_()) {
                    // ADDITION amounts are summed, MULTIPLY_BASE amounts are summed into one
                    // factor, and each MULTIPLY_TOTAL is multiplied in on its own.
                    case ADDITION -> addition += modifier.m_22218_();
                    case MULTIPLY_BASE -> multiplyBase += modifier.m_22218_();
                    case MULTIPLY_TOTAL -> multiplyTotal *= 1.0 + modifier.m_22218_();
                }
            }
        } catch (Throwable t) {
            // Any failure while reading modifiers counts as no item effect.
            return 0.0;
        }
        double value = (base + addition) * (1.0 + multiplyBase) * multiplyTotal;
        return MorphAttackSpeed.itemSpeedDelta(value);
    }

    // Saldırı hızı teşhis satırları (renk kodlu).
    public static List<String> attackSpeedReport(Player player, String side) {
        List<String> out = new ArrayList<>();
        final String[] morphId = {""};
        if (player != null) {
            player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
                EntityType<?> type = cap.getCurrentMorph();
                if (type != null) morphId[0] = morphIdOf(type);
            });
        }
        // With a null player only this line is produced, because the instance lookup below yields
        // null and returns early.
        out.add("§b[atk-hiz/" + side + "] §fmorph: §e" + (morphId[0].isEmpty() ? "yok" : morphId[0]));
        AttributeInstance instance = player == null ? null : player.m_21051_(Attributes.f_22283_);
        if (instance == null) {
            out.add("§catak speed attribute bulunamadi (generic.attack_speed yok)");
            return out;
        }
        Double override = player == null ? null : attackSpeedOverride.get(player.m_20148_());
        ItemStack held = player.m_21205_();
        String heldName = held.m_41619_() ? "bos el" : held.m_41720_().toString();
        double delta = itemSpeedDelta(instance);
        double base = instance.m_22115_();
        double total = instance.m_22135_();
        // The delay is 20 divided by the total, in ticks: a total of 4.0 gives 5 ticks, or 0.25 s.
        // A total of 0 or less is shown as infinite.
        double delay = total > 0.0 ? 20.0 / total : Double.POSITIVE_INFINITY;
        out.add(String.format(Locale.ROOT, "§fmorph hedefi (ciplak el): §e%s §7| elde: §e%s",
                override == null ? "yok (morph yok)" : fmt(override), heldName));
        out.add(String.format(Locale.ROOT, "§fe\u015fyanin etkisi: §e%s §7| yazilan taban: §e%s", fmt(delta), fmt(base)));
        out.add(String.format(Locale.ROOT, "§fTOPLAM: §e%s §7= tam dolum §e%s tick §7(%s sn)",
                fmt(total), delay == Double.POSITIVE_INFINITY ? "sonsuz" : fmt(delay),
                delay == Double.POSITIVE_INFINITY ? "sonsuz" : fmt(delay / 20.0)));
        // Totals at or below 0.05 are flagged as broken.
        out.add(total > 0.05 ? "§açarpan doluyor (toplam > 0)"
                : "§cBOZUK: toplam ~0 \u2192 vuru\u015f \u00e7arpan\u0131 hi\u00e7 dolmaz");
        return out;
    }

    // § renk kodlarını çıkar.
    private static String plain(String colored) {
        // Removes each § together with the one character after it, so "§eabc" becomes "abc".
        return colored.replaceAll("§.", "");
    }

    // Bir sonraki istemci tick'inde teşhis istemci tarafında da loglanır.
    public static void requestClientReport() {
        // Only sets the flag; the first client-side tick in onPlayerTick prints the report and
        // clears it.
        pendingClientReport = true;
    }

    // Teşhis satırlarını renksiz olarak logla.
    public static void logAttackSpeedReport(Player player, String side) {
        for (String line : attackSpeedReport(player, side)) logInfo(plain(line));
    }

    private static String fmt(double d) {
        return String.format(Locale.ROOT, "%.3f", d);
    }

    private static void logInfo(String msg) {
        try {
            // Logger failures are swallowed, so this method cannot throw into a tick.
            LoggerFactory.getLogger("Morphosof").info("[MorphSpeed] {}", msg);
        } catch (Throwable ignored) {
            // Loglama hatası yok sayılır.
        }
    }

    private static void setBase(Player player, Attribute attribute, double value) {
        // A null attribute, such as an id attrById could not find, or a player with no instance
        // for it is skipped without error.
        if (attribute == null) return;
        AttributeInstance instance = player.m_21051_(attribute);
        if (instance != null) instance.m_22100_(value);
    }

    // Özniteliği kayıt kimliğiyle arar; bulunamazsa null.
    private static Attribute attrById(String id) {
        try {
            // Returns null when the id does not parse or the registry lookup throws.
            ResourceLocation rl = ResourceLocation.m_135820_(id);
            return rl == null ? null : ForgeRegistries.ATTRIBUTES.getValue(rl);
        } catch (Throwable t) {
            return null;
        }
    }

    // Negatif değerler atlanır, değer üst sınırla kısılır.
    private static void applyExtraAttribute(Player player, Attribute attribute, double value, double cap) {
        // A negative value writes nothing, so the default from the preceding reset stays.
        if (attribute == null || value < 0) return;
        setBase(player, attribute, Math.min(value, cap));
    }

    static void resetPlayerAttributes(Player player) {
        FirstAidSupport.preserve(player, () -> resetPlayerAttributesInner(player));
    }

    private static void resetPlayerAttributesInner(Player player) {
        if (!FirstAidSupport.isPresent()) {
            // These defaults are the baseline applyMorphAttributesInner starts from; as in the
            // apply path, f_22276_ and the m_21153_ value are left untouched when FirstAid is
            // present.
            setBase(player, Attributes.f_22276_, 20.0);
            player.m_21153_(20.0f);
        }
        setBase(player, Attributes.f_22279_, 0.1);
        setBase(player, Attributes.f_22281_, 1.0);
        setBase(player, Attributes.f_22283_, 4.0);
        // Removing the override stops maintainAttackSpeed from moving the base away from 4.0 on
        // the next tick.
        attackSpeedOverride.remove(player.m_20148_());
        setBase(player, Attributes.f_22284_, 0.0);
        setBase(player, Attributes.f_22285_, 0.0);
        setBase(player, Attributes.f_22278_, 0.0);
        setBase(player, Attributes.f_22277_, 32.0);
        setBase(player, Attributes.f_22282_, 0.0);
        setBase(player, attrById("forge:entity_reach"), 3.0);
        setBase(player, attrById("forge:block_reach"), 4.5);
        setBase(player, Attributes.f_22280_, 0.4000000059604645);
        setBase(player, attrById("forge:swim_speed"), 1.0);

        // The morph speed modifier is removed as well, because resetting the f_22279_ base to 0.1
        // would leave the multiplier in place.
        AttributeInstance speed = player.m_21051_(Attributes.f_22279_);
        if (speed != null) {
            AttributeModifier existing = speed.m_22111_(MORPH_SPEED_UUID);
            if (existing != null) speed.m_22130_(existing);
        }

        // Removing the dimension keys and MorphEyeHeight's entry clears the stored morph size for
        // this player.
        player.getPersistentData().m_128473_("morph_width");
        player.getPersistentData().m_128473_("morph_height");
        player.getPersistentData().m_128473_("morph_eye_height");
        player.getPersistentData().m_128473_("morph_eye_forward");
        player.getPersistentData().m_128473_("morph_dims_type");
        player.getPersistentData().m_128473_("morph_dims_variant");
        MorphEyeHeight.forget(player);

        // Morp pasif yeteneklerini temizle.
        MorphAbilityHandler.clearPassives(player);
    }
}
