/*
 * Drives LLibrary's animation system on living entities through reflection alone, so the code
 * works whether or not LLibrary is loaded. animationClass resolves the Animation type once.
 * setAnimationMethod, staticAnimationField and clipFieldName cache per-class reflective lookups,
 * and both the trigger methods and the clip-inspection methods share these caches. Each trigger
 * walks a priority list of static clip field names, plays the first one that resolves and records
 * the trigger tick under the entity's key. clearStuckClip feeds the idle clip name and tick into
 * MorphStuckClipPolicy and calls clearClip when the policy says CLEAR; failures come back as
 * false, null, -1 or Integer.MAX_VALUE.
 */
package morph;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;

import org.slf4j.Logger;

public final class LLibraryAnimationBridge {
   private static final String CLS_ANIMATION = "com.ilexiconn.llibrary.server.animation.Animation";
   /**
    * The value is meaningful only after checked becomes true; both fields are volatile so the
    * double-checked lock in animationClass publishes them to other threads.
    */
   private static volatile Class<?> animationClass;
   private static volatile boolean checked;
   /**
    * A lookup that finds no method returns null from computeIfAbsent, which records no mapping, so
    * such classes are searched again on every call.
    */
   private static final Map<Class<?>, Method> SET_ANIM = new ConcurrentHashMap<Class<?>, Method>();
   /**
    * Unlike SET_ANIM, this map stores false results too, so a non-animatable class is checked only
    * once.
    */
   private static final Map<Class<?>, Boolean> ANIMATABLE = new ConcurrentHashMap<Class<?>, Boolean>();
   private static final Logger LOGGER = LogUtils.getLogger();
   /**
    * Keyed as "className#fieldName"; a field that is not found stores nothing and is searched
    * again next time.
    */
   private static final Map<String, Field> FIELD_CACHE = new ConcurrentHashMap<String, Field>();
   /**
    * Priority order for generic attacks: triggerFirst plays the first name that the entity class
    * declares as a static Animation.
    */
   private static final String[] ATTACK_FIELDS = new String[]{
      "ATTACK_ANIMATION", "MELEE_ANIMATION", "BITE_ANIMATION",
      "HURT_ANIMATION", "PUFF_ANIMATION", "SPIN_ANIMATION"
   };
   /**
    * A wider list for abilities, with ATTACK_ANIMATION and HURT_ANIMATION near the end as
    * fallbacks.
    */
   private static final String[] ABILITY_FIELDS = new String[]{
      "PUFF_ANIMATION", "SPECIAL_ANIMATION", "ROAR_ANIMATION",
      "SPIN_ANIMATION", "STOMP_ATTACK_ANIMATION", "VERTICAL_ATTACK_ANIMATION",
      "ICE_BREATH_ANIMATION", "SLAM_ANIMATION", "SWIPE_ANIMATION",
      "ATTACK_ANIMATION", "HURT_ANIMATION"
   };
   private static final String[] GRAB_FIELDS = new String[]{"GRAB_ANIMATION", "ATTACK_ANIMATION", "HURT_ANIMATION"};
   private static final String[] RELEASE_FIELDS = new String[]{"ROAR_ANIMATION", "PUFF_ANIMATION", "HURT_ANIMATION"};

   private LLibraryAnimationBridge() {
   }

   /**
    * The first call here triggers the one-time class lookup.
    */
   public static boolean isPresent() {
      return animationClass() != null;
   }

   // Looks up LLibrary's Animation class once; null when LLibrary is not installed.
   private static Class<?> animationClass() {
      // The outer check skips the lock once resolved; the inner check stops two racing threads
      // from both loading the class.
      if (!checked) {
         synchronized(LLibraryAnimationBridge.class) {
            if (!checked) {
               try {
                  animationClass = Class.forName("com.ilexiconn.llibrary.server.animation.Animation");
               } catch (Throwable t) {
                  // Any Throwable during loading, not only ClassNotFoundException, is treated as
                  // LLibrary being absent.
                  animationClass = null;
               }

               // checked is written after animationClass, so a thread that sees checked true also
               // sees the final class value.
               checked = true;
            }
         }
      }

      return animationClass;
   }

   /**
    * Walks from the entity class up to, but not including, Object, using getDeclaredMethod so
    * non-public overrides are found; the nearest declaring class wins.
    */
   private static Method setAnimationMethod(Class<?> cls) {
      try {
         return SET_ANIM.computeIfAbsent(cls, (c) -> {
            Class<?> anim = animationClass();
            if (anim == null) {
               return null;
            } else {
               Class<?> k = c;

               while(k != null && k != Object.class) {
                  try {
                     Method m = k.getDeclaredMethod("setAnimation", anim);
                     m.setAccessible(true);
                     return m;
                  } catch (NoSuchMethodException e) {
                     k = k.getSuperclass();
                  }
               }

               return null;
            }
         });
      } catch (Throwable t) {
         return null;
      }
   }

   /**
    * Returns false for a null entity or a missing LLibrary without caching; otherwise it caches
    * per concrete class whether a setAnimation(Animation) method exists.
    */
   public static boolean isLLibraryAnimatable(LivingEntity fake) {
      return fake != null && animationClass() != null
         ? ANIMATABLE.computeIfAbsent(fake.getClass(), (c) -> {
            return setAnimationMethod(c) != null;
         })
         : false;
   }

   /**
    * Clips routed for this class name are tried first; an empty array or a routed set with no
    * playable clip falls back to ATTACK_FIELDS.
    */
   public static boolean triggerAttack(LivingEntity fake) {
      if (fake == null) {
         return false;
      } else {
         String[] specific = MorphAbilityRouting.attackClipsFor(((Object)fake).getClass().getName());
         if (specific.length > 0 && triggerFirst(fake, specific)) {
            return true;
         } else {
            return triggerFirst(fake, ATTACK_FIELDS);
         }
      }
   }

   public static boolean triggerAbility(LivingEntity fake) {
      return triggerFirst(fake, ABILITY_FIELDS);
   }

   /**
    * A null or empty name list returns false without touching the entity.
    */
   public static boolean triggerNamed(LivingEntity fake, String... names) {
      return names != null && names.length != 0 ? triggerFirst(fake, names) : false;
   }

   /**
    * grab=true uses GRAB_FIELDS and grab=false uses RELEASE_FIELDS.
    */
   public static boolean triggerGrab(LivingEntity fake, boolean grab) {
      return triggerFirst(fake, grab ? GRAB_FIELDS : RELEASE_FIELDS);
   }

   // Plays the first candidate clip the entity class declares; an already playing clip counts as success.
   private static boolean triggerFirst(LivingEntity fake, String[] candidates) {
      if (fake != null && isLLibraryAnimatable(fake)) {
         // The method cache may still hold no entry here, because null lookups are never stored in
         // SET_ANIM, so the null check stays.
         Method setAnim = setAnimationMethod(fake.getClass());
         if (setAnim == null) {
            return false;
         } else {
            String[] names = candidates;
            int count = candidates.length;

            for(int i = 0; i < count; ++i) {
               String name = names[i];
               // Only a static field whose type is Animation-compatible is returned, so a
               // same-named field of another type is skipped.
               Field f = staticAnimationField(fake.getClass(), name);
               if (f != null) {
                  // Any reflective failure for this candidate is swallowed and the loop moves on
                  // to the next name.
                  try {
                     Object anim = f.get((Object)null);
                     if (anim != null) {
                        Object current = currentAnimation(fake);
                        // An identity match means this clip is already running; returning true
                        // without calling setAnimation keeps its tick from restarting.
                        if (current == anim) {
                           return true;
                        }

                        // Order matters: set the clip, rewind its tick to 0 so it starts from the
                        // first frame, then record the trigger time.
                        setAnim.invoke(fake, anim);
                        resetTick(fake);
                        noteTriggered(fake);
                        return true;
                     }
                  } catch (Throwable e) {
                  }
               }
            }

            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * If a subclass declares the name but the field is not static or not Animation-typed, the
    * search continues in the superclasses.
    */
   private static Field staticAnimationField(Class<?> cls, String name) {
      return (Field)FIELD_CACHE.computeIfAbsent(cls.getName() + "#" + name, (k) -> {
         Class<?> anim = animationClass();
         if (anim == null) {
            return null;
         } else {
            for(Class c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
               try {
                  Field f = c.getDeclaredField(name);
                  if (Modifier.isStatic(f.getModifiers()) && anim.isAssignableFrom(f.getType())) {
                     f.setAccessible(true);
                     return f;
                  }
               } catch (NoSuchFieldException e) {
               }
            }

            return null;
         }
      });
   }

   /**
    * getMethod finds only public methods, inherited ones included; a missing method or an
    * exception gives null.
    */
   private static Object currentAnimation(LivingEntity fake) {
      try {
         Method m = fake.getClass().getMethod("getAnimation");
         return m.invoke(fake);
      } catch (Throwable t) {
         return null;
      }
   }

   /**
    * The tick is set to 0 through setAnimationTick(int); when that method is missing, the step is
    * silently skipped.
    */
   private static void resetTick(LivingEntity fake) {
      try {
         Method m = fake.getClass().getMethod("setAnimationTick", Integer.TYPE);
         m.invoke(fake, 0);
      } catch (Throwable e) {
      }

   }

   /**
    * Maps the value of fake.m_19879_() to the value of fake.f_19797_ at the moment a clip was
    * started here.
    */
   private static final Map<Integer, Integer> LAST_TRIGGER_TICK = new ConcurrentHashMap<Integer, Integer>();

   private static void noteTriggered(LivingEntity fake) {
      try {
         LAST_TRIGGER_TICK.put(fake.m_19879_(), fake.f_19797_);
      } catch (Throwable e) {
      }

   }

   /**
    * Difference between the current and the recorded counter, floored at 0: a trigger at 100 read
    * at 130 gives 30, and a current value below the recorded one gives 0. MAX_VALUE means no
    * trigger was recorded.
    */
   public static int ticksSinceOurTrigger(LivingEntity fake) {
      if (fake == null) {
         return Integer.MAX_VALUE;
      } else {
         try {
            Integer last = (Integer)LAST_TRIGGER_TICK.get(fake.m_19879_());
            return last == null ? Integer.MAX_VALUE : Math.max(0, fake.f_19797_ - last);
         } catch (Throwable ignored) {
            return Integer.MAX_VALUE;
         }
      }
   }

   /**
    * getField sees only public fields, inherited ones included; null when the field is absent or
    * unreadable.
    */
   private static Object noAnimation(LivingEntity fake) {
      try {
         return ((Object)fake).getClass().getField("NO_ANIMATION").get((Object)null);
      } catch (Throwable ignored) {
         return null;
      }
   }

   /**
    * Per entity class, a map from clip instance to the static field name that holds it, built once
    * on first use.
    */
   private static final Map<Class<?>, Map<Object, String>> CLIP_NAMES = new ConcurrentHashMap<Class<?>, Map<Object, String>>();

   // Maps a clip instance back to the name of the static field holding it.
   @Nullable
   private static String clipFieldName(LivingEntity fake, Object clip) {
      if (clip == null) {
         return null;
      } else {
         try {
            // The type test is an exact name match, unlike the isAssignableFrom test elsewhere;
            // putIfAbsent keeps the first name met, which is the subclass's when one instance sits
            // in several fields.
            Map<Object, String> names = (Map)CLIP_NAMES.computeIfAbsent(fake.getClass(), (c) -> {
               Map<Object, String> out = new HashMap();

               for(Class k = c; k != null && k != Object.class; k = k.getSuperclass()) {
                  Field[] fields = k.getDeclaredFields();
                  int count = fields.length;

                  for(int i = 0; i < count; ++i) {
                     Field f = fields[i];
                     if (Modifier.isStatic(f.getModifiers()) && f.getType().getName().equals("com.ilexiconn.llibrary.server.animation.Animation")) {
                        try {
                           f.setAccessible(true);
                           Object v = f.get((Object)null);
                           if (v != null) {
                              out.putIfAbsent(v, f.getName());
                           }
                        } catch (Throwable e) {
                        }
                     }
                  }
               }

               return out;
            });
            return (String)names.get(clip);
         } catch (Throwable ignored) {
            return null;
         }
      }
   }

   /**
    * Tries in order: null when there is no clip, the NO_ANIMATION sentinel, the holding field's
    * name, "anim#" plus getID(), and finally a fixed placeholder.
    */
   public static String currentClipName(LivingEntity fake) {
      Object anim = currentAnimation(fake);
      if (anim == null) {
         return null;
      } else {
         Object none = noAnimation(fake);
         if (none != null && none == anim) {
            return "NO_ANIMATION";
         } else {
            String named = clipFieldName(fake, anim);
            if (named != null) {
               return named;
            } else {
               try {
                  Object id = anim.getClass().getMethod("getID").invoke(anim);
                  return "anim#" + id;
               } catch (Throwable e) {
                  return "(bilinmeyen)";
               }
            }
         }
      }
   }

   /**
    * -1 signals a null entity or a getAnimationTick call that failed.
    */
   public static int currentClipTick(LivingEntity fake) {
      if (fake == null) {
         return -1;
      } else {
         try {
            return (Integer)fake.getClass().getMethod("getAnimationTick").invoke(fake);
         } catch (Throwable ignored) {
            return -1;
         }
      }
   }

   /**
    * When NO_ANIMATION cannot be read, any non-null clip counts as playing; otherwise the clip
    * must differ from it by identity.
    */
   public static boolean clipPlaying(LivingEntity fake) {
      Object anim = currentAnimation(fake);
      if (anim == null) {
         return false;
      } else {
         Object none = noAnimation(fake);
         return none == null || none != anim;
      }
   }

   /**
    * Returns true only when a playing clip was replaced with NO_ANIMATION; this needs both that
    * sentinel and setAnimation.
    */
   public static boolean clearClip(LivingEntity fake) {
      if (fake != null && isLLibraryAnimatable(fake)) {
         if (!clipPlaying(fake)) {
            return false;
         } else {
            try {
               Object none = noAnimation(fake);
               Method set = setAnimationMethod(fake.getClass());
               if (none != null && set != null) {
                  set.invoke(fake, none);
                  resetTick(fake);
                  return true;
               } else {
                  return false;
               }
            } catch (Throwable ignored) {
               return false;
            }
         }
      } else {
         return false;
      }
   }

   /**
    * Per entity key, the policy's running trace of the idle clip; STUCK_CLEARED counts successful
    * clears across all entities.
    */
   private static final Map<Integer, MorphStuckClipPolicy.Trace> STUCK_TRACE = new ConcurrentHashMap();
   private static final AtomicLong STUCK_CLEARED = new AtomicLong();

   // Clears a clip left playing while idle, once the stuck-clip policy decides it is stuck.
   public static boolean clearStuckClip(LivingEntity fake, boolean walking, boolean ourAction) {
      if (fake == null) {
         return false;
      } else {
         try {
            int id = fake.m_19879_();
            int now = fake.f_19797_;
            // The clip name is read only while a clip is playing, so an idle entity yields null.
            String clip = clipPlaying(fake) ? currentClipName(fake) : null;
            // Walking, our own action, a non-animatable entity or no real clip drops the trace, so
            // stuck counting restarts from zero next time.
            if (!walking && !ourAction && isLLibraryAnimatable(fake) && clip != null && !"NO_ANIMATION".equals(clip)) {
               int clipTick = currentClipTick(fake);
               // The new trace is stored before the verdict is checked, so counting carries across
               // ticks even when nothing is cleared.
               MorphStuckClipPolicy.Decision d = MorphStuckClipPolicy.decide((MorphStuckClipPolicy.Trace)STUCK_TRACE.get(id), now, clip, clipTick);
               STUCK_TRACE.put(id, d.trace());
               if (d.verdict() != MorphStuckClipPolicy.Verdict.CLEAR) {
                  return false;
               } else if (!clearClip(fake)) {
                  return false;
               } else {
                  STUCK_CLEARED.incrementAndGet();
                  LOGGER.info("[MorphWalk] takili LLibrary klibi temizlendi: {} (klip={}, {})", fake.m_6095_().m_147048_(), clip, MorphStuckClipPolicy.reason(d.trace()));
                  return true;
               }
            } else {
               STUCK_TRACE.remove(id);
               return false;
            }
         } catch (Throwable ignored) {
            return false;
         }
      }
   }

   /**
    * Removing the trace makes the next decide call start from no history.
    */
   public static void resetStuckClip(LivingEntity fake) {
      if (fake != null) {
         try {
            STUCK_TRACE.remove(fake.m_19879_());
         } catch (Throwable e) {
         }

      }
   }

   /**
    * Returns the trace's sameTicks count, or 0 when no trace is stored.
    */
   public static int stuckClipTicks(LivingEntity fake) {
      if (fake == null) {
         return 0;
      } else {
         try {
            MorphStuckClipPolicy.Trace t = (MorphStuckClipPolicy.Trace)STUCK_TRACE.get(fake.m_19879_());
            return t == null ? 0 : t.sameTicks();
         } catch (Throwable ignored) {
            return 0;
         }
      }
   }

   public static long stuckClearedCount() {
      return STUCK_CLEARED.get();
   }

   /**
    * Produces text such as "ATTACK_ANIMATION tick=12", "--" when no clip is set, and a fixed word
    * when the entity is not animatable.
    */
   public static String clipDebug(LivingEntity fake) {
      if (fake != null && isLLibraryAnimatable(fake)) {
         String name = currentClipName(fake);
         return (name == null ? "--" : name) + " tick=" + currentClipTick(fake);
      } else {
         return "yok";
      }
   }

   /**
    * The multi-line report lists every static Animation-typed field across the class chain,
    * comma-separated; a name declared at two levels appears twice.
    */
   public static String describe(LivingEntity fake) {
      StringBuilder sb = new StringBuilder();
      sb.append("llibrary kurulu: ").append(isPresent() ? "evet" : "HAYIR").append('\n');
      if (fake == null) {
         return sb.toString();
      } else {
         sb.append("llibrary animatable: ").append(isLLibraryAnimatable(fake) ? "evet" : "hayir").append('\n');
         if (!isLLibraryAnimatable(fake)) {
            sb.append("(bu canli LLibrary animasyonu kullanmiyor)\n");
            return sb.toString();
         } else {
            StringBuilder names = new StringBuilder();
            Class<?> anim = animationClass();

            Class c;
            Field[] fields;
            int count;
            int i;
            for(c = fake.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
               fields = c.getDeclaredFields();
               count = fields.length;

               for(i = 0; i < count; ++i) {
                  Field f = fields[i];
                  if (Modifier.isStatic(f.getModifiers()) && anim != null && anim.isAssignableFrom(f.getType())) {
                     if (names.length() > 0) {
                        names.append(", ");
                     }

                     names.append(f.getName());
                  }
               }
            }

            sb.append("animasyon alanlari: ").append(names.length() == 0 ? "(yok)" : names.toString()).append('\n');
            return sb.toString();
         }
      }
   }
}
