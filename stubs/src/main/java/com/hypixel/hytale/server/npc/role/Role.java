// Stand-in for the Hytale server: the role an NPC plays, by its index.
package com.hypixel.hytale.server.npc.role;

public class Role {
    private final int roleIndex;

    public Role(int roleIndex) {
        this.roleIndex = roleIndex;
    }

    public int getRoleIndex() {
        return roleIndex;
    }
}
