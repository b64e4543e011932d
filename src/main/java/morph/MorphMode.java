/*
 * Each mode carries a lookup name and two flags saying whether morphing transfers attributes and
 * abilities. fromString maps a stored text back to a mode.
 */
package morph;

/**
 * Morph operating mode.
 *
 * CLASSIC      – transfers attributes and abilities.
 * DISGUISE     – transfers abilities only.
 * COMMAND_ONLY – transfers neither.
 */
public enum MorphMode {
    CLASSIC("classic", true, true),
    DISGUISE("disguise", false, true),
    COMMAND_ONLY("command", false, false);

    private final String name;
    private final boolean transferAttributes;
    private final boolean transferAbilities;

    MorphMode(String name, boolean transferAttributes, boolean transferAbilities) {
        this.name = name;
        this.transferAttributes = transferAttributes;
        this.transferAbilities = transferAbilities;
    }

    public String getName() { return name; }

    public boolean isTransferAttributes() { return transferAttributes; }

    public boolean isTransferAbilities() { return transferAbilities; }

    /**
     * Matches the lowercase lookup name, not the constant name: "command" gives COMMAND_ONLY, but
     * "command_only", null or unknown text falls back to CLASSIC.
     */
    public static MorphMode fromString(String s) {
        for (MorphMode m : values()) {
            if (m.name.equalsIgnoreCase(s)) return m;
        }
        return CLASSIC;
    }
}
