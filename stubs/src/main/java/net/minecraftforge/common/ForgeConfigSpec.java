// Stand-in for Forge's ForgeConfigSpec (host, not rebuilt): a built list of values that keep their default, get/set/save in memory (no file, no range correction).
package net.minecraftforge.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class ForgeConfigSpec {
    private final List<ConfigValue<?>> values;
    private int saves;

    private ForgeConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
        for (ConfigValue<?> v : values) v.spec = this;
    }

    /** Host: every value the builder defined, in order. */
    public List<ConfigValue<?>> getValues() {
        return values;
    }

    /** Keeps the current values (in memory: there is no config file here). */
    public void save() {
        saves++;
    }

    /** Host: how often the spec or one of its values was saved. */
    public int saveCount() {
        return saves;
    }

    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment;

        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        public Builder push(String name) {
            path.add(name);
            comment = null;
            return this;
        }

        public Builder pop() {
            if (path.isEmpty()) throw new IllegalArgumentException("pop without push");
            path.remove(path.size() - 1);
            return this;
        }

        public <T> ConfigValue<T> define(String name, T defaultValue) {
            return add(new ConfigValue<>(name, defaultValue));
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(name, defaultValue));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(name, defaultValue));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(new DoubleValue(name, defaultValue));
        }

        public <T> ConfigValue<List<? extends T>> defineList(String name, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            return add(new ConfigValue<>(name, defaultValue));
        }

        public ForgeConfigSpec build() {
            return new ForgeConfigSpec(values);
        }

        private <V extends ConfigValue<?>> V add(V added) {
            ConfigValue<?> value = added;
            List<String> full = new ArrayList<>(path);
            full.add(value.name);
            value.path = Collections.unmodifiableList(full);
            value.comment = comment;
            comment = null;
            values.add(value);
            return added;
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final String name;
        private final T defaultValue;
        private List<String> path;
        private String comment;
        private ForgeConfigSpec spec;
        private T value;

        ConfigValue(String name, T defaultValue) {
            this.name = name;
            this.defaultValue = defaultValue;
            this.value = defaultValue;
        }

        public List<String> getPath() {
            return path;
        }

        public String getComment() {
            return comment;
        }

        @Override
        public T get() {
            return value;
        }

        public T getDefault() {
            return defaultValue;
        }

        public void set(T newValue) {
            value = newValue;
        }

        public void save() {
            if (spec != null) spec.save();
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String name, boolean defaultValue) {
            super(name, defaultValue);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(String name, int defaultValue) {
            super(name, defaultValue);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(String name, double defaultValue) {
            super(name, defaultValue);
        }
    }
}
