// Stand-in for Minecraft's net.minecraft.world.level.levelgen.placement.PlacedFeature: only its identity is used.
package net.minecraft.world.level.levelgen.placement;

public final class PlacedFeature {
}
