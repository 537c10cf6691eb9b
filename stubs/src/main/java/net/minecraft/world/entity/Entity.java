// Stand-in for the game's Entity (net.minecraft.world.entity.Entity): only its permission check.
package net.minecraft.world.entity;

public abstract class Entity {
    /** Stand-in only: the entity's permission level (0 = none, 4 = full operator). */
    protected abstract int permissionLevel();

    /** hasPermissions */
    public boolean m_20310_(int level) {
        return permissionLevel() >= level;
    }
}
