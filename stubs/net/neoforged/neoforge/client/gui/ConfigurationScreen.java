// Stand-in for NeoForge's net.neoforged.neoforge.client.gui.ConfigurationScreen: a plain screen, no
// renderer is rebuilt.
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.fml.ModContainer;

public class ConfigurationScreen extends Screen {

    /**
     * Both arguments are ignored, unlike NeoForge's.
     */
    public ConfigurationScreen(ModContainer container, Screen parent) {
    }
}
