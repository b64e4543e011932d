// Stand-in for Minecraft's SkinManager (host, not rebuilt): reads a profile's "textures" property (base64 JSON) into skin/cape textures; nothing is downloaded.
package net.minecraft.client.resources;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;
import com.mojang.authlib.properties.Property;

import net.minecraft.resources.ResourceLocation;

public class SkinManager {
    public Map<MinecraftProfileTexture.Type, MinecraftProfileTexture> m_118815_(GameProfile profile) { // getInsecureSkinInformation
        Map<MinecraftProfileTexture.Type, MinecraftProfileTexture> out = new HashMap<>();
        for (Property p : profile.getProperties().get("textures")) {
            try {
                JsonObject root = JsonParser.parseString(new String(Base64.getDecoder().decode(p.getValue()), StandardCharsets.UTF_8)).getAsJsonObject();
                JsonObject textures = root.getAsJsonObject("textures");
                for (MinecraftProfileTexture.Type type : MinecraftProfileTexture.Type.values()) {
                    JsonObject t = textures == null ? null : textures.getAsJsonObject(type.name());
                    if (t == null || !t.has("url")) continue;
                    Map<String, String> meta = new HashMap<>();
                    if (t.has("metadata"))
                        for (Map.Entry<String, JsonElement> e : t.getAsJsonObject("metadata").entrySet()) meta.put(e.getKey(), e.getValue().getAsString());
                    out.put(type, new MinecraftProfileTexture(t.get("url").getAsString(), meta));
                }
            } catch (RuntimeException ignored) {
                // not a textures payload
            }
        }
        return out;
    }

    // The skin texture of a profile: its SKIN texture's hash, else the default skin.
    public ResourceLocation m_240306_(GameProfile profile) { // getInsecureSkinLocation
        MinecraftProfileTexture skin = m_118815_(profile).get(MinecraftProfileTexture.Type.SKIN);
        return skin != null ? new ResourceLocation("minecraft", "skins/" + skin.getHash())
                : DefaultPlayerSkin.m_118627_(profile.getId());
    }
}
