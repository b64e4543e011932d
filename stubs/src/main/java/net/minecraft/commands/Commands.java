// Stand-in for Minecraft's Commands (host, not rebuilt): the server's brigadier dispatcher, the node builders, running a typed command line.
package net.minecraft.commands;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;

public class Commands {
    private static final Logger LOGGER = LoggerFactory.getLogger(Commands.class);

    public enum CommandSelection { ALL, DEDICATED, INTEGRATED }

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public CommandDispatcher<CommandSourceStack> m_82094_() { // getDispatcher
        return dispatcher;
    }

    public static LiteralArgumentBuilder<CommandSourceStack> m_82127_(String name) { // literal
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> m_82129_(String name, ArgumentType<T> type) { // argument
        return RequiredArgumentBuilder.argument(name, type);
    }

    /** Host: runs a command line ("/" optional) as the source; a syntax error or a crash is reported to the source as failure. */
    public int performPrefixedCommand(CommandSourceStack source, String command) {
        return run(dispatcher, source, command);
    }

    /** Host: the same over any dispatcher of CommandSourceStack (e.g. the client's command dispatcher). */
    public static int run(CommandDispatcher<CommandSourceStack> dispatcher, CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        try {
            return dispatcher.execute(line, source);
        } catch (CommandSyntaxException e) {
            source.m_81352_(Component.m_237113_(e.getMessage()));
        } catch (RuntimeException e) {
            LOGGER.error("Command exception: /{}", line, e);
            source.m_81352_(Component.m_237113_("An unexpected error occurred trying to execute that command: " + e));
        }
        return 0;
    }
}
