// Stand-in for Minecraft's EntityType (host, not rebuilt): the vanilla types of srg-constants.tsv (id, size, category, fire immunity) with a factory making each type's class, the builder for mod types; each registers itself in BuiltInRegistries.ENTITY_TYPE.
package net.minecraft.world.entity;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.entity.animal.Bee;
import net.minecraft.world.entity.animal.Cat;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.animal.Cod;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Dolphin;
import net.minecraft.world.entity.animal.Fox;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.animal.MushroomCow;
import net.minecraft.world.entity.animal.Ocelot;
import net.minecraft.world.entity.animal.Panda;
import net.minecraft.world.entity.animal.Parrot;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.PolarBear;
import net.minecraft.world.entity.animal.Pufferfish;
import net.minecraft.world.entity.animal.Rabbit;
import net.minecraft.world.entity.animal.Salmon;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.animal.SnowGolem;
import net.minecraft.world.entity.animal.Squid;
import net.minecraft.world.entity.animal.TropicalFish;
import net.minecraft.world.entity.animal.Turtle;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.animal.axolotl.Axolotl;
import net.minecraft.world.entity.animal.camel.Camel;
import net.minecraft.world.entity.animal.frog.Frog;
import net.minecraft.world.entity.animal.frog.Tadpole;
import net.minecraft.world.entity.animal.goat.Goat;
import net.minecraft.world.entity.animal.horse.Donkey;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.animal.horse.Llama;
import net.minecraft.world.entity.animal.horse.Mule;
import net.minecraft.world.entity.animal.horse.SkeletonHorse;
import net.minecraft.world.entity.animal.horse.TraderLlama;
import net.minecraft.world.entity.animal.horse.ZombieHorse;
import net.minecraft.world.entity.animal.sniffer.Sniffer;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.CaveSpider;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Drowned;
import net.minecraft.world.entity.monster.ElderGuardian;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Endermite;
import net.minecraft.world.entity.monster.Evoker;
import net.minecraft.world.entity.monster.Ghast;
import net.minecraft.world.entity.monster.Giant;
import net.minecraft.world.entity.monster.Guardian;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.entity.monster.Illusioner;
import net.minecraft.world.entity.monster.MagmaCube;
import net.minecraft.world.entity.monster.Phantom;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.entity.monster.Ravager;
import net.minecraft.world.entity.monster.Shulker;
import net.minecraft.world.entity.monster.Silverfish;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.entity.monster.Stray;
import net.minecraft.world.entity.monster.Strider;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.entity.monster.Vindicator;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.entity.monster.WitherSkeleton;
import net.minecraft.world.entity.monster.Zoglin;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.ZombieVillager;
import net.minecraft.world.entity.monster.ZombifiedPiglin;
import net.minecraft.world.entity.monster.hoglin.Hoglin;
import net.minecraft.world.entity.monster.piglin.Piglin;
import net.minecraft.world.entity.monster.piglin.PiglinBrute;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.WanderingTrader;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.DragonFireball;
import net.minecraft.world.entity.projectile.EvokerFangs;
import net.minecraft.world.entity.projectile.LargeFireball;
import net.minecraft.world.entity.projectile.LlamaSpit;
import net.minecraft.world.entity.projectile.ShulkerBullet;
import net.minecraft.world.entity.projectile.SmallFireball;
import net.minecraft.world.entity.projectile.WitherSkull;
import net.minecraft.world.entity.projectile.Snowball;
import net.minecraft.world.entity.projectile.ThrownEnderpearl;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.entity.projectile.ThrownTrident;

public class EntityType<T extends Entity> {
    public static final EntityType<GlowSquid> f_147034_ = vanilla("minecraft:glow_squid", GlowSquid::new, MobCategory.UNDERGROUND_WATER_CREATURE, 0.8F, 0.8F, false); // GLOW_SQUID
    public static final EntityType<Goat> f_147035_ = vanilla("minecraft:goat", Goat::new, MobCategory.CREATURE, 0.9F, 1.3F, false); // GOAT
    public static final EntityType<Axolotl> f_147039_ = vanilla("minecraft:axolotl", Axolotl::new, MobCategory.AXOLOTLS, 0.75F, 0.42F, false); // AXOLOTL
    public static final EntityType<Fox> f_20452_ = vanilla("minecraft:fox", Fox::new, MobCategory.CREATURE, 0.6F, 0.7F, false); // FOX
    public static final EntityType<Ghast> f_20453_ = vanilla("minecraft:ghast", Ghast::new, MobCategory.MONSTER, 4.0F, 4.0F, true); // GHAST
    public static final EntityType<Giant> f_20454_ = vanilla("minecraft:giant", Giant::new, MobCategory.MONSTER, 3.6F, 12.0F, false); // GIANT
    public static final EntityType<Guardian> f_20455_ = vanilla("minecraft:guardian", Guardian::new, MobCategory.MONSTER, 0.85F, 0.85F, false); // GUARDIAN
    public static final EntityType<Hoglin> f_20456_ = vanilla("minecraft:hoglin", Hoglin::new, MobCategory.MONSTER, 1.3964844F, 1.4F, false); // HOGLIN
    public static final EntityType<Horse> f_20457_ = vanilla("minecraft:horse", Horse::new, MobCategory.CREATURE, 1.3964844F, 1.6F, false); // HORSE
    public static final EntityType<Husk> f_20458_ = vanilla("minecraft:husk", Husk::new, MobCategory.MONSTER, 0.6F, 1.95F, false); // HUSK
    public static final EntityType<Illusioner> f_20459_ = vanilla("minecraft:illusioner", Illusioner::new, MobCategory.MONSTER, 0.6F, 1.95F, false); // ILLUSIONER
    public static final EntityType<IronGolem> f_20460_ = vanilla("minecraft:iron_golem", IronGolem::new, MobCategory.MISC, 1.4F, 2.7F, false); // IRON_GOLEM
    public static final EntityType<LargeFireball> f_20463_ = vanilla("minecraft:fireball", LargeFireball::new, MobCategory.MISC, 1.0F, 1.0F, false); // FIREBALL
    public static final EntityType<LightningBolt> f_20465_ = vanilla("minecraft:lightning_bolt", LightningBolt::new, MobCategory.MISC, 0.0F, 0.0F, false); // LIGHTNING_BOLT
    public static final EntityType<Llama> f_20466_ = vanilla("minecraft:llama", Llama::new, MobCategory.CREATURE, 0.9F, 1.87F, false); // LLAMA
    public static final EntityType<LlamaSpit> f_20467_ = vanilla("minecraft:llama_spit", LlamaSpit::new, MobCategory.MISC, 0.25F, 0.25F, false); // LLAMA_SPIT
    public static final EntityType<MagmaCube> f_20468_ = vanilla("minecraft:magma_cube", MagmaCube::new, MobCategory.MONSTER, 2.04F, 2.04F, true); // MAGMA_CUBE
    public static final EntityType<Spider> f_20479_ = vanilla("minecraft:spider", Spider::new, MobCategory.MONSTER, 1.4F, 0.9F, false); // SPIDER
    public static final EntityType<Squid> f_20480_ = vanilla("minecraft:squid", Squid::new, MobCategory.WATER_CREATURE, 0.8F, 0.8F, false); // SQUID
    public static final EntityType<Stray> f_20481_ = vanilla("minecraft:stray", Stray::new, MobCategory.MONSTER, 0.6F, 1.99F, false); // STRAY
    public static final EntityType<Strider> f_20482_ = vanilla("minecraft:strider", Strider::new, MobCategory.CREATURE, 0.9F, 1.7F, true); // STRIDER
    public static final EntityType<TraderLlama> f_20488_ = vanilla("minecraft:trader_llama", TraderLlama::new, MobCategory.CREATURE, 0.9F, 1.87F, false); // TRADER_LLAMA
    public static final EntityType<TropicalFish> f_20489_ = vanilla("minecraft:tropical_fish", TropicalFish::new, MobCategory.WATER_AMBIENT, 0.5F, 0.4F, false); // TROPICAL_FISH
    public static final EntityType<Turtle> f_20490_ = vanilla("minecraft:turtle", Turtle::new, MobCategory.CREATURE, 1.2F, 0.4F, false); // TURTLE
    public static final EntityType<Vex> f_20491_ = vanilla("minecraft:vex", Vex::new, MobCategory.MONSTER, 0.4F, 0.8F, true); // VEX
    public static final EntityType<Villager> f_20492_ = vanilla("minecraft:villager", Villager::new, MobCategory.MISC, 0.6F, 1.95F, false); // VILLAGER
    public static final EntityType<Vindicator> f_20493_ = vanilla("minecraft:vindicator", Vindicator::new, MobCategory.MONSTER, 0.6F, 1.95F, false); // VINDICATOR
    public static final EntityType<WanderingTrader> f_20494_ = vanilla("minecraft:wandering_trader", WanderingTrader::new, MobCategory.CREATURE, 0.6F, 1.95F, false); // WANDERING_TRADER
    public static final EntityType<Witch> f_20495_ = vanilla("minecraft:witch", Witch::new, MobCategory.MONSTER, 0.6F, 1.95F, false); // WITCH
    public static final EntityType<WitherBoss> f_20496_ = vanilla("minecraft:wither", WitherBoss::new, MobCategory.MONSTER, 0.9F, 3.5F, true); // WITHER
    public static final EntityType<WitherSkeleton> f_20497_ = vanilla("minecraft:wither_skeleton", WitherSkeleton::new, MobCategory.MONSTER, 0.7F, 2.4F, true); // WITHER_SKELETON
    public static final EntityType<WitherSkull> f_20498_ = vanilla("minecraft:wither_skull", WitherSkull::new, MobCategory.MISC, 0.3125F, 0.3125F, false); // WITHER_SKULL
    public static final EntityType<Wolf> f_20499_ = vanilla("minecraft:wolf", Wolf::new, MobCategory.CREATURE, 0.6F, 0.85F, false); // WOLF
    public static final EntityType<Zoglin> f_20500_ = vanilla("minecraft:zoglin", Zoglin::new, MobCategory.MONSTER, 1.3964844F, 1.4F, true); // ZOGLIN
    public static final EntityType<Zombie> f_20501_ = vanilla("minecraft:zombie", Zombie::new, MobCategory.MONSTER, 0.6F, 1.95F, false); // ZOMBIE
    public static final EntityType<ZombieHorse> f_20502_ = vanilla("minecraft:zombie_horse", ZombieHorse::new, MobCategory.CREATURE, 1.3964844F, 1.6F, false); // ZOMBIE_HORSE
    public static final EntityType<Mule> f_20503_ = vanilla("minecraft:mule", Mule::new, MobCategory.CREATURE, 1.3964844F, 1.6F, false); // MULE
    public static final EntityType<MushroomCow> f_20504_ = vanilla("minecraft:mooshroom", MushroomCow::new, MobCategory.CREATURE, 0.9F, 1.4F, false); // MOOSHROOM
    public static final EntityType<Ocelot> f_20505_ = vanilla("minecraft:ocelot", Ocelot::new, MobCategory.CREATURE, 0.6F, 0.7F, false); // OCELOT
    public static final EntityType<Panda> f_20507_ = vanilla("minecraft:panda", Panda::new, MobCategory.CREATURE, 1.3F, 1.25F, false); // PANDA
    public static final EntityType<Parrot> f_20508_ = vanilla("minecraft:parrot", Parrot::new, MobCategory.CREATURE, 0.5F, 0.9F, false); // PARROT
    public static final EntityType<Phantom> f_20509_ = vanilla("minecraft:phantom", Phantom::new, MobCategory.MONSTER, 0.9F, 0.5F, false); // PHANTOM
    public static final EntityType<Pig> f_20510_ = vanilla("minecraft:pig", Pig::new, MobCategory.CREATURE, 0.9F, 0.9F, false); // PIG
    public static final EntityType<Piglin> f_20511_ = vanilla("minecraft:piglin", Piglin::new, MobCategory.MONSTER, 0.6F, 1.95F, false); // PIGLIN
    public static final EntityType<PiglinBrute> f_20512_ = vanilla("minecraft:piglin_brute", PiglinBrute::new, MobCategory.MONSTER, 0.6F, 1.95F, false); // PIGLIN_BRUTE
    public static final EntityType<Pillager> f_20513_ = vanilla("minecraft:pillager", Pillager::new, MobCategory.MONSTER, 0.6F, 1.95F, false); // PILLAGER
    public static final EntityType<PolarBear> f_20514_ = vanilla("minecraft:polar_bear", PolarBear::new, MobCategory.CREATURE, 1.4F, 1.4F, false); // POLAR_BEAR
    public static final EntityType<Pufferfish> f_20516_ = vanilla("minecraft:pufferfish", Pufferfish::new, MobCategory.WATER_AMBIENT, 0.7F, 0.7F, false); // PUFFERFISH
    public static final EntityType<Rabbit> f_20517_ = vanilla("minecraft:rabbit", Rabbit::new, MobCategory.CREATURE, 0.4F, 0.5F, false); // RABBIT
    public static final EntityType<Ravager> f_20518_ = vanilla("minecraft:ravager", Ravager::new, MobCategory.MONSTER, 1.95F, 2.2F, false); // RAVAGER
    public static final EntityType<Salmon> f_20519_ = vanilla("minecraft:salmon", Salmon::new, MobCategory.WATER_AMBIENT, 0.7F, 0.4F, false); // SALMON
    public static final EntityType<Sheep> f_20520_ = vanilla("minecraft:sheep", Sheep::new, MobCategory.CREATURE, 0.9F, 1.3F, false); // SHEEP
    public static final EntityType<Shulker> f_20521_ = vanilla("minecraft:shulker", Shulker::new, MobCategory.MONSTER, 1.0F, 1.0F, true); // SHULKER
    public static final EntityType<ShulkerBullet> f_20522_ = vanilla("minecraft:shulker_bullet", ShulkerBullet::new, MobCategory.MISC, 0.3125F, 0.3125F, false); // SHULKER_BULLET
    public static final EntityType<Silverfish> f_20523_ = vanilla("minecraft:silverfish", Silverfish::new, MobCategory.MONSTER, 0.4F, 0.3F, false); // SILVERFISH
    public static final EntityType<Skeleton> f_20524_ = vanilla("minecraft:skeleton", Skeleton::new, MobCategory.MONSTER, 0.6F, 1.99F, false); // SKELETON
    public static final EntityType<SkeletonHorse> f_20525_ = vanilla("minecraft:skeleton_horse", SkeletonHorse::new, MobCategory.CREATURE, 1.3964844F, 1.6F, false); // SKELETON_HORSE
    public static final EntityType<Slime> f_20526_ = vanilla("minecraft:slime", Slime::new, MobCategory.MONSTER, 2.04F, 2.04F, false); // SLIME
    public static final EntityType<SmallFireball> f_20527_ = vanilla("minecraft:small_fireball", SmallFireball::new, MobCategory.MISC, 0.3125F, 0.3125F, false); // SMALL_FIREBALL
    public static final EntityType<SnowGolem> f_20528_ = vanilla("minecraft:snow_golem", SnowGolem::new, MobCategory.MISC, 0.7F, 1.9F, false); // SNOW_GOLEM
    public static final EntityType<ArmorStand> f_20529_ = vanilla("minecraft:armor_stand", ArmorStand::new, MobCategory.MISC, 0.5F, 1.975F, false); // ARMOR_STAND
    public static final EntityType<ZombieVillager> f_20530_ = vanilla("minecraft:zombie_villager", ZombieVillager::new, MobCategory.MONSTER, 0.6F, 1.95F, false); // ZOMBIE_VILLAGER
    public static final EntityType<ZombifiedPiglin> f_20531_ = vanilla("minecraft:zombified_piglin", ZombifiedPiglin::new, MobCategory.MONSTER, 0.6F, 1.95F, true); // ZOMBIFIED_PIGLIN
    public static final EntityType<net.minecraft.world.entity.player.Player> f_20532_ = vanilla("minecraft:player", null, MobCategory.MISC, 0.6F, 1.8F, false); // PLAYER
    public static final EntityType<Arrow> f_20548_ = vanilla("minecraft:arrow", Arrow::new, MobCategory.MISC, 0.5F, 0.5F, false); // ARROW
    public static final EntityType<Bat> f_20549_ = vanilla("minecraft:bat", Bat::new, MobCategory.AMBIENT, 0.5F, 0.9F, false); // BAT
    public static final EntityType<Bee> f_20550_ = vanilla("minecraft:bee", Bee::new, MobCategory.CREATURE, 0.7F, 0.6F, false); // BEE
    public static final EntityType<Blaze> f_20551_ = vanilla("minecraft:blaze", Blaze::new, MobCategory.MONSTER, 0.6F, 1.8F, true); // BLAZE
    public static final EntityType<Cat> f_20553_ = vanilla("minecraft:cat", Cat::new, MobCategory.CREATURE, 0.6F, 0.7F, false); // CAT
    public static final EntityType<CaveSpider> f_20554_ = vanilla("minecraft:cave_spider", CaveSpider::new, MobCategory.MONSTER, 0.7F, 0.5F, false); // CAVE_SPIDER
    public static final EntityType<Chicken> f_20555_ = vanilla("minecraft:chicken", Chicken::new, MobCategory.CREATURE, 0.4F, 0.7F, false); // CHICKEN
    public static final EntityType<Cod> f_20556_ = vanilla("minecraft:cod", Cod::new, MobCategory.WATER_AMBIENT, 0.5F, 0.3F, false); // COD
    public static final EntityType<Cow> f_20557_ = vanilla("minecraft:cow", Cow::new, MobCategory.CREATURE, 0.9F, 1.4F, false); // COW
    public static final EntityType<Creeper> f_20558_ = vanilla("minecraft:creeper", Creeper::new, MobCategory.MONSTER, 0.6F, 1.7F, false); // CREEPER
    public static final EntityType<Dolphin> f_20559_ = vanilla("minecraft:dolphin", Dolphin::new, MobCategory.WATER_CREATURE, 0.9F, 0.6F, false); // DOLPHIN
    public static final EntityType<Donkey> f_20560_ = vanilla("minecraft:donkey", Donkey::new, MobCategory.CREATURE, 1.3964844F, 1.5F, false); // DONKEY
    public static final EntityType<DragonFireball> f_20561_ = vanilla("minecraft:dragon_fireball", DragonFireball::new, MobCategory.MISC, 1.0F, 1.0F, false); // DRAGON_FIREBALL
    public static final EntityType<Drowned> f_20562_ = vanilla("minecraft:drowned", Drowned::new, MobCategory.MONSTER, 0.6F, 1.95F, false); // DROWNED
    public static final EntityType<ElderGuardian> f_20563_ = vanilla("minecraft:elder_guardian", ElderGuardian::new, MobCategory.MONSTER, 1.9975F, 1.9975F, false); // ELDER_GUARDIAN
    public static final EntityType<EnderDragon> f_20565_ = vanilla("minecraft:ender_dragon", EnderDragon::new, MobCategory.MONSTER, 16.0F, 8.0F, true); // ENDER_DRAGON
    public static final EntityType<EnderMan> f_20566_ = vanilla("minecraft:enderman", EnderMan::new, MobCategory.MONSTER, 0.6F, 2.9F, false); // ENDERMAN
    public static final EntityType<Endermite> f_20567_ = vanilla("minecraft:endermite", Endermite::new, MobCategory.MONSTER, 0.4F, 0.3F, false); // ENDERMITE
    public static final EntityType<Evoker> f_20568_ = vanilla("minecraft:evoker", Evoker::new, MobCategory.MONSTER, 0.6F, 1.95F, false); // EVOKER
    public static final EntityType<EvokerFangs> f_20569_ = vanilla("minecraft:evoker_fangs", EvokerFangs::new, MobCategory.MISC, 0.5F, 0.8F, false); // EVOKER_FANGS
    public static final EntityType<Frog> f_217012_ = vanilla("minecraft:frog", Frog::new, MobCategory.CREATURE, 0.5F, 0.5F, false); // FROG
    public static final EntityType<Tadpole> f_217013_ = vanilla("minecraft:tadpole", Tadpole::new, MobCategory.CREATURE, 0.4F, 0.3F, false); // TADPOLE
    public static final EntityType<Allay> f_217014_ = vanilla("minecraft:allay", Allay::new, MobCategory.CREATURE, 0.35F, 0.6F, false); // ALLAY
    public static final EntityType<Warden> f_217015_ = vanilla("minecraft:warden", Warden::new, MobCategory.MONSTER, 0.9F, 2.9F, true); // WARDEN
    public static final EntityType<Camel> f_243976_ = vanilla("minecraft:camel", Camel::new, MobCategory.CREATURE, 1.7F, 2.375F, false); // CAMEL
    public static final EntityType<Sniffer> f_271264_ = vanilla("minecraft:sniffer", Sniffer::new, MobCategory.CREATURE, 1.9F, 1.75F, false); // SNIFFER
    // Not in srg-constants.tsv (the mod names no constant for them): host-side types of the projectiles the mod throws.
    public static final EntityType<Snowball> SNOWBALL = vanilla("minecraft:snowball", Snowball::new, MobCategory.MISC, 0.25F, 0.25F, false);
    public static final EntityType<ThrownEnderpearl> ENDER_PEARL = vanilla("minecraft:ender_pearl", ThrownEnderpearl::new, MobCategory.MISC, 0.25F, 0.25F, false);
    public static final EntityType<ThrownPotion> POTION = vanilla("minecraft:potion", ThrownPotion::new, MobCategory.MISC, 0.25F, 0.25F, false);
    public static final EntityType<ThrownTrident> TRIDENT = vanilla("minecraft:trident", ThrownTrident::new, MobCategory.MISC, 0.5F, 0.5F, false);

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final boolean fireImmune;
    private String descriptionId;

    public EntityType(EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions, boolean fireImmune) {
        this.factory = factory;
        this.category = category;
        this.dimensions = dimensions;
        this.fireImmune = fireImmune;
    }

    private static <T extends Entity> EntityType<T> vanilla(String id, EntityFactory<T> factory, MobCategory category, float w, float h, boolean fireImmune) {
        return BuiltInRegistries.ENTITY_TYPE.register(ResourceLocation.m_135820_(id), new EntityType<>(factory, category, EntityDimensions.m_20395_(w, h), fireImmune));
    }

    public static ResourceLocation m_20613_(EntityType<?> type) { return type == null ? null : BuiltInRegistries.ENTITY_TYPE.m_7981_(type); } // getKey

    public static Optional<EntityType<?>> m_20632_(String id) { // byString
        ResourceLocation rl = ResourceLocation.m_135820_(id);
        return rl == null ? Optional.empty() : Optional.ofNullable(BuiltInRegistries.ENTITY_TYPE.getValue(rl));
    }

    public T m_20615_(Level level) { return factory == null ? null : factory.m_20721_(this, level); } // create
    public EntityDimensions m_20680_() { return dimensions; } // getDimensions
    public float m_20678_() { return dimensions.f_20377_; } // getWidth
    public float m_20679_() { return dimensions.f_20378_; } // getHeight
    public MobCategory m_20674_() { return category; } // getCategory
    public boolean m_20672_() { return fireImmune; } // fireImmune

    public String m_20675_() { // getDescriptionId
        if (descriptionId == null) {
            ResourceLocation id = m_20613_(this);
            descriptionId = id == null ? "entity.unregistered" : "entity." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
        }
        return descriptionId;
    }

    public Component m_20676_() { return Component.m_237115_(m_20675_()); } // getDescription
    public String m_147048_() { ResourceLocation id = m_20613_(this); return id == null ? "?" : id.m_135815_(); } // toShortString

    @Override
    public String toString() { return "EntityType[" + m_20613_(this) + "]"; }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T m_20721_(EntityType<T> type, Level level); // create
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = EntityDimensions.m_20395_(0.6F, 1.8F);
        private boolean fireImmune;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) { return new Builder<>(factory, category); } // of
        public Builder<T> m_20699_(float width, float height) { dimensions = EntityDimensions.m_20395_(width, height); return this; } // sized
        public Builder<T> m_20719_() { fireImmune = true; return this; } // fireImmune
        public Builder<T> m_20702_(int range) { return this; } // clientTrackingRange
        public Builder<T> m_20717_(int interval) { return this; } // updateInterval
        public Builder<T> m_20698_() { return this; } // noSave
        public Builder<T> m_20716_() { return this; } // noSummon
        public Builder<T> setTrackingRange(int range) { return this; }
        public Builder<T> setUpdateInterval(int interval) { return this; }
        public Builder<T> setShouldReceiveVelocityUpdates(boolean value) { return this; }
        public EntityType<T> m_20712_(String name) { return new EntityType<>(factory, category, dimensions, fireImmune); } // build
    }
}
