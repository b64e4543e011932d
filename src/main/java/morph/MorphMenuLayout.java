/*
 * Computes every vertical pixel offset of the morph menu from fixed constants and the image
 * height. The search box comes first, the scissor region starts 4 px below it, and the grid starts
 * 4 px lower still. The clear button is anchored to the bottom, contentBottom hangs off it, and
 * the scroll, scrollbar and viewport sizes all derive from contentBottom.
 */
package morph;

/**
 * Morph menüsünün dikey düzeni tek kaynaktan hesaplanır. Çizim ve kaydırma
 * aynı sınırı kullansın diye tüm y-offsetleri burada tutulur.
 */
public final class MorphMenuLayout {
    public static final int ITEM_SIZE = 44;
    public static final int ITEM_SPACING = 6;

    public static final int SEARCH_BOX_TOP = 48;
    public static final int SEARCH_BOX_HEIGHT = 20;
    public static final int SEARCH_BOX_BOTTOM = SEARCH_BOX_TOP + SEARCH_BOX_HEIGHT;
    public static final int SEARCH_GRID_GAP = 4;
    public static final int SCISSOR_TOP = SEARCH_BOX_BOTTOM + SEARCH_GRID_GAP;
    public static final int GRID_TOP = SCISSOR_TOP + 4;

    public static final int CLEAR_BUTTON_HEIGHT = 22;
    public static final int CLEAR_BUTTON_BOTTOM_MARGIN = 16;
    public static final int FOOTER_TEXT_TOP_OFFSET = 12;
    public static final int FOOTER_TEXT_GAP = 4;
    public static final int CONTENT_BUTTON_GAP = 6;

    private MorphMenuLayout() {}

    public static int clearButtonY(int imageHeight) {
        // The floor of SCISSOR_TOP + 9 (81) applies on short menus: imageHeight 100 gives 62,
        // which is raised to 81. imageHeight 200 gives 162.
        return Math.max(SCISSOR_TOP + 9, imageHeight - CLEAR_BUTTON_BOTTOM_MARGIN - CLEAR_BUTTON_HEIGHT);
    }

    public static int footerTextTop(int imageHeight) {
        return imageHeight - FOOTER_TEXT_TOP_OFFSET;
    }

    public static int contentBottom(int imageHeight) {
        return clearButtonY(imageHeight) - CONTENT_BUTTON_GAP;
    }

    public static int maxScroll(int imageHeight, int rows) {
        int step = ITEM_SIZE + ITEM_SPACING;
        int totalHeight = rows * step;
        // For imageHeight 200 and 3 rows: 76 + 150 - 6 - 156 = 64 px of scroll. Zero is returned
        // when the rows fit.
        return Math.max(0, GRID_TOP + totalHeight - CONTENT_BUTTON_GAP - contentBottom(imageHeight));
    }

    public static int rowTop(int row, int scrollOffset) {
        return GRID_TOP + row * (ITEM_SIZE + ITEM_SPACING) - scrollOffset;
    }

    public static int lastRowBottom(int rows, int scrollOffset) {
        // With zero or negative rows, the grid top itself is the bottom.
        if (rows <= 0) return GRID_TOP;
        return rowTop(rows - 1, scrollOffset) + ITEM_SIZE;
    }

    public static int scrollbarTop() {
        return SCISSOR_TOP;
    }

    public static int scrollbarHeight(int imageHeight) {
        return Math.max(20, contentBottom(imageHeight) - scrollbarTop());
    }

    public static int viewportHeight(int imageHeight) {
        // Clamped to at least 1 even when the clear button floor leaves no room below GRID_TOP.
        return Math.max(1, contentBottom(imageHeight) - GRID_TOP);
    }
}
