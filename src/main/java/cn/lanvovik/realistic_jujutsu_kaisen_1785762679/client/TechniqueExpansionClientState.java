/*
 * Holds a single static volatile client flag, enabled, initially false.
 */
package cn.lanvovik.realistic_jujutsu_kaisen_1785762679.client;

public class TechniqueExpansionClientState {
	public static volatile boolean enabled = false;

	private TechniqueExpansionClientState() {}
}
