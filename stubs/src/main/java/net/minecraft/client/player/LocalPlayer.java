// Stand-in for the game's LocalPlayer (net.minecraft.client.player.LocalPlayer): the client's own player in a
// world, with the permission level the server gave it.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    private final int permissionLevel;

    /** Stand-in only: the real one is made by the game on joining a world. */
    public LocalPlayer(GameProfile profile, int permissionLevel) {
        super(profile);
        this.permissionLevel = permissionLevel;
    }

    @Override
    protected int permissionLevel() {
        return permissionLevel;
    }
}
