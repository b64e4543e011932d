package morph;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.PacketDistributor;

/**
 * "Yalnız donüşen oyna" kapısı.
 * Capability bazlı facade.
 *
 * Davranış:
 *  - Mod kapalıysa tüm kontroller izin verir.
 *  - Mod açıksa sadece isShifter true olan oyuncular morph alabilir.
 *  - Kararı veren oyuncu olmamışsa rastgele tek seferlik zar atılır.
 */
public final class ShifterGate {

    private ShifterGate() {}

    /** Config'e bakar; mod aktif mi? */
    public static boolean modeOn() {
        // An unreadable config turns shifter-only mode off, so everyone may morph.
        try { return Config.SHIFTER_ONLY.get(); }
        catch (Throwable ignored) { return false; }
    }

    public static boolean randomOnJoin() {
        // Defaults to true when the config cannot be read.
        try { return Config.SHIFTER_RANDOM_ON_JOIN.get(); }
        catch (Throwable ignored) { return true; }
    }

    public static double chance() {
        // Out-of-range values are clamped. An unreadable value falls back to DEFAULT_CHANCE
        // (0.25).
        try { return ShifterPolicy.clampChance(Config.SHIFTER_RANDOM_CHANCE.get()); }
        catch (Throwable ignored) { return ShifterPolicy.DEFAULT_CHANCE; }
    }

    public static boolean isShifter(IMorphCapability cap) {
        return cap != null && cap.isShifter();
    }

    public static boolean canMorph(IMorphCapability cap) {
        return ShifterPolicy.canMorph(modeOn(), isShifter(cap));
    }

    public static boolean canMorph(Player player) {
        if (player == null) return false;
        try {
            return player
                .getCapability(MorphCapabilityProvider.MORPH_CAP)
                .map(ShifterGate::canMorph)
                .orElse(!modeOn());
        } catch (Throwable ignored) {
            return !modeOn();
        }
    }

    public static boolean isShifter(Player player) {
        if (player == null) return false;
        try {
            return player
                .getCapability(MorphCapabilityProvider.MORPH_CAP)
                .map(ShifterGate::isShifter)
                .orElse(false);
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static void deny(Player player) {
        if (player == null) return;
        try {
            player.m_5661_(Component.m_237115_("morph.race.not_shifter"), true);
        } catch (Throwable ignored) {}
    }

    /**
     * Eğer zaten kararı verilmişse mevcut değeri döner; verilmemişse rastgele zar atar.
     * Döndürülen değer {@code true} = donen, capability'ye yazılmış olur.
     *
     * @param dice 0.0..1.0 arası uniform random
     */
    public static boolean rollIfUndecided(IMorphCapability cap, double dice) {
        if (cap == null) return false;
        // Once decided, the value sticks, and later calls never reroll whatever the dice.
        if (cap.isShifterDecided()) return cap.isShifter();
        // Example: with chance 0.25, dice 0.1 makes a shifter and dice 0.6 does not.
        boolean shifter = ShifterPolicy.roll(dice, chance());
        setShifter(cap, shifter);
        return shifter;
    }

    public static void setShifter(IMorphCapability cap, boolean shifter) {
        if (cap == null) return;
        cap.setShifter(shifter);
        // Any explicit set also marks the choice decided, so rollIfUndecided will not override it.
        cap.setShifterDecided(true);
    }

    /** Server->client senkron yayını. */
    public static void syncTo(ServerPlayer player, IMorphCapability cap) {
        if (player == null || cap == null) return;
        try {
            // Send failures are swallowed. The client then keeps its old value until another sync
            // arrives.
            NetworkHandler.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> player),
                new SyncShifterPacket(cap.isShifter(), cap.isShifterDecided())
            );
        } catch (Throwable ignored) {}
    }
}
