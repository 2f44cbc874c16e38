/*
 * Static holder for one volatile client-side enabled flag; never instantiated.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.client;

public class TechniqueExpansionClientState {
    public static volatile boolean enabled = false;

    private TechniqueExpansionClientState() {}
}
