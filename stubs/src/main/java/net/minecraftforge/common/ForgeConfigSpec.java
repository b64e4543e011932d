// Stand-in for Forge's ForgeConfigSpec (host, not rebuilt): a built list of values read from the mod's config file at load (missing, wrong-typed, out-of-range or invalid ones take their default) and written back on save.
package net.minecraftforge.common;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.mojang.logging.LogUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;
import org.slf4j.Logger;

public class ForgeConfigSpec {
    private static final Logger LOGGER = LogUtils.getLogger();

    private final List<ConfigValue<?>> values;
    private CommentedFileConfig file;
    private int saves;

    private ForgeConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
        for (ConfigValue<?> v : values) v.spec = this;
    }

    /** Host: every value the builder defined, in order. */
    public List<ConfigValue<?>> getValues() {
        return values;
    }

    /**
     * Host: reads every value from the opened file; a missing one, one of the wrong type, out of range or
     * failing its list validator takes its default, and then the corrected file is written.
     */
    public void setConfig(CommentedFileConfig file) {
        this.file = file;
        boolean correct = true;
        List<String> invalid = new ArrayList<>();
        for (ConfigValue<?> v : values) {
            Object read = file.get(v.path);
            if (v.load(read)) continue;
            correct = false;
            if (read != null) invalid.add(String.join(".", v.path));
        }
        if (!invalid.isEmpty()) LOGGER.warn("Config file {}: not valid, the default taken for {}", file.getNioPath(), invalid);
        if (!correct) write();
    }

    /** Writes the current values, with their comments, to the config file (once it is loaded). */
    public void save() {
        saves++;
        if (file != null) write();
    }

    private void write() {
        for (ConfigValue<?> v : values) {
            file.set(v.path, v.value);
            if (v.comment != null) file.setComment(v.path, v.comment);
        }
        file.save();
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
            return add(new ConfigValue<>(name, defaultValue, defaultValue.getClass()::isInstance));
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(name, defaultValue));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(name, defaultValue, o -> o instanceof Integer i && i >= min && i <= max));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(new DoubleValue(name, defaultValue, o -> o instanceof Double d && d >= min && d <= max));
        }

        public <T> ConfigValue<List<? extends T>> defineList(String name, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            return add(new ConfigValue<>(name, defaultValue, o -> o instanceof List<?> l && l.stream().allMatch(elementValidator)));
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
        private final Predicate<Object> valid;
        private List<String> path;
        private String comment;
        private ForgeConfigSpec spec;
        private T value;

        ConfigValue(String name, T defaultValue, Predicate<Object> valid) {
            this.name = name;
            this.defaultValue = defaultValue;
            this.valid = valid;
            this.value = defaultValue;
        }

        /** Takes the value read from the file, or the default when it is not valid; false when it was not. */
        @SuppressWarnings("unchecked")
        boolean load(Object read) {
            boolean ok = valid.test(read);
            value = ok ? (T) read : defaultValue;
            return ok;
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
            super(name, defaultValue, Boolean.class::isInstance);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(String name, int defaultValue, Predicate<Object> valid) {
            super(name, defaultValue, valid);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(String name, double defaultValue, Predicate<Object> valid) {
            super(name, defaultValue, valid);
        }
    }
}
