// Stand-in for Minecraft's net.minecraft.network.chat.Component: chat text.
package net.minecraft.network.chat;

import java.util.Locale;

public interface Component {

    String getString();

    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    /** A server loads no language file, so the text is the fallback with its %s filled in. */
    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        return new MutableComponent(String.format(Locale.ROOT, fallback, args));
    }
}
