// Stand-in for Minecraft's EntityArgument (host, not rebuilt): a single online player, given by name or @s, resolved from the source's server.
package net.minecraft.commands.arguments;

import java.util.concurrent.CompletableFuture;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class EntityArgument implements ArgumentType<String> {
    private EntityArgument() { }

    public static EntityArgument m_91466_() { // player
        return new EntityArgument();
    }

    public static ServerPlayer m_91474_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException { // getPlayer
        String target = context.getArgument(name, String.class);
        CommandSourceStack source = context.getSource();
        ServerPlayer player = null;
        if (target.equals("@s") || target.equals("@p")) player = source.m_230896_();
        else if (source.m_81377_() != null) player = source.m_81377_().m_6846_().m_11255_(target);
        if (player == null) throw new CommandSyntaxException("No player was found");
        return player;
    }

    /** A player name, or a selector @s / @p (the source's own player). */
    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        if (reader.canRead() && reader.peek() == '@') {
            int start = reader.getCursor();
            reader.skip();
            String kind = reader.readUnquotedString();
            if (!kind.equals("s") && !kind.equals("p")) {
                reader.setCursor(start);
                throw CommandSyntaxException.at(reader, "Only @s and @p select a single player here");
            }
            return "@" + kind;
        }
        String name = reader.readUnquotedString();
        if (name.isEmpty()) throw CommandSyntaxException.at(reader, "Expected a player name");
        return name;
    }

    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        if (context.getSource() instanceof CommandSourceStack source && source.m_81377_() != null) {
            MinecraftServer server = source.m_81377_();
            for (ServerPlayer p : server.m_6846_().m_11314_()) {
                String name = p.m_36316_().getName();
                if (name.toLowerCase().startsWith(builder.getRemainingLowerCase())) builder.suggest(name);
            }
        }
        return builder.buildFuture();
    }
}
