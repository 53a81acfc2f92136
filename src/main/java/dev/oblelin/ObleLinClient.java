/*
 * Client-side entry point that registers NeoForge's generic configuration screen as this mod's
 * config screen factory, so the mod list can open an editor for it.
 */
package dev.oblelin;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

/**
 * Client-only half: just the config screen.
 */
@Mod(value = ObleLin.MODID, dist = Dist.CLIENT)
public final class ObleLinClient {

    public ObleLinClient(ModContainer container) {
        container.registerExtensionPoint(IConfigScreenFactory.class, ConfigurationScreen::new);
    }
}
