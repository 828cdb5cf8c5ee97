// Stand-in for the Hytale server: a command that a player types, with its sub-commands.
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class AbstractPlayerCommand {
    private final String name;
    private final Map<String, AbstractPlayerCommand> subCommands = new HashMap<>();

    protected AbstractPlayerCommand(String name, String description) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The stand-in has no command permissions, so there is none to drop. */
    protected void requireNoPermission() {
    }

    protected void addSubCommand(AbstractPlayerCommand command) {
        subCommands.put(command.getName(), command);
    }

    protected abstract void execute(CommandContext context, Store<EntityStore> store, Ref<EntityStore> ref,
                                    PlayerRef playerRef, World world);

    /** Runs this command, or the sub-command the next word names; false when there is no such one. */
    public boolean run(Iterator<String> words, CommandContext context, Store<EntityStore> store,
                       Ref<EntityStore> ref, PlayerRef playerRef, World world) {
        if (!words.hasNext()) {
            execute(context, store, ref, playerRef, world);
            return true;
        }
        AbstractPlayerCommand sub = subCommands.get(words.next());
        return sub != null && sub.run(words, context, store, ref, playerRef, world);
    }
}
