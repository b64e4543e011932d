// Stand-in for Forge's EventBus (host, not rebuilt): keeps listeners by priority and dispatches posted events to them.
package net.minecraftforge.eventbus;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class EventBus implements IEventBus {
    private record Listener(Object owner, Class<?> type, EventPriority priority, boolean receiveCanceled, Consumer<Event> call) { }

    private final String name;
    private volatile List<Listener> listeners = List.of();
    private final Map<Class<?>, Listener[]> byType = new ConcurrentHashMap<>();

    public EventBus(String name) {
        this.name = name;
    }

    @Override
    public void register(Object target) {
        if (listeners.stream().anyMatch(l -> l.owner == target)) return; // already registered
        boolean statics = target instanceof Class;
        Class<?> cls = statics ? (Class<?>) target : target.getClass();
        for (Method m : cls.getMethods()) {
            SubscribeEvent sub = m.getAnnotation(SubscribeEvent.class);
            if (sub == null) continue;
            if (Modifier.isStatic(m.getModifiers()) != statics)
                throw new IllegalArgumentException("@SubscribeEvent method " + m + (statics ? " must be static: register() got a class"
                        : " must not be static: register() got an instance"));
            Class<?>[] params = m.getParameterTypes();
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0]))
                throw new IllegalArgumentException("@SubscribeEvent method " + m + " must take exactly one Event");
            m.trySetAccessible();
            Object receiver = statics ? null : target;
            add(new Listener(target, params[0], sub.priority(), sub.receiveCanceled(), e -> invoke(m, receiver, e)));
        }
    }

    @Override
    public synchronized void unregister(Object target) {
        List<Listener> next = new ArrayList<>(listeners);
        next.removeIf(l -> l.owner == target);
        listeners = List.copyOf(next);
        byType.clear();
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> consumer) {
        addListener(EventPriority.NORMAL, consumer);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, Consumer<T> consumer) {
        addListener(priority, false, (Class<T>) eventTypeAtCallSite(), consumer);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType, Consumer<T> consumer) {
        add(new Listener(consumer, eventType, priority, receiveCanceled, e -> ((Consumer<Event>) consumer).accept(e)));
    }

    @Override
    public boolean post(Event event) {
        Listener[] todo = byType.computeIfAbsent(event.getClass(), c -> listeners.stream().filter(l -> l.type.isAssignableFrom(c)).toArray(Listener[]::new));
        for (Listener l : todo)
            if (l.receiveCanceled || !event.isCanceled()) l.call.accept(event);
        return event.isCanceled();
    }

    private synchronized void add(Listener l) {
        List<Listener> next = new ArrayList<>(listeners);
        int i = 0;
        while (i < next.size() && next.get(i).priority.ordinal() <= l.priority.ordinal()) i++;
        next.add(i, l);
        listeners = List.copyOf(next);
        byType.clear();
    }

    private static void invoke(Method m, Object receiver, Event e) {
        try {
            m.invoke(receiver, e);
        } catch (InvocationTargetException ex) {
            throw EventBus.<RuntimeException>sneaky(ex.getCause());
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException(ex);
        }
    }

    @SuppressWarnings("unchecked")
    private static <X extends Throwable> X sneaky(Throwable t) throws X {
        throw (X) t;
    }

    // A plain Consumer lambda or method reference keeps no trace of its event type at run time, so
    // addListener(Consumer) reads it where the JVM keeps it: the caller's class file. The frame that
    // called addListener gives method and bytecode index; the invokedynamic right before that call
    // made the consumer, and its LambdaMetafactory bootstrap's third argument (the instantiated
    // method type, e.g. "(Lnet/.../FMLCommonSetupEvent;)V") names the event class.
    private static Class<?> eventTypeAtCallSite() {
        StackWalker.StackFrame f = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
                .walk(s -> s.filter(x -> x.getDeclaringClass() != EventBus.class).findFirst()).orElseThrow();
        Class<?> caller = f.getDeclaringClass();
        try (InputStream in = caller.getResourceAsStream("/" + caller.getName().replace('.', '/') + ".class")) {
            ByteBuffer b = ByteBuffer.wrap(in.readAllBytes());
            b.position(8);
            int n = b.getShort() & 0xffff;
            int[] at = new int[n];
            for (int i = 1; i < n; i++) {
                int tag = b.get();
                at[i] = b.position();
                int skip = switch (tag) {
                    case 1 -> 2 + (b.getShort(b.position()) & 0xffff);
                    case 3, 4, 9, 10, 11, 12, 17, 18 -> 4;
                    case 5, 6 -> 8;
                    case 7, 8, 16, 19, 20 -> 2;
                    case 15 -> 3;
                    default -> throw new IllegalStateException("constant tag " + tag);
                };
                b.position(b.position() + skip);
                if (tag == 5 || tag == 6) i++;
            }
            b.position(b.position() + 6);
            int interfaces = b.getShort() & 0xffff;
            b.position(b.position() + 2 * interfaces);
            int code = -1;
            for (int group = 0; group < 2; group++) {
                int count = b.getShort() & 0xffff;
                for (int m = 0; m < count; m++) {
                    b.getShort();
                    String name = utf(b, at, b.getShort()), desc = utf(b, at, b.getShort());
                    boolean here = group == 1 && name.equals(f.getMethodName()) && desc.equals(f.getDescriptor());
                    for (int a = b.getShort() & 0xffff; a > 0; a--) {
                        String attr = utf(b, at, b.getShort());
                        int len = b.getInt();
                        if (here && attr.equals("Code")) code = b.position() + 8;
                        b.position(b.position() + len);
                    }
                }
            }
            int indy = code + f.getByteCodeIndex() - 5;
            if (code >= 0 && indy >= code && (b.get(indy) & 0xff) == 0xBA) {
                int bsm = b.getShort(at[b.getShort(indy + 1) & 0xffff]) & 0xffff;
                for (int a = b.getShort() & 0xffff; a > 0; a--) {
                    String attr = utf(b, at, b.getShort());
                    int len = b.getInt(), end = b.position() + len;
                    if (attr.equals("BootstrapMethods")) {
                        int count = b.getShort() & 0xffff;
                        for (int k = 0; k < count; k++) {
                            b.getShort();
                            int args = b.getShort() & 0xffff;
                            if (k == bsm && args >= 3) {
                                b.position(b.position() + 4);
                                String desc = utf(b, at, b.getShort(at[b.getShort() & 0xffff]));
                                if (desc.startsWith("(L")) {
                                    Class<?> type = Class.forName(desc.substring(2, desc.indexOf(';')).replace('/', '.'), false, caller.getClassLoader());
                                    if (Event.class.isAssignableFrom(type)) return type;
                                }
                                break;
                            }
                            b.position(b.position() + 2 * args);
                        }
                    }
                    b.position(end);
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("cannot find the event type of the listener added at " + f, e);
        }
        throw new IllegalArgumentException("cannot find the event type of the listener added at " + f
                + "; use addListener(priority, receiveCanceled, eventClass, consumer)");
    }

    private static String utf(ByteBuffer b, int[] at, short index) {
        int p = at[index & 0xffff], len = b.getShort(p) & 0xffff;
        return new String(b.array(), p + 2, len, StandardCharsets.UTF_8);
    }

    @Override
    public String toString() {
        return "EventBus[" + name + "]";
    }
}
