// Stand-in for NeoForge's net.neoforged.fml.config.ModConfig: the kinds of mod config.
package net.neoforged.fml.config;

public final class ModConfig {

    private ModConfig() {
    }

    public enum Type {
        /** Loaded once, as soon as it is registered. */
        STARTUP
    }
}
