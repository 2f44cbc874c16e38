// Stand-in for Minecraft 1.20.1's net.minecraft.advancements.AdvancementProgress: which criteria are granted, and whether it is done.
package net.minecraft.advancements;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AdvancementProgress {
    private final Map<String, Boolean> criteria = new LinkedHashMap<>();
    private String[][] requirements = new String[0][];

    /** update: takes the advancement's criteria and requirements, keeping what was granted. */
    public void m_8198_(Map<String, Criterion> crit, String[][] req) {
        criteria.keySet().retainAll(crit.keySet());
        for (String c : crit.keySet()) criteria.putIfAbsent(c, false);
        this.requirements = req;
    }

    /** isDone: every requirement has a granted criterion. */
    public boolean m_8193_() {
        if (requirements.length == 0) return false;
        for (String[] group : requirements) {
            boolean any = false;
            for (String c : group) if (Boolean.TRUE.equals(criteria.get(c))) { any = true; break; }
            if (!any) return false;
        }
        return true;
    }

    /** grantProgress: true when the criterion was not yet granted. */
    public boolean m_8196_(String criterion) {
        if (!criteria.containsKey(criterion) || criteria.get(criterion)) return false;
        // Only a flag is kept here; the game's criterion progress also records when it was
        // granted.
        criteria.put(criterion, true);
        return true;
    }

    /** revokeProgress */
    public boolean m_8209_(String criterion) {
        if (!Boolean.TRUE.equals(criteria.get(criterion))) return false;
        criteria.put(criterion, false);
        return true;
    }

    /** getRemainingCriteria */
    public Iterable<String> m_8219_() {
        List<String> out = new ArrayList<>();
        criteria.forEach((k, v) -> { if (!v) out.add(k); });
        return out;
    }

}
