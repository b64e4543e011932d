package morph;

/**
 * Bir GUI önizlemesi (envanter ekranındaki canlı çizimi) sürerken açık olan, iç içe sayılan bayrak.
 * MorphInventoryPreviewMixin çizimi begin/end ile sarar; RenderHandler önizlemede oyuncunun
 * ekranın verdiği açılarını aynen kullanır, boyun ve gölge işlemlerini atlar.
 */
public final class MorphGuiPreview {

    private static int depth;

    private MorphGuiPreview() {}

    public static void begin() {
        depth++;
    }

    public static void end() {
        if (depth > 0) depth--;
    }

    /** Şu an bir GUI önizlemesi çiziliyor mu. */
    public static boolean active() {
        return depth > 0;
    }
}
