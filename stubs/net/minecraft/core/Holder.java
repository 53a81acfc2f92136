// Stand-in for Minecraft's net.minecraft.core.Holder: a registry entry with its key and tags.
package net.minecraft.core;

import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public class Holder<T> {

    private final ResourceKey<T> key;
    private final T value;
    private Set<TagKey<T>> tags;

    /** A holder made by a registry, under its key. */
    public Holder(ResourceKey<T> key, T value) {
        this.key = key;
        this.value = value;
    }

    public T value() {
        return value;
    }

    public Optional<ResourceKey<T>> unwrapKey() {
        return Optional.of(key);
    }

    /** Binds the tags this entry is in, as the game does once tags are loaded. */
    public void bindTags(Set<TagKey<T>> tags) {
        this.tags = Set.copyOf(tags);
    }

    public boolean is(TagKey<T> tag) {
        if (tags == null) {
            throw new IllegalStateException("Tags not bound for " + key.identifier());
        }
        return tags.contains(tag);
    }
}
