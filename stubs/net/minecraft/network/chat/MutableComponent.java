// Stand-in for Minecraft's net.minecraft.network.chat.MutableComponent: chat text that can be styled.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {

    private final String text;

    MutableComponent(String text) {
        this.text = text;
    }

    /** The console shows no colours, so the style is dropped. */
    public MutableComponent withStyle(ChatFormatting format) {
        return this;
    }

    @Override
    public String getString() {
        return text;
    }
}
