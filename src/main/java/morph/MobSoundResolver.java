/*
 * Resolves and caches per-EntityType sound data by creating a temporary instance of the type and
 * calling its sound getters through reflection. of() checks CACHE first and calls resolve only on
 * a miss; resolve records problems per type in FAILURES, which failureOf exposes. findMethod tries
 * the readable name and then its aliases, first as declared methods up the class chain, then as
 * public methods. The public accessors all read one Snapshot, and clearCache empties both maps so
 * the next lookup resolves again.
 */
package morph;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public final class MobSoundResolver {
   /**
    * A null sound means the getter was missing, threw, or returned something other than a
    * SoundEvent; zeros in the numeric fields mean unknown.
    */
   public static final class Snapshot {
      @Nullable
      public final SoundEvent ambient;
      @Nullable
      public final SoundEvent hurt;
      @Nullable
      public final SoundEvent death;
      @Nullable
      public final SoundEvent step;
      @Nullable
      public final SoundEvent swim;
      public final float volume;
      public final float pitch;
      public final int ambientInterval;

      Snapshot(@Nullable SoundEvent ambient, @Nullable SoundEvent hurt, @Nullable SoundEvent death, @Nullable SoundEvent step, @Nullable SoundEvent swim, float volume, float pitch, int ambientInterval) {
         this.ambient = ambient;
         this.hurt = hurt;
         this.death = death;
         this.step = step;
         this.swim = swim;
         this.volume = volume;
         this.pitch = pitch;
         this.ambientInterval = ambientInterval;
      }

      /**
       * Only the five sounds are checked; volume, pitch and interval do not affect emptiness.
       */
      public boolean isEmpty() {
         return this.ambient == null && this.hurt == null && this.death == null && this.step == null && this.swim == null;
      }
   }

   /**
    * Returned for null arguments and failed resolves; it is never put in CACHE, so a failed type
    * is resolved again on its next lookup.
    */
   private static final Snapshot EMPTY = new Snapshot((SoundEvent)null, (SoundEvent)null, (SoundEvent)null, (SoundEvent)null, (SoundEvent)null, 0.0F, 0.0F, 0);
   private static final Map<EntityType<?>, Snapshot> CACHE = new ConcurrentHashMap<EntityType<?>, Snapshot>();
   /**
    * Holds one readable reason per type, including partial notes for types whose Snapshot was
    * still built.
    */
   private static final Map<EntityType<?>, String> FAILURES = new ConcurrentHashMap<EntityType<?>, String>();

   private MobSoundResolver() {
   }

   /**
    * True when the registry key's namespace is not "minecraft"; a null key gives false.
    */
   public static boolean isModded(EntityType<?> type) {
      ResourceLocation key = EntityType.m_20613_(type);
      return key != null && !"minecraft".equals(key.m_135827_());
   }

   /**
    * Only non-null resolves are cached; null arguments or a failed resolve return EMPTY.
    */
   public static Snapshot of(EntityType<?> type, Level level) {
      if (type != null && level != null) {
         Snapshot cached = (Snapshot)CACHE.get(type);
         if (cached != null) {
            return cached;
         } else {
            Snapshot resolved = resolve(type, level);
            if (resolved == null) {
               return EMPTY;
            } else {
               CACHE.put(type, resolved);
               return resolved;
            }
         }
      } else {
         return EMPTY;
      }
   }

   // Creates a throwaway instance of the type and reads its sounds reflectively; the instance is discarded afterwards.
   @Nullable
   private static Snapshot resolve(EntityType<?> type, Level level) {
      Entity entity = null;
      // The old reason is dropped first, so failureOf reflects only this attempt.
      FAILURES.remove(type);

      Snapshot snapshot;
      try {
         // A null or non-living result from type.m_20615_(level) records a failure naming the
         // class and yields null.
         entity = type.m_20615_(level);
         if (!(entity instanceof LivingEntity living)) {
            FAILURES.put(type, "ornek olusturulamadi (create=null veya LivingEntity degil: " + (entity == null ? "null" : ((Object)entity).getClass().getName()) + ")");
            return null;
         }

         // getHurtSound takes a DamageSource, so a generic source from the level is passed as its
         // argument.
         DamageSource generic = level.m_269111_().m_269264_();
         List<String> notes = new ArrayList();
         SoundEvent ambient = callSound(living, "getAmbientSound", notes);
         SoundEvent hurt = callSound(living, "getHurtSound", notes, new Class[]{DamageSource.class}, new Object[]{generic});
         SoundEvent death = callSound(living, "getDeathSound", notes);
         SoundEvent step = callSound(living, "getStepSound", notes);
         SoundEvent swim = callSound(living, "getSwimSound", notes);
         Float vol = callFloat(living, "getSoundVolume", notes);
         Float pitch = callFloat(living, "getVoicePitch", notes);
         Float interval = callFloat(living, "getAmbientSoundInterval", notes);
         // Notes are stored even though a Snapshot is still returned, so a partial result can be
         // explained later.
         if (!notes.isEmpty()) {
            FAILURES.put(type, String.join("; ", notes));
         }

         // Missing floats become 0; the interval is rounded and floored at 0, so 80.4 gives 80 and
         // -5 gives 0.
         snapshot = new Snapshot(ambient, hurt, death, step, swim, vol != null ? vol : 0.0F, pitch != null ? pitch : 0.0F, interval != null ? Math.max(0, Math.round(interval)) : 0);
      } catch (Throwable t) {
         FAILURES.put(type, t.getClass().getSimpleName() + (t.getMessage() == null ? "" : ": " + t.getMessage()));
         return null;
      } finally {
         // finally runs on the early return and on exceptions as well, so any created instance
         // gets entity.m_146870_() called; errors from that call are ignored.
         if (entity != null) {
            try {
               entity.m_146870_();
            } catch (Throwable e) {
            }
         }

      }

      return snapshot;
   }

   @Nullable
   private static SoundEvent callSound(Object target, String name, List<String> notes, Class<?>[] params, Object... args) {
      try {
         Method m = findMethod(target.getClass(), name, params, notes);
         if (m == null) {
            return null;
         } else {
            Object r = m.invoke(target, args);
            return r instanceof SoundEvent ? (SoundEvent)r : null;
         }
      } catch (Throwable t) {
         notes.add(name + " -> " + t.getClass().getSimpleName());
         return null;
      }
   }

   @Nullable
   private static SoundEvent callSound(Object target, String name, List<String> notes) {
      // The no-argument overload passes an empty parameter array and no arguments.
      return callSound(target, name, notes, new Class[0]);
   }

   @Nullable
   private static Float callFloat(Object target, String name, List<String> notes) {
      try {
         Method m = findMethod(target.getClass(), name, new Class[0], notes);
         if (m == null) {
            return null;
         } else {
            Object r = m.invoke(target);
            return r instanceof Float ? (Float)r : (r instanceof Number ? ((Number)r).floatValue() : null);
         }
      } catch (Throwable t) {
         notes.add(name + " -> " + t.getClass().getSimpleName());
         return null;
      }
   }

   // Obfuscated runtime names tried alongside the readable method names.
   private static final Map<String, String[]> SRG_ALIASES = Map.of("getAmbientSound", new String[]{"m_7515_", "m_219234_"}, "getAmbientSoundInterval", new String[]{"m_8100_"}, "getHurtSound", new String[]{"m_7975_"}, "getDeathSound", new String[]{"m_5592_"}, "getSoundVolume", new String[]{"m_6121_"}, "getVoicePitch", new String[]{"m_6100_"}, "getSwimSound", new String[]{"m_5501_"}, "getStepSound", new String[]{"m_7660_", "m_7878_", "m_56776_"});

   /**
    * Two passes over the same candidates: first declared methods up the class chain, then public
    * methods via getMethod. A note is added only when both passes fail and the name is not
    * optional.
    */
   @Nullable
   private static Method findMethod(Class<?> cls, String name, Class<?>[] params, List<String> notes) {
      String[] aliases = (String[])SRG_ALIASES.get(name);
      List<String> candidates = new ArrayList();
      candidates.add(name);
      if (aliases != null) {
         candidates.addAll(Arrays.asList(aliases));
      }

      Iterator it = candidates.iterator();

      String candidate;
      Method m;
      while(it.hasNext()) {
         candidate = (String)it.next();
         m = findDeclared(cls, candidate, params, notes);
         if (m != null) {
            return m;
         }
      }

      it = candidates.iterator();

      while(it.hasNext()) {
         candidate = (String)it.next();

         try {
            Method pub = cls.getMethod(candidate, params);
            pub.setAccessible(true);
            return pub;
         } catch (Throwable e) {
         }
      }

      if (!OPTIONAL_METHODS.contains(name)) {
         notes.add(name + " bulunamadi (denenen: " + String.join(",", candidates) + ")");
      }

      return null;
   }

   /**
    * A missing getStepSound is expected for some entities, so it adds no failure note.
    */
   private static final Set<String> OPTIONAL_METHODS = Set.of("getStepSound");

   @Nullable
   private static Method findDeclared(Class<?> cls, String name, Class<?>[] params, List<String> notes) {
      Class k;
      for(k = cls; k != null && k != Object.class; k = k.getSuperclass()) {
         try {
            Method m = k.getDeclaredMethod(name, params);

            try {
               m.setAccessible(true);
               return m;
            } catch (Throwable access) {
               notes.add(name + " erisilemedi (" + access.getClass().getSimpleName() + ")");
               return null;
            }
         } catch (NoSuchMethodException e) {
         }
      }

      return null;
   }

   @Nullable
   public static SoundEvent ambient(EntityType<?> type, Level level) {
      return of(type, level).ambient;
   }

   @Nullable
   public static SoundEvent hurt(EntityType<?> type, Level level) {
      return of(type, level).hurt;
   }

   @Nullable
   public static SoundEvent death(EntityType<?> type, Level level) {
      return of(type, level).death;
   }

   @Nullable
   public static SoundEvent step(EntityType<?> type, Level level) {
      return of(type, level).step;
   }

   @Nullable
   public static SoundEvent swim(EntityType<?> type, Level level) {
      return of(type, level).swim;
   }

   /**
    * A positive volume is clamped to [0.1, 4.0], so 6.0 gives 4.0 and 0.05 gives 0.1; zero or a
    * negative value gives 0.
    */
   public static float volume(EntityType<?> type, Level level) {
      float v = of(type, level).volume;
      return v > 0.0F ? Math.max(0.1F, Math.min(v, 4.0F)) : 0.0F;
   }

   /**
    * A positive pitch is clamped to [0.1, 2.5]; zero or a negative value gives 0, meaning unknown.
    */
   public static float pitch(EntityType<?> type, Level level) {
      float p = of(type, level).pitch;
      return p > 0.0F ? Math.max(0.1F, Math.min(p, 2.5F)) : 0.0F;
   }

   public static int ambientInterval(EntityType<?> type, Level level) {
      return of(type, level).ambientInterval;
   }

   /**
    * Null is returned for a null type and also when no failure was recorded.
    */
   @Nullable
   public static String failureOf(EntityType<?> type) {
      return type == null ? null : (String)FAILURES.get(type);
   }

   public static void clearCache() {
      CACHE.clear();
      FAILURES.clear();
   }
}
