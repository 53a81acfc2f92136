// Stand-in for Minecraft's net.minecraft.core.Registry: only the type is used.
package net.minecraft.core;

public interface Registry<T> {
}
