// Stand-in for Forge's LazyOptional (host, not rebuilt): a value made on first use that can be invalidated.
package net.minecraftforge.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class LazyOptional<T> {
    private static final LazyOptional<Void> EMPTY = new LazyOptional<>(null);

    private final Supplier<? extends T> supplier;
    private T value;
    private boolean made;
    private boolean valid = true;
    private final List<Consumer<LazyOptional<T>>> listeners = new ArrayList<>();

    private LazyOptional(Supplier<? extends T> supplier) {
        this.supplier = supplier;
    }

    public static <T> LazyOptional<T> of(Supplier<T> supplier) {
        return supplier == null ? empty() : new LazyOptional<>(supplier);
    }

    @SuppressWarnings("unchecked")
    public static <T> LazyOptional<T> empty() {
        return (LazyOptional<T>) EMPTY;
    }

    @SuppressWarnings("unchecked")
    public <X> LazyOptional<X> cast() {
        return (LazyOptional<X>) this;
    }

    private T get() {
        if (!valid || supplier == null) return null;
        if (!made) {
            value = supplier.get();
            if (value == null) throw new IllegalStateException("LazyOptional supplier gave null");
            made = true;
        }
        return value;
    }

    public boolean isPresent() {
        return valid && supplier != null;
    }

    public void ifPresent(Consumer<? super T> consumer) {
        T v = get();
        if (v != null) consumer.accept(v);
    }

    public <U> LazyOptional<U> lazyMap(Function<? super T, ? extends U> mapper) {
        return isPresent() ? LazyOptional.of(() -> mapper.apply(get())) : empty();
    }

    public <U> Optional<U> map(Function<? super T, ? extends U> mapper) {
        return resolve().map(mapper);
    }

    public Optional<T> filter(Predicate<? super T> predicate) {
        return resolve().filter(predicate);
    }

    public Optional<T> resolve() {
        return Optional.ofNullable(get());
    }

    public T orElse(T other) {
        T v = get();
        return v != null ? v : other;
    }

    public T orElseGet(Supplier<? extends T> other) {
        T v = get();
        return v != null ? v : other.get();
    }

    public <X extends Throwable> T orElseThrow(Supplier<? extends X> exception) throws X {
        T v = get();
        if (v == null) throw exception.get();
        return v;
    }

    public T orElseThrow() {
        T v = get();
        if (v == null) throw new NoSuchElementException("No value present");
        return v;
    }

    public void addListener(Consumer<LazyOptional<T>> listener) {
        if (isPresent()) listeners.add(listener);
        else listener.accept(this);
    }

    public void invalidate() {
        if (!valid || supplier == null) return;
        valid = false;
        for (Consumer<LazyOptional<T>> l : listeners) l.accept(this);
        listeners.clear();
    }
}
