package game;

/**
 * Boolean Constants.
 */
interface Flags {

    /** Is some flag disabled. */
    public static final boolean disabled = initDisabled();

    /** Debug mode, copied from the LevelLoader flag. */
    public static final boolean debugEnabled = LevelLoader.debugEnabled;

    /** Initial value of the disabled flag. */
    public static boolean initDisabled() {
        // Read once when Flags is initialised, so changing the result later has no effect on
        // disabled.
        return false;
    }
}
