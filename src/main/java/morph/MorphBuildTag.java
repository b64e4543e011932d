package morph;

/**
 * Build tag shown by {@code /morphadmin version} and the animation report: the mod id and
 * the jar's Implementation-Version, or "dev" when run from sources.
 */
public final class MorphBuildTag {

    private MorphBuildTag() {}

    public static String tag() {
        String version = MorphBuildTag.class.getPackage() != null
                ? MorphBuildTag.class.getPackage().getImplementationVersion() : null;
        return MorphosofThePKGMod.MOD_ID + " " + (version != null ? version : "dev");
    }
}
