// Stand-in for Minecraft 1.20.1's net.minecraft.client.CameraType: only the members this mod calls.
package net.minecraft.client;

public enum CameraType {
    FIRST_PERSON(true, false), THIRD_PERSON_BACK(false, false), THIRD_PERSON_FRONT(false, true);

    private final boolean firstPerson;

    /**
     * The mirrored flag is dropped here; the game keeps it.
     */
    CameraType(boolean firstPerson, boolean mirrored) {
        this.firstPerson = firstPerson;
    }

    /** isFirstPerson */
    public boolean m_90612_() {
        return firstPerson;
    }

}
