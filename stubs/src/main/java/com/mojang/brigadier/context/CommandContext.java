// Stand-in for Brigadier's CommandContext (host, not rebuilt): the source, the input and the parsed arguments a command runs with.
package com.mojang.brigadier.context;

import java.util.Map;

import com.mojang.brigadier.Command;

public class CommandContext<S> {
    private static final Map<Class<?>, Class<?>> WRAPPERS = Map.of(int.class, Integer.class, double.class, Double.class,
            boolean.class, Boolean.class, long.class, Long.class, float.class, Float.class);

    private final S source;
    private final Map<String, Object> arguments;
    private final Command<S> command;

    public CommandContext(S source, Map<String, Object> arguments, Command<S> command) {
        this.source = source;
        this.arguments = Map.copyOf(arguments);
        this.command = command;
    }

    public S getSource() {
        return source;
    }

    public Command<S> getCommand() {
        return command;
    }

    @SuppressWarnings("unchecked")
    public <V> V getArgument(String name, Class<V> type) {
        Object value = arguments.get(name);
        if (value == null) throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        if (!WRAPPERS.getOrDefault(type, type).isInstance(value))
            throw new IllegalArgumentException("Argument '" + name + "' is defined as " + value.getClass().getSimpleName() + ", not " + type);
        return (V) value;
    }
}
