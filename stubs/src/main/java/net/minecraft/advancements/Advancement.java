// Stand-in for Minecraft 1.20.1's net.minecraft.advancements.Advancement: id, parent, criteria and requirements.
package net.minecraft.advancements;

import java.util.LinkedHashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.resources.ResourceLocation;

public class Advancement {
    private final ResourceLocation id;
    @Nullable private final Advancement parent;
    private final Map<String, Criterion> criteria;
    private final String[][] requirements;

    /**
     * Host constructor (the game's also takes display info and rewards). With no requirements given,
     * each criterion is its own requirement, as the game's default.
     */
    public Advancement(ResourceLocation id, @Nullable Advancement parent, Map<String, Criterion> criteria, @Nullable String[][] requirements) {
        this.id = id;
        this.parent = parent;
        // The map this stub returns can be changed, unlike the game's immutable copy.
        this.criteria = new LinkedHashMap<>(criteria);
        if (requirements == null || requirements.length == 0) {
            requirements = new String[criteria.size()][];
            int i = 0;
            for (String c : criteria.keySet()) requirements[i++] = new String[]{c};
        }
        this.requirements = requirements;
    }

    /** getCriteria */
    public Map<String, Criterion> m_138325_() { return criteria; }

    /** getRequirements */
    public String[][] m_138329_() { return requirements; }

    @Override
    public String toString() { return "SimpleAdvancement{id=" + id + "}"; }
}
