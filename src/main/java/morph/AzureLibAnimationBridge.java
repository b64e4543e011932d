package morph;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.ModList;

import org.slf4j.Logger;

/**
 * AzureLib ile canlandırılan sahte canlılar (Book of Dragons ejderhaları): oyuncunun hareket
 * durumunu AzureLibMorphPolicy ile bir duruma çevirir ve canlının animasyon dağıtıcısının
 * ({@code getDispatcher()}) ilgili yöntemini yansımayla çağırır. AzureLib yoksa no-op.
 */
public final class AzureLibAnimationBridge {

    private static final Logger LOGGER = LogUtils.getLogger();

    private static volatile Boolean present;
    private static final Map<Class<?>, Method> DISPATCHER_GETTERS = new ConcurrentHashMap<>();
    private static final Method NO_METHOD;
    /** Oyuncu (varlık id) başına son uygulanan durum ve durgun tik sayısı. */
    private static final Map<Integer, int[]> STATE = new ConcurrentHashMap<>();
    /** Aynı durum dizisi, sahte canlının id'siyle (tanı satırları için). */
    private static final Map<Integer, int[]> FAKE_STATE = new ConcurrentHashMap<>();

    static {
        Method m = null;
        try {
            m = Object.class.getMethod("hashCode");
        } catch (NoSuchMethodException ignored) {
        }
        NO_METHOD = m;
    }

    private AzureLibAnimationBridge() {}

    private static boolean isPresent() {
        if (present == null) {
            try {
                present = ModList.get() != null && ModList.get().isLoaded(AzureLibMorphPolicy.MODID);
            } catch (Throwable t) {
                present = false;
            }
        }
        return present;
    }

    /** AzureLib kurulu ve canlının bir animasyon dağıtıcısı var mı. */
    public static boolean isAzureAnimatable(LivingEntity fake) {
        return dispatcher(fake) != null;
    }

    public static void onTick(Player player, LivingEntity fake) {
        Object dispatcher = dispatcher(fake);
        if (player == null || dispatcher == null) return;
        Vec3 d = player.m_20184_();
        double horizontal = Math.sqrt(d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_);
        boolean moving = MowzieWalkState.isMoving(d);
        int[] st = STATE.computeIfAbsent(player.m_19879_(), k -> new int[] {-1, 0});
        FAKE_STATE.put(fake.m_19879_(), st);
        st[1] = moving ? 0 : st[1] + 1;
        int state = AzureLibMorphPolicy.stateFor(player.m_20096_(), player.m_20069_(), moving, player.m_20142_(),
                d.f_82480_, horizontal, st[1]);
        if (state == st[0]) return;
        st[0] = state;
        for (String stop : AzureLibMorphPolicy.stopMethods(state)) invoke(dispatcher, stop);
        invoke(dispatcher, AzureLibMorphPolicy.dispatcherMethod(state));
    }

    public static void clearPlayer(int entityId) {
        int[] st = STATE.remove(entityId);
        if (st != null) FAKE_STATE.values().removeIf(v -> v == st);
    }

    /** Menü önizlemesi: yerde, durağan idle pozu. */
    public static void posePreviewIdle(LivingEntity fake) {
        Object dispatcher = dispatcher(fake);
        if (dispatcher == null) return;
        for (String stop : AzureLibMorphPolicy.stopMethods(AzureLibMorphPolicy.STATE_IDLE)) invoke(dispatcher, stop);
        invoke(dispatcher, AzureLibMorphPolicy.dispatcherMethod(AzureLibMorphPolicy.STATE_IDLE));
    }

    public static String describe(LivingEntity fake) {
        StringBuilder sb = new StringBuilder();
        sb.append("azurelib kurulu: ").append(isPresent() ? "evet" : "HAYIR").append('\n');
        if (!isAzureAnimatable(fake)) {
            sb.append("(bu canlinin AzureLib dagiticisi yok)\n");
            return sb.toString();
        }
        sb.append("sinif: ").append(fake.getClass().getName()).append('\n');
        sb.append("plan: ").append(AzureLibMorphPolicy.describePlan(stateOf(fake), true, null, null)).append('\n');
        return sb.toString();
    }

    /** Kısa durum ("azure=walk"); AzureLib canlısı değilse null. */
    public static String describeShort(LivingEntity fake) {
        if (!isAzureAnimatable(fake)) return null;
        return "azure=" + AzureLibMorphPolicy.stateName(stateOf(fake));
    }

    private static int stateOf(LivingEntity fake) {
        int[] st = FAKE_STATE.get(fake.m_19879_());
        return st != null && st[0] >= 0 ? st[0] : AzureLibMorphPolicy.STATE_IDLE;
    }

    private static Object dispatcher(LivingEntity fake) {
        if (fake == null || !isPresent()) return null;
        Method getter = DISPATCHER_GETTERS.computeIfAbsent(fake.getClass(), c -> {
            try {
                return c.getMethod(AzureLibMorphPolicy.DISPATCHER_GETTER);
            } catch (Throwable t) {
                return NO_METHOD;
            }
        });
        if (getter == NO_METHOD) return null;
        try {
            return getter.invoke(fake);
        } catch (Throwable t) {
            return null;
        }
    }

    private static void invoke(Object dispatcher, String method) {
        if (method == null || !AzureLibMorphPolicy.isKnownDispatcherMethod(method)) return;
        try {
            dispatcher.getClass().getMethod(method).invoke(dispatcher);
        } catch (Throwable t) {
            LOGGER.debug("[MorphAzure] {}() cagrilamadi: {}", method, t.toString());
        }
    }
}
