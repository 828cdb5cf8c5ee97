// Stand-in for the Hytale server: the commands a plug-in registers, by name.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;

import java.util.HashMap;
import java.util.Map;

public class CommandRegistry {
    private final Map<String, AbstractPlayerCommand> commands = new HashMap<>();

    public void registerCommand(AbstractPlayerCommand command) {
        commands.put(command.getName(), command);
    }

    public AbstractPlayerCommand getCommand(String name) {
        return commands.get(name);
    }
}
