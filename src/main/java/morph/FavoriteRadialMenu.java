package morph;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Favori tuşu basılı tutulunca açılan halka seçici: favori mob ve oyuncu formları bir çemberde
 * dizilir, imlecin gösterdiği dilim seçilir. Tuş bırakılınca ya da tıklanınca seçilen forma
 * geçilir (menüdeki seçimle aynı yol); ortada bırakmak hiçbir şey seçmez.
 */
public class FavoriteRadialMenu extends Screen {

    private static final int DEAD_ZONE = 14;

    /** EntityType ya da PlayerMorphData. */
    private final List<Object> entries = new ArrayList<>();
    private int hovered = -1;
    private boolean sawKeyDown;

    public FavoriteRadialMenu() {
        super(Component.m_237115_("key.morph.favorite"));
    }

    @Override
    protected void m_7856_() {
        entries.clear();
        LocalPlayer player = this.f_96541_.f_91074_;
        IMorphCapability cap = player == null ? null
                : player.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
        if (cap == null) return;
        for (ResourceLocation id : cap.getFavoriteMobs()) {
            EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(id);
            if (type != null && id.equals(EntityType.m_20613_(type)) && cap.hasUnlocked(type)) entries.add(type);
        }
        for (PlayerMorphData data : cap.getUnlockedPlayerMorphs()) {
            if (cap.getFavoritePlayers().contains(data.getPlayerUUID())) entries.add(data);
        }
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_86600_() {
        // Tuş ekran açıkken hâlâ basılı görünüyorsa bırakılması da buradan yakalanır.
        if (KeyBindings.FAVORITE_KEY.m_90857_()) {
            sawKeyDown = true;
        } else if (sawKeyDown) {
            select(hovered);
        }
    }

    @Override
    public boolean m_7920_(int keyCode, int scanCode, int modifiers) {
        if (KeyBindings.FAVORITE_KEY.m_90832_(keyCode, scanCode)) {
            select(hovered);
            return true;
        }
        return super.m_7920_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        select(sectorAt(mouseX, mouseY));
        return true;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int cx = this.f_96543_ / 2;
        int cy = this.f_96544_ / 2;
        int radius = radius();
        hovered = sectorAt(mouseX, mouseY);
        graphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0x60000000);
        graphics.m_280653_(this.f_96547_, this.f_96539_, cx, cy - 4, 0xFFFFD700);
        int n = entries.size();
        for (int i = 0; i < n; i++) {
            double angle = -Math.PI / 2 + i * 2 * Math.PI / n;
            int ex = cx + (int) Math.round(Math.cos(angle) * radius);
            int ey = cy + (int) Math.round(Math.sin(angle) * radius);
            String name = nameOf(entries.get(i));
            int half = this.f_96547_.m_92895_(name) / 2 + 4;
            boolean hot = i == hovered;
            graphics.m_280509_(ex - half, ey - 8, ex + half, ey + 8, hot ? 0xC0405080 : 0x90202020);
            graphics.m_280137_(this.f_96547_, name, ex, ey - 4, hot ? 0xFFFFFF55 : 0xFFFFFFFF);
        }
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    private int radius() {
        return Math.max(40, Math.min(this.f_96543_, this.f_96544_) / 3);
    }

    /** İmlecin gösterdiği dilim; ortadaki ölü bölgede ya da giriş yokken -1. */
    private int sectorAt(double mouseX, double mouseY) {
        int n = entries.size();
        double dx = mouseX - this.f_96543_ / 2.0;
        double dy = mouseY - this.f_96544_ / 2.0;
        if (n == 0 || dx * dx + dy * dy < DEAD_ZONE * DEAD_ZONE) return -1;
        double step = 2 * Math.PI / n;
        double a = Math.atan2(dy, dx) + Math.PI / 2 + step / 2;
        a = ((a % (2 * Math.PI)) + 2 * Math.PI) % (2 * Math.PI);
        return Math.min(n - 1, (int) (a / step));
    }

    private static String nameOf(Object entry) {
        if (entry instanceof EntityType<?> type) return type.m_20676_().getString();
        return ((PlayerMorphData) entry).getPlayerName();
    }

    private void select(int index) {
        LocalPlayer player = this.f_96541_.f_91074_;
        if (index >= 0 && index < entries.size() && player != null) {
            Object entry = entries.get(index);
            player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> morphInto(player, cap, entry));
        }
        this.m_7379_();
    }

    private static void morphInto(LocalPlayer player, IMorphCapability cap, Object entry) {
        UUID pid = player.m_20148_();
        EntityType<?> current = cap.getCurrentMorph();
        PlayerMorphData currentPlayer = cap.getCurrentPlayerMorph();
        if (entry instanceof EntityType<?> type ? current == type && currentPlayer == null
                : currentPlayer != null && currentPlayer.getPlayerUUID().equals(((PlayerMorphData) entry).getPlayerUUID())) {
            return;
        }
        if (current != null) {
            MorphTransition.start(pid, current, cap.getCurrentVariant());
        } else if (currentPlayer != null) {
            MorphTransition.start(pid, currentPlayer);
        } else {
            MorphTransition.start(pid, new PlayerMorphData(pid, player.m_36316_().getName()));
        }
        if (entry instanceof EntityType<?> type) {
            cap.setCurrentMorph(type);
            NetworkHandler.CHANNEL.sendToServer(new SyncMorphPacket(player.m_19879_(), pid, type));
        } else {
            cap.setCurrentPlayerMorph((PlayerMorphData) entry);
            NetworkHandler.CHANNEL.sendToServer(new SyncMorphPacket(player.m_19879_(), pid, (PlayerMorphData) entry));
        }
        RenderHandler.resetCache();
        player.m_5661_(Component.m_237110_("morph.message.morphed_into", nameOf(entry)), true);
    }
}
