// Stand-in for the Hytale server: loads one plug-in, one world "default" and one player, and runs
// the player's typed lines from standard input.
package com.hypixel.hytale.server.core.plugin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.asset.type.environment.config.Environment;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import org.joml.Vector3d;

public class StandInServer {
    private final Map<String, World> worlds = new HashMap<>();
    private final PrintStream out;
    private final JavaPlugin plugin;
    private final PlayerRef player;
    private World world;
    private Ref<EntityStore> playerEntity;

    /** Loads the plug-in from its jar or folder; its data directory is mods/Group_Name under workDir. */
    public StandInServer(Path pluginPath, Path workDir, PrintStream out) throws Exception {
        this.out = out;
        Path root = Files.isDirectory(pluginPath) ? pluginPath : FileSystems.newFileSystem(pluginPath).getPath("/");
        JsonObject manifest = JsonParser.parseString(Files.readString(root.resolve("manifest.json"))).getAsJsonObject();
        Path roles = root.resolve("Server/NPC/Roles");
        if (Files.isDirectory(roles)) {
            try (Stream<Path> files = Files.list(roles)) {
                files.map(file -> file.getFileName().toString()).filter(name -> name.endsWith(".json")).sorted()
                        .forEach(name -> NPCPlugin.get().registerRole(name.substring(0, name.length() - 5)));
            }
        }
        ClassLoader loader = new URLClassLoader(new URL[] {pluginPath.toUri().toURL()}, getClass().getClassLoader());
        Path dataDirectory = workDir.resolve("mods").resolve(
                manifest.get("Group").getAsString() + "_" + manifest.get("Name").getAsString());
        plugin = (JavaPlugin) loader.loadClass(manifest.get("Main").getAsString())
                .getConstructor(JavaPluginInit.class).newInstance(new JavaPluginInit(dataDirectory));
        plugin.setup();
        player = new PlayerRef(UUID.randomUUID(), out);
        enter("default", new TransformComponent(new Vector3d(0, 64, 0), new Rotation3f(0f, 0f, 0f)));
    }

    private void enter(String worldName, TransformComponent transform) {
        world = worlds.computeIfAbsent(worldName, name -> new World(name, plugin.getEntityStoreRegistry()));
        playerEntity = world.getEntityStore().getStore().addEntity(Map.of(TransformComponent.getComponentType(), transform,
                UUIDComponent.getComponentType(), new UUIDComponent(player.getUuid())));
    }

    /** Runs one typed line, then the worlds' queued tasks, then the pending teleports. */
    public void handle(String line) {
        String[] words = line.trim().split("\\s+");
        Store<EntityStore> store = world.getEntityStore().getStore();
        NPCPlugin npc = NPCPlugin.get();
        switch (words[0]) {
            case "op" -> PermissionsModule.get().addPermission(player.getUuid(), "*");
            case "world" -> {
                TransformComponent transform = store.getComponent(playerEntity, TransformComponent.getComponentType());
                store.removeEntity(playerEntity, RemoveReason.REMOVE);
                enter(words[1], transform);
            }
            case "env" -> world.loadChunk(ChunkUtil.indexChunkFromBlock(Integer.parseInt(words[1]), Integer.parseInt(words[2])),
                    Environment.getAssetMap().getIndex(words[3]));
            case "spawn" -> {
                Vector3d position = new Vector3d(Double.parseDouble(words[2]), Double.parseDouble(words[3]),
                        Double.parseDouble(words[4]));
                if (npc.spawnEntity(store, npc.getIndex(words[1]), position, new Rotation3f(0f, 0f, 0f), null, null) == null) {
                    out.println("Unknown role: " + words[1]);
                }
            }
            case "list" -> {
                for (Ref<EntityStore> ref : store.refs()) {
                    NPCEntity entity = store.getComponent(ref, NPCEntity.getComponentType());
                    if (entity == null) continue;
                    Vector3d p = store.getComponent(ref, TransformComponent.getComponentType()).getPosition();
                    boolean notSaved = store.getComponent(ref, EntityStore.REGISTRY.getNonSerializedComponentType()) != null;
                    out.println(String.format(Locale.ROOT, "%s %.1f %.1f %.1f%s", npc.getRoleName(entity.getRole().getRoleIndex()),
                            p.x(), p.y(), p.z(), notSaved ? " not saved" : ""));
                }
            }
            default -> {
                AbstractPlayerCommand command = words[0].startsWith("/")
                        ? plugin.getCommandRegistry().getCommand(words[0].substring(1)) : null;
                if (command == null || !command.run(Arrays.asList(words).subList(1, words.length).iterator(),
                        new CommandContext(), store, playerEntity, player, world)) {
                    out.println("Unknown command: " + line.trim());
                }
            }
        }
        for (World each : worlds.values()) each.runTasks();
        Store<EntityStore> current = world.getEntityStore().getStore();
        for (Ref<EntityStore> ref : current.refs()) {
            Teleport teleport = current.getComponent(ref, Teleport.getComponentType());
            if (teleport == null) continue;
            current.putComponent(ref, TransformComponent.getComponentType(),
                    new TransformComponent(teleport.position(), teleport.rotation()));
            current.removeComponent(ref, Teleport.getComponentType());
        }
    }

    /** Usage: java -jar stand-in.jar PLUGIN.jar; the plug-in's data lands under ./mods. */
    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(Path.of(args[0]), Path.of(""), System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            try {
                server.handle(line);
            } catch (RuntimeException e) {
                System.out.println("Error: " + e);
            }
        }
    }
}
