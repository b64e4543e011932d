// Stand-in for Forge's LazyOptional (host, not rebuilt): a capability value made on first use, or empty.
package net.minecraftforge.common.util;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class LazyOptional<T> {
    private static final LazyOptional<Void> EMPTY = new LazyOptional<>(null);

    private final Supplier<? extends T> supplier;
    private T value;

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
        if (supplier == null) return null;
        if (value == null) {
            value = supplier.get();
            if (value == null) throw new IllegalStateException("LazyOptional supplier gave null");
        }
        return value;
    }

    public boolean isPresent() {
        return supplier != null;
    }

    public void ifPresent(Consumer<? super T> consumer) {
        T v = get();
        if (v != null) consumer.accept(v);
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
}
