/*
 * Filters the natural spawns of four saurian NPC roles against a JSON config and gives operators a
 * /saurian command to spawn, clear, count and reach them. setup loads config.json into a volatile
 * SauriansConfig plus a set of denied environment indices, then registers SaurianSpawnFilter. That
 * filter reacts to each added NPCEntity, checks whether its role is one of ROLES and later, on the
 * world thread, either marks the NPC non-serialized or removes it. The manualSpawnBudget counter
 * links the two halves: spawnPreview raises it before each spawn so the filter lets those NPCs
 * through, and it records their UUIDs in spawned for clearPreview. Each command runs requireOp
 * first and hands entity work to world.execute.
 */
package de.fenmenex.saurians;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.NonSerialized;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.RefChangeSystem;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.environment.config.Environment;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.npc.role.Role;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

public class FenmenexSaurians extends JavaPlugin {

    // NPC-Rollennamen der Saurianer; die Reihenfolge bestimmt die Anordnung in der Vorschau.
    private static final String[] ROLES = {
            "FenmenexSaurian",
            "FenmenexSaurianHunter",
            "FenmenexSaurianRogue",
            "FenmenexSaurianWarrior"
    };

    // UUIDs der gespawnten Vorschau-NPCs
    private final List<UUID> spawned = Collections.synchronizedList(new ArrayList<>());

    // Config, Filter-Cache und Spawn-Gate
    private static final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Replaced as a whole by loadConfig and never edited in place, so a reader that copies the
     * reference once sees one consistent config.
     */
    private volatile SauriansConfig config = new SauriansConfig();
    // Env-Indizes, in denen native Spawns abgewiesen werden (Biome mit false in der Config)
    private volatile Set<Integer> deniedEnvIndices = ConcurrentHashMap.newKeySet();
    // Spawns, die gerade bewusst von /saurian erzeugt werden - der Filter laesst sie durch
    private final AtomicInteger manualSpawnBudget = new AtomicInteger(0);
    /**
     * Shared by all filter calls and used only for the spawn-chance roll.
     */
    private final Random rng = new Random();
    // Rollenindizes der Fenmenex-Saurier (lazy befuellt)
    private volatile Set<Integer> saurianRoleIndices = null;

    // Inhalt von config.json im Datenverzeichnis
    public static class SauriansConfig {
        /**
         * Serialized along with the other fields so the rewritten config.json carries this help
         * text; no code here reads it back.
         */
        String _info = "FenmenexSaurians - worldWhitelist: nur in diesen Welten spawnen Saurianer natuerlich; "
                + "spawnChancePercent: 0-100, Anteil der nativen Spawn-Versuche, der durchkommt; "
                + "biomes: Env auf false = dort kein Spawn. /saurian reload laedt die Config neu.";
        /**
         * Fields are non-final so Gson can fill them; keys absent from the file keep these
         * initializer values, while an explicit null is repaired in loadConfig.
         */
        List<String> worldWhitelist = new ArrayList<>(List.of("default"));
        /**
         * Percentage of natural spawn attempts let through; loadConfig clamps it to 0..100.
         */
        int spawnChancePercent = 100;
        /**
         * Maps an environment asset name to an allowed flag; any entry whose value is not true,
         * including false or null, denies spawns there.
         */
        Map<String, Boolean> biomes = new LinkedHashMap<>();
    }

    // Standard-Biome, die beim Laden als erlaubt ergaenzt werden, falls sie in der Config fehlen.
    private static final String[] DEFAULT_BIOMES = {
            "Env_Zone1_Forests", "Env_Zone1_Plains", "Env_Zone1_Mountains", "Env_Zone1_Swamps",
            "Env_Zone1_Azure", "Env_Zone1_Autumn", "Env_Zone1_Shores", "Env_Zone4_Jungles"
    };

    public FenmenexSaurians(@Nonnull JavaPluginInit init) {
        super(init);
    }

    /**
     * The order matters: the config and denied-environment set are built before the filter is
     * registered, so the first spawn it sees is judged against the file rather than the empty
     * defaults.
     */
    @Override
    protected void setup() {
        loadConfig();
        // Spawn-Filter: native Saurier-Spawns nur in Whitelist-Welten, mit Spawn-Chance
        // und in erlaubten Biomen zulassen, der Rest wird entfernt.
        this.getEntityStoreRegistry().registerSystem(new SaurianSpawnFilter());
        // One root command object; its constructor attaches the subcommands.
        this.getCommandRegistry().registerCommand(new SaurianCommand(this));
    }

    /** Laedt config.json aus dem Datenverzeichnis, ergaenzt fehlende Werte und schreibt die bereinigte Datei zurueck. */
    private void loadConfig() {
        // Called at setup and again by /saurian reload, possibly while the filter reads the config
        // on another thread.
        Path dataDirectory = this.getDataDirectory();
        Path configPath = dataDirectory.resolve("config.json");
        // Also the fallback: if reading or parsing throws, this default instance (whitelist
        // ["default"], chance 100, empty biome map) becomes the config, because the merge steps
        // below are skipped.
        SauriansConfig loaded = new SauriansConfig();
        try {
            if (Files.exists(configPath)) {
                loaded = gson.fromJson(new String(Files.readAllBytes(configPath)), SauriansConfig.class);
                if (loaded == null) loaded = new SauriansConfig();
            }
            // A file that sets these keys to null would otherwise make the filter and ReloadSub
            // throw NullPointerExceptions.
            if (loaded.worldWhitelist == null) loaded.worldWhitelist = new ArrayList<>(List.of("default"));
            if (loaded.biomes == null) loaded.biomes = new LinkedHashMap<>();
            // Fehlende Standard-Biome als erlaubt ergaenzen
            for (String biome : DEFAULT_BIOMES) loaded.biomes.putIfAbsent(biome, true);
            // Clamp, e.g. 150 becomes 100 and -5 becomes 0, so the roll in isNaturalSpawnAllowed
            // stays within a meaningful range.
            loaded.spawnChancePercent = Math.max(0, Math.min(100, loaded.spawnChancePercent));
            Files.createDirectories(dataDirectory);
            // Writes the merged, clamped values back, so default biomes missing from the file
            // appear with true, while entries the user set to false keep false because of
            // putIfAbsent. If this write fails, the already merged values are still used.
            Files.write(configPath, gson.toJson(loaded).getBytes());
        } catch (IOException | JsonParseException ignored) {
            // Lese-/Schreib-/Syntaxfehler: die bis dahin geladenen Werte werden verwendet
        }
        // Published only after the object is complete; rebuildDeniedEnvs then reads this new
        // config.
        this.config = loaded;
        rebuildDeniedEnvs();
    }

    /** Wandelt die Biome-Liste in Env-Assetindizes um; nicht auf true gesetzte Eintraege => kein Spawn. */
    private void rebuildDeniedEnvs() {
        // Filled as a fresh set and swapped in at the end, so the filter never sees a half-filled
        // set.
        Set<Integer> denied = ConcurrentHashMap.newKeySet();
        for (Map.Entry<String, Boolean> entry : config.biomes.entrySet()) {
            if (Boolean.TRUE.equals(entry.getValue())) continue;
            try {
                // Names that resolve to a negative index or throw are skipped, so a misspelled
                // biome denies nothing.
                int index = Environment.getAssetMap().getIndex(entry.getKey());
                if (index >= 0) denied.add(index);
            } catch (Exception ignored) {
                // Unbekannte Env-Namen ueberspringen
            }
        }
        // Example: biomes {Env_Zone1_Swamps: false, Env_Zone1_Forests: true} yields a set holding
        // only the swamps index, provided that name is a loaded Environment asset.
        this.deniedEnvIndices = denied;
    }

    /** Nur Operatoren duerfen die Befehle nutzen. */
    private boolean requireOp(@Nonnull PlayerRef playerRef) {
        try {
            // Only a player holding the wildcard permission passes; a failing permission lookup
            // also ends in refusal.
            if (PermissionsModule.get().hasPermission(playerRef.getUuid(), "*")) return true;
        } catch (Exception ignored) {
            // Permission-Modul nicht verfuegbar => sichere Seite: sperren
        }
        // Each refused caller gets this chat message, and the command handler then returns without
        // doing anything.
        playerRef.sendMessage(Message.raw("Dieser Befehl ist nur fuer Admins (OP)."));
        return false;
    }

    /** Rollenindizes der Fenmenex-Saurier; lazy ermittelt. */
    private Set<Integer> roleIndices() {
        // Reads the volatile field once so the null check and the return refer to the same set.
        Set<Integer> roles = this.saurianRoleIndices;
        // Two threads may both compute the set here; they produce equal contents, so the later
        // write just replaces an identical set.
        if (roles == null) {
            roles = ConcurrentHashMap.newKeySet();
            NPCPlugin npc = NPCPlugin.get();
            for (String roleName : ROLES) {
                int index = npc.getIndex(roleName);
                if (index >= 0) roles.add(index);
            }
            // Nur cachen, wenn mindestens eine Rolle gefunden wurde
            if (!roles.isEmpty()) this.saurianRoleIndices = roles;
        }
        // When no role name resolves yet, an uncached empty set is returned, so the filter ignores
        // all NPCs and the lookup is retried on the next added NPC.
        return roles;
    }

    /** Filter fuer neu hinzugefuegte Saurier-NPCs. Vorschau-Spawns werden ueber
     *  manualSpawnBudget durchgelassen. */
    public class SaurianSpawnFilter extends RefChangeSystem<EntityStore, NPCEntity> {
        /**
         * The filter fires on changes to NPCEntity components, and only onComponentAdded does any
         * work.
         */
        @Override
        public ComponentType<EntityStore, NPCEntity> componentType() {
            return NPCEntity.getComponentType();
        }

        @Override
        public Query<EntityStore> getQuery() {
            return Archetype.empty();
        }

        @Override
        public void onComponentAdded(@Nonnull Ref<EntityStore> ref, @Nonnull NPCEntity npc,
                                     @Nonnull Store<EntityStore> store,
                                     @Nonnull CommandBuffer<EntityStore> commandBuffer) {
            // Any exception here leaves the NPC untouched, so failures let spawns through rather
            // than delete NPCs.
            try {
                Role role = npc.getRole();
                // NPCs of other roles return at once and never touch the spawn budget.
                if (role == null || !roleIndices().contains(role.getRoleIndex())) return;
                World world = store.getExternalData().getWorld();
                if (world == null) return;
                // The manual budget is checked first: a positive budget is consumed by one
                // decrement and allows the NPC without the natural checks; only at zero do the
                // world, chance and biome tests run. Example: after spawnPreview raises it to 1,
                // the next added saurian takes it back to 0 and is allowed.
                boolean allowNow = (manualSpawnBudget.get() > 0 && manualSpawnBudget.decrementAndGet() >= 0)
                        || isNaturalSpawnAllowed(store, ref, world);
                // The decision is made now but applied later, so the entity is looked up again by
                // UUID instead of reusing this ref.
                UUIDComponent idComponent = store.getComponent(ref, UUIDComponent.getComponentType());
                UUID npcUuid = idComponent != null ? idComponent.getUuid() : null;
                // Markieren bzw. Entfernen erfolgt verzoegert auf dem World-Thread
                world.execute(() -> {
                    try {
                        // Without a UUID component there is nothing to look up, so such an NPC
                        // stays whatever the decision.
                        Ref<EntityStore> current = npcUuid != null ? world.getEntityRef(npcUuid) : null;
                        if (current == null || !current.isValid()) return; // Entity existiert nicht mehr
                        // Allowed NPCs get the NonSerialized marker so they are left out when the
                        // world is saved; rejected ones are removed outright.
                        if (allowNow) {
                            // Erlaubte Saurier werden nicht mitgespeichert
                            store.putComponent(current, EntityStore.REGISTRY.getNonSerializedComponentType(),
                                    NonSerialized.get());
                        } else {
                            store.removeEntity(current, RemoveReason.REMOVE);
                        }
                    } catch (Exception ignored) {
                        // im Zweifel bleibt der Saurier bestehen
                    }
                });
            } catch (Exception ignored) {
                // fail-open: bei Fehlern bleibt der Spawn bestehen
            }
        }

        /**
         * Replacing or removing an NPCEntity needs no filtering.
         */
        @Override public void onComponentSet(Ref<EntityStore> r, NPCEntity o, NPCEntity n, Store<EntityStore> s, CommandBuffer<EntityStore> b) {}
        @Override public void onComponentRemoved(Ref<EntityStore> r, NPCEntity c, Store<EntityStore> s, CommandBuffer<EntityStore> b) {}
    }

    /** true, wenn dieser native Spawn in der konfigurierten Erlaubniswelt/Chance/Biome spielt. */
    private boolean isNaturalSpawnAllowed(Store<EntityStore> store, Ref<EntityStore> npcRef, World world) {
        // Snapshot of the volatile config so all checks below use the same values even if a reload
        // happens meanwhile.
        SauriansConfig cfg = this.config;
        if (!cfg.worldWhitelist.contains(world.getName())) return false;
        // nextInt(100) returns 0..99, and values at or above the percentage reject. With 30, the
        // values 30..99 fail, so about 30 of 100 attempts pass; 100 skips the roll, and 0 rejects
        // every attempt.
        if (cfg.spawnChancePercent < 100 && rng.nextInt(100) >= cfg.spawnChancePercent) return false;
        // With no denied biomes, no position lookup is needed.
        if (deniedEnvIndices.isEmpty()) return true;
        try {
            TransformComponent transform = store.getComponent(npcRef, TransformComponent.getComponentType());
            // Wherever the position, chunk or environment cannot be determined, the spawn is
            // allowed.
            if (transform == null) return true;
            Vector3d position = transform.getPosition();
            // Math.floor before the cast keeps negative coordinates in the right block: x = -0.5
            // floors to -1, where a plain cast would give 0.
            long chunkIndex = ChunkUtil.indexChunkFromBlock((int) Math.floor(position.x()), (int) Math.floor(position.z()));
            WorldChunk chunk = WorldQueries.getChunkIfInMemory(world, chunkIndex);
            // Only a chunk already in memory is queried, so this check never causes a chunk load.
            if (chunk == null || chunk.getReference() == null) return true; // Biome unbekannt => erlauben
            int envIndex = WorldQueries.getEnvironment(world,
                    (int) Math.floor(position.x()), (int) Math.floor(position.y()), (int) Math.floor(position.z()));
            // Rejects only when the environment at the NPC's block position is one of the denied
            // indices.
            return !deniedEnvIndices.contains(envIndex);
        } catch (Exception ignored) {
            return true;
        }
    }

    /** Spawnt alle Fenmenex-Saurier nebeneinander ca. 4 Bloecke vor dem Spieler. */
    private void spawnPreview(Store<EntityStore> store, Ref<EntityStore> ref, PlayerRef playerRef, World world) {
        // The spawn positions are computed here, up front, and captured by the world task below.
        TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
        if (transform == null) return;

        // Blickrichtung aus dem Yaw
        Vector3d origin = new Vector3d(transform.getPosition());
        double yawRad = Math.toRadians(transform.getRotation().yaw());
        // Forward unit vector on the XZ plane from the yaw: yaw 0 gives (0, -1), facing negative
        // Z; yaw 90 gives (-1, 0).
        double fwdX = -Math.sin(yawRad);
        double fwdZ = -Math.cos(yawRad);
        double spawnForwardDist = 4.0;
        // Gap in blocks between neighbouring NPCs along the side vector.
        double spacing = 1.8;

        double baseX = origin.x() + fwdX * spawnForwardDist;
        double baseZ = origin.z() + fwdZ * spawnForwardDist;
        // Seitenvektor quer zur Blickrichtung
        double sideX = fwdZ;
        // Perpendicular to forward, a quarter turn away; for yaw 0 it is (-1, 0).
        double sideZ = -fwdX;

        world.execute(() -> {
            try {
                NPCPlugin npcPlugin = NPCPlugin.get();
                int spawnedCount = 0;
                // Each role's position in ROLES sets its slot even if an earlier role is missing,
                // so a failed role leaves a gap in the row.
                for (int i = 0; i < ROLES.length; i++) {
                    int roleIndex = npcPlugin.getIndex(ROLES[i]);
                    if (roleIndex < 0) {
                        // NPC-Rolle nicht geladen
                        playerRef.sendMessage(Message.raw("Rolle fehlt: " + ROLES[i]));
                        continue;
                    }

                    // Centers the row on the point ahead of the player: with four roles and
                    // spacing 1.8, the offsets are -2.7, -0.9, 0.9 and 2.7.
                    double offset = (i - (ROLES.length - 1) / 2.0) * spacing;
                    // All NPCs spawn at the player's height; terrain is not consulted.
                    Vector3d spawnPos = new Vector3d(baseX + sideX * offset, origin.y(), baseZ + sideZ * offset);

                    // Saurier soll den Spieler ansehen
                    double dx = origin.x() - spawnPos.x();
                    double dz = origin.z() - spawnPos.z();
                    // Uses the same yaw convention as the forward vector above, applied to the
                    // direction from NPC to player, so each NPC faces the player.
                    float lookYawDeg = (float) Math.toDegrees(Math.atan2(-dx, -dz));

                    // unsere eigenen Spawns: durch das Spawn-Gate lassen
                    manualSpawnBudget.incrementAndGet();
                    // The budget is raised before spawnEntity so the filter, on seeing the added
                    // NPCEntity, treats this spawn as manual.
                    var result = npcPlugin.spawnEntity(store, roleIndex, spawnPos,
                            new Rotation3f(0f, lookYawDeg, 0f), null, null);
                    // A failed spawn never reaches the filter, so its budget unit is taken back;
                    // otherwise the counter would let a later natural spawn skip the checks.
                    if (result == null) manualSpawnBudget.decrementAndGet(); // Budget zurueckgeben
                    if (result != null) {
                        // The UUID is recorded for /saurian clear; a spawn without a UUID
                        // component is still counted in the message but cannot be cleared by that
                        // command.
                        UUIDComponent id = store.getComponent(result.first(), UUIDComponent.getComponentType());
                        if (id != null) spawned.add(id.getUuid());
                        spawnedCount++;
                    }
                }
                // Counts only successful spawns; missing roles were already reported one by one.
                playerRef.sendMessage(Message.raw(spawnedCount + " Saurianer gespawnt (Basis, Hunter, Rogue, Warrior). /saurian clear entfernt sie."));
            } catch (Exception e) {
                playerRef.sendMessage(Message.raw("Spawn-Fehler: " + e.getMessage()));
            }
        });
    }

    /**
     * Removes only NPCs recorded by spawnPreview, never naturally spawned saurians.
     */
    private void clearPreview(Store<EntityStore> store, PlayerRef playerRef, World world) {
        List<UUID> toRemove;
        // Copies and clears under the list's own lock, so the copy is safe against concurrent adds
        // and each UUID is handed to just one clear.
        synchronized (spawned) {
            toRemove = new ArrayList<>(spawned);
            spawned.clear();
        }
        // UUIDs are resolved on the world thread; ones that no longer resolve to a valid entity
        // are skipped and not counted.
        world.execute(() -> {
            int removed = 0;
            for (UUID uuid : toRemove) {
                try {
                    Ref<EntityStore> r = world.getEntityRef(uuid);
                    if (r != null && r.isValid()) {
                        store.removeEntity(r, RemoveReason.REMOVE);
                        removed++;
                    }
                } catch (Exception ignored) {
                }
            }
            playerRef.sendMessage(Message.raw(removed + " Saurianer entfernt."));
        });
    }

    /** NPC-Positionen aller Fenmenex-Saurier in den gerade geladenen Chunks dieser Welt. */
    private List<Vector3d> scanSaurians(Store<EntityStore> store) {
        // Role indices are resolved on each call instead of coming from the roleIndices cache;
        // unresolved names are left out.
        NPCPlugin npcPlugin = NPCPlugin.get();
        List<Integer> roleIdxs = new ArrayList<>();
        for (String roleName : ROLES) {
            int idx = npcPlugin.getIndex(roleName);
            if (idx >= 0) roleIdxs.add(idx);
        }
        List<Vector3d> positions = new ArrayList<>();
        // Alle Chunks des Stores nach Saurier-NPCs durchsuchen
        store.forEachChunk((chunk, buf) -> {
            // Walks each storage chunk the store hands out and every entity slot in it.
            int size = chunk.size();
            for (int i = 0; i < size; i++) {
                try {
                    // Entities whose lookup throws are skipped by the catch below.
                    NPCEntity npc = chunk.getComponent(i, NPCEntity.getComponentType());
                    if (npc == null) continue;
                    Role role = npc.getRole();
                    if (role == null || !roleIdxs.contains(role.getRoleIndex())) continue;
                    TransformComponent transform = chunk.getComponent(i, TransformComponent.getComponentType());
                    // Stores a new Vector3d built from the position rather than the returned
                    // vector itself.
                    if (transform != null) positions.add(new Vector3d(transform.getPosition()));
                } catch (Exception ignored) {
                    // andere Archetypen / defekte Entities ueberspringen
                }
            }
        });
        // Called only from inside world.execute tasks here; an empty list means no matching NPC in
        // the scanned chunks.
        return positions;
    }

    /**
     * Runs the scan on the world thread and reports the count and the distance to the closest
     * match.
     */
    private void countSaurians(Store<EntityStore> store, Ref<EntityStore> ref, PlayerRef playerRef, World world) {
        world.execute(() -> {
            try {
                TransformComponent playerTransform = store.getComponent(ref, TransformComponent.getComponentType());
                Vector3d playerPos = playerTransform != null ? playerTransform.getPosition() : null;
                List<Vector3d> positions = scanSaurians(store);
                if (positions.isEmpty()) {
                    playerRef.sendMessage(Message.raw("0 Saurianer in geladenen Chunks. Lauf ein Stueck durch Wald/Sumpf - die Engine spawnt nur um Spieler herum."));
                    return;
                }
                // Stays at Double.MAX_VALUE when the player has no transform.
                double nearest = Double.MAX_VALUE;
                if (playerPos != null) {
                    for (Vector3d p : positions) nearest = Math.min(nearest, p.distance(playerPos));
                }
                // The int cast truncates the distance, e.g. 12.9 blocks is shown as 12.
                playerRef.sendMessage(Message.raw(positions.size()
                        + " Saurianer in geladenen Chunks von '" + world.getName()
                        + "', naechster " + (int) nearest + " Bloecke entfernt. /saurian tp bringt dich hin."));
            } catch (Exception e) {
                playerRef.sendMessage(Message.raw("Scan-Fehler: " + e.getMessage()));
            }
        });
    }

    private void tpToNearest(Store<EntityStore> store, Ref<EntityStore> ref, PlayerRef playerRef, World world) {
        world.execute(() -> {
            try {
                TransformComponent playerTransform = store.getComponent(ref, TransformComponent.getComponentType());
                if (playerTransform == null) return;
                Vector3d playerPos = new Vector3d(playerTransform.getPosition());
                Vector3d nearest = null;
                double nearestDist = Double.MAX_VALUE;
                // Strict less-than keeps the first of several equally distant NPCs.
                for (Vector3d p : scanSaurians(store)) {
                    double d = p.distance(playerPos);
                    if (d < nearestDist) {
                        nearestDist = d;
                        nearest = p;
                    }
                }
                if (nearest == null) {
                    playerRef.sendMessage(Message.raw("Kein Saurianer in geladenen Chunks gefunden."));
                    return;
                }
                // 3 Bloecke vor dem Saurianer stehen, Yaw in dessen Richtung
                Vector3d dir = new Vector3d(nearest).sub(playerPos);
                // The floor of 0.001 avoids division by zero when the player stands exactly on the
                // NPC; dir is then zero and the target is just 0.5 above the NPC.
                double len = Math.max(dir.length(), 0.001);
                // JOML mul scales dir in place to length 3, so the target lies 3 blocks from the
                // NPC on the side facing the player, lifted by 0.5. Example: player (0,64,0), NPC
                // (10,64,0): dir (10,0,0), len 10, scaled (3,0,0), target (7,64.5,0).
                Vector3d target = new Vector3d(nearest).sub(dir.mul(3.0 / len)).add(0.0, 0.5, 0.0);
                // Same yaw convention as spawnPreview; in the example, nearest minus target is
                // (3,0,0), so yaw = atan2(-3, -0) = -90 degrees, facing the NPC.
                float yaw = (float) Math.toDegrees(Math.atan2(-(nearest.x() - target.x()), -(nearest.z() - target.z())));
                Teleport teleport = Teleport.createForPlayer(target, new Rotation3f(0f, yaw, 0f));
                // The move is requested by adding a Teleport component to the player's entity.
                store.addComponent(ref, Teleport.getComponentType(), teleport);
                // Reports the distance from the player's original position, truncated to whole
                // blocks.
                playerRef.sendMessage(Message.raw("Teleportiert: Saurianer " + (int) nearestDist + " Bloecke entfernt."));
            } catch (Exception e) {
                playerRef.sendMessage(Message.raw("TP-Fehler: " + e.getMessage()));
            }
        });
    }

    /** Elternbefehl: /saurian = preview-spawn, Unterbefehle clear, count, tp, reload. */
    public static class SaurianCommand extends AbstractPlayerCommand {
        private final FenmenexSaurians plugin;

        /**
         * Run with no arguments, the root command spawns the preview; clear, count, tp and reload
         * are its subcommands.
         */
        public SaurianCommand(FenmenexSaurians plugin) {
            super("saurian", "(OP) Saurians: /saurian preview-spawn, clear, count, tp");
            // Keine statische Permission; requireOp() prueft zur Laufzeit.
            requireNoPermission();
            this.plugin = plugin;
            this.addSubCommand(new ClearSub(plugin));
            this.addSubCommand(new CountSub(plugin));
            this.addSubCommand(new TpSub(plugin));
            this.addSubCommand(new ReloadSub(plugin));
        }

        @Override
        protected void execute(@Nonnull CommandContext context,
                               @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref,
                               @Nonnull PlayerRef playerRef,
                               @Nonnull World world) {
            // The root command and each subcommand check requireOp first, because none of them
            // carries a static permission.
            if (!plugin.requireOp(playerRef)) return;
            plugin.spawnPreview(store, ref, playerRef, world);
        }
    }

    /**
     * Like the other subcommands, it only checks requireOp and delegates to the matching plugin
     * method.
     */
    public static class ClearSub extends AbstractPlayerCommand {
        private final FenmenexSaurians plugin;

        public ClearSub(FenmenexSaurians plugin) {
            super("clear", "Remove all preview Saurians");
            requireNoPermission();
            this.plugin = plugin;
        }

        @Override
        protected void execute(@Nonnull CommandContext context,
                               @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref,
                               @Nonnull PlayerRef playerRef,
                               @Nonnull World world) {
            if (!plugin.requireOp(playerRef)) return;
            plugin.clearPreview(store, playerRef, world);
        }
    }

    public static class CountSub extends AbstractPlayerCommand {
        private final FenmenexSaurians plugin;

        public CountSub(FenmenexSaurians plugin) {
            super("count", "Count Saurians in loaded chunks of this world");
            requireNoPermission();
            this.plugin = plugin;
        }

        @Override
        protected void execute(@Nonnull CommandContext context,
                               @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref,
                               @Nonnull PlayerRef playerRef,
                               @Nonnull World world) {
            if (!plugin.requireOp(playerRef)) return;
            plugin.countSaurians(store, ref, playerRef, world);
        }
    }

    /**
     * Reloads synchronously within the command call rather than via world.execute, replacing both
     * the config and the denied set.
     */
    public static class ReloadSub extends AbstractPlayerCommand {
        private final FenmenexSaurians plugin;

        public ReloadSub(FenmenexSaurians plugin) {
            super("reload", "Reload config.json (worldWhitelist, spawnChancePercent, biomes)");
            requireNoPermission();
            this.plugin = plugin;
        }

        @Override
        protected void execute(@Nonnull CommandContext context,
                               @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref,
                               @Nonnull PlayerRef playerRef,
                               @Nonnull World world) {
            if (!plugin.requireOp(playerRef)) return;
            plugin.loadConfig();
            SauriansConfig cfg = plugin.config;
            // Counts configured entries not set to true; this can include names that resolved to
            // no environment index and so deny nothing.
            long denied = cfg.biomes.values().stream().filter(v -> !Boolean.TRUE.equals(v)).count();
            playerRef.sendMessage(Message.raw("Config neu geladen: Welten=" + cfg.worldWhitelist
                    + ", Chance=" + cfg.spawnChancePercent + "%, deaktivierte Biome=" + denied));
        }
    }

    /**
     * Uses the same loaded-chunk scan as count, then moves the player next to the closest match.
     */
    public static class TpSub extends AbstractPlayerCommand {
        private final FenmenexSaurians plugin;

        public TpSub(FenmenexSaurians plugin) {
            super("tp", "Teleport to the nearest Saurian");
            requireNoPermission();
            this.plugin = plugin;
        }

        @Override
        protected void execute(@Nonnull CommandContext context,
                               @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref,
                               @Nonnull PlayerRef playerRef,
                               @Nonnull World world) {
            if (!plugin.requireOp(playerRef)) return;
            plugin.tpToNearest(store, ref, playerRef, world);
        }
    }
}
