package game;

interface Constants {

    /** Bytes of the inner array in a saved frame record. */
    public static final int INNER_ARR_LEN = 20;
}
