/*
 * Sets up the morph trait system in two ordered stages. First it maps each trait type name to a
 * constructor in MorphTraitRegistry. Then it attaches configured trait objects to vanilla entity
 * types through MorphTraitHandler. Mob assignments are split into three category methods that call
 * registerTraits, followed by one method that calls addTraits to layer more traits onto entity
 * types, some already handled by a category method and some not. Every trait object attached here
 * is created with new at the call site, and abilities are configured by chained setters before
 * being passed in.
 */
package morph.trait;

import com.mojang.logging.LogUtils;

import morph.trait.ability.ClimbAbility;
import morph.trait.ability.EffectAttackAbility;
import morph.trait.ability.FlyAbility;
import morph.trait.ability.StepHeightAbility;
import morph.trait.ability.SwimmerAbility;

import net.minecraft.world.entity.EntityType;

import org.slf4j.Logger;

/**
 * VanillaTraitRegistry aggregates all trait registrations into a single location.
 * This provides organized registration for different mob categories.
 */
public class VanillaTraitRegistry {
    
    private static final Logger LOGGER = LogUtils.getLogger();
    
    /**
     * Register all trait types and vanilla mob traits.
     */
    public static void register() {
        LOGGER.info("Registering vanilla mob traits...");
        
        registerTraitTypes();
        registerMobTraits();
        
        // Logged only after both stages have run, so the count read from MorphTraitHandler
        // includes the entity types assigned in registerMobTraits.
        LOGGER.info("Registered traits for {} entities", MorphTraitHandler.getRegisteredEntityCount());
    }
    
    /**
     * Register all trait type constructors by type name.
     */
    private static void registerTraitTypes() {
        // Each key matches what the trait's getType() returns wherever that class is shown (for
        // example "water_breather", "warden_sniffing" and "wither_resistance"). Each value is a
        // constructor reference, so the registry can build a new instance from the name alone.
        MorphTraitRegistry.register("fire_immunity", FireImmunityTrait::new);
        MorphTraitRegistry.register("water_sensitivity", WaterSensitivityTrait::new);
        MorphTraitRegistry.register("sunburn", SunburnTrait::new);
        MorphTraitRegistry.register("fall_negate", FallNegateTrait::new);
        MorphTraitRegistry.register("night_vision", NightVisionTrait::new);
        MorphTraitRegistry.register("water_breather", WaterBreatherTrait::new);
        MorphTraitRegistry.register("explosion_immunity", ExplosionImmunityTrait::new);
        MorphTraitRegistry.register("drown_immunity", DrownImmunityTrait::new);
        MorphTraitRegistry.register("crush_immunity", CrushImmunityTrait::new);
        MorphTraitRegistry.register("radiation_immunity", RadiationImmunityTrait::new);
        
        // === Abilities ===
        MorphTraitRegistry.register("fly", FlyAbility::new);
        // Abilities come from the ability subpackage through explicit imports, while the plain
        // traits share this package.
        MorphTraitRegistry.register("climb", ClimbAbility::new);
        MorphTraitRegistry.register("swimmer", SwimmerAbility::new);
        MorphTraitRegistry.register("step_height", StepHeightAbility::new);
        MorphTraitRegistry.register("effect_attack", EffectAttackAbility::new);
        
        // === Special Traits ===
        MorphTraitRegistry.register("air_drowning", AirDrowningTrait::new);
        MorphTraitRegistry.register("warden_sniffing", WardenSniffingTrait::new);
        MorphTraitRegistry.register("enderman_water_teleport", EndermanWaterTeleportTrait::new);
        MorphTraitRegistry.register("cat_scare_creeper", CatScareCreeperTrait::new);
        MorphTraitRegistry.register("float", FloatTrait::new);
        MorphTraitRegistry.register("poison_resistance", PoisonResistanceTrait::new);
        MorphTraitRegistry.register("wither_resistance", WitherResistanceTrait::new);
        MorphTraitRegistry.register("sink", SinkTrait::new);
        MorphTraitRegistry.register("web_walker", WebWalkerTrait::new);
        
        // The size is read back from MorphTraitRegistry, so it counts whatever the registry holds
        // at this point, not just the 24 names registered above.
        LOGGER.debug("Registered {} trait types", MorphTraitRegistry.getAll().size());
    }
    
    /**
     * Register all mob traits by category.
     */
    private static void registerMobTraits() {
        // No entity type is passed to more than one of these three methods, so their order
        // relative to each other does not change which traits a mob gets. Only the addTraits pass
        // below overlaps them.
        registerHostileMobs();
        registerPassiveMobs();
        registerAquaticMobs();
        // Added last so these traits extend the category registrations above
        registerIchunPassiveSet();
    }

    /**
     * Add passive traits (float, poison/wither resistance, sink) to affected vanilla mobs.
     */
    private static void registerIchunPassiveSet() {
        // Nine of the types here already received traits in a category method: f_20555_, f_20501_,
        // f_20524_, f_20531_, f_20481_, f_20497_, f_20509_, f_20460_ and f_20518_. The rest first
        // appear in this method. For example, f_20555_ has FallNegateTrait from
        // registerPassiveMobs and gains FloatTrait here.
        MorphTraitHandler.addTraits(EntityType.f_20555_, new FloatTrait());

        // f_20501_ had only SunburnTrait from registerHostileMobs, and this call layers the
        // three-trait set on top.
        MorphTraitHandler.addTraits(EntityType.f_20501_,
                new PoisonResistanceTrait(), new WitherResistanceTrait(), new SinkTrait());

        MorphTraitHandler.addTraits(EntityType.f_20458_,
                new PoisonResistanceTrait(), new WitherResistanceTrait(), new SinkTrait());

        MorphTraitHandler.addTraits(EntityType.f_20562_,
                new PoisonResistanceTrait(), new WitherResistanceTrait(), new SinkTrait());

        MorphTraitHandler.addTraits(EntityType.f_20530_,
                new PoisonResistanceTrait(), new WitherResistanceTrait(), new SinkTrait());

        MorphTraitHandler.addTraits(EntityType.f_20531_,
                new PoisonResistanceTrait(), new WitherResistanceTrait(), new SinkTrait());

        MorphTraitHandler.addTraits(EntityType.f_20524_,
                new PoisonResistanceTrait(), new WitherResistanceTrait(), new SinkTrait());

        // f_20497_ already carries FireImmunityTrait, SunburnTrait and a "wither"
        // EffectAttackAbility from registerHostileMobs, so after this call it carries six traits.
        MorphTraitHandler.addTraits(EntityType.f_20481_,
                new PoisonResistanceTrait(), new WitherResistanceTrait(), new SinkTrait());
        MorphTraitHandler.addTraits(EntityType.f_20497_,
                new PoisonResistanceTrait(), new WitherResistanceTrait(), new SinkTrait());

        // Unlike its neighbours, f_20509_ gets no SinkTrait here. With its earlier FlyAbility and
        // SunburnTrait, it ends with four traits.
        MorphTraitHandler.addTraits(EntityType.f_20509_,
                new PoisonResistanceTrait(), new WitherResistanceTrait());

        MorphTraitHandler.addTraits(EntityType.f_20500_,
                new PoisonResistanceTrait(), new WitherResistanceTrait(), new SinkTrait());

        // f_20460_ gets SinkTrait and PoisonResistanceTrait but not WitherResistanceTrait. These
        // sit on top of its FallNegateTrait and 1.0 StepHeightAbility from registerPassiveMobs.
        MorphTraitHandler.addTraits(EntityType.f_20460_,
                new SinkTrait(), new PoisonResistanceTrait());
        MorphTraitHandler.addTraits(EntityType.f_20528_, new SinkTrait());
        // f_20518_ keeps its 1.0 StepHeightAbility from registerHostileMobs and gains SinkTrait.
        MorphTraitHandler.addTraits(EntityType.f_20518_, new SinkTrait());
        MorphTraitHandler.addTraits(EntityType.f_20456_, new SinkTrait());

        // The only entry in this method that adds WitherResistanceTrait on its own.
        MorphTraitHandler.addTraits(EntityType.f_20496_,
                new WitherResistanceTrait());
    }
    
    /**
     * Register hostile mob traits (zombies, skeletons, etc.).
     */
    private static void registerHostileMobs() {
        // Each call builds new trait objects, so no two entity types share an instance created
        // here. This matters for stateful traits such as WardenSniffingTrait, whose timers live in
        // instance fields.
        MorphTraitHandler.registerTraits(EntityType.f_20551_,
            new FireImmunityTrait(),
            new FlyAbility());
            
        MorphTraitHandler.registerTraits(EntityType.f_20566_,
            new WaterSensitivityTrait(),
            new NightVisionTrait(),
            new EndermanWaterTeleportTrait());
            
        MorphTraitHandler.registerTraits(EntityType.f_20501_,
            new SunburnTrait());

        MorphTraitHandler.registerTraits(EntityType.f_20524_,
            new SunburnTrait());
            
        // EffectAttackAbility is configured by a setter chain, and the result of the chain is what
        // gets registered. f_20554_ and f_20479_ both use "poison" but differ in duration (200 vs
        // 120) and amplifier (1 vs 0).
        MorphTraitHandler.registerTraits(EntityType.f_20554_,
            new EffectAttackAbility().setEffect("poison").setDuration(200).setAmplifier(1));
            
        MorphTraitHandler.registerTraits(EntityType.f_20479_,
            new EffectAttackAbility().setEffect("poison").setDuration(120).setAmplifier(0));
            
        MorphTraitHandler.registerTraits(EntityType.f_20531_,
            new FireImmunityTrait(),
            new PoisonResistanceTrait(),
            new WitherResistanceTrait(),
            new SinkTrait());
            
        MorphTraitHandler.registerTraits(EntityType.f_20497_,
            new FireImmunityTrait(),
            new SunburnTrait(),
            new EffectAttackAbility().setEffect("wither").setDuration(200).setAmplifier(0));
            
        MorphTraitHandler.registerTraits(EntityType.f_20481_,
            new SunburnTrait(),
            new EffectAttackAbility().setEffect("slowness").setDuration(200).setAmplifier(0));
            
        MorphTraitHandler.registerTraits(EntityType.f_20453_,
            new FlyAbility(),
            new FireImmunityTrait());
            
        MorphTraitHandler.registerTraits(EntityType.f_20491_,
            new FlyAbility());
            
        MorphTraitHandler.registerTraits(EntityType.f_20509_,
            new FlyAbility(),
            new SunburnTrait());
            
        MorphTraitHandler.registerTraits(EntityType.f_20468_,
            new FireImmunityTrait());
            
        // Every StepHeightAbility in this class uses setHeight(1.0), for hostile and passive types
        // alike.
        MorphTraitHandler.registerTraits(EntityType.f_20518_,
            new StepHeightAbility().setHeight(1.0));
        
        // WardenSniffingTrait takes no configuration, because its timing and range come from its
        // own constants.
        MorphTraitHandler.registerTraits(EntityType.f_217015_,
            new WardenSniffingTrait());
    }
    
    /**
     * Register passive mob traits (cows, pigs, etc.).
     */
    private static void registerPassiveMobs() {
        MorphTraitHandler.registerTraits(EntityType.f_20460_,
            new FallNegateTrait(),
            new StepHeightAbility().setHeight(1.0));
        
        MorphTraitHandler.registerTraits(EntityType.f_20521_,
            new FallNegateTrait());
        
        MorphTraitHandler.registerTraits(EntityType.f_20555_,
            new FallNegateTrait());
            
        // The only passive type given an EffectAttackAbility. Its duration of 100 is the shortest
        // of any effect attack in this class.
        MorphTraitHandler.registerTraits(EntityType.f_20550_,
            new FlyAbility(),
            new EffectAttackAbility().setEffect("poison").setDuration(100).setAmplifier(0));
            
        MorphTraitHandler.registerTraits(EntityType.f_20508_,
            new FlyAbility());
            
        MorphTraitHandler.registerTraits(EntityType.f_20549_,
            new FlyAbility(),
            new NightVisionTrait());
            
        MorphTraitHandler.registerTraits(EntityType.f_20553_,
            new NightVisionTrait(),
            new FallNegateTrait(),
            new CatScareCreeperTrait());
            
        MorphTraitHandler.registerTraits(EntityType.f_20505_,
            new NightVisionTrait(),
            new FallNegateTrait(),
            new CatScareCreeperTrait());
            
        MorphTraitHandler.registerTraits(EntityType.f_20457_,
            new StepHeightAbility().setHeight(1.0));
            
        MorphTraitHandler.registerTraits(EntityType.f_20560_,
            new StepHeightAbility().setHeight(1.0));

        MorphTraitHandler.registerTraits(EntityType.f_20503_,
            new StepHeightAbility().setHeight(1.0));
            
        MorphTraitHandler.registerTraits(EntityType.f_20482_,
            new FireImmunityTrait(),
            new WaterSensitivityTrait());

        MorphTraitHandler.registerTraits(EntityType.f_20523_,
            new ClimbAbility());

        MorphTraitHandler.registerTraits(EntityType.f_20567_,
            new ClimbAbility());
            
        MorphTraitHandler.registerTraits(EntityType.f_271264_,
            new FallNegateTrait());
        
        MorphTraitHandler.registerTraits(EntityType.f_243976_,
            new StepHeightAbility().setHeight(1.0));
        
        // f_217013_ gets the WaterBreatherTrait and AirDrowningTrait pair that every aquatic entry
        // uses, but no SwimmerAbility.
        MorphTraitHandler.registerTraits(EntityType.f_217013_,
            new WaterBreatherTrait(),
            new AirDrowningTrait());
            
        // Swim speeds in this method (1.5, 1.5 and 1.2) are at or below the aquatic ones, which
        // range from 1.5 to 3.0.
        MorphTraitHandler.registerTraits(EntityType.f_20480_,
            new SwimmerAbility().setSpeed(1.5));
        
        MorphTraitHandler.registerTraits(EntityType.f_147034_,
            new SwimmerAbility().setSpeed(1.5));
            
        MorphTraitHandler.registerTraits(EntityType.f_20490_,
            new SwimmerAbility().setSpeed(1.2));
    }
    
    /**
     * Register aquatic mob traits (fish, dolphins, etc.).
     */
    private static void registerAquaticMobs() {
        // Every aquatic entry uses the same three-part set and differs only in swim speed: 3.0
        // here, 2.5 for f_20563_, 2.0 for f_20455_ and f_147039_, and 1.5 for the rest.
        MorphTraitHandler.registerTraits(EntityType.f_20559_,
            new WaterBreatherTrait(),
            new SwimmerAbility().setSpeed(3.0),
            new AirDrowningTrait());
            
        MorphTraitHandler.registerTraits(EntityType.f_20455_,
            new WaterBreatherTrait(),
            new SwimmerAbility().setSpeed(2.0),
            new AirDrowningTrait());
            
        MorphTraitHandler.registerTraits(EntityType.f_20563_,
            new WaterBreatherTrait(),
            new SwimmerAbility().setSpeed(2.5),
            new AirDrowningTrait());
            
        MorphTraitHandler.registerTraits(EntityType.f_20556_,
            new WaterBreatherTrait(),
            new SwimmerAbility().setSpeed(1.5),
            new AirDrowningTrait());
            
        MorphTraitHandler.registerTraits(EntityType.f_20519_,
            new WaterBreatherTrait(),
            new SwimmerAbility().setSpeed(1.5),
            new AirDrowningTrait());
            
        MorphTraitHandler.registerTraits(EntityType.f_20489_,
            new WaterBreatherTrait(),
            new SwimmerAbility().setSpeed(1.5),
            new AirDrowningTrait());
            
        MorphTraitHandler.registerTraits(EntityType.f_20516_,
            new WaterBreatherTrait(),
            new SwimmerAbility().setSpeed(1.5),
            new AirDrowningTrait());
            
        MorphTraitHandler.registerTraits(EntityType.f_147039_,
            new WaterBreatherTrait(),
            new SwimmerAbility().setSpeed(2.0),
            new AirDrowningTrait());
    }
}
