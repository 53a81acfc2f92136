// Stand-in for Minecraft's net.minecraft.world.level.biome.Biome: only its generation settings.
package net.minecraft.world.level.biome;

public final class Biome {

    private final BiomeGenerationSettings generationSettings;

    public Biome(BiomeGenerationSettings generationSettings) {
        this.generationSettings = generationSettings;
    }

    public BiomeGenerationSettings getGenerationSettings() {
        return generationSettings;
    }
}
