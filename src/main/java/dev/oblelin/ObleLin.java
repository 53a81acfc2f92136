/*
 * Boots the mod: the constructor replaces the fallback version with the mod metadata's version,
 * registers the startup config spec, and adds the command and server start and stop handlers to
 * the game event bus.
 */
package dev.oblelin;

import com.mojang.logging.LogUtils;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;

/**
 * Mod entry point. Registers the startup config and the game bus
 * listeners for the report command and the report store.
 */
@Mod(ObleLin.MODID)
public final class ObleLin {

    public static final String MODID = "feature_order_guard";
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Only a fallback; the constructor overwrites it, so version() returns the metadata version
     * once the mod is constructed.
     */
    private static String version = "1.0.0";

    public ObleLin(IEventBus modBus, ModContainer container) {
        version = container.getModInfo().getVersion().toString();

        container.registerConfig(ModConfig.Type.STARTUP, GuardConfig.SPEC);

        // The bus infers each listener's event type from the referenced method's parameter.
        NeoForge.EVENT_BUS.addListener(ReportCommand::register);
        NeoForge.EVENT_BUS.addListener(ReportStore::onServerStarted);
        NeoForge.EVENT_BUS.addListener(ReportStore::onServerStopped);
    }

    public static String version() {
        return version;
    }
}
