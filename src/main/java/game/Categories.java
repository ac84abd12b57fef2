package game;

interface Categories {

    /** Animation of the info icon per category, for icon types 0, 1 and 2. */
    public static final int[] primaryIcons = {0};

    public static final int[] secondaryIcons = {1};

    public static final int[] tertiaryIcons = {2};
}
