// Stand-in for the game's CommandSourceStack (net.minecraft.commands.CommandSourceStack): who runs a command,
// with what permission, on which server, and where its feedback goes.
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

public class CommandSourceStack {
    private final String name;
    private final int permissionLevel;
    private final MinecraftServer server;
    private final Consumer<Component> output;

    /** Stand-in only: server may be null; output receives every success and failure message. */
    public CommandSourceStack(String name, int permissionLevel, MinecraftServer server, Consumer<Component> output) {
        this.name = name;
        this.permissionLevel = permissionLevel;
        this.server = server;
        this.output = output;
    }

    public String getTextName() {
        return name;
    }

    /** hasPermission */
    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    /** getServer */
    public MinecraftServer m_81377_() {
        return server;
    }

    /** sendSuccess; the broadcast flag has no other operators to reach here. */
    public void m_288197_(Supplier<Component> message, boolean broadcastToOps) {
        output.accept(message.get());
    }

    /** sendFailure */
    public void m_81352_(Component message) {
        output.accept(message);
    }
}
