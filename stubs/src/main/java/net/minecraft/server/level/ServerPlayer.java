// Stand-in for the game's ServerPlayer (net.minecraft.server.level.ServerPlayer): a player logged in to a server;
// operator rights come from the server's ops, messages to it are printed and kept.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    private final List<String> messages = new ArrayList<>();

    public ServerPlayer(MinecraftServer server, GameProfile profile) {
        super(profile);
        this.server = server;
    }

    @Override
    protected int permissionLevel() {
        // Every op gets 4 here; the game uses the op entry's own level.
        return server.getOps().contains(m_36316_().getName()) ? 4 : 0;
    }

    /** getServer */
    public MinecraftServer m_20194_() {
        return server;
    }

    /** sendSystemMessage */
    public void m_213846_(Component message) {
        String text = message.getString();
        messages.add(text);
        System.out.println("[to " + m_36316_().getName() + "] " + text);
    }

    /** Stand-in only: the texts of the messages sent to this player, oldest first. */
    public List<String> getMessages() {
        return messages;
    }
}
