// Stand-in for playerAnimator's dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode: only the members this mod calls.
package dev.kosmx.playerAnim.api.firstPerson;

public enum FirstPersonMode {
    NONE(false), VANILLA(true), THIRD_PERSON_MODEL(true), DISABLED(false);

    private final boolean enabled;

    FirstPersonMode(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
