// Stand-in for Mojang's MinecraftProfileTexture (host, not rebuilt): a skin or cape URL with its metadata (e.g. model=slim).
package com.mojang.authlib.minecraft;

import java.util.Map;

public class MinecraftProfileTexture {
    public enum Type { SKIN, CAPE, ELYTRA }

    private final String url;
    private final Map<String, String> metadata;

    public MinecraftProfileTexture(String url, Map<String, String> metadata) {
        this.url = url;
        this.metadata = metadata;
    }

    public String getUrl() {
        return url;
    }

    /** The file name of the URL without extension (the texture's hash on the skin server). */
    public String getHash() {
        String name = url.substring(url.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    public String getMetadata(String key) {
        return metadata == null ? null : metadata.get(key);
    }
}
