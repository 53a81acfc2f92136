// Stand-in for Minecraft's net.minecraft.ChatFormatting: the chat colours used here.
package net.minecraft;

public enum ChatFormatting {
    AQUA,
    GREEN,
    GOLD,
    GRAY,
    DARK_GRAY
}
