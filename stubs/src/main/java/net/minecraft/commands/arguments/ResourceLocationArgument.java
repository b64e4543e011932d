// Stand-in for Minecraft's ResourceLocationArgument (host, not rebuilt): an id argument, namespace:path or a bare path in minecraft.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.ResourceLocation;

public class ResourceLocationArgument implements ArgumentType<ResourceLocation> {
    private ResourceLocationArgument() { }

    public static ResourceLocationArgument m_106984_() { // id
        return new ResourceLocationArgument();
    }

    public static ResourceLocation m_107011_(CommandContext<CommandSourceStack> context, String name) { // getId
        return context.getArgument(name, ResourceLocation.class);
    }

    /** Reads up to the next space; an id that isn't valid is a syntax error. */
    @Override
    public ResourceLocation parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        ResourceLocation id = ResourceLocation.m_135820_(reader.getString().substring(start, reader.getCursor()));
        if (id == null) {
            reader.setCursor(start);
            throw CommandSyntaxException.at(reader, "Invalid ID");
        }
        return id;
    }
}
