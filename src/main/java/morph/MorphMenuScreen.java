/*
 * Presents the player's unlocked morphs as a scrollable card grid with a mob tab and a player tab,
 * and turns clicks, wheel moves and keys into morph changes, favorite toggles and search edits.
 * Every render, hit test and scroll bound rebuilds the visible list from the player's morph
 * capability through getFilteredMorphEntries or getFilteredPlayerMorphs, so they all agree on
 * which card sits at which index. Choosing a card updates the capability locally, starts a
 * MorphTransition, resets RenderHandler's cache, sends a SyncMorphPacket and then calls m_7379_,
 * which discards every preview entity this screen cached. While the variant popup is open it takes
 * over drawing, clicks and the wheel, and Escape closes it.
 */
package morph;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.annotation.ParametersAreNonnullByDefault;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Shulker;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Morph selection screen: a card grid of unlocked mob and player morphs with
 * tabs (Mobs/Players), a search field, favorites, a variant picker popup,
 * a clear-morph button and a scrollbar.
 */
@ParametersAreNonnullByDefault
public class MorphMenuScreen extends Screen {
    private static final Logger LOGGER = LoggerFactory.getLogger("Morphosof");
    /**
     * Grid scroll in pixels, held within 0..getMaxScroll() by the wheel and drag handlers, and
     * reset to 0 on a tab switch or whenever the search box responder fires.
     */
    private int scrollOffset = 0;
    /**
     * Card side in pixels. With ITEM_SPACING it makes the 50 px stride that the hit tests and
     * renderers also write as the literal 50, and they write the card side as the literal 44, so
     * changing either constant means changing those literals in step.
     */
    private static final int ITEM_SIZE = 44;
    private static final int ITEM_SPACING = 6; // Kartlar arası boşluk
    // Ekran genişliğine göre sütun sayısı (MIN..MAX arasında CLAMP).
    private static final int MIN_COLS = 8, MAX_COLS = 16;
    /**
     * Takes f_96543_, removes both paddings, the 24 px scrollbar column and a 6 px margin, divides
     * by the 50 px stride and clamps. Example: 854 gives 854 - 32 - 24 - 6 = 792, and 792 / 50 =
     * 15 columns; 427 gives 365 / 50 = 7, which is raised to MIN_COLS 8 whatever space is actually
     * left.
     */
    private int getCols() {
        // Grid genişliğine ~6px güvenlik payı bırakılır.
        int available = this.f_96543_ - 2 * PADDING - (getScrollbarWidth() + 16) - 6;
        int stride = ITEM_SIZE + ITEM_SPACING;
        int cols = available / stride;
        return Math.max(MIN_COLS, Math.min(MAX_COLS, cols));
    }
    /**
     * Side margin in pixels, counted twice in getCols and in the width cap of the clear button.
     */
    private static final int PADDING = 16;

    private int selectedIndex = -1; // Başlangıçta hiçbir şey seçili değil.

    // Animasyon tick sayacı
    private int animationTickCounter = 0;

    // 3D View State
    private final Map<EntityType<?>, LivingEntity> entityCache = new ConcurrentHashMap<>();
    /**
     * Like entityCache above but keyed by the variant itself, so two variants of one type each
     * keep their own configured preview entity; entries live until m_7379_ discards them.
     */
    private final Map<MorphVariant, LivingEntity> variantEntityCache = new ConcurrentHashMap<>();
    /**
     * One fake client player per player morph, built lazily in renderPlayerMorphs on the first
     * frame that card is drawn and discarded in m_7379_.
     */
    private final Map<PlayerMorphData, FakePlayerEntry> playerCache = new ConcurrentHashMap<>();

    // Scrollbar interaction state
    private boolean isDraggingScrollbar = false;
    /**
     * Mouse y and scrollOffset captured when a scrollbar drag starts; the drag handler derives the
     * new offset from these anchors instead of adding per-event deltas, so rounding does not build
     * up over a long drag.
     */
    private double dragStartY = 0;
    private int dragStartScrollOffset = 0;

    // Search functionality
    private PassiveEditBox searchBox;
    /**
     * Empty means no filter. The box responder lowercases it; m_5534_ and m_7933_ also edit it
     * directly and then push the new value back into searchBox.
     */
    private String searchText = "";
    /**
     * Kept as a field only for registration; its handler does all the clearing work.
     */
    private DarkButton clearButton;
    private GearButton gearButton;

    // Tab system
    private int activeTab = 0; // 0 = Mobs, 1 = Players
    // Set when the favorite key is handled in keyPressed so the matching
    // charTyped event of the same key press is swallowed instead of being
    // appended to the searchText.
    private boolean suppressNextCharTyped = false;
    /**
     * The highlight under the active tab is painted in m_88315_ with the same rectangles these
     * buttons are built with.
     */
    private DarkButton mobTabButton;
    private DarkButton playerTabButton;

    /**
     * While true, m_88315_ draws only the popup, m_6375_ sends every click to
     * handleVariantPopupClick, the wheel scrolls the popup, Escape closes it and the favorite key
     * does nothing.
     */
    private boolean variantPopupOpen = false;
    private List<Component> favTooltipText = null; // bu kare için hover tooltip metni — render() temizler
    /**
     * Copy of the options shown in the popup; list order decides each row's position in drawing
     * and in hit testing alike.
     */
    private List<MorphVariant> popupVariants = new ArrayList<>();
    private int popupX = 0, popupY = 0;
    /**
     * Popup list scroll in pixels, clamped against getPopupMaxScroll in the wheel handler and
     * again before every draw and every click.
     */
    private int popupScrollOffset = 0;

    /**
     * Tabs span y 20..40 and the search box 48..68, so 76 leaves an 8 px gap below the search box;
     * scissorTopOfGrid opens the clip 4 px higher.
     */
    private static final int GRID_TOP = 76; // Grid top (below tabs + search)

    public MorphMenuScreen() {
        super(Component.m_237115_("morph.gui.title"));
    }

    /**
     * Builds every widget from the current f_96543_ and f_96544_. Because searchText, activeTab
     * and scrollOffset are instance fields, a second run keeps the tab and filter while the
     * widgets are recreated at positions for the new size.
     */
    @Override
    protected void m_7856_() { // init
        super.m_7856_();

        // Each tab is 100 px wide and sits 5 px to one side of the centre line: the mob tab from
        // centre - 105 to centre - 5, the player tab from centre + 5 to centre + 105.
        int tabWidth = 100;
        int tabY = 20;

        mobTabButton = new DarkButton(this.f_96543_ / 2 - tabWidth - 5,
                tabY, tabWidth, 20, Component.m_237115_("morph.gui.tabs.mobs"), button -> {
            activeTab = 0;
            // A tab switch drops the scroll and the filter, since an offset or a search match from
            // one tab has no meaning in the other list.
            scrollOffset = 0;
            resetSearchBox();
        });
        playerTabButton = new DarkButton(this.f_96543_ / 2 + 5,
                tabY, tabWidth, 20, Component.m_237115_("morph.gui.tabs.players"), button -> {
            activeTab = 1;
            scrollOffset = 0;
            resetSearchBox();
        });
        this.m_142416_(mobTabButton); // Screen widget registry
        this.m_142416_(playerTabButton);

        // Search field — its text is kept in sync with searchText.
        searchBox = new PassiveEditBox(this.f_96547_, (this.f_96543_ - 220) / 2,
                48, 220, 20, Component.m_237115_("morph.gui.search"));
        searchBox.m_94199_(32);
        searchBox.m_257771_(Component.m_237115_("morph.gui.search")); // Grayed hint text
        searchBox.m_94144_(searchText); // sync from field — preserves state across re-init
        // Lowercasing once here lets every filter compare with contains against lowercased names;
        // scrollOffset goes back to 0 because the filtered list may now be shorter than the old
        // offset allows.
        searchBox.m_94151_(text -> { searchText = text.toLowerCase(); scrollOffset = 0; });
        this.m_142416_(searchBox);

        // 140 px unless f_96543_ minus both paddings is smaller; for 150 the button would be 118
        // px wide and centred.
        int btnWidth = Math.min(140, f_96543_ - 2 * PADDING);
        int btnX = (this.f_96543_ - btnWidth) / 2;
        int btnY = getClearButtonY();
        clearButton = new DarkButton(btnX, btnY, btnWidth, 22, Component.m_237115_("morph.gui.clear_morph"), button -> {
            // With no player the handler skips all morph work and only runs m_7379_.
            if (this.f_96541_ != null && this.f_96541_.f_91074_ != null) {
                this.f_96541_.f_91074_.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {

                    // Show the departure transition from the current morph.
                    EntityType<?> current = cap.getCurrentMorph();
                    // The departure transition is started before clearMorph, while the outgoing
                    // type and variant can still be read; with no current morph nothing is
                    // animated away.
                    if (current != null) {
                        MorphTransition.start(this.f_96541_.f_91074_.m_20148_(), current, cap.getCurrentVariant());
                    }
                    // Local capability state is cleared and RenderHandler's cache reset before the
                    // packet goes out.
                    cap.clearMorph();
                    RenderHandler.resetCache();

                    // Outside creative/spectator, drop any flight granted by the morph.
                    if (!this.f_96541_.f_91074_.m_150110_().f_35937_ && !this.f_96541_.f_91074_.m_5833_()) {
                        this.f_96541_.f_91074_.m_150110_().f_35936_ = false;
                        this.f_96541_.f_91074_.m_150110_().f_35935_ = false;
                        this.f_96541_.f_91074_.m_6885_();
                    }

                    // A null type is what this packet carries for a cleared morph; the cast picks
                    // the EntityType constructor out of the EntityType, MorphVariant and
                    // PlayerMorphData overloads this file uses, which a bare null could not.
                    NetworkHandler.CHANNEL.sendToServer(
                            new SyncMorphPacket(
                                    this.f_96541_.f_91074_.m_19879_(),
                                    this.f_96541_.f_91074_.m_20148_(),
                                    (EntityType<?>) null));

                    this.f_96541_.f_91074_.m_5661_(
                            Component.m_237115_("morph.message.morph_cleared"), true);
                });
            }
            // Runs whether or not the capability was present, so the button always ends by
            // discarding the cached previews.
            this.m_7379_();
        });
        this.m_142416_(clearButton);

        // ── Right-side gear button: opens the transform style screen ──
        gearButton = new GearButton(f_96543_ - 36, 6, 30, 20, Component.m_237115_("morph.transform.title"), button -> {
            if (this.f_96541_ != null) {
                this.f_96541_.m_91152_(new TransformStyleScreen());
            }
        });
        // Sits 36 px from the right edge and 6 px from the top; its hover tooltip is drawn at the
        // very end of m_88315_, above everything else.
        this.m_142416_(gearButton);
    }

    // ------------------------------------------------------------------
    // Search helpers
    // ------------------------------------------------------------------

    /**
     * Reset the editable search field to empty between tab switches so the
     * user doesn't carry over a filter into the other tab. Called from the
     * tab button onPress handlers.
     */
    private void resetSearchBox() {
        // Guards against a call before m_7856_ has created searchBox.
        if (searchBox != null) {
            searchText = "";
            searchBox.m_94144_("");
            // Both focus and editability are dropped, the same pair PassiveEditBox drops on a
            // click outside it.
            searchBox.m_93692_(false);
            searchBox.m_94186_(false);
        }
    }

    /**
     * Printable characters are appended to the search text whether or not
     * the search field is focused.
     */
    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        if (suppressNextCharTyped) {
            suppressNextCharTyped = false;
            return true; // keyPressed already handled this keystroke — drop the duplicate char
        }

        // Non-printable char → default handling.
        if (codePoint < 32 || codePoint == 127) {
            return super.m_5534_(codePoint, modifiers);
        }

        // The character is appended as it arrives, with no lowercase step here, and the box is
        // refreshed from searchText; the cursor position inside the box plays no part, so typing
        // always extends the end of the filter.
        searchText = searchText + codePoint;
        searchBox.m_94144_(searchText);
        return true;
    }

    /** Toggles the favorite state of the grid card under the mouse cursor. */
    public void toggleHoveredFavorite() {
        // Called from the favorite key path of m_7933_, which has no mouse position, so the raw
        // cursor is read and rescaled; the same grid geometry as m_6375_ then locates the card,
        // which goes to toggleFavoriteForEntry.
        if (this.f_96541_ == null || this.f_96541_.f_91074_ == null) return;

        // Raw cursor position scaled to GUI coordinates.
        double mouseX = this.f_96541_.f_91067_.m_91589_() * this.f_96541_.m_91268_().m_85445_()
                / this.f_96541_.m_91268_().m_85443_();
        // Each axis is raw position × GUI size / window size; for example a raw x of 1000 with 854
        // against 1708 becomes 500.
        double mouseY = this.f_96541_.f_91067_.m_91594_() * this.f_96541_.m_91268_().m_85446_()
                / this.f_96541_.m_91268_().m_85444_();

        int scrollbarArea = getScrollbarWidth() + 16;
        int gridWidth = getTotalGridWidth();
        int startX = (this.f_96543_ - gridWidth - scrollbarArea) / 2;
        int endX = startX + gridWidth;
        int startY = GRID_TOP;
        int endY = getContentBottom();

        // Pointers over the tabs, search box, footer or scrollbar fall outside this box, so the
        // key does nothing there.
        boolean isInsideGridBounds = mouseX >= startX && mouseX < endX && mouseY >= startY && mouseY < endY;
        if (!isInsideGridBounds) return;

        // Cards are found by recomputing each index's position with the same 50 px stride and 44
        // px side the renderers use.
        int cols = getCols();
        if (activeTab == 0) {
            List<Object> entries = getFilteredMorphEntries();
            for (int i = 0; i < entries.size(); i++) {
                Object entry = entries.get(i);
                int row = i / cols;
                int col = i % cols;
                int x = startX + col * 50;
                int y = startY + row * 50 - scrollOffset;
                // Unlike the click path, this also requires the card's top edge to be at or below
                // GRID_TOP, so the key acts only on cards whose top is inside the grid.
                if (y >= startY && y < endY && mouseX >= x && mouseX < x + 44 && mouseY >= y && mouseY < y + 44) {
                    toggleFavoriteForEntry(entry);
                    return;
                }
            }
        } else if (activeTab == 1) {
            List<PlayerMorphData> playerMorphs = getFilteredPlayerMorphs();
            for (int i = 0; i < playerMorphs.size(); i++) {
                PlayerMorphData playerData = playerMorphs.get(i);
                int row = i / cols;
                int col = i % cols;
                int x = startX + col * 50;
                int y = startY + row * 50 - scrollOffset;
                if (y >= startY && y < endY && mouseX >= x && mouseX < x + 44 && mouseY >= y && mouseY < y + 44) {
                    toggleFavoriteForEntry(playerData);
                    return;
                }
            }
        }
    }

    /**
     * Variant cells toggle the favorite of their entity type, so all variants of one mob share one
     * star; player cells go to the capability's PlayerMorphData overload.
     */
    private void toggleFavoriteForEntry(Object entry) {
        if (this.f_96541_ == null || this.f_96541_.f_91074_ == null) return;
        this.f_96541_.f_91074_.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
            if (entry instanceof MorphVariant variant) {
                toggleFavorite(cap, variant.getType());
            } else if (entry instanceof EntityType<?> type) {
                toggleFavorite(cap, type);
            } else if (entry instanceof PlayerMorphData playerData) {
                MorphFavorites.FavoriteResult result = cap.toggleFavorite(playerData);
                showFavoriteMessage(result);
                // The server is told about a player favorite by player name, while the local
                // toggle used the whole PlayerMorphData.
                NetworkHandler.CHANNEL.sendToServer(new ToggleFavoritePacket(playerData.getPlayerName()));
            }
        });
    }

    /**
     * The capability is updated and the result shown before the packet is sent; a type with no
     * registry key is toggled locally and no packet is sent.
     */
    private void toggleFavorite(IMorphCapability cap, EntityType<?> type) {
        MorphFavorites.FavoriteResult result = cap.toggleFavorite(type);
        showFavoriteMessage(result);
        ResourceLocation rl = ForgeRegistries.ENTITY_TYPES.getKey(type);
        if (rl != null) {
            NetworkHandler.CHANNEL.sendToServer(new ToggleFavoritePacket(rl));
        }
    }

    private void showFavoriteMessage(MorphFavorites.FavoriteResult result) {
        if (this.f_96541_ == null || this.f_96541_.f_91074_ == null) return;
        // The switch covers all three FavoriteResult values; LIMIT_REACHED still produces a
        // message.
        MutableComponent msg = switch (result) {
            case ADDED -> Component.m_237115_("morph.gui.add_favorite");
            case REMOVED -> Component.m_237115_("morph.gui.del_favorite");
            case LIMIT_REACHED -> Component.m_237115_("morph.favorite.limit_reached");
        };
        this.f_96541_.f_91074_.m_5661_(msg, true);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Ctrl shortcuts on the search text
        if ((modifiers & 2) != 0) {
            // Ctrl+A empties the whole filter rather than selecting text.
            if (keyCode == 65) { // A — clear
                searchText = "";
                searchBox.m_94144_(searchText);
                return true;
            }
            if (keyCode == 67) { // C — copy
                // Copy and paste act on searchText as a whole, not on any selection inside the
                // box.
                Minecraft.m_91087_().f_91068_.m_90911_(searchText);
                return true;
            }
            if (keyCode == 86) { // V — paste
                String clipboard = Minecraft.m_91087_().f_91068_.m_90876_();
                if (clipboard != null) {
                    // Clipboard text is appended as it is after the current text; a null clipboard
                    // changes nothing but the key is still consumed.
                    searchText = searchText + clipboard;
                    searchBox.m_94144_(searchText);
                }
                return true;
            }
        }
        // Backspace / Delete remove the last search character
        if (keyCode == 259 || keyCode == 261) {
            // Both keys remove from the end whatever the cursor position, and are consumed even
            // when the text is already empty, so the box never sees them.
            if (!searchText.isEmpty()) {
                searchText = searchText.substring(0, searchText.length() - 1);
                searchBox.m_94144_(searchText);
            }
            return true;
        }
        // Only when the popup is closed and searchBox.m_93696_() is false does the favorite key
        // toggle; otherwise it continues to the checks below.
        if (!variantPopupOpen && !searchBox.m_93696_() && keyCode == KeyBindings.FAVORITE_KEY.getKey().m_84873_()) {
            suppressNextCharTyped = true;
            toggleHoveredFavorite();
            return true;
        }
        if (keyCode == 256) { // Escape
            // The popup is closed first, so one press leaves the popup and a second press reaches
            // m_7379_.
            if (variantPopupOpen) {
                closeVariantPopup();
                return true;
            }
            this.m_7379_();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /** A search starting with "@" filters by mod. */
    private static boolean matchesModQuery(EntityType<?> type, String modQuery) {
        // Called only with the text after "@", already trimmed; an empty query never gets here
        // because the caller treats it as matching every type.
        return MorphModFilter.matches(type, modQuery);
    }

    /**
     * The selectable entries for one mob cell: the cell type's own unlocked
     * variants, book dragon DNA variants, unlocked nested-variant children,
     * and the plain form where applicable, sorted by display name.
     * Used by the grid renderer and the mouse handler so both agree on the
     * cell's choices.
     */
    public static List<MorphVariant> variantEntriesFor(IMorphCapability cap, EntityType<?> cellType) {
        // Output order: an optional plain form at index 0, then everything else sorted by display
        // name.
        List<MorphVariant> out = new ArrayList<>();

        // Unlocked variants of this cell.
        int ownCount = 0;
        // Plain variants flagged by isRedundantPlainVariant are dropped; the plain form returns
        // only through the two plain-option steps below.
        for (MorphVariant v : cap.getUnlockedVariants()) {
            if (v.getType() != cellType) continue;
            if (MorphVariant.isRedundantPlainVariant(v.getNbtData())) continue;
            out.add(v);
            ownCount++;
        }

        // BookDragon: the cell offers the DNA variants when none are registered.
        if (MorphVariant.isBookDragonType(cellType) && ownCount == 0
                && cap.hasUnlocked(cellType)) {
            out.addAll(MorphVariant.bookDnaVariants(cellType));
            // ownCount is only compared with zero afterwards, so setting it here is what keeps the
            // extra plain option out of a book dragon cell.
            ownCount = 4;
        }

        // Nested variant cells owned by this type.
        int childCount = 0;
        // Each unlocked type whose nested parent is this cell adds one entry: its first unlocked
        // variant met in set iteration, or a bare variant with an empty tag when it has none.
        for (EntityType<?> kid : cap.getUnlockedMorphs()) {
            EntityType<?> parent = MorphVariant.nestedVariantParent(kid);
            if (parent != cellType) continue;
            childCount++;
            MorphVariant child = null;
            for (MorphVariant v : cap.getUnlockedVariants()) {
                if (v.getType() == kid) { child = v; break; }
            }
            // An empty tag stands for the child's plain form.
            out.add(child != null ? child : new MorphVariant(kid, new CompoundTag()));
        }

        // Only nested children and no own variants: add the plain option too.
        if (childCount > 0 && ownCount == 0 && cap.hasUnlocked(cellType)) {
            out.add(new MorphVariant(cellType, new CompoundTag()));
        }

        // Stable order (display name).
        out.sort(Comparator.comparing(MorphVariant::getDisplayName));

        // Missing plain form goes first.
        if (!MorphVariant.isBookDragonType(cellType)
                && plainFormMissing(cap, cellType)) {
            // Inserted after sorting so it stays first whatever its name, and book dragon cells
            // never get it. Example: variants named "Red" and "Blue" with the plain form missing
            // give [plain, Blue, Red].
            out.add(0, new MorphVariant(cellType, new CompoundTag()));
        }
        return out;
    }

    /**
     * {@code true} when the type is unlocked but its plain form is missing
     * from the unlocked variants. Any failure reads as {@code false}.
     */
    private static boolean plainFormMissing(IMorphCapability cap, EntityType<?> type) {
        if (cap == null || type == null) return false;
        try {
            if (!cap.hasUnlocked(type)) return false;
            return MorphVariant.isPlainFormMissing(cap.getUnlockedVariants(), type);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Get filtered morph entries — grid layout için mob ve variant listesi.
     * Entries are either an EntityType (plain mob) or a MorphVariant.
     */
    private List<Object> getFilteredMorphEntries() {
        // With no player or capability the list is empty, which shows the empty hint and gives
        // zero rows.
        if (f_96541_ == null || f_96541_.f_91074_ == null) return new ArrayList<>();

        IMorphCapability cap = f_96541_.f_91074_.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
        if (cap == null) return new ArrayList<>();

        List<Object> entries = new ArrayList<>();
        // Makes sure no type produces a second cell.
        Set<EntityType<?>> typesAdded = new HashSet<>();
        Set<MorphVariant> variants = cap.getUnlockedVariants();

        Set<EntityType<?>> morphsSet = cap.getUnlockedMorphs();
        for (EntityType<?> type : morphsSet) {
            if (typesAdded.contains(type)) continue;
            // Non-canonical types and nested variants whose parent is unlocked
            // are not free-standing entries — nested ones surface as an
            // option on their parent.
            if (MorphVariant.normalizeMorphType(type) != type) continue;
            // A nested type stands as its own cell only when its parent is not unlocked; otherwise
            // it appears as an option inside the parent's popup.
            if (MorphVariant.isNestedVariant(type)
                    && morphsSet.contains(MorphVariant.nestedVariantParent(type))) continue;

            // Search filtresi
            boolean isCobblemon = CobblemonSupport.isCobblemonType(type);
            // An empty filter matches everything; "@" starts a mod query, and "@" followed only by
            // spaces matches every type.
            boolean matches = (searchText == null || searchText.isEmpty());
            if (!matches && searchText.startsWith("@")) {
                String mq = searchText.substring(1).trim();
                matches = mq.isEmpty() || matchesModQuery(type, mq);
            } else if (!matches) {
                // A plain filter matches a type by its name, then by any of its unlocked variants'
                // display names, then by any nested child's name. Example: "red" matches a mob
                // whose variant is named "Red Fox" even when the mob's name lacks it.
                matches = type.m_20676_().getString().toLowerCase().contains(searchText);
                if (!matches) {
                    for (MorphVariant v : variants) {
                        if (v.getType() == type && v.getDisplayName().toLowerCase().contains(searchText)) {
                            matches = true;
                            break;
                        }
                    }
                }
                if (!matches) {
                    // A nested-variant child is searchable under its own name —
                    // the match surfaces the parent mob cell.
                    for (EntityType<?> kid : morphsSet) {
                        // The match lists the parent cell, not a separate cell for the child.
                        if (MorphVariant.nestedVariantParent(kid) == type
                                && kid.m_20676_().getString().toLowerCase().contains(searchText)) {
                            matches = true;
                            break;
                        }
                    }
                }
            }
            if (!matches) continue;

            // ── Cobblemon: every unlocked capture is its own cell ──────────
            if (isCobblemon) {
                // Cobblemon types bypass the single-cell logic: each unlocked capture of the type
                // becomes its own cell, sorted by display name.
                List<MorphVariant> cobbleVariants = variants.stream()
                        .filter(v -> v.getType() == type)
                        .sorted(Comparator.comparing(MorphVariant::getDisplayName))
                        .collect(Collectors.toList());

                for (MorphVariant cv : cobbleVariants) {
                    // Search eşleşmesi: isim VEYA ulusal Pokédex numarası (örn. "151").
                    if (searchText == null || searchText.isEmpty()
                            || searchText.startsWith("@")
                            || cv.getDisplayName().toLowerCase().contains(searchText)) {
                        entries.add(cv);
                    } else {
                        // A capture whose name lacks the text still matches when its species' dex
                        // number, written as text, equals the trimmed query; numbers of 0 or below
                        // never match. Example: "25" keeps number 25 but not 250.
                        String q = searchText.trim();
                        int dex = CobblemonSupport.pokedexNumber(CobblemonSupport.speciesIdFromEntityNbt(cv.getNbtData()));
                        if (dex > 0 && String.valueOf(dex).equals(q)) {
                            entries.add(cv);
                        }
                    }
                }
                // Marked only after all its captures are added, then the loop moves on without the
                // single-cell steps.
                typesAdded.add(type);
                continue;
            }

            // ── Non-Cobblemon: mob başına TEK cell ───────────────────────────────
            MorphVariant selectedVariant = null;

            // The active variant is shown if it belongs to this mob or to one
            // of its nested-variant children.
            MorphVariant currentVariant = cap.getCurrentVariant();
            // Matching via nestedVariantParent too means the cell shows the child the player
            // currently wears.
            if (currentVariant != null
                    && (currentVariant.getType() == type
                    || MorphVariant.nestedVariantParent(currentVariant.getType()) == type)) {
                selectedVariant = currentVariant;
            } else if (plainFormMissing(cap, type)) {
                // Plain form missing from the variants: the cell shows the plain mob.
                selectedVariant = null;
            } else {
                // Otherwise default to the first unlocked variant by display name.
                List<MorphVariant> typeVariants = new ArrayList<>();
                // Only the variants of this exact type are candidates; nested children are not
                // considered for the default.
                for (MorphVariant v : variants) {
                    if (v.getType() == type) typeVariants.add(v);
                }
                // Sorting by display name gives a fixed default whatever order the set returns;
                // "Ash" and "Black" give "Ash".
                typeVariants.sort(Comparator.comparing(MorphVariant::getDisplayName));
                if (!typeVariants.isEmpty()) {
                    selectedVariant = typeVariants.get(0);
                }
            }

            if (selectedVariant != null) {
                entries.add(selectedVariant);
            } else {
                // A cell with no variant to show stays a plain EntityType, which the click path
                // sends through selectMobMorph.
                entries.add(type); // plain mob entry (no variant)
            }
            typesAdded.add(type);
        }

        // Şimdi favorilere göre sırala: favoriler en üste gelir
        entries.sort((a, b) -> {
            // List.sort is stable, so favorites move ahead while each group keeps the order built
            // above; rendering and hit testing both rebuild through this method and so see the
            // same order.
            boolean af = isEntryFavorite(cap, a);
            boolean bf = isEntryFavorite(cap, b);
            if (af && !bf) return -1;
            if (!af && bf) return 1;
            return 0;
        });
        return entries;
    }

    /**
     * Variants are judged by their type's favorite flag, matching how toggleFavoriteForEntry
     * stores them; any other object is never a favorite.
     */
    private boolean isEntryFavorite(IMorphCapability cap, Object entry) {
        if (entry instanceof MorphVariant v) {
            return cap.isFavorite(v.getType());
        } else if (entry instanceof EntityType<?> t) {
            return cap.isFavorite(t);
        }
        return false;
    }

    /**
     * Keeps only plain EntityType cells, dropping variant and Cobblemon cells, and builds the
     * whole entry list to do so.
     */
    private List<EntityType<?>> getFilteredMobMorphs() {
        List<Object> entries = getFilteredMorphEntries();
        return entries.stream()
                .filter(e -> e instanceof EntityType)
                .map(e -> (EntityType<?>) e)
                .collect(Collectors.toList());
    }

    /**
     * Favorites come first through a stable sort of the set's iteration order, and the name filter
     * runs after sorting so it keeps that order. A leading "@" has no special meaning here and is
     * matched literally against player names.
     */
    private List<PlayerMorphData> getFilteredPlayerMorphs() {
        if (f_96541_ == null || f_96541_.f_91074_ == null)
            return new ArrayList<>();

        IMorphCapability cap = f_96541_.f_91074_.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
        if (cap == null)
            return new ArrayList<>();

        Set<PlayerMorphData> playerMorphsSet = cap.getUnlockedPlayerMorphs();
        List<PlayerMorphData> playerMorphs = new ArrayList<>(playerMorphsSet);
        // Favorite state is looked up per player morph.
        playerMorphs.sort((a, b) -> {
            boolean af = cap.isFavorite(a);
            boolean bf = cap.isFavorite(b);
            if (af && !bf) return -1;
            if (!af && bf) return 1;
            return 0;
        });

        // Filtering uses contains on the lowercased name against the already lowercased
        // searchText.
        if (searchText != null && !searchText.isEmpty()) {
            return playerMorphs.stream()
                    .filter(data -> data.getPlayerName().toLowerCase().contains(searchText))
                    .collect(Collectors.toList());
        }

        return playerMorphs;
    }

    // ------------------------------------------------------------------
    // Mob tab
    // ------------------------------------------------------------------

    private void selectMobMorph(EntityType<?> type) {
        // Without a player the method still calls m_7379_; with a player but no capability,
        // ifPresent skips the change and m_7379_ still runs.
        if (this.f_96541_ == null || this.f_96541_.f_91074_ == null) {
            this.m_7379_();
            return;
        }
        this.f_96541_.f_91074_.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {

            // Start the transition from the current form (mob, player morph or own skin).
            EntityType<?> currentMorph = cap.getCurrentMorph();
            PlayerMorphData currentPlayer = cap.getCurrentPlayerMorph();
            // One departure animation at most: from another mob, from a player morph, or from the
            // player's own profile when nothing is worn; picking the mob already worn starts none.
            UUID pid = this.f_96541_.f_91074_.m_20148_();
            if (currentMorph != null && !currentMorph.equals(type)) {
                MorphTransition.start(pid, currentMorph, cap.getCurrentVariant());
            } else if (currentMorph == null && currentPlayer != null) {
                MorphTransition.start(pid, currentPlayer);
            } else if (currentMorph == null) {
                MorphTransition.start(pid, new PlayerMorphData(pid, this.f_96541_.f_91074_.m_36316_().getName()));
            }

            // Capability change, cache reset, packet and message follow the same order as in the
            // clear button.
            cap.setCurrentMorph(type);
            RenderHandler.resetCache();

            NetworkHandler.CHANNEL.sendToServer(
                    new SyncMorphPacket(
                            this.f_96541_.f_91074_.m_19879_(),
                            this.f_96541_.f_91074_.m_20148_(),
                            type));

            this.f_96541_.f_91074_.m_5661_(
                    Component.m_237110_("morph.message.morphed_into", type.m_20676_().getString()),
                    true);
        });

        // Every selection ends here, so the previews are dropped and rebuilt on the next opening.
        this.m_7379_();
    }


    /**
     * Variant-aware selection: sends the chosen MorphVariant (with its NBT)
     * to the server instead of only the entity type.
     */
    private void selectVariantMorph(MorphVariant variant) {
        if (this.f_96541_ == null || this.f_96541_.f_91074_ == null) {
            this.m_7379_();
            return;
        }
        this.f_96541_.f_91074_.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
            UUID pid = this.f_96541_.f_91074_.m_20148_();
            // A different type always animates; the same type animates only when a variant is set
            // and differs from the new one; a player morph or the plain own form animates as in
            // selectMobMorph. The same type with no current variant starts none.
            EntityType<?> cur = cap.getCurrentMorph();
            MorphVariant curVariant = cap.getCurrentVariant();
            if (cur != null && !cur.equals(variant.getType())) {
                MorphTransition.start(pid, cur, curVariant);
            } else  if (cur != null && curVariant != null && !curVariant.equals(variant)) {
                MorphTransition.start(pid, cur, curVariant);
            } else if (cur == null && cap.getCurrentPlayerMorph() != null) {
                MorphTransition.start(pid, cap.getCurrentPlayerMorph());
            } else if (cur == null) {
                MorphTransition.start(pid, new PlayerMorphData(pid, this.f_96541_.f_91074_.m_36316_().getName()));
            }
            // The MorphVariant overload of SyncMorphPacket carries the variant's NBT to the
            // server, unlike selectMobMorph which sends only the type.
            cap.setCurrentVariant(variant);
            RenderHandler.resetCache();
            NetworkHandler.CHANNEL.sendToServer(
                    new SyncMorphPacket(
                            this.f_96541_.f_91074_.m_19879_(),
                            this.f_96541_.f_91074_.m_20148_(),
                            variant));

            // Logs old and new variant and type, writing the literal "yok" for a missing old
            // value.
            LOGGER.info("[MorphMenu] varyant secimi: {} -> {} (eskiTip={} yeniTip={})",
                    curVariant == null ? "yok" : curVariant.getDisplayName(),
                    variant.getDisplayName(),
                    cur == null ? "yok" : cur.m_20676_().getString(),
                    variant.getType().m_20676_().getString());

            this.f_96541_.f_91074_.m_5661_(
                    Component.m_237110_("morph.message.morphed_into", variant.getDisplayName()),
                    true);
        });
        this.m_7379_();
    }

    // ------------------------------------------------------------------
    // Player tab
    // ------------------------------------------------------------------

    private void selectPlayerMorph(PlayerMorphData data) {
        if (this.f_96541_ == null || this.f_96541_.f_91074_ == null) {
            this.m_7379_();
            return;
        }
        this.f_96541_.f_91074_.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {

            // Any current mob animates away; a different player morph animates; with nothing worn
            // the player's own profile animates. Picking the player morph already worn starts
            // none.
            EntityType<?> currentMob = cap.getCurrentMorph();
            PlayerMorphData currentPlayer = cap.getCurrentPlayerMorph();
            UUID pid = this.f_96541_.f_91074_.m_20148_();
            if (currentMob != null) {
                MorphTransition.start(pid, currentMob, cap.getCurrentVariant());
            } else  if (currentPlayer != null && !currentPlayer.equals(data)) {
                MorphTransition.start(pid, currentPlayer);
            } else if (currentPlayer == null) {
                MorphTransition.start(pid, new PlayerMorphData(pid, this.f_96541_.f_91074_.m_36316_().getName()));
            }
            cap.setCurrentPlayerMorph(data);
            RenderHandler.resetCache();

            NetworkHandler.CHANNEL.sendToServer(
                    new SyncMorphPacket(
                            this.f_96541_.f_91074_.m_19879_(),
                            this.f_96541_.f_91074_.m_20148_(),
                            data));

            this.f_96541_.f_91074_.m_5661_(
                    Component.m_237110_("morph.message.morphed_into", data.getPlayerName()),
                    true);
        });
        // As in the other selection paths, the method ends with m_7379_ whether or not the
        // capability was present.
        this.m_7379_();
    }

    /**
     * While the popup is open only the popup moves, 30 px per unit; otherwise the grid moves 40 px
     * per unit. A positive amount lowers the offset; amount -1 at offset 0 with maxScroll 100
     * gives 40.
     */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double amount) {
        if (variantPopupOpen) {
            int maxScroll = getPopupMaxScroll();
            // Clamped both ways so a wheel burst cannot push past either end of the list.
            popupScrollOffset = Math.max(0, Math.min(popupScrollOffset - (int) (amount * 30), maxScroll));
            return true;
        }
        int maxScroll = getMaxScroll(getTotalRows());
        // Subtracting means positive amounts move toward the top of the list.
        scrollOffset -= (int) (amount * 40);
        scrollOffset = Math.max(0, Math.min(scrollOffset, maxScroll));
        return true;
    }

    /**
     * Ceiling division of the entry count by getCols: 17 entries at 8 columns give (17 + 7) / 8 =
     * 3 rows, and an empty list gives 0.
     */
    private int getTotalRows() {
        if (activeTab == 0) {
            List<Object> entries = getFilteredMorphEntries();
            return (entries.size() + getCols() - 1) / getCols();
        } else {
            List<PlayerMorphData> playerMorphs = getFilteredPlayerMorphs();
            return (playerMorphs.size() + getCols() - 1) / getCols();
        }
    }

    private int getClearButtonY() {
        // Vertical layout is delegated to MorphMenuLayout so the clear button, content bottom,
        // scroll limit and scrollbar track share one set of numbers derived from f_96544_.
        return MorphMenuLayout.clearButtonY(this.f_96544_);
    }

    private int getContentBottom() {
        return MorphMenuLayout.contentBottom(this.f_96544_);
    }

    private int getMaxScroll(int rows) {
        return MorphMenuLayout.maxScroll(this.f_96544_, rows);
    }

    private int getMaxScroll() {
        return getMaxScroll(getTotalRows());
    }

    /**
     * With 15 columns this is 15 × 50 - 6 = 744.
     */
    private int getTotalGridWidth() {
        int stride = ITEM_SIZE + ITEM_SPACING;
        return getCols() * stride - ITEM_SPACING; // son colde ekstra spacing yok
    }

    /**
     * Grid and the 24 px scrollbar column are centred together and the bar starts 8 px right of
     * the grid. With 854 and 744: start (854 - 744 - 24) / 2 = 43, bar at 43 + 744 + 8 = 795.
     */
    private int getScrollbarX() {
        int gridWidth = getTotalGridWidth();
        int startX = (this.f_96543_ - gridWidth - (getScrollbarWidth() + 16)) / 2;
        return startX + gridWidth + 8;
    }

    private int getScrollbarY() {
        return MorphMenuLayout.scrollbarTop();
    }

    private int getScrollbarHeight() {
        return MorphMenuLayout.scrollbarHeight(this.f_96544_);
    }

    /**
     * These 8 px plus 16 px of margin make the 24 px column reserved in getCols and in every
     * startX computation.
     */
    private int getScrollbarWidth() {
        return 8;
    }

    /**
     * Thumb length is the viewport's share of the content, at least 28 px. Example: 10 rows make
     * 500 px of content; a 300 px viewport gives 300 × 300 / 500 = 180.
     */
    private float getThumbHeight() {
        int rows = getTotalRows();
        if (rows <= 0) return 28;
        float contentHeight = rows * (ITEM_SIZE + ITEM_SPACING);
        float viewportHeight = MorphMenuLayout.viewportHeight(this.f_96544_);
        return Math.max(28, viewportHeight * (viewportHeight / contentHeight));
    }

    /**
     * Maps scrollOffset linearly onto the free track: a 200 px track, 60 px thumb and offset 50 of
     * 100 put the thumb 70 px down. A list that cannot scroll pins it to the track top.
     */
    private float getThumbY() {
        int maxScroll = getMaxScroll();
        if (maxScroll <= 0) return getScrollbarY();
        float trackHeight = getScrollbarHeight() - getThumbHeight();
        return getScrollbarY() + ((float) scrollOffset / (float) maxScroll) * trackHeight;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Variant popup açıkken tüm tıklamalar popup'a gider.
        if (variantPopupOpen) {
            return handleVariantPopupClick(mouseX, mouseY);
        }

        // Scrollbar click detection
        if (isHoveredOverScrollbar(mouseX, mouseY) && button == 0) {
            // The hit zone is the whole track column widened 2 px each side, not just the thumb,
            // so pressing anywhere there starts a drag from the current offset without jumping;
            // only the left button starts it.
            isDraggingScrollbar = true;
            dragStartY = mouseY;
            dragStartScrollOffset = scrollOffset;
            return true;
        }

        // Grid bounds check (must match rendering)
        int scrollbarArea = getScrollbarWidth() + 16;
        int gridWidth = getTotalGridWidth();
        int startX = (this.f_96543_ - gridWidth - scrollbarArea) / 2;
        int endX = startX + gridWidth;
        int startY = GRID_TOP;
        int endY = getContentBottom();

        // Cards are located by recomputing each index's x and y, so a click inside this box that
        // hits no card falls through to super at the end.
        boolean isClickInsideGrid = mouseX >= startX && mouseX < endX && mouseY >= startY && mouseY < endY;

        // Left clicks outside the grid go to the widgets
        if (!isClickInsideGrid && button == 0) {
            // Left clicks outside the grid reach the tabs, search box, clear and gear buttons.
            return super.m_6375_(mouseX, mouseY, button);
        }

        // Right clicks toggle favorites on either tab; a right click outside the grid or on an
        // empty slot falls through to super at the end.
        if (button == 1 && isClickInsideGrid) {
            // Right-click favorite toggle
            if (activeTab == 0) {
                List<Object> entries = getFilteredMorphEntries();
                for (int i = 0; i < entries.size(); i++) {
                    Object entry = entries.get(i);
                    int row = i / getCols();
                    int col = i % getCols();
                    int x = startX + col * 50;
                    int y = startY + row * 50 - scrollOffset;

                    if (mouseX >= x && mouseX < x + 44 && mouseY >= y && mouseY < y + 44) {
                        toggleFavoriteForEntry(entry);
                        return true;
                    }
                }
            }
            if (activeTab == 1) {
                List<PlayerMorphData> playerMorphs = getFilteredPlayerMorphs();
                for (int i = 0; i < playerMorphs.size(); i++) {
                    PlayerMorphData playerData = playerMorphs.get(i);
                    int row = i / getCols();
                    int col = i % getCols();
                    int x = startX + col * 50;
                    int y = startY + row * 50 - scrollOffset;

                    if (mouseX >= x && mouseX < x + 44 && mouseY >= y && mouseY < y + 44) {
                        toggleFavoriteForEntry(playerData);
                        return true;
                    }
                }
            }
        }
        if (button == 0 && isClickInsideGrid) {
            if (activeTab == 0) {
                List<Object> entries = getFilteredMorphEntries();
                for (int i = 0; i < entries.size(); i++) {
                    Object entry = entries.get(i);
                    int row = i / getCols();
                    int col = i % getCols();
                    int x = startX + col * 50;
                    int y = startY + row * 50 - scrollOffset;

                    if (mouseX >= x && mouseX < x + 44 && mouseY >= y && mouseY < y + 44) {
                        // ⋮ dots sit left of the favorite star when the entry is a favorite.
                        boolean dotsEntryFav = false;
                        if (this.f_96541_ != null && this.f_96541_.f_91074_ != null) {
                            dotsEntryFav = this.f_96541_.f_91074_.getCapability(MorphCapabilityProvider.MORPH_CAP)
                                    .map(cap -> {
                                        if (entry instanceof MorphVariant v) return cap.isFavorite(v.getType());
                                        else if (entry instanceof EntityType<?> t) return cap.isFavorite(t);
                                        return false;
                            }).orElse(false);
                        }
                        // Same offsets renderMobMorphs uses to draw ⋮: 28 px into the card when
                        // the star holds the corner, 36 px otherwise, with a 10 × 12 hit box from
                        // y + 2.
                        int dotsX = dotsEntryFav ? (x + 44 - 16) : (x + 44 - 8);
                        int dotsY = y + 2;
                        int dotsWidth = 10;
                        int dotsHeight = 12;

                        if (mouseX >= dotsX && mouseX < dotsX + dotsWidth && mouseY >= dotsY && mouseY < dotsY + dotsHeight) {
                            // ⋮ tıklandı → Varyant secim popup'ini ac
                            if (this.f_96541_ != null && this.f_96541_.f_91074_ != null) {
                                this.f_96541_.f_91074_.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
                                    EntityType<?> morphType = null;
                                    if (entry instanceof MorphVariant variant) morphType = variant.getType();
                                    else if (entry instanceof EntityType<?> type) morphType = type;

                                    // Cobblemon cells never open the popup, and neither does a
                                    // cell with one option or none, yet the click on the dots is
                                    // still consumed below and does not select the card.
                                    if (morphType != null && !CobblemonSupport.isCobblemonType(morphType)) {
                                        EntityType<?> finalMorphType = morphType;
                                        List<MorphVariant> typeVariants = variantEntriesFor(cap, finalMorphType);
                                        if (typeVariants.size() > 1) {
                                            openVariantSelectionPopup(typeVariants, x, y);
                                        }
                                    }
                                });
                            }
                            // Consumed whether or not the popup opened.
                            return true;
                        }

                        // Variant cells go through the variant path so their NBT reaches the
                        // server; plain cells send only the type.
                        if (entry instanceof MorphVariant variant) {
                            selectVariantMorph(variant);
                        } else {
                            selectMobMorph((EntityType<?>) entry);
                        }
                        return true;
                    }
                }
            } else {
                List<PlayerMorphData> playerMorphs = getFilteredPlayerMorphs();
                for (int i = 0; i < playerMorphs.size(); i++) {
                    PlayerMorphData playerData = playerMorphs.get(i);
                    int row = i / getCols();
                    int col = i % getCols();
                    int x = startX + col * 50;
                    int y = startY + row * 50 - scrollOffset;

                    if (mouseX >= x && mouseX < x + 44 && mouseY >= y && mouseY < y + 44) {
                        selectPlayerMorph(playerData);
                        return true;
                    }
                }
            }
        }

        // Reached by clicks inside the grid that hit no card and by buttons other than left and
        // right.
        return super.m_6375_(mouseX, mouseY, button);
    }
    /**
     * Uses the absolute distance from dragStartY: 30 px on a 120 px track with maxScroll 200 sets
     * the offset to dragStartScrollOffset + 50.
     */
    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (isDraggingScrollbar && button == 0) {
            int maxScroll = getMaxScroll();
            float trackHeight = getScrollbarHeight() - getThumbHeight();
            if (maxScroll > 0 && trackHeight > 0) {
                // Calculate drag distance
                double deltaY = mouseY - dragStartY;
                // Convert drag distance to scroll offset
                double scrollRatio = deltaY / trackHeight;
                // Rounding then clamping keeps the offset inside 0..maxScroll even when the
                // pointer goes past either end of the track.
                scrollOffset = dragStartScrollOffset + (int) Math.round(scrollRatio * maxScroll);
                scrollOffset = Math.max(0, Math.min(scrollOffset, maxScroll));
            }
            // Consumed even when the list cannot scroll or the thumb fills the track and nothing
            // moved.
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // The release is consumed only when a drag was active; other releases reach the widgets.
        if (button == 0 && isDraggingScrollbar) {
            isDraggingScrollbar = false;
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    /**
     * Draws in layers: background, tab highlight, scissored cards, empty hint, tooltip, scrollbar,
     * footer, widgets, title and finally the gear tooltip.
     */
    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Palette taban katman.
        m_280273_(guiGraphics);

        // Varyant popup aktif ise yalnızca popup çizilir.
        if (variantPopupOpen) {
            // Returning early leaves the grid, widgets, footer and title undrawn; the popup paints
            // its own opaque backdrop.
            renderVariantPopup(guiGraphics, mouseX, mouseY);
            guiGraphics.m_280262_();
            return;
        }

        int tabWidth = 100, tabY = 20;
        // The highlight rectangles repeat the tab geometry from m_7856_.
        int tabActiveColor = 0xFF4488FF;

        // Aktif tabi farkli bir renkte goster
        if (activeTab == 0) {
            guiGraphics.m_280509_(f_96543_ / 2 - tabWidth - 5, tabY, f_96543_ / 2 - 5, tabY + 20, tabActiveColor);
        } else {
            guiGraphics.m_280509_(f_96543_ / 2 + 5, tabY, f_96543_ / 2 + tabWidth + 5, tabY + 20, tabActiveColor);
        }

        // Centered grid area
        int scrollbarArea = getScrollbarWidth() + 16;
        int actualGridWidth = getTotalGridWidth();
        int startX = (this.f_96543_ - actualGridWidth - scrollbarArea) / 2;
        int startY = GRID_TOP;
        // Matches scissorTopOfGrid, which the row cull in both card renderers uses.
        int scissorTop = startY - 4; // top gap for shadows / labels

        // SCISSOR — clips every card at the grid top and the footer area.
        int scissorBottom = getContentBottom();

        // Empty-list hint is rendered outside the scissor.
        boolean isListEmpty = (activeTab == 0)
                ? getFilteredMorphEntries().isEmpty()
                : getFilteredPlayerMorphs().isEmpty();

        // Scissored grid body
        guiGraphics.m_280588_(startX, scissorTop,
                startX + actualGridWidth, scissorBottom);
        // Only the active tab's cards are built and drawn each frame.
        if (activeTab == 0) {
            renderMobMorphs(guiGraphics, startX, startY, mouseX, mouseY);
        } else {
            renderPlayerMorphs(guiGraphics, startX, startY, mouseX, mouseY);
        }
        // The scissor is released before the hint, tooltip and scrollbar are drawn, so none of
        // them are cut at the grid edge.
        guiGraphics.m_280618_();

        // Empty-state hint
        if (isListEmpty) {
            guiGraphics.m_280653_(this.f_96547_, Component.m_237115_(
                    activeTab == 0 ? "morph.gui.empty_mobs" : "morph.gui.empty_players"),
                    f_96543_ / 2, startY + 24, 0xFF909090);
        }

        // Hover tooltip collected while rendering the cards.
        if (favTooltipText != null) {
            List<Component> tip = favTooltipText;
            // Cleared as it is taken, so a tooltip set on one frame is not redrawn on a frame
            // where no card is hovered.
            favTooltipText = null;
            // clampTooltipAnchorY lifts the anchor by the line count near the footer.
            guiGraphics.m_280677_(f_96547_, tip, Optional.empty(), mouseX, clampTooltipAnchorY(mouseY, tip.size()));
        }

        // Scrollbar only when the list is scrollable
        int maxScroll = getMaxScroll();
        // No trough or thumb is drawn when the list fits.
        if (maxScroll > 0) {
            int scrollbarWidth = getScrollbarWidth();
            int scrollbarX = getScrollbarX();
            int scrollbarY = getScrollbarY();
            int scrollbarHeight = getScrollbarHeight();

            // Scrollbar trough
            guiGraphics.m_280509_(scrollbarX - 2, scrollbarY,
                    scrollbarX + scrollbarWidth + 2,
                    scrollbarY + scrollbarHeight, 0x60202020);

            // Thumb
            float thumbHeight = getThumbHeight();
            float thumbY = getThumbY();
            // Three states: lightest while dragging over it, lighter when hovered, darkest when
            // idle.
            int scrollbarColor = isHoveredOverScrollbar(mouseX, mouseY) ?
                    (isDraggingScrollbar ? 0xFFCCCCCC : 0xFFAAAAAA) : 0xFF888888;
            guiGraphics.m_280509_(scrollbarX, (int) thumbY,
                    scrollbarX + scrollbarWidth, (int) (thumbY + thumbHeight),
                    scrollbarColor);
            // Two 1 px dark strips edge the thumb on left and right.
            guiGraphics.m_280509_(scrollbarX, (int) thumbY,
                    scrollbarX + 1, (int) (thumbY + thumbHeight), 0xFF606060);
            guiGraphics.m_280509_(scrollbarX + scrollbarWidth - 1, (int) thumbY,
                    scrollbarX + scrollbarWidth, (int) (thumbY + thumbHeight), 0xFF606060);
        }

        // Footer with the current key bindings.
        Component footer = Component.m_237110_(
                "morph.gui.footer",
                KeyBindings.MORPH_KEY.m_90863_(),
                KeyBindings.DEMORPH_KEY.m_90863_(),
                KeyBindings.NEXT_MORPH_KEY.m_90863_(),
                KeyBindings.PREV_MORPH_KEY.m_90863_(),
                KeyBindings.ABILITY_KEY.m_90863_(),
                KeyBindings.FAVORITE_KEY.m_90863_());
        // Drawn 12 px above the bottom of f_96544_, below the content area.
        guiGraphics.m_280653_(this.f_96547_, footer,
                this.f_96543_ / 2, this.f_96544_ - 12, 0xFFA0A0A0);

        // Widgets are rendered after the grid.
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
        // Drawn after super so no widget covers the title.
        guiGraphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 8, 0xFFFFFF);

        // ── Gear hover tooltip ────────────────────────────────────────────
        if (gearButton != null && gearButton.m_198029_()) {
            // Anchored through clampTooltipAnchorY with one line so it stays clear of the footer
            // like the card tooltips.
            guiGraphics.m_280557_(f_96547_,
                    Component.m_237115_("morph.transform.title"),
                    mouseX, clampTooltipAnchorY(mouseY, 1));
        }

    }

    /**
     * Per card: base, entity preview, star, hover tooltip text, ⋮ indicator, fitted label and a
     * gold frame for the current morph, in that order, so the frame lies over the base and
     * preview.
     */
    private void renderMobMorphs(GuiGraphics guiGraphics, int startX, int startY, int mouseX, int mouseY) {
        List<Object> entries = getFilteredMorphEntries();

        for (int i = 0; i < entries.size(); i++) {
            Object entry = entries.get(i);
            int row = i / getCols();
            int col = i % getCols();
            int x = startX + col * 50;
            int y = startY + row * 50 - scrollOffset;

            // Scissor does the clipping; cheap row cull avoids entity renders
            // for fully-offscreen cells.
            if (y + ITEM_SIZE < scissorTopOfGrid() || y > getContentBottom())
                continue;

            // Hover uses the same 44 px square as the click handler.
            boolean isHovered = mouseX >= x && mouseX < x + ITEM_SIZE && mouseY >= y && mouseY < y + ITEM_SIZE;

            // Card base — the current-morph gold outline below is drawn on top of this.
            if (isHovered) {
                guiGraphics.m_280509_(x, y, x + ITEM_SIZE, y + ITEM_SIZE, 0x90555555);
                guiGraphics.m_280509_(x + 1, y + 1, x + ITEM_SIZE - 1, y + ITEM_SIZE - 1, 0x80000000);
            } else {
                guiGraphics.m_280509_(x, y, x + ITEM_SIZE, y + ITEM_SIZE, 0x70303030);
                guiGraphics.m_280509_(x + 1, y + 1, x + ITEM_SIZE - 1, y + ITEM_SIZE - 1, 0x80000000);
            }

            try {
                EntityType<?> morphType;
                String displayName;

                // Variant cells and plain cells keep separate caches and separate entity setup.
                if (entry instanceof MorphVariant variant) {
                    morphType = variant.getType();
                    displayName = variant.getDisplayName();
                    // Cobblemon captures with an unknown species get no preview.
                    boolean skipPreview = false;
                    // Captures whose species id is empty or not known to CobblemonSupport get no
                    // drawn preview.
                    if (CobblemonSupport.isCobblemonType(morphType)) {
                        String sp = CobblemonSupport.speciesIdFromEntityNbt(variant.getNbtData());
                        if (sp.isEmpty() || !CobblemonSupport.isKnownSpecies(sp)) {
                            skipPreview = true;
                        }
                    }
                    // Cache key is the variant itself so each variant tile keeps its own entity.
                    LivingEntity entity = skipPreview ? null : variantEntityCache.get(variant);

                    if (entity == null) {
                        // An entity is built only on a cache miss. The seed tag, the baby and
                        // shulker block, and MorphVariantHandler each have their own catch, so a
                        // failure in one still leaves the entity cached and drawn.
                        entity = (LivingEntity) morphType.m_20615_(this.f_96541_.f_91073_);
                        if (entity != null) {
                            try {
                                entity.m_20258_(MorphRenderScaleFix.seed(morphType, variant.getNbtData()));
                            } catch (Exception e) { /* skip */ }
                            setupMenuEntity(entity, morphType);
                            try {
                                CompoundTag nbt = variant.getNbtData();
                                // Baby form is applied only when the tag says so and the entity is
                                // an AgeableMob.
                                if (nbt.m_128471_("IsBaby") && entity instanceof AgeableMob ageable) {
                                    ageable.m_6863_(true);
                                }
                                if (morphType == EntityType.f_20521_ && nbt.m_128441_("Color")) {
                                    int colorId = nbt.m_128451_("Color");
                                    try {
                                        // The shulker colour is written by reflection into
                                        // Shulker's field f_103851_ with
                                        // DyeColor.m_41053_(colorId); this runs after
                                        // setupMenuEntity's tag rewrite for shulkers, and a
                                        // reflection failure leaves the colour unchanged.
                                        Field dyeField = Shulker.class.getDeclaredField("f_103851_");
                                        dyeField.setAccessible(true);
                                        dyeField.set(entity, DyeColor.m_41053_(colorId));
                                    } catch (Exception ex) {}
                                }
                            } catch (Exception ex) {}
                            try { MorphVariantHandler.applyVariantToEntity(entity, morphType, variant.getNbtData()); } catch (Exception ex) { }
                            BookDragonGenotype.ensure(entity);
                            // Cached even if some configuration steps failed, so later frames
                            // reuse it without retrying.
                            variantEntityCache.put(variant, entity);
                        }
                    }

                    if (entity != null && !skipPreview) {
                        LivingEntity finalEntity = entity;
                        // posePreviewIdle runs every frame on the cached entity, just before its
                        // draw.
                        AzureLibAnimationBridge.posePreviewIdle(finalEntity);
                        renderClippedEntity(guiGraphics, x, y, () -> RenderHandler.renderEntityInInventory(guiGraphics, x, y, ITEM_SIZE, finalEntity, mouseX, mouseY));
                    }
                } else {
                    morphType = (EntityType<?>) entry;
                    displayName = morphType.m_20676_().getString();
                    // Plain cells get MorphRenderScaleFix.applyTo instead of a seed tag and are
                    // cached by type.
                    LivingEntity entity = entityCache.get(morphType);
                    if (entity == null) {
                        entity = (LivingEntity) morphType.m_20615_(this.f_96541_.f_91073_);
                        if (entity != null) {
                            MorphRenderScaleFix.applyTo(entity);
                            setupMenuEntity(entity, morphType);
                            BookDragonGenotype.ensure(entity);
                            entityCache.put(morphType, entity);
                        }
                    }
                    if (entity != null) {
                        LivingEntity finalEntity = entity;
                        AzureLibAnimationBridge.posePreviewIdle(finalEntity);
                        renderClippedEntity(guiGraphics, x, y, () -> RenderHandler.renderEntityInInventory(guiGraphics, x, y, ITEM_SIZE, finalEntity, mouseX, mouseY));
                    }
                }

                // Favori yildiz — sag-ust kosede
                boolean isFav = false;
                if (this.f_96541_ != null && this.f_96541_.f_91074_ != null) {
                    isFav = this.f_96541_.f_91074_.getCapability(MorphCapabilityProvider.MORPH_CAP).map(cap -> {
                        if (entry instanceof MorphVariant v) return cap.isFavorite(v.getType());
                        else if (entry instanceof EntityType<?> t) return cap.isFavorite(t);
                        return false;
                    }).orElse(false);
                }
                // The star takes the top-right corner at x + 36, which is why the ⋮ indicator
                // shifts left for favorites.
                if (isFav) guiGraphics.m_280488_(f_96547_, "★", x + ITEM_SIZE - 8,
                        y + 2, 0xFFFF00);

                if (isHovered) {
                    List<Component> tipLines = new ArrayList<>();
                    // Cobblemon tooltips lead with a three-digit dex number when it is positive,
                    // so dex 7 gives "#007 " before the display name.
                    if (entry instanceof MorphVariant hoverVariant && CobblemonSupport.isCobblemonType(morphType)) {
                        // Cobblemon cell: #dex + name, then level / shiny / types
                        String sp = CobblemonSupport.speciesIdFromEntityNbt(hoverVariant.getNbtData());
                        int dex = CobblemonSupport.pokedexNumber(sp);
                        String nameLine = (dex > 0 ? "#" + String.format("%03d", dex) + " " : "") + displayName;
                        tipLines.add(Component.m_237113_(nameLine).m_130940_(ChatFormatting.WHITE));
                        CompoundTag pkmnTip = (hoverVariant.getNbtData() != null) ? hoverVariant.getNbtData().m_128469_("Pokemon") : null;
                        StringBuilder cobInfo = new StringBuilder();
                        // Level appears only when positive and Shiny only when the flag is set;
                        // parts are joined by two spaces.
                        if (pkmnTip != null) {
                            int lvl = pkmnTip.m_128451_("Level");
                            if (lvl > 0) cobInfo.append("Lv. ").append(lvl);
                            if (pkmnTip.m_128471_("Shiny")) {
                                if (cobInfo.length() > 0) cobInfo.append("  ");
                                cobInfo.append("\u2728 Shiny");
                            }
                        }
                        // Elemental turleri
                        Set<String> cobTypes = CobblemonSupport.elementalTypes(sp);
                        if (!cobTypes.isEmpty()) {
                            if (cobInfo.length() > 0) cobInfo.append("  ");
                            boolean first = true;
                            // Types are capitalised and joined by slashes in the set's iteration
                            // order; fire and flying give Fire/Flying.
                            for (String t : cobTypes) {
                                if (!first) cobInfo.append("/");
                                first = false;
                                cobInfo.append(Character.toUpperCase(t.charAt(0))).append(t.substring(1));
                            }
                        }
                        // The gold info line is added only when something was collected.
                        if (cobInfo.length() > 0) tipLines.add(Component.m_237113_(cobInfo.toString()).m_130940_(ChatFormatting.GOLD));
                    } else {
                        tipLines.add(Component.m_237113_(displayName).m_130940_(ChatFormatting.WHITE));
                    }
                    tipLines.add(isFav
                            ? Component.m_237110_("morph.gui.fav_hint", KeyBindings.FAVORITE_KEY.m_90863_())
                            : Component.m_237110_("morph.gui.fav_hint_add", KeyBindings.FAVORITE_KEY.m_90863_()));
                    // Only the hovered card writes this field; m_88315_ draws it once after the
                    // grid and clears it.
                    favTooltipText = tipLines;
                }

                // ⋮ Varyant secim popup indikatoru — yalnizca birden fazla secenek varsa.
                // Favori yildiz sag-ustte ise dots onun soluna kayar.
                if (this.f_96541_ != null && this.f_96541_.f_91074_ != null
                        && !CobblemonSupport.isCobblemonType(morphType)) {
                    // Rebuilt per visible card per frame so the dots appear exactly when a click
                    // on them would open the popup.
                    boolean hasMultipleVariants = this.f_96541_.f_91074_.getCapability(MorphCapabilityProvider.MORPH_CAP).map(cap -> {
                        return variantEntriesFor(cap, morphType).size() > 1;
                    }).orElse(false);
                    if (hasMultipleVariants) {
                        // Same position rule as the dots hit box in m_6375_.
                        int dotsX = isFav ? (x + ITEM_SIZE - 16) : (x + ITEM_SIZE - 8);
                        guiGraphics.m_280488_(f_96547_, "⋮", dotsX,
                                y + 2, 0xAAAAFF);
                    }
                }

                // Label — kart genisligini asmasin, gerekirse kucultulerek sigdirilir.
                drawFittedLabel(guiGraphics, displayName, x + ITEM_SIZE / 2,
                        y + ITEM_SIZE - 10, ITEM_SIZE - 4, 0xFFFFFF);

                // Current morph gets a gold outline.
                boolean isCurrent = false;
                if (this.f_96541_ != null && this.f_96541_.f_91074_ != null) {
                    isCurrent = this.f_96541_.f_91074_.getCapability(MorphCapabilityProvider.MORPH_CAP).map(cap -> {
                        EntityType<?> cur = cap.getCurrentMorph();
                        if (cur == null) return false;
                        if (entry instanceof MorphVariant v) {
                            MorphVariant cv = cap.getCurrentVariant();
                            // A variant cell is current only when type and variant key both match;
                            // a plain cell only when the current morph is that exact type and no
                            // variant is set.
                            return cur == v.getType() && cv != null && cv.getVariantKey().equals(v.getVariantKey());
                        }
                        return cur == entry && cap.getCurrentVariant() == null;
                    }).orElse(false);
                }
                // Four 2 px gold bars frame the card and a ▶ marks its top-left corner.
                if (isCurrent) {
                    guiGraphics.m_280509_(x, y, x + ITEM_SIZE, y + 2, 0xFFFFD700);
                    guiGraphics.m_280509_(x, y + ITEM_SIZE - 2, x + ITEM_SIZE, y + ITEM_SIZE, 0xFFFFD700);
                    guiGraphics.m_280509_(x, y, x + 2, y + ITEM_SIZE, 0xFFFFD700);
                    guiGraphics.m_280509_(x + ITEM_SIZE - 2, y, x + ITEM_SIZE, y + ITEM_SIZE, 0xFFFFD700);
                    guiGraphics.m_280488_(f_96547_, "▶", x + 2, y + 2, 0xFFFFD700);
                }

            } catch (Exception e) {
                // Entity rendering failed; skip this card
            }
        }
    }

    /**
     * Same grid maths, cull and drawing order as renderMobMorphs, with a fake client player per
     * PlayerMorphData as the preview.
     */
    private void renderPlayerMorphs(GuiGraphics guiGraphics, int startX, int startY, int mouseX, int mouseY) {
        List<PlayerMorphData> playerMorphs = getFilteredPlayerMorphs();

        for (int i = 0; i < playerMorphs.size(); i++) {
            PlayerMorphData playerData = playerMorphs.get(i);
            int row = i / getCols();
            int col = i % getCols();
            int x = startX + col * 50;
            int y = startY + row * 50 - scrollOffset;

            if (y + ITEM_SIZE < scissorTopOfGrid() || y > getContentBottom())
                continue;

            boolean isHovered = mouseX >= x && mouseX < x + ITEM_SIZE && mouseY >= y && mouseY < y + ITEM_SIZE;

            // Card base
            if (isHovered) {
                guiGraphics.m_280509_(x, y, x + ITEM_SIZE, y + ITEM_SIZE, 0x90555555);
                guiGraphics.m_280509_(x + 1, y + 1, x + ITEM_SIZE - 1, y + ITEM_SIZE - 1, 0x80000000);
            } else {
                guiGraphics.m_280509_(x, y, x + ITEM_SIZE, y + ITEM_SIZE, 0x70303030);
                guiGraphics.m_280509_(x + 1, y + 1, x + ITEM_SIZE - 1, y + ITEM_SIZE - 1, 0x80000000);
            }

            try {
                // The fake player and skin lookup happen once per PlayerMorphData; later frames
                // reuse the cached entry.
                FakePlayerEntry entry = playerCache.get(playerData);
                if (entry == null) {
                    // The skin is requested before the profile is resolved and the entity built.
                    MorphSkinResolver.ensureSkin(playerData);

                    GameProfile profile = playerData.resolveProfile();
                    // The subclass fixes m_5833_ and m_7500_ to false and supplies its own skin
                    // and model name.
                    AbstractClientPlayer fakePlayer = new AbstractClientPlayer(
                            this.f_96541_.f_91073_, profile) {
                        @Override
                        public boolean m_5833_() {
                            return false;
                        }

                        @Override
                        public boolean m_7500_() {
                            return false;
                        }

                        /** Skin from the skin manager, falling back to the default skin. */
                        @Override
                        public ResourceLocation m_108560_() {
                            try {
                                Minecraft mc = Minecraft.m_91087_();
                                // The skin manager is asked for the profile's skin; a null result,
                                // a missing Minecraft instance or any throwable falls back to
                                // DefaultPlayerSkin for the entity's UUID.
                                ResourceLocation loc = (mc != null && mc.m_91109_() != null)
                                        ? mc.m_91109_().m_240306_(this.m_36316_())
                                        : null;
                                return (loc != null) ? loc : DefaultPlayerSkin.m_118627_(this.m_20148_());
                            } catch (Throwable t) {
                                return DefaultPlayerSkin.m_118627_(this.m_20148_());
                            }
                        }

                        @Override
                        public String m_108564_() {
                            // Model name registered in RenderHandler, or "default".
                            String model = RenderHandler.getFakePlayerModelName(m_20148_());
                            return (model != null) ? model : "default";
                        }
                    };
                    // Zero out physics and animation state so the preview entity stays still
                    fakePlayer.m_6034_(0, 0, 0);
                    // Position, rotation, limb-swing and hurt fields are zeroed once, when the
                    // entity is built.
                    fakePlayer.m_146922_(0.0f);
                    fakePlayer.f_19859_ = 0.0f;

                    // Body / head rotation
                    fakePlayer.f_20883_ = 0.0f;
                    fakePlayer.f_20884_ = 0.0f;
                    fakePlayer.f_20885_ = 0.0f;
                    fakePlayer.f_20886_ = 0.0f;

                    // Pitch
                    fakePlayer.m_146926_(0.0f);
                    fakePlayer.f_19860_ = 0.0f;

                    // Limb swing
                    fakePlayer.f_267362_.m_267771_(0.0f);
                    fakePlayer.f_267362_.m_267566_(0.0f, 1.0f);
                    fakePlayer.f_19787_ = 0.0f;
                    fakePlayer.f_19867_ = 0.0f;

                    fakePlayer.m_146867_();

                    // Hurt timers
                    fakePlayer.f_20913_ = 0;
                    fakePlayer.f_20921_ = 0.0f;

                    // Read skin URL / model once from the skin manager if not loaded yet.
                    if (!playerData.isSkinLoaded() || playerData.getSkinUrl() == null) {
                        if (this.f_96541_ != null && this.f_96541_.m_91109_() != null) {
                            try {
                                Map<MinecraftProfileTexture.Type, MinecraftProfileTexture> textures = this.f_96541_
                                        .m_91109_().m_118815_(profile);
                                if (textures.containsKey(MinecraftProfileTexture.Type.SKIN)) {
                                    MinecraftProfileTexture skinTex = textures.get(MinecraftProfileTexture.Type.SKIN);
                                    playerData.setSkinUrl(skinTex.getUrl());
                                    String model = skinTex.getMetadata("model");
                                    if (model != null) {
                                        playerData.setSkinModel(model);
                                    }
                                }
                                // Marked loaded even when the texture map has no skin entry; an
                                // exception leaves it unmarked so a rebuilt entry would try again.
                                playerData.setSkinLoaded(true);
                            } catch (Exception e) {
                                // Fall back to the default skin.
                            }

                        }
                    }

                    // Cached only after the skin step, so a failure before this line rebuilds the
                    // entity next frame.
                    entry = new FakePlayerEntry(playerData, fakePlayer);
                    playerCache.put(playerData, entry);
                }

                AbstractClientPlayer fakePlayer = entry.fakePlayer;
                // Re-sync model parts and model name every frame.
                if (this.f_96541_ != null && this.f_96541_.f_91074_ != null) {
                    RenderHandler.syncPlayerModelParts(this.f_96541_.f_91074_, fakePlayer);
                }
                // Registered every frame; m_108564_ above reads the name back from RenderHandler
                // by UUID and falls back to "default".
                RenderHandler.registerFakePlayerModel(playerData);

                // The lambda captures this frame's x, y and mouse position.
                renderClippedEntity(guiGraphics, x, y, () -> RenderHandler.renderEntityInInventory(guiGraphics, x, y, ITEM_SIZE, fakePlayer, mouseX, mouseY));

                // Favori yildiz
                boolean isFav = false;
                if (this.f_96541_ != null && this.f_96541_.f_91074_ != null) {
                    isFav = this.f_96541_.f_91074_.getCapability(MorphCapabilityProvider.MORPH_CAP).map(cap -> {
                        return cap.isFavorite(playerData);
                    }).orElse(false);
                }
                if (isFav) guiGraphics.m_280488_(f_96547_, "★", x + ITEM_SIZE - 8,
                        y + 2, 0xFFFF00);

                // Hover: oyuncu adı + favori ipucu
                if (isHovered) {
                    List<Component> tipLines = new ArrayList<>();
                    tipLines.add(Component.m_237113_(playerData.getPlayerName()).m_130940_(ChatFormatting.WHITE));
                    tipLines.add(isFav
                        ? Component.m_237110_("morph.gui.fav_hint", KeyBindings.FAVORITE_KEY.m_90863_())
                        : Component.m_237110_("morph.gui.fav_hint_add", KeyBindings.FAVORITE_KEY.m_90863_()));
                    favTooltipText = tipLines;
                }

                drawFittedLabel(guiGraphics, playerData.getPlayerName(),
                        x + ITEM_SIZE / 2, y + ITEM_SIZE - 10, ITEM_SIZE - 4, 0xFFFFFF);

                boolean isCurrent = false;
                if (this.f_96541_ != null && this.f_96541_.f_91074_ != null) {
                    isCurrent = this.f_96541_.f_91074_.getCapability(MorphCapabilityProvider.MORPH_CAP).map(cap -> {
                        PlayerMorphData cur = cap.getCurrentPlayerMorph();
                        // The current player morph is matched by UUID rather than by equals.
                        return cur != null && cur.getPlayerUUID().equals(playerData.getPlayerUUID());
                    }).orElse(false);
                }
                if (isCurrent) {
                    guiGraphics.m_280509_(x, y, x + ITEM_SIZE, y + 2, 0xFFFFD700);
                    guiGraphics.m_280509_(x, y + ITEM_SIZE - 2, x + ITEM_SIZE, y + ITEM_SIZE, 0xFFFFD700);
                    guiGraphics.m_280509_(x, y, x + 2, y + ITEM_SIZE, 0xFFFFD700);
                    guiGraphics.m_280509_(x + ITEM_SIZE - 2, y, x + ITEM_SIZE, y + ITEM_SIZE, 0xFFFFD700);
                    guiGraphics.m_280488_(f_96547_, "▶", x + 2, y + 2, 0xFFFFD700);
                }

            } catch (Exception e) {
            }
        }
    }

    /** Scissor around a 3D entity render so its geometry cannot bleed outside the grid cell; clears depth afterwards. */
    private void renderClippedEntity(GuiGraphics gg, int x, int y, Runnable renderEntity) {
        // Opens a scissor exactly the card's size, so a large model cannot draw over neighbouring
        // cards.
        gg.m_280588_(x, y, x + ITEM_SIZE, y + ITEM_SIZE);
        renderEntity.run();
        gg.m_280618_();
        gg.m_280262_();
        // Clearing depth after each entity keeps the next card's preview from being depth-tested
        // against this one.
        RenderSystem.clear(256, Minecraft.f_91002_);
    }

    /**
     * Draw a centered label that shrinks to fit the card; below a scale of
     * 0.62 the text is shortened with an ellipsis.
     */
    private void drawFittedLabel(GuiGraphics gg, String text, int centerX, int y,
                                 int maxWidth, int color) {
        // Empty text or no width draws nothing.
        if (text == null || text.isEmpty() || maxWidth <= 0) return;
        int w = this.f_96547_.m_92895_(text);
        // Capped at 1, so names that fit are drawn at full size.
        float scale = Math.min(1.0f, (float) maxWidth / w);
        if (scale < 0.62f) {
            // Too small at full length: shorten the text instead
            String shortText = text;
            // Trimming aims at the width that is still readable at the 0.62 minimum: for maxWidth
            // 40 that is 64 px, so an 80 px name loses characters until it plus the ellipsis fit
            // 64 px, then scales to 40 / width.
            int targetW = (int) (maxWidth / 0.62f);
            while (shortText.length() > 1 && this.f_96547_.m_92895_(shortText + '\u2026') > targetW)
                shortText = shortText.substring(0, shortText.length() - 1);
            // The ellipsis is added only when something was cut off.
            text = shortText.length() < text.length() ? shortText + '\u2026' : shortText;
            w = this.f_96547_.m_92895_(text);
            scale = Math.min(1.0f, (float) maxWidth / w);
        }
        PoseStack pose = gg.m_280168_();
        pose.m_85836_();
        // Translating to the centre before scaling keeps the label centred under any scale.
        pose.m_85837_(centerX, y, 0);
        pose.m_85841_(scale, scale, 1.0f);
        // -(w / 2) uses the unscaled width because the scale applies to the text position too.
        gg.m_280056_(this.f_96547_, text, -(w / 2), 0, color, true);
        pose.m_85849_();
    }

    /**
     * Pairs a player morph with its preview entity; m_7379_ discards the entity.
     */
    public static class FakePlayerEntry {
        public final PlayerMorphData data;
        public final AbstractClientPlayer fakePlayer;

        public FakePlayerEntry(PlayerMorphData data, AbstractClientPlayer fakePlayer) {
            this.data = data;
            this.fakePlayer = fakePlayer;
        }
    }

    /**
     * Freezes a preview entity: flags set, tick count zeroed, rotations zeroed, placed at the
     * origin with an empty bounding box. Risky steps have their own catch and the whole body
     * another, so a failure leaves the entity partly set up instead of failing the render.
     */
    private static void setupMenuEntity(LivingEntity entity, EntityType<?> type) {
        try {
            // No gravity, invulnerable, no physics, tick count reset.
            entity.m_20242_(true);
            entity.m_20331_(true);
            entity.f_19794_ = true;
            entity.f_19797_ = 0;
            entity.m_146867_();
            // Shulker: drop attachment data and force the closed peek state.
            if (type == EntityType.f_20521_) { // shulker
            try {
                // The shulker is saved into a tag, its AttachFace and APX/APY/APZ keys removed and
                // Peek set to 0, then loaded back.
                CompoundTag tag = new CompoundTag();
                entity.m_20240_(tag);
                tag.m_128473_("AttachFace");
                tag.m_128473_("APX");
                tag.m_128473_("APY");
                tag.m_128473_("APZ");
                tag.m_128344_("Peek", (byte) 0);
                entity.m_20258_(tag);
            } catch (Exception e) { /* skip */ }
            }
            // Empty bounding box at the origin.
            try {
                // A zero-size box at the origin.
                entity.m_20011_(new AABB(0, 0, 0, 0, 0, 0));
            } catch (Exception e) { /* skip */ }

            // Position and rotations are reset after the tag reload above.
            entity.m_6034_(0, 0, 0);
            entity.m_146922_(0.0f);
            entity.f_19859_ = 0.0f;
            // yaw/pitch/head freeze.
            entity.f_20883_ = entity.f_20884_ = entity.f_20885_ = entity.f_20886_ = 0.0f;
            entity.m_146926_(0.0f);
            entity.f_19860_ = 0.0f;
            // hurt animation
            entity.f_20913_ = 0;
            entity.f_20921_ = 0.0f;
        } catch (Exception e) { /* non-critical */ }
    }
    /**
     * Keep cursor-anchored hover tooltips clear of the footer: shift the
     * anchor up by the tooltip's estimated height near the content bottom,
     * but never above GRID_TOP + 12.
     */
    private int clampTooltipAnchorY(int mouseY, int lineCount) {
        // Two lines give 20 px; with a content bottom of 400 the anchor may be at most 389, and
        // the floor GRID_TOP + 12 = 88 applies when that value falls lower.
        int tipHeight = Math.max(10, Math.max(1, lineCount) * 10);
        int safeAnchor = getContentBottom() - 3 - tipHeight + 12;
        return Math.min(mouseY, Math.max(GRID_TOP + 12, safeAnchor));
    }

    /**
     * Must equal the scissorTop used in m_88315_ so row culling and clipping agree.
     */
    private int scissorTopOfGrid() { return GRID_TOP - 4; }

    private boolean isHoveredOverScrollbar(double mouseX, double mouseY) {
        int scrollbarX = getScrollbarX();
        int scrollbarY = getScrollbarY();
        int scrollbarWidth = getScrollbarWidth();
        float thumbY = getThumbY();
        float thumbHeight = getThumbHeight();

        // Inclusive bounds on every side; the test depends only on the track, not on where the
        // thumb sits.
        return mouseX >= scrollbarX - 2 && mouseX <= scrollbarX + scrollbarWidth + 2 &&
                mouseY >= scrollbarY && mouseY <= scrollbarY + getScrollbarHeight();
    }

    /**
     * Draws a translucent fill that brightens on hover, a 1 px grey border and a centred label.
     */
    private static class DarkButton extends Button {
        public DarkButton(int x, int y, int width, int height, Component message, OnPress onPress) {
            super(x, y, width, height, message, onPress, Button.f_252438_);
        }

        @Override
        public void m_87963_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            boolean isHovered = this.f_93622_;
            int bgColor = isHovered ? 0xCC404040 : 0xCC262626;
            int borderColor = 0xFF666666;

            guiGraphics.m_280509_(this.m_252754_(), this.m_252907_(), this.m_252754_() + this.f_93618_, this.m_252907_() + this.f_93619_, bgColor);
            guiGraphics.m_280509_(this.m_252754_(), this.m_252907_(), this.m_252754_() + this.f_93618_, this.m_252907_() + 1, borderColor);
            guiGraphics.m_280509_(this.m_252754_(), this.m_252907_() + this.f_93619_ - 1, this.m_252754_() + this.f_93618_, this.m_252907_() + this.f_93619_, borderColor);
            guiGraphics.m_280509_(this.m_252754_(), this.m_252907_(), this.m_252754_() + 1, this.m_252907_() + this.f_93619_, borderColor);
            guiGraphics.m_280509_(this.m_252754_() + this.f_93618_ - 1, this.m_252907_(), this.m_252754_() + this.f_93618_, this.m_252907_() + this.f_93619_, borderColor);
            // Text y is offset by (height - 8) / 2, which is 6 px for the 20 px tabs.
            guiGraphics.m_280653_(Minecraft.m_91087_().f_91062_, this.m_6035_(), this.m_252754_() + this.f_93618_ / 2, this.m_252907_() + (this.f_93619_ - 8) / 2, 0xFFFFFF);
        }
    }

    /**
     * Focus and editability follow clicks: a click inside gains both and is consumed, one outside
     * drops both and returns false so the click reaches other handlers.
     */
    private static class PassiveEditBox extends EditBox {
        public PassiveEditBox(Font font, int x, int y, int width, int height, Component message) {
            super(font, x, y, width, height, message);
        }

        @Override
        public boolean m_6375_(double mouseX, double mouseY, int button) { // mouseClicked
            // Decided by the half-open test below.
            if (this.m_5953_(mouseX, mouseY)) { // isMouseOver
                this.m_93692_(true); // setFocused
                this.m_94186_(true); // setEditable
                return true; // Handled
            } else {
                this.m_93692_(false); // setFocused
                this.m_94186_(false); // setEditable
                return false; // Not handled
            }
        }

        @Override
        public boolean m_5953_(double mouseX, double mouseY) { // isMouseOver
            // Half-open bounds, so a click on the right or bottom edge pixel counts as outside.
            return mouseX >= this.m_252754_() && mouseX < this.m_252754_() + this.f_93618_ &&
                   mouseY >= this.m_252907_() && mouseY < this.m_252907_() + this.f_93619_;
        }
    }

    /**
     * Top-right gear trigger — flat dark background, thin border and a
     * three-slider glyph.
     */
    private static class GearButton extends DarkButton {
        /**
         * Keeps DarkButton's press handling; only the drawing differs.
         */
        public GearButton(int x, int y, int w, int h, Component msg, OnPress onPress) {
            super(x, y, w, h, msg, onPress);
        }
        @Override
        public void m_87963_(GuiGraphics gg, int mouseX, int mouseY, float partialTick) {
            boolean hov = this.f_93622_;
            int bg = hov ? 0xCC3A3A3A : 0xCC202020;
            int border = hov ? 0xFF88BBFF : 0xFF555555;
            gg.m_280509_(this.m_252754_(), this.m_252907_(),
                         this.m_252754_() + this.f_93618_, this.m_252907_() + this.f_93619_, bg);
            // Thin border — always present; brighter on hover.
            gg.m_280509_(this.m_252754_(), this.m_252907_(),
                         this.m_252754_() + this.f_93618_, this.m_252907_() + 1, border);
            gg.m_280509_(this.m_252754_(), this.m_252907_() + this.f_93619_ - 1,
                         this.m_252754_() + this.f_93618_, this.m_252907_() + this.f_93619_, border);
            gg.m_280509_(this.m_252754_(), this.m_252907_(),
                         this.m_252754_() + 1, this.m_252907_() + this.f_93619_, border);
            gg.m_280509_(this.m_252754_() + this.f_93618_ - 1, this.m_252907_(),
                         this.m_252754_() + this.f_93618_, this.m_252907_() + this.f_93619_, border);
            // Slider glyph: three bars with a knob on each.
            int gx = this.m_252754_() + 5;
            // For the 30 px button each bar is 20 px long at y + 4, + 10 and + 16.
            int gy = this.m_252907_() + 4;
            int gsize = this.f_93618_ - 10;
            int tickColor = hov ? 0xFF66BBFF : 0xFFDDDDDD;
            // With gsize 20 the 3 px knobs land 2, 11 and 16 px along their bars, one pixel above
            // and below each bar.
            float[] knobPositions = {0.12f, 0.55f, 0.82f};
            for (int i = 0; i < 3; i++) {
                int ly = gy + i * 6;
                int thick = 2;
                gg.m_280509_(gx, ly, gx + gsize, ly + thick, 0xFFAAAAAA);
                gg.m_280509_(gx + (int) (gsize * knobPositions[i]),
                             ly - 1, gx + (int) (gsize * knobPositions[i]) + 3, ly + thick + 1, tickColor);
            }
        }
    }

    /** Render the variant selection popup. */
    private void renderVariantPopup(GuiGraphics gg, int mouseX, int mouseY) {
        // The 200 px width, 30 px rows, 22 px header and 220 px cap are repeated in
        // getPopupMaxScroll and handleVariantPopupClick; all three must change together.
        if (!variantPopupOpen || popupVariants.isEmpty()) return;

        // Full-screen solid backdrop
        gg.m_280509_(0, 0, f_96543_, f_96544_, 0xFF000000);
        final int popupWidth = 200;
        final int itemHeight = 30;
        final int headerHeight = 22;
        // Ten variants would need 327 px and are capped at 220; three use 117.
        final int boxHeight = Math.min(popupVariants.size() * itemHeight + headerHeight + 5, 220);
        int boxX = (f_96543_ - popupWidth) / 2;
        int boxY = (f_96544_ - boxHeight) / 2;

        // Panel body
        gg.m_280509_(boxX, boxY, boxX + popupWidth, boxY + boxHeight, 0xFF202020);
        // Hairline frame
        gg.m_280509_(boxX, boxY, boxX + popupWidth, boxY + 1, 0xFF555555);
        gg.m_280509_(boxX, boxY, boxX + 1, boxY + boxHeight, 0xFF555555);
        gg.m_280509_(boxX + popupWidth - 1, boxY, boxX + popupWidth, boxY + boxHeight, 0xFF555555);
        gg.m_280509_(boxX, boxY + boxHeight - 1, boxX + popupWidth, boxY + boxHeight, 0xFF555555);
        // Header
        gg.m_280509_(boxX + 1, boxY + 1, boxX + popupWidth - 1, boxY + headerHeight, 0xFF303030);
        gg.m_280137_(f_96547_, "Varyant Sec", boxX + popupWidth / 2, boxY + 7, 0xFFFFFF);

        // List clipped below the header to support popup scrolling.
        int listTop = boxY + headerHeight + 3;
        // For a 220 px box the list runs from boxY + 25 to boxY + 217, 192 px visible.
        int listBottom = boxY + boxHeight - 3;
        int listVisibleHeight = listBottom - listTop;
        int maxScroll = getPopupMaxScroll();
        // Clamped again here in case popupVariants changed since the last wheel event.
        popupScrollOffset = Math.max(0, Math.min(popupScrollOffset, maxScroll));
        gg.m_280588_(boxX + 2, listTop - 1, boxX + popupWidth - 2, listBottom + 1);

        // Only the current variant is compared; a plain morph with no variant highlights no row.
        MorphVariant currentSelectedVariant = null;
        if (this.f_96541_ != null && this.f_96541_.f_91074_ != null) {
                currentSelectedVariant = this.f_96541_.f_91074_.getCapability(MorphCapabilityProvider.MORPH_CAP)
                                        .filter(capability -> capability != null && capability.getCurrentVariant() != null)
                                        .map(capability -> capability.getCurrentVariant())
                                        .orElse(null);
        }
        for (int i = 0; i < popupVariants.size(); i++) {
                MorphVariant variant = popupVariants.get(i);
                int itemY = listTop + i * itemHeight - popupScrollOffset;
                // Rows wholly outside the list area are skipped; partly visible rows are cut by
                // the scissor.
                if (itemY + itemHeight < listTop || itemY > listBottom) continue;
                boolean hovered = (mouseX >= boxX && mouseX < boxX + popupWidth &&
                                                   mouseY >= itemY && mouseY < itemY + itemHeight);
                // Current means equals on the variant, not just the same type.
                boolean isCurrent = (currentSelectedVariant != null && currentSelectedVariant.equals(variant));
                if (hovered) gg.m_280509_(boxX + 2, itemY, boxX + popupWidth - 2, itemY + itemHeight, 0x80555555);
                if (isCurrent) {
                        gg.m_280509_(boxX + 2, itemY, boxX + popupWidth - 2, itemY + itemHeight, 0xA01E7A1E);
                        gg.m_280509_(boxX + 2, itemY, boxX + 3, itemY + itemHeight, 0xFFFFFFFF);
                }
                String itemLabel = (isCurrent ? "> " : "") + variant.getDisplayName();
                // Labels wider than 184 px are cut one character at a time until they plus the
                // ellipsis fit.
                int maxLabelWidth = Math.max(24, popupWidth - 16);
                if (f_96547_.m_92895_(itemLabel) > maxLabelWidth) {
                        String shortLabel = itemLabel;
                        while (shortLabel.length() > 1 && f_96547_.m_92895_(shortLabel + "\u2026") > maxLabelWidth) {
                                shortLabel = shortLabel.substring(0, shortLabel.length() - 1);
                        }
                        itemLabel = shortLabel + "\u2026";
                }
                gg.m_280488_(f_96547_, itemLabel, boxX + 8, itemY + 10,
                            isCurrent ? 0xFFFF55 : 0xFFFFFF);
        }

        gg.m_280618_();

        // No scrollbar when the list fits.
        if (maxScroll <= 0) return;
        int popupScrollbarX = boxX + popupWidth - 6;
        // With ten rows: 192 px visible of 300, thumb max(14, 192 × 192 / 300) ≈ 122.9 px.
        float thumbHeight = Math.max(14F, listVisibleHeight * ((float) listVisibleHeight / (popupVariants.size() * itemHeight)));
        // Offset maps linearly onto the track left over after the thumb.
        float thumbY = listTop + ((float) popupScrollOffset / maxScroll) * (listVisibleHeight - thumbHeight);
        gg.m_280509_(popupScrollbarX, listTop, popupScrollbarX + 3, listBottom, 0xFF111111);
        gg.m_280509_(popupScrollbarX, (int) thumbY, popupScrollbarX + 3, (int) (thumbY + thumbHeight), 0xFFAAAAAA);
    }

    /**
     * Ten variants: a 220 px box, 192 px visible, 300 px of content, so 108. boxY cancels out, so
     * only the count and the fixed sizes matter.
     */
    private int getPopupMaxScroll() {
        if (popupVariants.isEmpty()) return 0;
        int itemHeight = 30;
        int headerHeight = 22;
        int boxHeight = Math.min(popupVariants.size() * itemHeight + headerHeight + 5, 220);
        int boxY = (f_96544_ - boxHeight) / 2;
        int listTop = boxY + headerHeight + 3;
        int listBottom = boxY + boxHeight - 3;
        int listVisibleHeight = listBottom - listTop;
        int contentHeight = popupVariants.size() * itemHeight;
        // Never negative, so short lists report 0.
        return Math.max(0, contentHeight - listVisibleHeight);
    }

    /** Handle variant popup click. */
    private boolean handleVariantPopupClick(double mouseX, double mouseY) {
        // With no options the click is not consumed.
        if (!variantPopupOpen || popupVariants.isEmpty()) return false;

        final int popupWidth = 200;
        final int itemHeight = 30;
        final int headerHeight = 22;
        final int boxHeight = Math.min(popupVariants.size() * itemHeight + headerHeight + 5, 220);
        int boxX = (f_96543_ - popupWidth) / 2;
        int boxY = (f_96544_ - boxHeight) / 2;

        // Popup disinda tiklama - popup'i kapat
        if (mouseX < boxX || mouseX >= boxX + popupWidth ||
            mouseY < boxY || mouseY >= boxY + boxHeight) {
            // A click outside the box only closes the popup; it does not reach the grid
            // underneath.
            closeVariantPopup();
            return true;
        }

        int listTop = boxY + headerHeight + 3;
        int listBottom = boxY + boxHeight - 3;
        int maxScroll = getPopupMaxScroll();
        popupScrollOffset = Math.max(0, Math.min(popupScrollOffset, maxScroll));

        for (int i = 0; i < popupVariants.size(); i++) {
            MorphVariant variant = popupVariants.get(i);
            int itemY = listTop + i * itemHeight - popupScrollOffset;
            // Same culling and row maths as renderVariantPopup, so a click lands on the row drawn
            // there.
            if (itemY + itemHeight < listTop || itemY > listBottom) continue;
            if (mouseX >= boxX && mouseX < boxX + popupWidth &&
                mouseY >= itemY && mouseY < itemY + itemHeight) {
                // Varyant secildi - morph yap
                selectVariantMorph(variant);
                // selectVariantMorph has already run m_7379_; the popup state is still reset
                // afterwards.
                closeVariantPopup();
                return true;
            }
        }

        return true; // Consume the click
    }

    /** Open the variant selection popup for a mob cell. */
    private void openVariantSelectionPopup(List<MorphVariant> variants, int clickX, int clickY) {
        // Resets popupScrollOffset so a new popup always starts at its first row.
        variantPopupOpen = true;
        popupVariants = new ArrayList<>(variants);
        popupX = clickX;
        popupY = clickY;
        popupScrollOffset = 0;
    }

    /** Close popup overlay cleanly. */
    private void closeVariantPopup() {
        variantPopupOpen = false;
        // Clearing touches only the copy made in openVariantSelectionPopup, not the caller's list.
        popupVariants.clear();
    }

    @Override
    public void m_7379_() {
            // RenderHandler's preview caches are cleared first, then every cached mob, variant and
            // fake player entity is discarded and the three maps emptied, so the next opening
            // builds fresh previews.
            RenderHandler.clearPreviewCaches();
            for (LivingEntity entity : entityCache.values()) {
                    if (entity != null) {
                            entity.m_146870_(); // discard
                    }
            }
            entityCache.clear();
             for (LivingEntity entity : variantEntityCache.values()) {
                    if (entity != null) {
                            entity.m_146870_(); // discard
                    }
            }
            variantEntityCache.clear();
            for (FakePlayerEntry entry : playerCache.values()) {
                    if (entry != null && entry.fakePlayer != null) {
                    entry.fakePlayer.m_146870_(); // discard
                    }
            }
            playerCache.clear();
            // Called last, after all cached entities are gone.
            super.m_7379_();
    }
}
