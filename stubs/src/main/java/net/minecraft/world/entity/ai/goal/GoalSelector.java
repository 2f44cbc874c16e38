// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.goal.GoalSelector: only the members this mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.*;
import java.util.function.Predicate;

/** Goals by priority; each tick stops the goals that can't continue, starts those whose flags are free, ticks the running ones. */
public class GoalSelector {
    private final Map<Goal.Flag, WrappedGoal> lockedFlags = new EnumMap<>(Goal.Flag.class);
    private final Set<WrappedGoal> availableGoals = new LinkedHashSet<>();
    /**
     * This stays empty because the stub has no way to disable a flag, unlike the game's
     * disableControlFlag.
     */
    private final EnumSet<Goal.Flag> disabledFlags = EnumSet.noneOf(Goal.Flag.class);

    /**
     * This takes no argument, unlike the game's constructor, which takes a profiler supplier.
     */
    public GoalSelector() { }
    public void m_25352_(int priority, Goal goal) { availableGoals.add(new WrappedGoal(priority, goal)); }
    public void m_262460_(Predicate<Goal> filter) { availableGoals.removeIf(w -> { if (!filter.test(w.m_26015_())) return false; w.m_8041_(); return true; }); lockedFlags.values().removeIf(w -> !availableGoals.contains(w)); }
    public Set<WrappedGoal> m_148105_() { return availableGoals; }

    public void m_25373_() {
        for (WrappedGoal w : new ArrayList<>(availableGoals)) {
            if (w.m_7620_() && (!Collections.disjoint(w.m_7684_(), disabledFlags) || !w.m_8045_())) w.m_8041_();
        }
        lockedFlags.values().removeIf(w -> !w.m_7620_());
        List<WrappedGoal> sorted = new ArrayList<>(availableGoals);
        sorted.sort(Comparator.comparingInt(WrappedGoal::m_26011_));
        for (WrappedGoal w : sorted) {
            if (w.m_7620_() || !Collections.disjoint(w.m_7684_(), disabledFlags)) continue;
            boolean free = true;
            for (Goal.Flag f : w.m_7684_()) { WrappedGoal l = lockedFlags.get(f); if (l != null && !l.m_26012_(w)) { free = false; break; } }
            if (!free || !w.m_8036_()) continue;
            for (Goal.Flag f : w.m_7684_()) { WrappedGoal l = lockedFlags.get(f); if (l != null) l.m_8041_(); lockedFlags.put(f, w); }
            w.m_8056_();
        }
        for (WrappedGoal w : new ArrayList<>(availableGoals)) if (w.m_7620_()) w.m_8037_();
    }
    public void tick() { m_25373_(); }
}
