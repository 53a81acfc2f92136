// Stand-in for Minecraft's net.minecraft.world.level.biome.BiomeGenerationSettings: the placed features per step.
package net.minecraft.world.level.biome;

import java.util.List;

import net.minecraft.core.HolderSet;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

public record BiomeGenerationSettings(List<HolderSet<PlacedFeature>> features) {
}
