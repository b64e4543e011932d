// Stand-in for Minecraft's ClientLanguage (host, not rebuilt): present on the client, as the mod's reflection expects; no mixin hook woven into it.
package net.minecraft.client.resources.language;

public class ClientLanguage {
}
