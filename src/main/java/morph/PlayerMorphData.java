/*
 * Holds identity and skin data for one player: UUID and name, an optional game profile, cached
 * skin, cape and elytra URLs, and the skin model. On the client, setting a profile reads its
 * texture URLs once. resolveProfile goes the other way: it builds a profile if none exists and
 * writes a Base64 textures property from the cached URLs when the profile lacks one. serializeNBT
 * and deserializeNBT carry all of this through a compound tag. Equality and hashing use the UUID
 * alone.
 */
package morph;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;
import com.mojang.authlib.properties.Property;

import java.util.Base64;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;

public class PlayerMorphData {
    private final UUID playerUUID;
    private final String playerName;
    
    /**
     * Stays null until a profile is set or resolveProfile creates a bare one from the UUID and
     * name.
     */
    @Nullable
    private GameProfile gameProfile;
    
    // Texture URL'leri (GameProfile'dan çıkarılır)
    @Nullable
    private String skinUrl;
    @Nullable
    private String capeUrl;
    @Nullable
    private String elytraUrl;
    @Nullable
    private String skinModel; // "default" veya "slim"
    
    // Client-side için skin yükleme durumu
    private boolean skinLoaded = false;
    
    public PlayerMorphData(UUID playerUUID, String playerName) {
        this.playerUUID = playerUUID;
        this.playerName = playerName;
    }
    
    public UUID getPlayerUUID() {
        return playerUUID;
    }
    
    public String getPlayerName() {
        return playerName;
    }
    
    @Nullable
    public GameProfile getGameProfile() {
        return gameProfile;
    }

    /**
     * Never returns null. A missing profile is replaced by a bare one built from the stored UUID
     * and name, and that profile is kept for later calls. The textures property is then added if a
     * skin URL is known.
     */
    public GameProfile resolveProfile() {
        GameProfile profile = gameProfile;
        if (profile == null) {
            profile = new GameProfile(playerUUID, playerName);
            gameProfile = profile;
        }

        ensureTexturesProperty(profile);
        return profile;
    }

    /**
     * Leaves the profile untouched when no skin URL is cached or the profile already has a
     * textures property, so existing textures are never overwritten.
     */
    private void ensureTexturesProperty(GameProfile profile) {
        try {
            if (skinUrl == null || skinUrl.isEmpty()) {
                return;
            }
            if (!profile.getProperties().get("textures").isEmpty()) {
                return;
            }

            // The JSON is built by hand. It has a SKIN entry with its url and, if a model is
            // known, a model in its metadata, plus a CAPE entry only when a cape URL is set. With
            // skin URL U and model slim the text is
            // {"textures":{"SKIN":{"url":"U","metadata":{"model":"slim"}}}}.
            StringBuilder json = new StringBuilder();
            json.append("{");
            json.append("\"textures\":{");
            json.append("\"SKIN\":{");
            json.append("\"url\":\"").append(skinUrl).append("\"");
            if (skinModel != null && !skinModel.isEmpty()) {
                json.append(",\"metadata\":{\"model\":\"").append(skinModel).append("\"}");
            }
            json.append("}");
            if (capeUrl != null && !capeUrl.isEmpty()) {
                json.append(",\"CAPE\":{");
                json.append("\"url\":\"").append(capeUrl).append("\"");
                json.append("}");
            }
            json.append("}");
            json.append("}");

            // The JSON is stored Base64-encoded under the name textures, with a null signature.
            Property prop = new Property(
                "textures",
                Base64.getEncoder().encodeToString(json.toString().getBytes()),
                null
            );
            profile.getProperties().put("textures", prop);
        } catch (Throwable ignored) {
            // Profile property oluşturma başarısız olursa sessizce atla
        }
    }
    
    /**
     * GameProfile'ı ayarla ve texture URL'lerini çıkar
     */
    public void setGameProfile(@Nullable GameProfile profile) {
        // URLs are read from the new profile only while skinLoaded is false. After one successful
        // read, later profiles replace the field but keep the earlier URLs. Passing null clears
        // the profile and leaves the URLs as they are.
        this.gameProfile = profile;
        if (profile != null && !skinLoaded) {
            // GameProfile'dan texture URL'lerini çıkar
            cacheSkinFromProfile(profile);
        }
    }
    
    /**
     * GameProfile'dan texture URL'lerini çıkar (sadece client-side)
     */
    private void cacheSkinFromProfile(GameProfile profile) {
        try {
            // Outside the client distribution this returns before any client class is touched, so
            // skinLoaded stays false there.
            if (FMLEnvironment.dist != Dist.CLIENT) {
                return;
            }
            
            Minecraft mc = Minecraft.m_91087_();
            // If either object is missing, nothing is cached and skinLoaded stays false, so the
            // next setGameProfile tries again.
            if (mc == null || mc.m_91109_() == null) return;
            
            Map<MinecraftProfileTexture.Type, MinecraftProfileTexture> textures =
                mc.m_91109_().m_118815_(profile);
            
            // A missing SKIN entry leaves skinUrl and skinModel unchanged. The model is only
            // replaced when the texture's metadata has one.
            if (textures.containsKey(MinecraftProfileTexture.Type.SKIN)) {
                MinecraftProfileTexture skinTex = textures.get(MinecraftProfileTexture.Type.SKIN);
                this.skinUrl = skinTex.getUrl();
                String model = skinTex.getMetadata("model");
                if (model != null) {
                    this.skinModel = model;
                }
            }
            
            if (textures.containsKey(MinecraftProfileTexture.Type.CAPE)) {
                MinecraftProfileTexture capeTex = textures.get(MinecraftProfileTexture.Type.CAPE);
                this.capeUrl = capeTex.getUrl();
            }
            
            // This is reached only if nothing above threw. Any failure is swallowed by the catch
            // and leaves the flag false.
            this.skinLoaded = true;
        } catch (Throwable e) {
            // Client-only class'lar yüklenemezse sessizce atla
        }
    }
    
    @Nullable
    public String getSkinUrl() {
        return skinUrl;
    }
    
    @Nullable
    public String getCapeUrl() {
        return capeUrl;
    }
    
    @Nullable
    public String getElytraUrl() {
        return elytraUrl;
    }
    
    @Nullable
    public String getSkinModel() {
        return skinModel;
    }
    
    public boolean isSkinLoaded() {
        return skinLoaded;
    }
    
    public void setSkinLoaded(boolean loaded) {
        this.skinLoaded = loaded;
    }
    
    public void setSkinUrl(@Nullable String url) {
        this.skinUrl = url;
    }
    
    public void setCapeUrl(@Nullable String url) {
        this.capeUrl = url;
    }
    
    public void setElytraUrl(@Nullable String url) {
        this.elytraUrl = url;
    }
    
    public void setSkinModel(@Nullable String model) {
        this.skinModel = model;
    }
    
    /**
     * Slim skin mi yoksa default skin mi kontrolü
     */
    public boolean isSlimSkin() {
        // Null, or any value other than slim, counts as the default model.
        return "slim".equals(skinModel);
    }
    
    /**
     * UUID, name and the loaded flag are always written. A null profile and null URL fields are
     * left out of the tag, so deserializeNBT finds them absent and keeps them null.
     */
    public CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("UUID", playerUUID);
        tag.m_128359_("Name", playerName);
        
        // GameProfile'ı NBT'ye kaydet
        if (gameProfile != null) {
            tag.m_128365_("Profile", NbtUtils.m_129230_(new CompoundTag(), gameProfile));
        }
        
        // Skin URL'lerini kaydet
        if (skinUrl != null) {
            tag.m_128359_("SkinUrl", skinUrl);
        }
        if (capeUrl != null) {
            tag.m_128359_("CapeUrl", capeUrl);
        }
        if (elytraUrl != null) {
            tag.m_128359_("ElytraUrl", elytraUrl);
        }
        if (skinModel != null) {
            tag.m_128359_("SkinModel", skinModel);
        }
        tag.m_128379_("SkinLoaded", skinLoaded);
        
        return tag;
    }
    
    /**
     * Restores the profile first through setGameProfile, which on the client may already fill the
     * URLs. Any stored URL values then overwrite those, so saved URLs win over ones read from the
     * profile.
     */
    public static PlayerMorphData deserializeNBT(CompoundTag tag) {
        UUID uuid = tag.m_128342_("UUID");
        String name = tag.m_128461_("Name");
        PlayerMorphData data = new PlayerMorphData(uuid, name);
        
        // GameProfile'ı NBT'den yükle (10 = compound)
        if (tag.m_128425_("Profile", 10)) {
            GameProfile profile = NbtUtils.m_129228_(tag.m_128469_("Profile"));
            data.setGameProfile(profile);
        }
        
        // Skin URL'lerini yükle (8 = string)
        if (tag.m_128425_("SkinUrl", 8)) {
            data.skinUrl = tag.m_128461_("SkinUrl");
        }
        if (tag.m_128425_("CapeUrl", 8)) {
            data.capeUrl = tag.m_128461_("CapeUrl");
        }
        if (tag.m_128425_("ElytraUrl", 8)) {
            data.elytraUrl = tag.m_128461_("ElytraUrl");
        }
        if (tag.m_128425_("SkinModel", 8)) {
            data.skinModel = tag.m_128461_("SkinModel");
        }
        // If the flag is missing or stored under another type, skinLoaded keeps whatever
        // setGameProfile left in it.
        if (tag.m_128425_("SkinLoaded", 1)) {
            data.skinLoaded = tag.m_128471_("SkinLoaded");
        }

        // Runs last so the textures property is built from the final URL values. A stored profile
        // that already had textures keeps them unchanged.
        if (data.gameProfile != null) {
            data.ensureTexturesProperty(data.gameProfile);
        }
        
        return data;
    }
    
    /**
     * Two entries with the same UUID are equal even if their name, profile or skin data differ.
     * This matches hashCode, so sets and maps hold one entry per player.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj instanceof PlayerMorphData other) {
            return this.playerUUID.equals(other.playerUUID);
        }
        return false;
    }
    
    @Override
    public int hashCode() {
        return playerUUID.hashCode();
    }
}
