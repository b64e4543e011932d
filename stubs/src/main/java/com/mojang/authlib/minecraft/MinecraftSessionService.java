// Stand-in for Mojang's MinecraftSessionService (host, not rebuilt): the sign-in service, offline here: it adds nothing to a profile.
package com.mojang.authlib.minecraft;

import com.mojang.authlib.GameProfile;

public class MinecraftSessionService {
    /** Offline: no session server is reachable, so the profile comes back as it was given. */
    public GameProfile fillProfileProperties(GameProfile profile, boolean requireSecure) {
        return profile;
    }
}
