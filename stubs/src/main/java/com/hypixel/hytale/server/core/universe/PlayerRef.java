// Stand-in for the Hytale server: a connected player; its messages go to the console.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.server.core.Message;

import java.io.PrintStream;
import java.util.UUID;

public class PlayerRef {
    private final UUID uuid;
    private final PrintStream out;

    public PlayerRef(UUID uuid, PrintStream out) {
        this.uuid = uuid;
        this.out = out;
    }

    public UUID getUuid() {
        return uuid;
    }

    public void sendMessage(Message message) {
        out.println(message.text());
    }
}
