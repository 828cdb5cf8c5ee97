// Stand-in for the Hytale server: the base class of a plug-in's main class.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.server.core.command.system.CommandRegistry;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.nio.file.Path;

public abstract class JavaPlugin {
    private final JavaPluginInit init;
    private final ComponentRegistry<EntityStore> entityStoreRegistry = new ComponentRegistry<>();
    private final CommandRegistry commandRegistry = new CommandRegistry();

    protected JavaPlugin(JavaPluginInit init) {
        this.init = init;
    }

    protected void setup() {
    }

    public Path getDataDirectory() {
        return init.dataDirectory();
    }

    public ComponentRegistry<EntityStore> getEntityStoreRegistry() {
        return entityStoreRegistry;
    }

    public CommandRegistry getCommandRegistry() {
        return commandRegistry;
    }
}
