// Stand-in for Minecraft 1.20.1's net.minecraft.core.Registry: only the members this mod calls.
package net.minecraft.core;

import java.util.*;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/**
 * The one store of registry entries (see PLAN.md): entries by id in registration order, the reverse
 * lookup, one Holder.Reference per entry and tag membership. A defaulted registry (blocks, items)
 * answers its default entry for an unknown id, like the game's DefaultedRegistry.
 */
public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final ResourceLocation defaultId;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();
    private final Map<ResourceLocation, Holder.Reference<T>> holders = new HashMap<>();
    private final List<T> byNumber = new ArrayList<>();
    private final Map<TagKey<T>, Set<T>> tags = new HashMap<>();
    private java.util.function.Function<ResourceLocation, T> dataLoader;
    private final Set<ResourceLocation> notInData = new HashSet<>();

    public Registry(ResourceKey<? extends Registry<T>> key) { this(key, null); }

    public Registry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultId) {
        this.key = key;
        this.defaultId = defaultId;
    }

    /** Host method: adds an entry (an id already present is replaced). Returns the value. */
    public synchronized <V extends T> V register(ResourceLocation id, V value) {
        // A repeated id replaces the old entry here; the game's registry throws on a duplicate
        // key.
        T old = byId.put(id, value);
        if (old != null) { byValue.remove(old); byNumber.remove(old); }
        byValue.put(value, id);
        byNumber.add(value);
        holders.put(id, new Holder.Reference<>(this, ResourceKey.m_135785_(key, id), value));
        return value;
    }

    /**
     * Host method, for data-driven registries (damage types): a loader asked once for an id the store
     * lacks (the game reads data/<ns>/<registry>/<path>.json); what it answers (non-null) is registered.
     */
    public synchronized void setDataLoader(java.util.function.Function<ResourceLocation, T> loader) {
        this.dataLoader = loader;
        notInData.clear();
    }

    private synchronized T fromData(ResourceLocation id) {
        T v = byId.get(id);
        if (v != null || dataLoader == null || id == null || notInData.contains(id)) return v;
        v = dataLoader.apply(id);
        if (v == null) { notInData.add(id); return null; }
        return register(id, v);
    }

    public static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) { return registry.register(id, value); }

    public T m_7745_(ResourceLocation id) {
        T v = id == null ? null : fromData(id);
        return v == null && defaultId != null ? byId.get(defaultId) : v;
    }
    public T get(ResourceLocation id) { return m_7745_(id); }
    public T m_6246_(ResourceKey<T> key) { return key == null ? null : m_7745_(key.m_135782_()); }

    public ResourceLocation m_7981_(T value) {
        ResourceLocation id = byValue.get(value);
        return id == null && defaultId != null ? defaultId : id;
    }
    public ResourceLocation getKey(T value) { return m_7981_(value); }

    public boolean m_7804_(ResourceLocation id) { return fromData(id) != null; }
    public boolean containsKey(ResourceLocation id) { return m_7804_(id); }
    public Set<ResourceLocation> m_6566_() { return Collections.unmodifiableSet(byId.keySet()); }
    public Set<ResourceLocation> keySet() { return m_6566_(); }
    public Collection<T> values() { return Collections.unmodifiableList(byNumber); }
    public int size() { return byId.size(); }
    @Override public Iterator<T> iterator() { return values().iterator(); }
    public java.util.stream.Stream<T> m_123024_() { return byNumber.stream(); }
    public java.util.stream.Stream<T> stream() { return m_123024_(); }

    /** getHolder(ResourceKey) */
    public Optional<Holder.Reference<T>> m_203636_(ResourceKey<T> key) {
        if (key == null) return Optional.empty();
        fromData(key.m_135782_());
        return Optional.ofNullable(holders.get(key.m_135782_()));
    }
    /** getHolderOrThrow */
    public Holder.Reference<T> m_246971_(ResourceKey<T> key) {
        return m_203636_(key).orElseThrow(() -> new IllegalStateException("Missing key in " + this.key + ": " + key));
    }

    /** Host method: puts values into a tag (tags come from data files in the game). */
    @SafeVarargs
    public final synchronized void bindTag(TagKey<T> tag, T... values) {
        tags.computeIfAbsent(tag, k -> Collections.newSetFromMap(new IdentityHashMap<>())).addAll(Arrays.asList(values));
    }
    /**
     * Host method: whether the value is in the tag: bound with bindTag, or listed (by id, or through a
     * "#tag" entry) in the tag's data files data/<ns>/tags/<registry dir>/<path>.json on the classpath.
     */
    public boolean isInTag(TagKey<T> tag, T value) {
        synchronized (this) {
            Set<T> s = tags.get(tag);
            if (s != null && s.contains(value)) return true;
        }
        ResourceLocation id = byValue.get(value);
        return id != null && dataTag(tag.f_203868_, new HashSet<>()).contains(id);
    }

    private final Map<ResourceLocation, Set<ResourceLocation>> dataTags = new HashMap<>();

    private synchronized Set<ResourceLocation> dataTag(ResourceLocation tagId, Set<ResourceLocation> seen) {
        Set<ResourceLocation> ids = dataTags.get(tagId);
        if (ids != null || !seen.add(tagId)) return ids == null ? Set.of() : ids;
        ids = new HashSet<>();
        String reg = key.m_135782_().m_135815_();
        String dir = switch (reg) { case "block", "item", "entity_type", "fluid", "game_event" -> reg + "s"; default -> reg; };
        String path = "data/" + tagId.m_135827_() + "/tags/" + dir + "/" + tagId.m_135815_() + ".json";
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) cl = Registry.class.getClassLoader();
        try {
            // Files from every classpath root are merged, and a "replace": true in one is ignored,
            // unlike the game's tag loading.
            for (java.net.URL url : Collections.list(cl.getResources(path))) {
                String json;
                try (java.io.InputStream in = url.openStream()) { json = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8); }
                int v = json.indexOf("\"values\"");
                if (v < 0) continue;
                int start = json.indexOf('[', v), end = json.indexOf(']', start);
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"(#?[a-z0-9_.:/-]+)\"").matcher(json.substring(start, end));
                while (m.find()) {
                    String e = m.group(1);
                    if (e.startsWith("#")) ids.addAll(dataTag(new ResourceLocation(e.substring(1)), seen));
                    else ids.add(new ResourceLocation(e));
                }
            }
        } catch (java.io.IOException | RuntimeException e) {
            // An unreadable tag file adds nothing.
        }
        dataTags.put(tagId, ids);
        return ids;
    }

    @Override public String toString() { return "Registry[" + key.m_135782_() + "]"; }
}
