package morph;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import morph.handler.MorphExplosionAbility;
import morph.handler.MutantMorphHandler;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.registries.ForgeRegistries;

public class MorphCommonEventHandler {

    private static final Map<UUID, Long> MORPH_SHOT_FIRED_AT = new ConcurrentHashMap<>();

    private static void executeAbility(Player player, EntityType<?> morphType) {
        ResourceLocation morphKey = ForgeRegistries.ENTITY_TYPES.getKey(morphType);
        String key = morphKey.m_135815_();
        DragonMorphPolicy.Kind dragonKind = DragonMorphPolicy.kindOf(morphKey.m_135827_());
        if (dragonKind != DragonMorphPolicy.Kind.NONE) {
            boolean dragonSecondary = DragonMorphPolicy.isSecondaryKey(player.m_6144_());
            String dragonCd = DragonMorphPolicy.abilityCooldownKey(key, dragonSecondary);
            if (MorphManager.isAbilityOnCooldown(player.m_20148_(), dragonCd)) {
                return;
            }
            if (executeDragonAbility(player, key, dragonKind)) {
                return;
            }
        }
        if (!MorphAbilityRouting.hasActiveAbility(morphKey.m_135827_(), key)) {
            player.m_5661_(Component.m_237115_("morph.ability.no_active"), true);
            return;
        }

        boolean cobbleSkill = player.m_6144_();
        String abilityKey = key;
        if (CobblemonSupport.isCobblemonType(morphType)) {
            String cobbleSpecies = CobblemonSupport.activeSpecies(player);
            if (!cobbleSpecies.isEmpty()) {
                abilityKey = MorphAbilityRouting.pokemonCooldownKey(
                        cobbleSpecies,
                        cobbleSkill
                );
            }
        }

        if (MorphManager.isAbilityOnCooldown(player.m_20148_(), abilityKey)) return;

        if (BatmanMorphPolicy.isBatman(morphKey.m_135827_())
                && BatmanMorphBridge.serverAbility(player, key)) {
            MorphManager.setAbilityCooldown(
                    player.m_20148_(),
                    abilityKey,
                    BatmanMorphPolicy.abilityCooldownSeconds(key)
            );
            return;
        }

        switch (key) {

            case "mutant_zombie", "mutant_creeper", "mutant_skeleton", "mutant_enderman",
                    "spider_pig", "mutant_snow_golem" ->
                MutantMorphHandler.ability(player, key);

            // === Skeleton / Stray ===

            case "skeleton" -> {
                if (!player.m_21205_().m_41619_()) {
                    player.m_5661_(Component.m_237115_("morph.ability.skeleton.empty_hand"), true);
                    return;
                }
                shootArrowFromBow(player, false);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 1);
            }
            case "stray" -> {
                if (!player.m_21205_().m_41619_()) {
                    player.m_5661_(Component.m_237115_("morph.ability.skeleton.empty_hand"), true);
                    return;
                }
                shootArrowFromBow(player, true);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 1);
            }
            case "wither_skeleton" -> {
                witherMeleeAttack(player);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 1);
            }

            case "pillager" -> {
                pillagerShoot(player);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 2);
            }
            case "vindicator" -> {
                vindicatorMeleeBoost(player);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 2);
            }
            case "llama", "trader_llama" -> {
                llamaSpit(player);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 2);
            }
            case "shulker" -> {
                shootShulkerBullet(player);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 3);
            }
            case "evoker" -> {
                evokerSummonFangs(player, player.m_217043_().m_188499_());
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 5);
            }

            // === Blaze / Nether ===

            case "blaze" -> {
                shootBlazeFireball(player);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 2);
            }

            case "ghast" -> {
                shootGhastFireball(player);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 3);
            }

            case "wither" -> {
                shootWitherSkull(player);
                witherShield(player);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 5);
            }

            // === Witch ===

            case "witch" -> {
                witchThrowPotion(player);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 4);
            }

            // === Creeper ===

            case "creeper" -> {
                MorphExplosionAbility.trigger(player);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 6);
            }

            case "enderman" -> {
                endermanThrowPearl(player);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 3);
            }

            case "cave_spider" -> {
                poisonMeleeAttack(player);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 1);
            }

            case "chicken" -> {
                chickenBoostFall(player);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 2);
            }
            case "warden" -> {
                wardenSonicBoom(player);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 5);
            }
            case "snow_golem" -> {
                snowGolemThrowSnowball(player);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 1);
            }
            case "axolotl" -> {
                axolotlHeal(player);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 10);
            }
            case "bee" -> {
                beePoison(player);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 2);
            }
            case "frog" -> {
                frogTongueAttack(player);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 2);
            }
            case "goat" -> {
                goatRam(player);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 3);
            }
            case "panda" -> {
                pandaSneze(player);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 5);
            }
            case "allay" -> {
                allayLight(player);
                allayCollect(player);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 10);
            }
            case "iron_golem" -> {
                ironGolemGiveRose(player);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 3);
            }

            // zombie / husk — пассив
            case "zombie" ->
                player.m_5661_(Component.m_237115_("morph.ability.no_active"), true);
            case "husk" ->
                player.m_5661_(Component.m_237115_("morph.ability.no_active_husk"), true);

            // === Aquatic ===

            case "guardian" -> {
                startGuardianLaser(player);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 15);
            }
            case "elder_guardian" -> {
                startGuardianLaser(player);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 15);
            }

            case "wolf" -> {
                wolfHowl(player);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 10);
            }
            case "cat", "ocelot" ->
                player.m_5661_(Component.m_237115_("morph.ability.cat.passive"), true);

            // === Polar bear ===

            case "polar_bear" -> {
                polarClaw(player);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 3);
            }

            // === Ravager ===

            case "ravager" -> {
                ravagerRoar(player);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 12);
            }

            // === Illusioner ===

            case "illusioner" -> {
                illusionerClone(player);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 15);
            }

            // === Slime ===

            case "slime", "magma_cube" -> {
                slimeSplit(player);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 6);
            }

            case "ender_dragon" -> {
                enderDragonFireball(player);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 5);
            }
            case "phantom" -> {
                phantomDive(player);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 8);
            }
            case "vex" -> {
                vexCharge(player);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 6);
            }
            case "silverfish" -> {
                silverfishHide(player);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 20);
            }
            case "endermite" -> {
                endermiteBlink(player);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 10);
            }
            case "sniffer" -> {
                snifferDig(player);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 30);
            }
            case "camel" -> {
                camelDash(player);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 8);
            }
            case "hoglin", "zoglin" -> {
                hoglinCharge(player);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 6);
            }

            case "squid", "glow_squid" -> {
                squidInk(player);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 10);
            }
            case "rabbit" -> {
                rabbitHighJump(player);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 5);
            }
            case "fox" -> {
                foxPounce(player);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 5);
            }
            case "parrot" -> {
                parrotMimic(player);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 4);
            }
            case "drowned" -> {
                drownedThrowTrident(player);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 3);
            }

            // === Dragons ===

            case "fire_dragon", "ice_dragon", "lightning_dragon" -> startDragonStreamAuto(player);

            // === Modded Creatures ===

            case "gorgon" -> {
                if (ModdedMobAbilityHelper.gorgonPetrify(player)) {
                    player.m_5661_(Component.m_237115_("morph.ability.gorgon.stone"), true);
                } else {
                    player.m_5661_(Component.m_237115_("morph.ability.gorgon.no_target"), true);
                }
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 30);
            }
            case "guster" -> {
                if (ModdedMobAbilityHelper.gusterTornado(player)) {
                    player.m_5661_(Component.m_237115_("morph.ability.guster.tornado"), true);
                }
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 30);
            }
            case "stymphalian_bird" -> {
                if (ModdedMobAbilityHelper.stymphFeathers(player)) {
                    player.m_5661_(Component.m_237115_("morph.ability.stymph.feathers"), true);
                } else {
                    player.m_5661_(Component.m_237115_("morph.ability.stymph.fail"), true);
                }
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 3);
            }
            case "siren" -> {
                ModdedMobAbilityHelper.sirenSong(player);
                player.m_5661_(Component.m_237115_("morph.ability.siren.song"), true);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 30);
            }

            case "myrmex_queen" -> {
                ModdedMobAbilityHelper.myrmexQueenPheromone(player);
                player.m_5661_(Component.m_237115_("morph.ability.myrmex.queen"), true);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 30);
            }
            case "myrmex_soldier" -> {
                if (ModdedMobAbilityHelper.myrmexSoldierSting(player)) {
                    player.m_5661_(Component.m_237115_("morph.ability.myrmex.soldier"), true);
                } else {
                    player.m_5661_(Component.m_237115_("morph.ability.myrmex.no_target"), true);
                }
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 5);
            }
            case "myrmex_worker" -> {
                ModdedMobAbilityHelper.myrmexWorkerRegen(player);
                player.m_5661_(Component.m_237115_("morph.ability.myrmex.worker"), true);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 20);
            }
            case "dread_lich" -> {
                if (ModdedMobAbilityHelper.dreadLichSoulDrain(player)) {
                    player.m_5661_(Component.m_237115_("morph.ability.dread_lich.drain"), true);
                } else {
                    player.m_5661_(Component.m_237115_("morph.ability.myrmex.no_target"), true);
                }
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 15);
            }
            case "dread_beast" -> {
                ModdedMobAbilityHelper.dreadBeastRoar(player);
                player.m_5661_(Component.m_237115_("morph.ability.dread_beast.roar"), true);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 25);
            }
            case "gammaroach" -> {
                ModdedMobAbilityHelper.gammaroachSpray(player);
                player.m_5661_(Component.m_237115_("morph.ability.gammaroach.spray"), true);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 12);
            }
            case "vesper" -> {
                ModdedMobAbilityHelper.vesperScreech(player);
                player.m_5661_(Component.m_237115_("morph.ability.vesper.screech"), true);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 10);
            }
            case "hullbreaker" -> {
                ModdedMobAbilityHelper.hullbreakerBash(player);
                player.m_5661_(Component.m_237115_("morph.ability.hullbreaker.bash"), true);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 8);
            }
            case "tremorsaurus" -> {
                ModdedMobAbilityHelper.tremorsaurusRoar(player);
                player.m_5661_(Component.m_237115_("morph.ability.tremorsaurus.roar"), true);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 16);
            }

            case "tremorzilla", "luxtructosaurus" -> AcBeamChannel.start(player, morphType);
            case "vallumraptor" -> {
                ModdedMobAbilityHelper.vallumraptorLeap(player);
                player.m_5661_(Component.m_237115_("morph.ability.vallumraptor.leap"), true);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 4);
            }
            case "magnetron" -> {
                ModdedMobAbilityHelper.magnetronSlam(player);
                player.m_5661_(Component.m_237115_("morph.ability.magnetron.slam"), true);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 10);
            }
            case "corrodent" -> {
                ModdedMobAbilityHelper.corrodentAcid(player);
                player.m_5661_(Component.m_237115_("morph.ability.corrodent.acid"), true);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 5);
            }
            case "subterranodon" -> {
                ModdedMobAbilityHelper.subterranodonLaunch(player);
                player.m_5661_(Component.m_237115_("morph.ability.subterranodon.launch"), true);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 6);
            }
            case "umvuthi" -> {
                ModdedMobAbilityHelper.umvuthiSunstrike(player);
                player.m_5661_(Component.m_237115_("morph.ability.umvuthi.sunstrike"), true);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 10);
            }
            case "frostmaw" -> {
                if (MorphAbilityRouting.frostmawAbility(player.m_6144_())
                        == MorphAbilityRouting.FrostmawAbility.ICE_CRYSTAL) {
                    ModdedMobAbilityHelper.frostmawIceCrystal(player);
                    player.m_5661_(Component.m_237115_("morph.ability.frostmaw.icecrystal"), true);
                    MorphManager.setAbilityCooldown(player.m_20148_(), key, 6);
                } else {
                    startFrostmawBreath(player);
                    player.m_5661_(Component.m_237115_("morph.ability.frostmaw.icebreath"), true);
                }
            }
            case "ferrous_wroughtnaut" -> {
                ModdedMobAbilityHelper.wroughtnautSlam(player);
                player.m_5661_(Component.m_237115_("morph.ability.wroughtnaut.slam"), true);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 8);
            }
            case "sculptor" -> SculptorGeomancy.toggleGuard(player);

            case "naga" -> {
                ModdedMobAbilityHelper.nagaAcidSpit(player);
                player.m_5661_(Component.m_237115_("morph.ability.naga.acid"), true);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 5);
            }
            case "hydra" -> {
                if (ModdedMobAbilityHelper.hydraBreath(player)) {
                    player.m_5661_(Component.m_237115_("morph.ability.hydra.breath"), true);
                }
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 6);
            }
            case "cockatrice" -> {
                if (ModdedMobAbilityHelper.gorgonPetrify(player)) {
                    player.m_5661_(Component.m_237115_("morph.ability.gorgon.stone"), true);
                } else {
                    player.m_5661_(Component.m_237115_("morph.ability.gorgon.no_target"), true);
                }
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 30);
            }
            case "pokemon" -> {
                IMorphCapability cobData = player.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
                MorphVariant cobVariant = cobData != null ? cobData.getCurrentVariant() : null;
                if (cobVariant != null && cobVariant.getNbtData() != null) {
                    CompoundTag pokemonNbt = cobVariant.getNbtData().m_128469_("Pokemon");
                    String species = pokemonNbt.m_128461_("Species");
                    if (player.m_6144_()) {
                        if (CobblemonSupport.speciesSpecialSkill(player, species)) {
                            player.m_5661_(
                                    Component.m_237110_(
                                            "morph.ability.cobblemon.move",
                                            CobblemonSupport.speciesName(species),
                                            CobblemonSupport.specialSkillComponent(species)
                                    ),
                                    true
                            );
                            MorphManager.setAbilityCooldown(
                                    player.m_20148_(),
                                    abilityKey,
                                    CobblemonAbilityPolicy.cooldownSeconds(CobblemonSupport.speciesSkill(species))
                            );
                        }
                    } else if (CobblemonSupport.performSpeciesMove(player, pokemonNbt)) {
                        String moveName = CobblemonSupport.strongestMoveName(pokemonNbt);
                        if (moveName == null) moveName = CobblemonSupport.signatureMoveName(species);
                        if (moveName != null) {
                            player.m_5661_(Component.m_237110_("morph.ability.cobblemon.move", CobblemonSupport.speciesName(species), CobblemonSupport.moveComponent(moveName)), true);
                        } else {
                            player.m_5661_(Component.m_237110_("morph.ability.cobblemon.attack", CobblemonSupport.speciesName(species)), true);
                        }
                        MorphManager.setAbilityCooldown(player.m_20148_(), abilityKey, 3);
                    }
                }
            }
            case "endersoul_clone" -> MutantMorphHandler.endersoulCloneTeleport(player);

            // Fallback: explosion ability first, otherwise a generic creature attack
            default -> {
                if (MorphExplosionAbility.trigger(player)) {
                    MorphManager.setAbilityCooldown(player.m_20148_(), key, 6);
                } else if (ModdedMobAbilityHelper.genericCreatureAttack(player)) {
                    MorphManager.setAbilityCooldown(player.m_20148_(), key, 4);
                }
            }
        }
    }

    private static void destroyBlocksAroundDragon(Player player) {
        Level level = player.m_9236_();
        AABB box = player.m_20191_().m_82400_(1.0);
        int minX = Mth.m_14107_(box.f_82288_), maxX = Mth.m_14107_(box.f_82291_);
        int minY = Mth.m_14107_(box.f_82289_), maxY = Mth.m_14107_(box.f_82292_);
        int minZ = Mth.m_14107_(box.f_82290_), maxZ = Mth.m_14107_(box.f_82293_);
        for (int x = minX; x <= maxX; x++)
            for (int y = minY; y <= maxY; y++)
                for (int z = minZ; z <= maxZ; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState state = level.m_8055_(pos);
                    if (!state.m_60795_() && state.m_60819_().m_76178_()
                            && !(state.m_60800_(level, pos) < 0.0F)) {
                        Block block = state.m_60734_();
                        if (block != Blocks.f_50752_ && block != Blocks.f_50080_
                                && block != Blocks.f_50723_ && block != Blocks.f_220863_
                                && block != Blocks.f_50257_ && block != Blocks.f_50258_
                                && block != Blocks.f_50446_ && block != Blocks.f_50375_) {
                            level.m_46953_(pos, false, player);
                        }
                    }
                }
    }

    private static void markMorphShot(Entity entity) {
        if (entity == null) return;
        MORPH_SHOT_FIRED_AT.put(entity.m_20148_(), entity.m_9236_().m_46467_());
    }
}
