// Stand-in for Minecraft's net.minecraft.core.registries.Registries: the registry keys used here.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

public final class Registries {

    public static final ResourceKey<Registry<PlacedFeature>> PLACED_FEATURE =
            ResourceKey.createRegistryKey(Identifier.fromNamespaceAndPath("minecraft", "worldgen/placed_feature"));
    public static final ResourceKey<Registry<Biome>> BIOME =
            ResourceKey.createRegistryKey(Identifier.fromNamespaceAndPath("minecraft", "worldgen/biome"));

    private Registries() {
    }
}
