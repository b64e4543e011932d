package morph;

import morph.handler.MorphCreeperHandler;
import morph.handler.MorphGuardianHandler;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.registries.ForgeRegistries;

public class MorphCommonEventHandler {

    private static final org.slf4j.Logger LOGGER = com.mojang.logging.LogUtils.getLogger();

    private static final java.util.Map<java.util.UUID, Integer> endermanAngerLevel = new java.util.concurrent.ConcurrentHashMap<>();
    private static final java.util.Map<java.util.UUID, Integer> sugarBoostCooldown = new java.util.concurrent.ConcurrentHashMap<>();
    private static final java.util.Map<java.util.UUID, Boolean> abilityKeyLatch = new java.util.concurrent.ConcurrentHashMap<>();
    private static final java.util.Map<java.util.UUID, Integer> dragonStreamTicks = new java.util.concurrent.ConcurrentHashMap<>();
    private static final java.util.Map<java.util.UUID, Boolean> dragonStreamWarned = new java.util.concurrent.ConcurrentHashMap<>();
    private static final java.util.Map<java.util.UUID, Boolean> dragonStreamAuto = new java.util.concurrent.ConcurrentHashMap<>();
    private static final java.util.Map<java.util.UUID, Integer> AQUATIC_LAND_TICKS = new java.util.concurrent.ConcurrentHashMap<>();
    private static final java.util.Map<java.util.UUID, Long> MORPH_SHOT_FIRED_AT = new java.util.concurrent.ConcurrentHashMap<>();
    private static final java.util.Map<EntityType<?>, Boolean> WATER_MOB_CACHE = new java.util.concurrent.ConcurrentHashMap<>();
    private static final java.util.Map<java.util.UUID, Boolean> TROLL_STONE_STATE = new java.util.concurrent.ConcurrentHashMap<>();
    private static java.lang.reflect.Field AM_EAGLE_IDLE_FIELD = null;

    private static void tickShotCleanup(ServerPlayer sp) {
        if (MORPH_SHOT_FIRED_AT.isEmpty()) {
            return;
        }
        net.minecraft.server.MinecraftServer server = sp.m_20194_();
        if (server == null) {
            return;
        }
        MORPH_SHOT_FIRED_AT.entrySet().removeIf(en -> {
            java.util.UUID id = en.getKey();
            long firedAt = en.getValue();
            for (net.minecraft.server.level.ServerLevel sl : server.m_129785_()) {
                Entity e = sl.m_8791_(id);
                if (e == null) {
                    continue;
                }
                if (sl.m_46467_() - firedAt > 120) {
                    e.m_146870_();
                    return true;
                }
                return false;
            }
            return false;
        });
    }

    static int getAquaticLandTicks(java.util.UUID uuid) { return AQUATIC_LAND_TICKS.getOrDefault(uuid, -1); }

    public static boolean isWaterMob(EntityType<?> type) {
        if (type == EntityType.f_20490_
                || type == EntityType.f_147039_
                || type == EntityType.f_20562_
                || type == EntityType.f_20455_
                || type == EntityType.f_20563_
                || type == EntityType.f_20480_
                || type == EntityType.f_147034_
                || type == EntityType.f_20556_
                || type == EntityType.f_20519_
                || type == EntityType.f_20489_
                || type == EntityType.f_20516_
                || type == EntityType.f_20559_) {
            return true;
        }
        Boolean cached = WATER_MOB_CACHE.get(type);
        if (cached != null) return cached;
        Boolean res = computeWaterMob(type);
        if (res != null) WATER_MOB_CACHE.put(type, res);
        return res != null && res;
    }

    private static Boolean computeWaterMob(EntityType<?> t) {
        try {
            String regName = ForgeRegistries.ENTITY_TYPES.getKey(t).toString();
            if (WATER_MOB_IDS.contains(regName)) return true;
        } catch (Throwable ignored) {}
        Class<?> entClass = EntityClassResolver.classOfAny(t);
        if (entClass == null) return null;
        return net.minecraft.world.entity.animal.WaterAnimal.class.isAssignableFrom(entClass);
    }

    public static boolean isSunBurningMob(EntityType<?> type) {
        return type == EntityType.f_20501_
                || type == EntityType.f_20530_
                || type == EntityType.f_20458_
                || type == EntityType.f_20562_
                || type == EntityType.f_20524_
                || type == EntityType.f_20481_
                || type == EntityType.f_20497_
                || type == EntityType.f_20509_;
    }

    public static boolean isWaterDamagingMob(EntityType<?> type) {
        if (type == EntityType.f_20566_
                || type == EntityType.f_20551_) {
            return true;
        }
        String regName = ForgeRegistries.ENTITY_TYPES.getKey(type).toString();
        return regName.equals("alexsmobs:guster");
    }

    private static boolean isFireImmune(EntityType<?> type, MorphVariant variant) {
        if (isFireImmune(type)) return true;
        if (variant != null && CobblemonSupport.isCobblemonType(type)) {
            String spc = CobblemonSupport.speciesIdFromEntityNbt(variant.getNbtData());
            return CobblemonSupport.abilitiesForSpecies(spc).contains(MorphAbility.FIRE_IMMUNE);
        }
        return false;
    }

    private static boolean isFireImmune(EntityType<?> type) {
        String regName = ForgeRegistries.ENTITY_TYPES.getKey(type).toString();
        return type == EntityType.f_20551_
                || type == EntityType.f_20453_
                || type == EntityType.f_20468_
                || type == EntityType.f_20482_
                || type == EntityType.f_20496_
                || type == EntityType.f_20497_
                || type == EntityType.f_20500_
                || type == EntityType.f_20531_
                || regName.equals("alexsmobs:riverwolf")
                || regName.equals("alexsmobs:toucan")
                || regName.equals("alexsmobs:guster")
                || regName.equals("alexsmobs:laviathan")
                || regName.equals("alexsmobs:cosmaw")
                || regName.equals("alexsmobs:void_worm")
                || regName.equals("alexsmobs:endergrade")
                || regName.equals("alexsmobs:warped_mosco")
                || regName.equals("alexsmobs:straddler");
    }

    private static boolean hasFallResistance(EntityType<?> type) {
        return type == EntityType.f_20553_
                || type == EntityType.f_20505_
                || type == EntityType.f_20452_
                || type == EntityType.f_20517_
                || type == EntityType.f_20555_
                || type == EntityType.f_20508_
                || type == EntityType.f_20549_
                || type == EntityType.f_20460_
                || type == EntityType.f_20490_;
    }

    private static boolean hasMagmaWalk(EntityType<?> type) {
        return type == EntityType.f_20482_
                || type == EntityType.f_20468_;
    }

    private static boolean isTrollMorph(EntityType<?> type) {
        return ForgeRegistries.ENTITY_TYPES.getKey(type).toString().equals("iceandfire:troll");
    }

    private static void trollSunStone(net.minecraft.world.entity.player.Player player) {
        long t = player.m_9236_().m_46468_() % 24000L;
        boolean day = t < 13000L;
        boolean stone = day
                && player.m_9236_().m_45527_(player.m_20183_())
                && !player.m_9236_().m_46471_()
                && !player.m_9236_().m_46470_();
        if (stone) {
            player.m_20334_(0, Math.min(0, player.m_20184_().f_82480_), 0);
            player.m_183634_();
            Boolean prev = TROLL_STONE_STATE.put(player.m_20148_(), true);
            if (prev == null || !prev) {
                player.m_5661_(Component.m_237115_("morph.ability.troll.stone"), true);
            }
        } else {
            Boolean prev = TROLL_STONE_STATE.put(player.m_20148_(), false);
            if (prev != null && prev) {
                player.m_5661_(Component.m_237115_("morph.ability.troll.unstone"), true);
            }
        }
    }

    private static void handleAlexsMobsProtections(net.minecraft.world.entity.player.Player player, EntityType<?> morphType, LivingHurtEvent event) {
        try {
            String regName = ForgeRegistries.ENTITY_TYPES.getKey(morphType).toString();
            if (regName.equals("alexsmobs:riverwolf")
                    || regName.equals("alexsmobs:toucan")
                    || regName.equals("alexsmobs:guster")
                    || regName.equals("alexsmobs:laviathan")
                    || regName.equals("alexsmobs:cosmaw")
                    || regName.equals("alexsmobs:void_worm")
                    || regName.equals("alexsmobs:endergrade")
                    || regName.equals("alexsmobs:warped_mosco")
                    || regName.equals("alexsmobs:straddler")) {
                if (event.getSource().m_276093_(DamageTypes.f_268468_)
                        || event.getSource().m_276093_(DamageTypes.f_268631_)
                        || event.getSource().m_276093_(DamageTypes.f_268546_)) {
                    event.setCanceled(true);
                    MorphFireVisual.clear(player);
                }
            }
        } catch (Exception ignored) {}
    }

    public static void clearPlayer(java.util.UUID uuid) {
        try { MorphCreeperHandler.clearPlayer(uuid); } catch (Throwable _t) { try { LOGGER.warn("[Morph] CreeperHandler temizligi basarisiz: {}", _t.toString()); } catch (Throwable __t) {} }
        try { MorphGuardianHandler.clearPlayer(uuid); } catch (Throwable _t) { try { LOGGER.warn("[Morph] GuardianHandler temizligi basarisiz: {}", _t.toString()); } catch (Throwable __t) {} }
        endermanAngerLevel.remove(uuid);
        clearEndermanWaterState(uuid);
        SculptorGeomancy.clear(uuid);
        sugarBoostCooldown.remove(uuid);
        abilityKeyLatch.remove(uuid);
        TROLL_STONE_STATE.remove(uuid);
        PUFFER_STATE.remove(uuid);
        dragonStreamTicks.remove(uuid);
        dragonStreamWarned.remove(uuid);
        dragonStreamAuto.remove(uuid);
        try { ModdedMobAbilityHelper.clearBeamDriver(uuid); AcBeamChannel.clearFor(uuid); } catch (Throwable _t) { LOGGER.warn("[Morph] AC isin surucusu temizligi basarisiz: {}", _t.toString()); }
        forceDropGrab(uuid);
    }

    public static boolean isDragonMorphType(EntityType<?> type) {
        if (type == null) return false;
        String p = ForgeRegistries.ENTITY_TYPES.getKey(type).m_135815_();
        return p.equals("fire_dragon") || p.equals("ice_dragon") || p.equals("lightning_dragon");
    }

    public static boolean canClawGrab(EntityType<?> type) {
        return CarryCarriers.canGrab(type);
    }

    private static CarryCarriers.Style carryStyle(net.minecraft.world.entity.player.Player player) {
        final CarryCarriers.Style[] resolved = new CarryCarriers.Style[] {CarryCarriers.Style.CLAW};
        player.getCapability(MorphCapabilityProvider.MORPH_CAP)
                .ifPresent(cap -> _lambda$carryStyle$13(resolved, cap));
        return resolved[0];
    }

    private static boolean isEagleCarrier(net.minecraft.world.entity.player.Player player) {
        return carryStyle(player) == CarryCarriers.Style.EAGLE;
    }

    private static CarryCarriers.Grip carryGrip(net.minecraft.world.entity.player.Player player) {
        final CarryCarriers.Grip[] g = new CarryCarriers.Grip[] {CarryCarriers.Grip.CLAW};
        player.getCapability(MorphCapabilityProvider.MORPH_CAP)
                .ifPresent(cap -> _lambda$carryGrip$14(g, cap));
        return g[0];
    }

    private static net.minecraft.sounds.SoundEvent amEagleIdleSound() {
        try {
            if (AM_EAGLE_IDLE_FIELD == null) {
                Class<?> reg = Class.forName("com.github.alexthe666.alexsmobs.misc.AMSoundRegistry");
                AM_EAGLE_IDLE_FIELD = reg.getField("BALD_EAGLE_IDLE");
            }
            Object ro = AM_EAGLE_IDLE_FIELD.get(null);
            if (ro == null) return null;
            Object se = ro.getClass().getMethod("get").invoke(ro);
            return (se instanceof net.minecraft.sounds.SoundEvent s) ? s : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static void playGrabSound(net.minecraft.world.entity.player.Player player, boolean grab) {
        if (!Config.CARRY_GRAB_SOUNDS.get()) return;
        float vol = Config.CARRY_GRAB_SOUND_VOLUME.get().floatValue();
        if (vol <= 0.0f) return;
        if (isEagleCarrier(player)) {
            net.minecraft.sounds.SoundEvent eagle = amEagleIdleSound();
            net.minecraft.sounds.SoundEvent sound = (eagle != null) ? eagle : SoundEvents.f_12188_;
            player.m_5496_(sound, vol, grab ? 1.05f : 0.8f);
        } else {
            player.m_5496_(SoundEvents.f_12316_, vol, 0.7f);
        }
    }

    private static boolean isUngrabbable(LivingEntity target) {
        if (target instanceof Player) return true;
        if (target instanceof AbstractVillager) return true;
        net.minecraft.resources.ResourceLocation typeKey = ForgeRegistries.ENTITY_TYPES.getKey(target.m_6095_());
        if (typeKey != null && "mca".equals(typeKey.m_135827_())) return true;
        if (target instanceof net.minecraft.world.entity.boss.enderdragon.EnderDragon) return true;
        if (target instanceof net.minecraft.world.entity.boss.wither.WitherBoss) return true;
        String cn = target.getClass().getName();
        String cnc = cn.toLowerCase(java.util.Locale.ROOT);
        if (cnc.contains("villagerentitymca") || cnc.contains(".mca.")) return true;
        if (cn.contains("EntityDragonBase")) return true;
        if (cn.equals("com.github.alexthe666.iceandfire.entity.EntityMyrmexQueen")) return true;
        if (cn.equals("com.github.alexthe666.alexsmobs.entity.EntityVoidWorm")) return true;
        return false;
    }

    private static void tickDragonStream(net.minecraft.world.entity.player.Player player, EntityType<?> morphType) {
        java.util.UUID uuid = player.m_20148_();
        if (!dragonStreamAuto.getOrDefault(uuid, false)) return;
        int t = dragonStreamTicks.getOrDefault(uuid, 0);
        if (t == 0) {
            player.m_5496_(SoundEvents.f_11874_, 0.9f, 0.55f);
        }
        t++;
        dragonStreamTicks.put(uuid, t);
        float[] ageFactor = new float[]{0f};
        player.getCapability(MorphCapabilityProvider.MORPH_CAP)
                .ifPresent(cap -> _lambda$tickDragonStream$15(ageFactor, cap));
        int pulseInterval = MorphAbilityRouting.dragonPulseInterval(ageFactor[0]);
        if (t % pulseInterval == 0) {
            ModdedMobAbilityHelper.dragonBreathStream(player, morphType);
        }
        applyDragonStreamSpeed(player, ageFactor[0]);
        int maxTicks = MorphAbilityRouting.dragonStreamTicks(ageFactor[0]);
        if (t >= maxTicks) {
            dragonStreamTicks.remove(uuid);
            dragonStreamAuto.remove(uuid);
            finishDragonStream(player, t);
        }
    }

    private static final java.util.UUID DRAGON_STREAM_SPEED_UUID =
            java.util.UUID.fromString("a3c9f0d2-4e6b-4f8a-9c1d-2e5b7a4f0c31");

    private static void applyDragonStreamSpeed(net.minecraft.world.entity.player.Player player, float ageFactor) {
        try {
            net.minecraft.world.entity.ai.attributes.AttributeInstance speed =
                    player.m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22279_);
            if (speed == null) return;
            net.minecraft.world.entity.ai.attributes.AttributeModifier existing =
                    speed.m_22111_(DRAGON_STREAM_SPEED_UUID);
            if (existing != null) speed.m_22130_(existing);
            if (ageFactor > 0.05f) {
                speed.m_22118_(new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                        DRAGON_STREAM_SPEED_UUID, "dragon_stream_speed",
                        0.08 + ageFactor * 0.32,
                        net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.MULTIPLY_TOTAL));
            }
        } catch (Throwable ignored) {}
    }

    private static void removeDragonStreamSpeed(net.minecraft.world.entity.player.Player player) {
        try {
            net.minecraft.world.entity.ai.attributes.AttributeInstance speed =
                    player.m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22279_);
            if (speed == null) return;
            net.minecraft.world.entity.ai.attributes.AttributeModifier existing =
                    speed.m_22111_(DRAGON_STREAM_SPEED_UUID);
            if (existing != null) speed.m_22130_(existing);
        } catch (Throwable ignored) {}
    }

    // Looks up the Ice and Fire roar sound matching the dragon kind and age, or null if unavailable.
    private static net.minecraft.sounds.SoundEvent iafDragonRoar(EntityType<?> morphType, float ageFactor) {
        try {
            String prefix = null;
            if (MorphVariant.isIceAndFireDragon(morphType)) {
                String p = ForgeRegistries.ENTITY_TYPES.getKey(morphType).m_135815_();
                prefix = switch (p) {
                    case "fire_dragon" -> "FIREDRAGON";
                    case "ice_dragon" -> "ICEDRAGON";
                    case "lightning_dragon" -> "LIGHTNINGDRAGON";
                    default -> null;
                };
            }
            if (prefix == null) return null;
            String age = ageFactor < 0.5 ? "CHILD" : ageFactor < 0.8 ? "TEEN" : "ADULT";
            Class<?> reg = Class.forName("com.github.alexthe666.iceandfire.misc.IafSoundRegistry");
            java.lang.reflect.Field f = reg.getField(prefix + "_" + age + "_ROAR");
            Object se = f.get(null);
            return (se instanceof net.minecraft.sounds.SoundEvent s) ? s : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static void playDragonRoar(net.minecraft.world.entity.player.Player player, boolean start) {
        if (!Config.CARRY_ROAR_SOUNDS.get()) return;
        final EntityType<?>[] morphType = new EntityType<?>[]{null};
        final float[] age = new float[]{0f};
        player.getCapability(MorphCapabilityProvider.MORPH_CAP)
                .ifPresent(cap -> _lambda$playDragonRoar$16(morphType, age, cap));
        net.minecraft.sounds.SoundEvent roar = (morphType[0] != null) ? iafDragonRoar(morphType[0], age[0]) : null;
        net.minecraft.sounds.SoundEvent sound = roar != null ? roar : SoundEvents.f_11894_;
        player.m_5496_(sound, start ? 1.2f : 0.9f, start ? 1.0f : 0.85f);
    }

    private static final java.util.Map<java.util.UUID, Integer> frostBreathTicks = new java.util.concurrent.ConcurrentHashMap<>();
    private static final java.util.Map<java.util.UUID, Boolean> frostBreathSpawned = new java.util.concurrent.ConcurrentHashMap<>();
    private static final java.util.Map<java.util.UUID, Entity> frostBreathEntity = new java.util.concurrent.ConcurrentHashMap<>();

    private static void startFrostmawBreath(net.minecraft.world.entity.player.Player player) {
        java.util.UUID uuid = player.m_20148_();
        if (MorphManager.isAbilityOnCooldown(uuid, "frostmaw_breath")) {
            player.m_5661_(Component.m_237115_("morph.ability.frostmaw.cooldown"), true);
            return;
        }
        if (frostBreathTicks.containsKey(uuid)) {
            player.m_5661_(Component.m_237115_("morph.ability.frostmaw.active"), true);
            return;
        }
        frostBreathTicks.put(uuid, 0);
        frostBreathSpawned.put(uuid, Boolean.TRUE);
        MorphFrostAbilityGate.open(player);
        ModdedMobAbilityHelper.frostmawIceBreath(player);
    }

    private static void tickFrostmawBreath(net.minecraft.world.entity.player.Player player, EntityType<?> morphType) {
        java.util.UUID uuid = player.m_20148_();
        Integer current = frostBreathTicks.get(uuid);
        if (current == null) return;
        boolean stillFrostmaw = morphType != null && "frostmaw".equals(
                ForgeRegistries.ENTITY_TYPES.getKey(morphType).m_135815_());
        int t = current + 1;
        if (stillFrostmaw) {
            MowzieAbilityBridge.tickCapability(player);
            // Every 10 ticks, respawn the ice breath effect entity if it is gone.
            if (t % 10 == 0) {
                Entity alive = frostBreathEntity.get(uuid);
                if (alive == null || alive.m_213877_()) {
                    Entity again = MowzieAbilityBridge.spawnEffectEntity(
                            player, "com.bobmowzie.mowziesmobs.server.entity.effects.EntityIceBreath",
                            player.m_20299_(1.0f).m_82549_(player.m_20154_().m_82490_(1.0)), false, 0.0);
                    if (again != null) frostBreathEntity.put(uuid, again);
                }
            }
            if (t % 10 == 0 && t < 100) {
                ModdedMobAbilityHelper.frostmawIceBreathPulse(player, false);
            }
            ModdedMobAbilityHelper.frostmawBreathTrail(player);
        }
        if (!stillFrostmaw || t >= 100) {
            frostBreathTicks.remove(uuid);
            frostBreathSpawned.remove(uuid);
            frostBreathEntity.remove(uuid);
            MorphFrostAbilityGate.close(player);
            MowzieAbilityBridge.deactivate(player, "ICE_BREATH_ABILITY");
            MorphManager.setAbilityCooldown(uuid, "frostmaw_breath", 6);
            return;
        }
        frostBreathTicks.put(uuid, t);
    }

    private static void startDragonStreamAuto(net.minecraft.world.entity.player.Player player) {
        java.util.UUID uuid = player.m_20148_();
        if (MorphManager.isAbilityOnCooldown(uuid, "dragon_breath_stream")) {
            if (!dragonStreamWarned.getOrDefault(uuid, false)) {
                dragonStreamWarned.put(uuid, true);
                player.m_5661_(Component.m_237115_("morph.ability.dragon.cooldown"), true);
            }
            return;
        }
        if (dragonStreamTicks.containsKey(uuid)) {
            player.m_5661_(Component.m_237115_("morph.ability.dragon.active"), true);
            return;
        }
        dragonStreamAuto.put(uuid, true);
        dragonStreamTicks.put(uuid, 0);
        dragonStreamWarned.remove(uuid);
        playDragonRoar(player, true);
        player.m_5661_(Component.m_237110_(dragonStreamStartKey(player),
                new Object[]{dragonStreamSeconds(player)}), true);
    }

    private static final java.util.Map<java.util.UUID, Integer> PUFFER_STATE = new java.util.concurrent.ConcurrentHashMap<>();

}
