// Stand-in for Brigadier's CommandDispatcher (host, not rebuilt): the command tree; parses input against it, runs the matched command, lists completions.
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public RootCommandNode<S> getRoot() {
        return root;
    }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> built = command.build();
        root.addChild(built);
        return built;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        StringReader reader = parse.getReader();
        if (reader.canRead()) {
            if (parse.getExceptions().size() == 1) throw parse.getExceptions().values().iterator().next();
            throw CommandSyntaxException.at(reader, parse.getContext().getNodes().isEmpty() ? "Unknown command" : "Incorrect argument for command");
        }
        CommandContext<S> context = parse.getContext().build();
        if (context.getCommand() == null) throw CommandSyntaxException.at(reader, "Unknown or incomplete command");
        return context.getCommand().run(context);
    }

    public ParseResults<S> parse(String input, S source) {
        return parseNodes(root, new StringReader(input), new CommandContextBuilder<>(source));
    }

    // Tries each usable child at the cursor; a child that reads its text is followed by a space and its own
    // children. Among the complete attempts the one that read the whole input (then with fewest errors) wins.
    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader original, CommandContextBuilder<S> soFar) {
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        List<ParseResults<S>> potentials = new ArrayList<>();
        for (CommandNode<S> child : node.getRelevantNodes(original)) {
            if (!child.canUse(soFar.getSource())) continue;
            CommandContextBuilder<S> context = soFar.copy();
            StringReader reader = new StringReader(original);
            try {
                child.parse(reader, context);
                if (reader.canRead() && reader.peek() != ' ')
                    throw CommandSyntaxException.at(reader, "Expected whitespace to end one argument, but found trailing data");
            } catch (CommandSyntaxException e) {
                errors.put(child, e);
                continue;
            }
            context.withCommand(child.getCommand());
            if (reader.canRead(2)) {
                reader.skip();
                potentials.add(parseNodes(child, reader, context));
            } else {
                potentials.add(new ParseResults<>(context, reader, Map.of()));
            }
        }
        if (potentials.isEmpty()) return new ParseResults<>(soFar, original, errors);
        potentials.sort(Comparator.<ParseResults<S>, Boolean>comparing(p -> p.getReader().canRead())
                .thenComparing(p -> p.getExceptions().size()));
        return potentials.get(0);
    }

    /** Completions for the end of the parsed input: the options of the node being typed, or of the next one after a space. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        CommandContextBuilder<S> context = parse.getContext();
        String input = parse.getReader().getString();
        List<CommandContextBuilder.ParsedNode<S>> nodes = context.getNodes();
        CommandNode<S> parent = root;
        int start = 0;
        if (!nodes.isEmpty()) {
            CommandContextBuilder.ParsedNode<S> last = nodes.get(nodes.size() - 1);
            if (input.length() > last.end()) {
                parent = last.node();
                start = last.end() + 1;
            } else {
                parent = nodes.size() > 1 ? nodes.get(nodes.size() - 2).node() : root;
                start = last.start();
            }
        }
        List<Suggestions> parts = new ArrayList<>();
        CommandContext<S> built = context.build();
        for (CommandNode<S> child : parent.getChildren()) {
            if (!child.canUse(context.getSource())) continue;
            try {
                parts.add(child.listSuggestions(built, new SuggestionsBuilder(input, Math.min(start, input.length()))).join());
            } catch (CommandSyntaxException ignored) {
                // a provider that cannot suggest here adds nothing
            }
        }
        return CompletableFuture.completedFuture(Suggestions.merge(start, parts));
    }
}
