// Stand-in for Minecraft's net.minecraft.commands.CommandSourceStack: who runs a command, and where its
// messages go.
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

public class CommandSourceStack {

    private final int permissionLevel;
    private final Consumer<Component> output;

    public CommandSourceStack(int permissionLevel, Consumer<Component> output) {
        this.permissionLevel = permissionLevel;
        this.output = output;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    /**
     * broadcastToAdmins is ignored here, whereas Minecraft also relays the message to operators
     * when it is true.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        output.accept(message.get());
    }
}
