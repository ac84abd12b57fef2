package game;

interface Canvas2 {

    /** The world-map items each intro message highlights, by message. */
    public static final int[] step0 = {0};

    public static final int[] step1 = {1};

    public static final int[] step2 = {2};

    public static final int[] step3 = {3};

    public static final int[] step4 = {4};
}
