package cn.lanvovik.realistic_jujutsu_kaisen.client;

/**
 * Client-side mirror of whether the local player is currently possessed by
 * Sukuna. Used to lock movement input.
 */
public class SukunaPossessionClientState {

    /** True while the local player is possessed (movement input locked). */
    public static volatile boolean possessed = false;

    /**
     * Static state only, so no instances are made.
     */
    private SukunaPossessionClientState() {}
}
