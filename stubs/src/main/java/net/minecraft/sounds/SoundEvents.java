// Stand-in for Minecraft's SoundEvents (host, not rebuilt): the vanilla sounds the mod names (ids from srg-constants.tsv), each registered in the sound registry.
package net.minecraft.sounds;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class SoundEvents {
    public static final SoundEvent f_11668_ = register("minecraft:block.anvil.land"); // ANVIL_LAND
    public static final SoundEvent f_11687_ = register("minecraft:entity.arrow.shoot"); // ARROW_SHOOT
    public static final SoundEvent f_11692_ = register("minecraft:entity.bee.sting"); // BEE_STING
    public static final SoundEvent f_11703_ = register("minecraft:entity.blaze.death"); // BLAZE_DEATH
    public static final SoundEvent f_11704_ = register("minecraft:entity.blaze.hurt"); // BLAZE_HURT
    public static final SoundEvent f_11705_ = register("minecraft:entity.blaze.shoot"); // BLAZE_SHOOT
    public static final SoundEvent f_11736_ = register("minecraft:block.beacon.activate"); // BEACON_ACTIVATE
    public static final SoundEvent f_11751_ = register("minecraft:entity.chicken.death"); // CHICKEN_DEATH
    public static final SoundEvent f_11753_ = register("minecraft:entity.chicken.hurt"); // CHICKEN_HURT
    public static final SoundEvent f_11754_ = register("minecraft:entity.chicken.step"); // CHICKEN_STEP
    public static final SoundEvent f_11787_ = register("minecraft:entity.cat.death"); // CAT_DEATH
    public static final SoundEvent f_11789_ = register("minecraft:entity.cat.hiss"); // CAT_HISS
    public static final SoundEvent f_11791_ = register("minecraft:entity.cat.hurt"); // CAT_HURT
    public static final SoundEvent f_11831_ = register("minecraft:entity.cow.death"); // COW_DEATH
    public static final SoundEvent f_11832_ = register("minecraft:entity.cow.hurt"); // COW_HURT
    public static final SoundEvent f_11834_ = register("minecraft:entity.cow.step"); // COW_STEP
    public static final SoundEvent f_11835_ = register("minecraft:entity.creeper.death"); // CREEPER_DEATH
    public static final SoundEvent f_11836_ = register("minecraft:entity.creeper.hurt"); // CREEPER_HURT
    public static final SoundEvent f_11837_ = register("minecraft:entity.creeper.primed"); // CREEPER_PRIMED
    public static final SoundEvent f_11841_ = register("minecraft:item.crossbow.loading_end"); // CROSSBOW_LOADING_END
    public static final SoundEvent f_11849_ = register("minecraft:entity.enderman.hurt"); // ENDERMAN_HURT
    public static final SoundEvent f_11850_ = register("minecraft:entity.enderman.scream"); // ENDERMAN_SCREAM
    public static final SoundEvent f_11852_ = register("minecraft:entity.enderman.teleport"); // ENDERMAN_TELEPORT
    public static final SoundEvent f_11853_ = register("minecraft:entity.endermite.ambient"); // ENDERMITE_AMBIENT
    public static final SoundEvent f_11856_ = register("minecraft:entity.endermite.step"); // ENDERMITE_STEP
    public static final SoundEvent f_11860_ = register("minecraft:block.end_portal.spawn"); // END_PORTAL_SPAWN
    public static final SoundEvent f_11862_ = register("minecraft:entity.evoker.cast_spell"); // EVOKER_CAST_SPELL
    public static final SoundEvent f_11864_ = register("minecraft:entity.evoker.death"); // EVOKER_DEATH
    public static final SoundEvent f_11865_ = register("minecraft:entity.evoker_fangs.attack"); // EVOKER_FANGS_ATTACK
    public static final SoundEvent f_11866_ = register("minecraft:entity.evoker.hurt"); // EVOKER_HURT
    public static final SoundEvent f_11871_ = register("minecraft:entity.experience_orb.pickup"); // EXPERIENCE_ORB_PICKUP
    public static final SoundEvent f_11874_ = register("minecraft:item.firecharge.use"); // FIRECHARGE_USE
    public static final SoundEvent f_11880_ = register("minecraft:entity.elder_guardian.curse"); // ELDER_GUARDIAN_CURSE
    public static final SoundEvent f_11881_ = register("minecraft:entity.elder_guardian.death"); // ELDER_GUARDIAN_DEATH
    public static final SoundEvent f_11884_ = register("minecraft:entity.elder_guardian.hurt"); // ELDER_GUARDIAN_HURT
    public static final SoundEvent f_11887_ = register("minecraft:block.enchantment_table.use"); // ENCHANTMENT_TABLE_USE
    public static final SoundEvent f_11892_ = register("minecraft:entity.dragon_fireball.explode"); // DRAGON_FIREBALL_EXPLODE
    public static final SoundEvent f_11894_ = register("minecraft:entity.ender_dragon.growl"); // ENDER_DRAGON_GROWL
    public static final SoundEvent f_11897_ = register("minecraft:entity.ender_eye.death"); // ENDER_EYE_DEATH
    public static final SoundEvent f_11900_ = register("minecraft:entity.enderman.death"); // ENDERMAN_DEATH
    public static final SoundEvent f_11912_ = register("minecraft:entity.generic.eat"); // GENERIC_EAT
    public static final SoundEvent f_11913_ = register("minecraft:entity.generic.explode"); // GENERIC_EXPLODE
    public static final SoundEvent f_11920_ = register("minecraft:entity.ghast.death"); // GHAST_DEATH
    public static final SoundEvent f_11921_ = register("minecraft:entity.ghast.hurt"); // GHAST_HURT
    public static final SoundEvent f_11943_ = register("minecraft:entity.fox.aggro"); // FOX_AGGRO
    public static final SoundEvent f_11945_ = register("minecraft:entity.fox.bite"); // FOX_BITE
    public static final SoundEvent f_11946_ = register("minecraft:entity.fox.death"); // FOX_DEATH
    public static final SoundEvent f_11957_ = register("minecraft:entity.hoglin.angry"); // HOGLIN_ANGRY
    public static final SoundEvent f_11960_ = register("minecraft:entity.hoglin.death"); // HOGLIN_DEATH
    public static final SoundEvent f_11961_ = register("minecraft:entity.hoglin.hurt"); // HOGLIN_HURT
    public static final SoundEvent f_11963_ = register("minecraft:entity.hoglin.step"); // HOGLIN_STEP
    public static final SoundEvent f_11975_ = register("minecraft:entity.horse.death"); // HORSE_DEATH
    public static final SoundEvent f_11978_ = register("minecraft:entity.horse.hurt"); // HORSE_HURT
    public static final SoundEvent f_11983_ = register("minecraft:block.glass.break"); // GLASS_BREAK
    public static final SoundEvent f_12001_ = register("minecraft:entity.guardian.attack"); // GUARDIAN_ATTACK
    public static final SoundEvent f_12002_ = register("minecraft:entity.guardian.death"); // GUARDIAN_DEATH
    public static final SoundEvent f_12005_ = register("minecraft:entity.guardian.hurt"); // GUARDIAN_HURT
    public static final SoundEvent f_12008_ = register("minecraft:entity.iron_golem.hurt"); // IRON_GOLEM_HURT
    public static final SoundEvent f_12010_ = register("minecraft:entity.iron_golem.step"); // IRON_GOLEM_STEP
    public static final SoundEvent f_12035_ = register("minecraft:entity.horse.step"); // HORSE_STEP
    public static final SoundEvent f_12036_ = register("minecraft:entity.horse.step_wood"); // HORSE_STEP_WOOD
    public static final SoundEvent f_12052_ = register("minecraft:entity.illusioner.mirror_move"); // ILLUSIONER_MIRROR_MOVE
    public static final SoundEvent f_12055_ = register("minecraft:block.iron_door.close"); // IRON_DOOR_CLOSE
    public static final SoundEvent f_12056_ = register("minecraft:block.iron_door.open"); // IRON_DOOR_OPEN
    public static final SoundEvent f_12059_ = register("minecraft:entity.iron_golem.death"); // IRON_GOLEM_DEATH
    public static final SoundEvent f_12089_ = register("minecraft:entity.lightning_bolt.impact"); // LIGHTNING_BOLT_IMPACT
    public static final SoundEvent f_12090_ = register("minecraft:entity.lightning_bolt.thunder"); // LIGHTNING_BOLT_THUNDER
    public static final SoundEvent f_12099_ = register("minecraft:entity.llama.step"); // LLAMA_STEP
    public static final SoundEvent f_12108_ = register("minecraft:entity.magma_cube.death"); // MAGMA_CUBE_DEATH
    public static final SoundEvent f_12109_ = register("minecraft:entity.magma_cube.hurt"); // MAGMA_CUBE_HURT
    public static final SoundEvent f_12178_ = register("minecraft:entity.panda.sneeze"); // PANDA_SNEEZE
    public static final SoundEvent f_12182_ = register("minecraft:entity.panda.step"); // PANDA_STEP
    public static final SoundEvent f_12188_ = register("minecraft:entity.parrot.ambient"); // PARROT_AMBIENT
    public static final SoundEvent f_12191_ = register("minecraft:entity.parrot.fly"); // PARROT_FLY
    public static final SoundEvent f_12226_ = register("minecraft:entity.parrot.step"); // PARROT_STEP
    public static final SoundEvent f_12228_ = register("minecraft:entity.phantom.bite"); // PHANTOM_BITE
    public static final SoundEvent f_12229_ = register("minecraft:entity.phantom.death"); // PHANTOM_DEATH
    public static final SoundEvent f_12231_ = register("minecraft:entity.phantom.hurt"); // PHANTOM_HURT
    public static final SoundEvent f_12232_ = register("minecraft:entity.phantom.swoop"); // PHANTOM_SWOOP
    public static final SoundEvent f_12234_ = register("minecraft:entity.pig.death"); // PIG_DEATH
    public static final SoundEvent f_12235_ = register("minecraft:entity.pig.hurt"); // PIG_HURT
    public static final SoundEvent f_12237_ = register("minecraft:entity.pig.step"); // PIG_STEP
    public static final SoundEvent f_12242_ = register("minecraft:entity.piglin.death"); // PIGLIN_DEATH
    public static final SoundEvent f_12244_ = register("minecraft:entity.piglin.hurt"); // PIGLIN_HURT
    public static final SoundEvent f_12275_ = register("minecraft:entity.player.levelup"); // PLAYER_LEVELUP
    public static final SoundEvent f_12282_ = register("minecraft:entity.polar_bear.death"); // POLAR_BEAR_DEATH
    public static final SoundEvent f_12284_ = register("minecraft:entity.polar_bear.step"); // POLAR_BEAR_STEP
    public static final SoundEvent f_12285_ = register("minecraft:entity.polar_bear.warning"); // POLAR_BEAR_WARNING
    public static final SoundEvent f_12299_ = register("minecraft:entity.piglin.step"); // PIGLIN_STEP
    public static final SoundEvent f_12305_ = register("minecraft:entity.piglin_brute.step"); // PIGLIN_BRUTE_STEP
    public static final SoundEvent f_12309_ = register("minecraft:entity.pillager.death"); // PILLAGER_DEATH
    public static final SoundEvent f_12310_ = register("minecraft:entity.pillager.hurt"); // PILLAGER_HURT
    public static final SoundEvent f_12316_ = register("minecraft:entity.player.attack.strong"); // PLAYER_ATTACK_STRONG
    public static final Holder.Reference<SoundEvent> f_12325_ = holder("minecraft:ambient.soul_sand_valley.mood"); // AMBIENT_SOUL_SAND_VALLEY_MOOD
    public static final SoundEvent f_12342_ = register("minecraft:entity.sheep.death"); // SHEEP_DEATH
    public static final SoundEvent f_12343_ = register("minecraft:entity.sheep.hurt"); // SHEEP_HURT
    public static final SoundEvent f_12345_ = register("minecraft:entity.sheep.step"); // SHEEP_STEP
    public static final SoundEvent f_12346_ = register("minecraft:item.shield.block"); // SHIELD_BLOCK
    public static final SoundEvent f_12352_ = register("minecraft:entity.rabbit.death"); // RABBIT_DEATH
    public static final SoundEvent f_12354_ = register("minecraft:entity.rabbit.jump"); // RABBIT_JUMP
    public static final SoundEvent f_12359_ = register("minecraft:entity.ravager.death"); // RAVAGER_DEATH
    public static final SoundEvent f_12360_ = register("minecraft:entity.ravager.hurt"); // RAVAGER_HURT
    public static final SoundEvent f_12361_ = register("minecraft:entity.ravager.step"); // RAVAGER_STEP
    public static final SoundEvent f_12363_ = register("minecraft:entity.ravager.roar"); // RAVAGER_ROAR
    public static final SoundEvent f_12376_ = register("minecraft:block.respawn_anchor.charge"); // RESPAWN_ANCHOR_CHARGE
    public static final Holder.Reference<SoundEvent> f_12377_ = holder("minecraft:block.respawn_anchor.deplete"); // RESPAWN_ANCHOR_DEPLETE
    public static final SoundEvent f_12381_ = register("minecraft:entity.skeleton.hurt"); // SKELETON_HURT
    public static final SoundEvent f_12385_ = register("minecraft:entity.slime.death"); // SLIME_DEATH
    public static final SoundEvent f_12386_ = register("minecraft:entity.slime.hurt"); // SLIME_HURT
    public static final SoundEvent f_12404_ = register("minecraft:particle.soul_escape"); // SOUL_ESCAPE
    public static final SoundEvent f_12417_ = register("minecraft:entity.shulker.shoot"); // SHULKER_SHOOT
    public static final SoundEvent f_12419_ = register("minecraft:entity.silverfish.ambient"); // SILVERFISH_AMBIENT
    public static final SoundEvent f_12422_ = register("minecraft:entity.silverfish.step"); // SILVERFISH_STEP
    public static final SoundEvent f_12424_ = register("minecraft:entity.skeleton.death"); // SKELETON_DEATH
    public static final SoundEvent f_12433_ = register("minecraft:entity.spider.death"); // SPIDER_DEATH
    public static final SoundEvent f_12434_ = register("minecraft:entity.spider.hurt"); // SPIDER_HURT
    public static final SoundEvent f_12435_ = register("minecraft:entity.spider.step"); // SPIDER_STEP
    public static final SoundEvent f_12441_ = register("minecraft:entity.squid.squirt"); // SQUID_SQUIRT
    public static final SoundEvent f_12452_ = register("minecraft:entity.stray.death"); // STRAY_DEATH
    public static final SoundEvent f_12453_ = register("minecraft:entity.stray.hurt"); // STRAY_HURT
    public static final SoundEvent f_12463_ = register("minecraft:entity.strider.step"); // STRIDER_STEP
    public static final SoundEvent f_12464_ = register("minecraft:entity.strider.step_lava"); // STRIDER_STEP_LAVA
    public static final SoundEvent f_12473_ = register("minecraft:entity.snowball.throw"); // SNOWBALL_THROW
    public static final SoundEvent f_12487_ = register("minecraft:entity.turtle.shamble"); // TURTLE_SHAMBLE
    public static final SoundEvent f_12488_ = register("minecraft:entity.turtle.shamble_baby"); // TURTLE_SHAMBLE_BABY
    public static final SoundEvent f_12500_ = register("minecraft:entity.vex.charge"); // VEX_CHARGE
    public static final SoundEvent f_12501_ = register("minecraft:entity.vex.death"); // VEX_DEATH
    public static final SoundEvent f_12502_ = register("minecraft:entity.vex.hurt"); // VEX_HURT
    public static final SoundEvent f_12509_ = register("minecraft:entity.villager.yes"); // VILLAGER_YES
    public static final SoundEvent f_12520_ = register("minecraft:item.trident.throw"); // TRIDENT_THROW
    public static final SoundEvent f_12521_ = register("minecraft:item.trident.thunder"); // TRIDENT_THUNDER
    public static final SoundEvent f_12534_ = register("minecraft:entity.turtle.egg_crack"); // TURTLE_EGG_CRACK
    public static final SoundEvent f_12535_ = register("minecraft:entity.turtle.egg_hatch"); // TURTLE_EGG_HATCH
    public static final SoundEvent f_12554_ = register("minecraft:entity.wither.ambient"); // WITHER_AMBIENT
    public static final SoundEvent f_12556_ = register("minecraft:entity.wither.death"); // WITHER_DEATH
    public static final SoundEvent f_12557_ = register("minecraft:entity.wither.hurt"); // WITHER_HURT
    public static final SoundEvent f_12560_ = register("minecraft:entity.wither_skeleton.death"); // WITHER_SKELETON_DEATH
    public static final SoundEvent f_12561_ = register("minecraft:entity.wither_skeleton.hurt"); // WITHER_SKELETON_HURT
    public static final SoundEvent f_12578_ = register("minecraft:entity.vindicator.death"); // VINDICATOR_DEATH
    public static final SoundEvent f_12579_ = register("minecraft:entity.vindicator.hurt"); // VINDICATOR_HURT
    public static final SoundEvent f_12597_ = register("minecraft:entity.zoglin.step"); // ZOGLIN_STEP
    public static final SoundEvent f_12603_ = register("minecraft:entity.zombie.death"); // ZOMBIE_DEATH
    public static final SoundEvent f_12608_ = register("minecraft:entity.zombie.hurt"); // ZOMBIE_HURT
    public static final SoundEvent f_12618_ = register("minecraft:entity.wolf.death"); // WOLF_DEATH
    public static final SoundEvent f_12620_ = register("minecraft:entity.wolf.howl"); // WOLF_HOWL
    public static final SoundEvent f_12621_ = register("minecraft:entity.wolf.hurt"); // WOLF_HURT
    public static final SoundEvent f_12624_ = register("minecraft:entity.wolf.step"); // WOLF_STEP
    public static final SoundEvent f_12645_ = register("minecraft:entity.zombie_villager.death"); // ZOMBIE_VILLAGER_DEATH
    public static final SoundEvent f_12646_ = register("minecraft:entity.zombie_villager.hurt"); // ZOMBIE_VILLAGER_HURT
    public static final SoundEvent f_144064_ = register("minecraft:entity.axolotl.idle_air"); // AXOLOTL_IDLE_AIR
    public static final SoundEvent f_144151_ = register("minecraft:entity.goat.step"); // GOAT_STEP
    public static final SoundEvent f_144212_ = register("minecraft:block.sculk_sensor.clicking"); // SCULK_CLICKING
    public static final SoundEvent f_144242_ = register("minecraft:block.amethyst_block.break"); // AMETHYST_BLOCK_BREAK
    public static final SoundEvent f_144243_ = register("minecraft:block.amethyst_block.chime"); // AMETHYST_BLOCK_CHIME
    public static final SoundEvent f_215677_ = register("minecraft:entity.allay.item_taken"); // ALLAY_ITEM_TAKEN
    public static final SoundEvent f_215696_ = register("minecraft:entity.frog.step"); // FROG_STEP
    public static final SoundEvent f_215697_ = register("minecraft:entity.frog.tongue"); // FROG_TONGUE
    public static final List<Holder<SoundEvent>> f_215702_ = goatHorns(); // GOAT_HORN_SOUND_VARIANTS: minecraft:item.goat_horn.sound.0..item.goat_horn.sound.7
    public static final SoundEvent f_215734_ = register("minecraft:block.sculk.charge"); // SCULK_BLOCK_CHARGE
    public static final SoundEvent f_215740_ = register("minecraft:block.sculk_catalyst.bloom"); // SCULK_CATALYST_BLOOM
    public static final SoundEvent f_215750_ = register("minecraft:block.sculk_shrieker.shriek"); // SCULK_SHRIEKER_SHRIEK
    public static final SoundEvent f_215752_ = register("minecraft:block.sculk_vein.break"); // SCULK_VEIN_BREAK
    public static final SoundEvent f_215762_ = register("minecraft:entity.warden.heartbeat"); // WARDEN_HEARTBEAT
    public static final SoundEvent f_215763_ = register("minecraft:entity.warden.hurt"); // WARDEN_HURT
    public static final SoundEvent f_215767_ = register("minecraft:entity.warden.nearby_closer"); // WARDEN_NEARBY_CLOSER
    public static final SoundEvent f_215770_ = register("minecraft:entity.warden.sniff"); // WARDEN_SNIFF
    public static final SoundEvent f_215771_ = register("minecraft:entity.warden.sonic_boom"); // WARDEN_SONIC_BOOM
    public static final SoundEvent f_215773_ = register("minecraft:entity.warden.step"); // WARDEN_STEP
    public static final SoundEvent f_215774_ = register("minecraft:entity.warden.tendril_clicks"); // WARDEN_TENDRIL_CLICKS
    public static final SoundEvent f_215775_ = register("minecraft:entity.warden.agitated"); // WARDEN_AGITATED
    public static final SoundEvent f_215776_ = register("minecraft:entity.warden.ambient"); // WARDEN_AMBIENT
    public static final SoundEvent f_215779_ = register("minecraft:entity.warden.death"); // WARDEN_DEATH
    public static final SoundEvent f_244016_ = register("minecraft:entity.camel.step_sand"); // CAMEL_STEP_SAND
    public static final SoundEvent f_244506_ = register("minecraft:entity.camel.step"); // CAMEL_STEP
    public static final SoundEvent f_244538_ = register("minecraft:entity.camel.dash"); // CAMEL_DASH
    public static final SoundEvent f_271283_ = register("minecraft:entity.sniffer.sniffing"); // SNIFFER_SNIFFING
    public static final SoundEvent f_271325_ = register("minecraft:entity.sniffer.step"); // SNIFFER_STEP
    public static final SoundEvent f_271438_ = register("minecraft:entity.sniffer.digging"); // SNIFFER_DIGGING
    public static final SoundEvent f_276532_ = register("minecraft:block.amethyst_block.resonate"); // AMETHYST_BLOCK_RESONATE

    private static SoundEvent register(String id) {
        ResourceLocation rl = new ResourceLocation(id);
        return BuiltInRegistries.SOUND_EVENT.register(rl, SoundEvent.m_262824_(rl));
    }

    private static Holder.Reference<SoundEvent> holder(String id) {
        return BuiltInRegistries.SOUND_EVENT.holderOf(register(id));
    }

    private static List<Holder<SoundEvent>> goatHorns() {
        List<Holder<SoundEvent>> list = new ArrayList<>();
        for (int i = 0; i < 8; i++) list.add(holder("minecraft:item.goat_horn.sound." + i));
        return List.copyOf(list);
    }
}
