// Stand-in for Minecraft's net.minecraft.client.gui.screens.Screen: no renderer, a screen is only an object.
package net.minecraft.client.gui.screens;

public class Screen {
}
