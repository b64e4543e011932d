/*
 * Fills in missing skin textures for a morph's game profile on the client, in the background, and
 * copies the resulting skin URL, model and cape URL into the PlayerMorphData. ensureSkin returns
 * at once unless the profile has no "textures" entries, and it starts a task only for a UUID not
 * already in IN_FLIGHT. The task asks the object from m_91108_ to fill the profile and stores the
 * result through cacheSkin. If the profile's UUID is the name-derived offline one, it looks up the
 * online UUID over HTTP and fills a temporary profile instead. The UUID leaves IN_FLIGHT when the
 * task ends, whatever the outcome.
 */
package morph;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;
import com.mojang.authlib.properties.Property;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MorphSkinResolver {   
    
    private static final Logger LOGGER = LoggerFactory.getLogger("Morphosof");   
    /**
     * UUIDs with a fill task still running; the set is concurrent because ensureSkin and the
     * background tasks touch it from different threads.
     */
    private static final Set<UUID> IN_FLIGHT = ConcurrentHashMap.newKeySet();   

    private MorphSkinResolver() {}

    public static void ensureSkin(PlayerMorphData data) {       // Profilin doku özelliklerini istemcide arka planda doldurur
        
        if (data == null) return;
        
        if (FMLEnvironment.dist != Dist.CLIENT) return;   
        
        GameProfile profile = data.resolveProfile();        
        
        if (profile == null) return;
        
        if (!profile.getProperties().get("textures").isEmpty()) return;      // Zaten doluysa dokunma 
        
        UUID id = profile.getId();      // Eşzamanlı doldurmayı önlemek için bekleyen işleri takip et   
        
        // add returns false when the UUID is already present, so a second call while a fetch is
        // pending does nothing. A profile with no UUID is never fetched.
        if (id == null || !IN_FLIGHT.add(id)) return;
        

        CompletableFuture.runAsync(() -> {
            try {
                
                Minecraft mc = Minecraft.m_91087_();
                
                // Returning here still runs the finally block, so the UUID is released and a later
                // call can try again.
                if (mc == null || mc.m_91108_() == null) return;
                
                
                
                try {
                    // A failure is only logged, so the code still checks for textures and can
                    // still reach the offline fallback below.
                    mc.m_91108_().fillProfileProperties(profile, false);
                } catch (Throwable t) {
                    LOGGER.warn("[Morph] Skin fill failed for {}: {}", data.getPlayerName(), t.toString());
                }

                
                
                if (!profile.getProperties().get("textures").isEmpty()) {           // Doldurulan dokuları önbelleğe al
                    cacheSkin(data, profile);
                    return;
                }

                // Çevrimdışı UUID'li oyuncular için Mojang yedeği.
                
                UUID offlineCheck = UUID.nameUUIDFromBytes(("OfflinePlayer:" + data.getPlayerName())
                        .getBytes(StandardCharsets.UTF_8));
                
                // The fallback runs only when the UUID equals the name-based UUID of
                // "OfflinePlayer:" plus the player name. A profile with any other UUID that stays
                // empty after the first fill ends here without textures.
                if (id.equals(offlineCheck)) {
                    UUID online = fetchUUIDFromMojang(data.getPlayerName());
                    if (online != null) {
                        // The temporary profile carries the online UUID but keeps the morph's
                        // name. Its textures are copied only if the fill actually produced some.
                        GameProfile tmp = new GameProfile(online, data.getPlayerName());
                        try {
                            mc.m_91108_().fillProfileProperties(tmp, false);
                        } catch (Throwable t) {
                            LOGGER.warn("[Morph] Skin fill (online UUID) failed for {}: {}", data.getPlayerName(), t.toString());
                        }
                        if (!tmp.getProperties().get("textures").isEmpty()) {
                            // Existing "textures" entries are cleared first so that the copied
                            // ones replace them rather than pile up beside them.
                            profile.getProperties().removeAll("textures");          // Çevrimiçi profilin dokularını asıl profile kopyala
                            for (Property p : tmp.getProperties().get("textures")) {
                                profile.getProperties().put("textures", p);
                            }
                            cacheSkin(data, profile);
                        }
                    }
                }
            } catch (Throwable t) {
                // Catches anything else thrown in the task so it can't escape unlogged.
                LOGGER.warn("[Morph] Skin resolve failed for {}: {}", data.getPlayerName(), t.toString());
            } finally {
                IN_FLIGHT.remove(id);
            }
        });
    }

    
    /**
     * Returns without marking the skin loaded if there is no client or no object from m_91109_.
     * Any exception is swallowed, which can leave some fields set and others not.
     */
    private static void cacheSkin(PlayerMorphData data, GameProfile profile) {           // Doku adreslerini ve modelini morph verisine yazar
        try {
            Minecraft mc = Minecraft.m_91087_();
            if (mc == null || mc.m_91109_() == null) return;

            Map<MinecraftProfileTexture.Type, MinecraftProfileTexture> textures =
                    mc.m_91109_().m_118815_(profile);
            if (textures.containsKey(MinecraftProfileTexture.Type.SKIN)) {
                MinecraftProfileTexture skin = textures.get(MinecraftProfileTexture.Type.SKIN);
                data.setSkinUrl(skin.getUrl());
                data.setSkinModel(skin.getMetadata("model"));  // "slim" veya null.
            }
            if (textures.containsKey(MinecraftProfileTexture.Type.CAPE)) {
                data.setCapeUrl(textures.get(MinecraftProfileTexture.Type.CAPE).getUrl());
            }
            // Set even when the map holds neither a SKIN nor a CAPE entry, so "loaded" means a
            // lookup ran, not that a skin was found.
            data.setSkinLoaded(true);

        } catch (Throwable ignored) {}
    }

    
    private static UUID fetchUUIDFromMojang(String name) {          // Mojang API'sinden kullanıcı adını çevrimiçi UUID'ye çözer
        
        try {
            // A new client is built for each lookup. The connect step may take 5 seconds and the
            // whole request 8 seconds before it fails into the catch.
            HttpClient client = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(5))
                    .followRedirects(HttpClient.Redirect.NORMAL)
                    .build();

            HttpRequest req = HttpRequest.newBuilder()
                    .uri(URI.create("https://api.mojang.com/users/profiles/minecraft/" + name))
                    .timeout(Duration.ofSeconds(8))
                    .GET()
                    .build();

            HttpResponse<String> resp = client.send(req, HttpResponse.BodyHandlers.ofString());
            // Any status other than 200 is treated as "no such player" and yields null.
            if (resp.statusCode() != 200) return null;

            
            JsonObject root = JsonParser.parseString(resp.body()).getAsJsonObject();          // "id" alanı tiresiz UUID içerir
            if (!root.has("id")) return null;
            // The regex splits the 32 characters into groups of 8-4-4-4-12, so
            // "aaaaaaaabbbbccccddddeeeeeeeeeeee" becomes "aaaaaaaa-bbbb-cccc-dddd-eeeeeeeeeeee",
            // the form UUID.fromString accepts.
            return UUID.fromString(
                    root.get("id").getAsString()
                            .replaceAll("(\\w{8})(\\w{4})(\\w{4})(\\w{4})(\\w{12})", "$1-$2-$3-$4-$5"));
        } catch (Exception e) {
            // Network, parse and format errors all end here and give null, which the caller reads
            // as "no online UUID".
            LOGGER.warn("[Morph] Mojang UUID lookup failed (client) for {}: {}", name, e.toString());
            return null;
        }
    }
}
