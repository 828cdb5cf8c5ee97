/*
 * Each test drives the plug-in through a StandInServer by feeding it typed lines, and compares the
 * console text, which holds both the player's chat messages and the server's own "list" and error
 * lines. The server is built on the first run call, so a config written before that call is on
 * disk when the plug-in's setup runs. Every test gets its own temporary directory and a player
 * with a random UUID, so an "op" grant in one test does not reach another, even though
 * PermissionsModule is one static instance.
 */
package de.fenmenex.saurians;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.server.core.plugin.StandInServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Die Jobs des Plug-ins, gespielt wie ein Spieler am Stand-in-Server (Plug-in aus target/classes). */
class FenmenexSauriansTest {
    private static final String PREVIEW = "4 Saurianer gespawnt (Basis, Hunter, Rogue, Warrior). /saurian clear entfernt sie.\n";
    /**
     * With the player at 0, 64, 0 and yaw 0, the four previews stand 4 blocks ahead at z = -4, 1.8
     * blocks apart along x (2.7, 0.9, -0.9, -2.7); "not saved" means the entity carries the
     * NonSerialized component.
     */
    private static final String PREVIEW_LIST = "FenmenexSaurian 2.7 64.0 -4.0 not saved\n"
            + "FenmenexSaurianHunter 0.9 64.0 -4.0 not saved\n"
            + "FenmenexSaurianRogue -0.9 64.0 -4.0 not saved\n"
            + "FenmenexSaurianWarrior -2.7 64.0 -4.0 not saved\n";

    @TempDir
    Path dir;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private StandInServer server;

    /** Startet den Server beim ersten Aufruf; gibt aus, was die Zeilen dem Spieler melden. */
    private String run(String... lines) throws Exception {
        // The PrintStream flushes on every println, so the buffer holds all output by the time
        // each handle call returns.
        if (server == null) server = new StandInServer(Path.of("target/classes"), dir, new PrintStream(out, true, UTF_8));
        // Only this call's output is returned, so lines from earlier calls such as "op" are left
        // out of the comparison.
        out.reset();
        for (String line : lines) server.handle(line);
        return out.toString(UTF_8);
    }

    private Path config() {
        // The path must match the data directory StandInServer derives from the manifest,
        // mods/Group_Name under the work directory.
        return dir.resolve("mods/Fenmenex_FenmenexSaurians/config.json");
    }

    private void writeConfig(String json) throws Exception {
        Files.createDirectories(config().getParent());
        Files.writeString(config(), json);
    }

    @Test
    void startFillsInDefaultsAndClampsTheChance() throws Exception {
        // 150 is over the limit, so the rewritten file is expected to hold 100, and only one biome
        // is given so the rest must be filled in.
        writeConfig("{\"spawnChancePercent\": 150, \"biomes\": {\"Env_Zone1_Swamps\": false}}");
        // With no lines, this call only starts the server and so runs the plug-in's setup.
        run();
        // All whitespace is stripped so the checks do not depend on how the file is indented.
        String written = Files.readString(config()).replaceAll("\\s", "");
        assertTrue(written.contains("\"worldWhitelist\":[\"default\"],\"spawnChancePercent\":100,"), written);
        assertTrue(written.contains("\"Env_Zone1_Swamps\":false,\"Env_Zone1_Forests\":true"), written);
        assertTrue(written.contains("\"Env_Zone4_Jungles\":true"), written);
    }

    @Test
    void previewSpawnsTheFourAheadOfTheOperator() throws Exception {
        assertEquals(PREVIEW + PREVIEW_LIST, run("op", "/saurian", "list"));
    }

    @Test
    void refusesAPlayerWhoIsNoOperator() throws Exception {
        String refusal = "Dieser Befehl ist nur fuer Admins (OP).\n";
        // Six lines but five refusals: "list" is handled by the server itself and prints nothing,
        // since no Saurian was spawned.
        assertEquals(refusal.repeat(5), run("/saurian", "/saurian clear", "/saurian count", "/saurian tp",
                "/saurian reload", "list"));
    }

    @Test
    void clearRemovesOnlyThePreview() throws Exception {
        // No env line is given, so no chunk is in memory at 9, 9, and the hand-spawned Rogue is
        // expected to survive both the spawn and the clear.
        assertEquals(PREVIEW + "4 Saurianer entfernt.\nFenmenexSaurianRogue 9.0 64.0 9.0 not saved\n",
                run("op", "spawn FenmenexSaurianRogue 9 64 9", "/saurian", "/saurian clear", "list"));
    }

    @Test
    void countSaysHowManyAndHowFar() throws Exception {
        // The nearest is the one at 0, 64, 6, 6 blocks from the player at 0, 64, 0; the Hunter is
        // 20 blocks away.
        assertEquals("0 Saurianer in geladenen Chunks. Lauf ein Stueck durch Wald/Sumpf - die Engine spawnt nur um Spieler herum.\n"
                + "2 Saurianer in geladenen Chunks von 'default', naechster 6 Bloecke entfernt. /saurian tp bringt dich hin.\n",
                run("op", "/saurian count", "spawn FenmenexSaurian 0 64 6", "spawn FenmenexSaurianHunter 20 64 0",
                        "/saurian count"));
    }

    @Test
    void tpPutsThePlayerThreeBlocksBeforeTheNearestFacingIt() throws Exception {
        assertEquals("Kein Saurianer in geladenen Chunks gefunden.\n", run("op", "/saurian tp"));
        // Nach dem Sprung steht der Spieler bei 7, 64.5, 0 mit Blick nach +X: die Vorschau landet 4 Bloecke davor.
        String out = run("spawn FenmenexSaurianWarrior 10 64 0", "/saurian tp", "/saurian clear", "/saurian", "list");
        assertTrue(out.startsWith("Teleportiert: Saurianer 10 Bloecke entfernt.\n"), out);
        // endsWith is used because the Warrior, which clear leaves alone, is listed before the
        // previews; 11 is 7 plus 4, and y follows the player's 64.5.
        assertTrue(out.endsWith("FenmenexSaurian 11.0 64.5 2.7 not saved\nFenmenexSaurianHunter 11.0 64.5 0.9 not saved\n"
                + "FenmenexSaurianRogue 11.0 64.5 -0.9 not saved\nFenmenexSaurianWarrior 11.0 64.5 -2.7 not saved\n"), out);
    }

    @Test
    void reloadReadsTheEditedConfig() throws Exception {
        run("op");
        writeConfig("{\"worldWhitelist\": [\"default\", \"nether\"], \"spawnChancePercent\": 0,"
                + " \"biomes\": {\"Env_Zone1_Swamps\": false, \"Env_Nowhere\": null}}");
        // With the chance at 0, the Saurian spawned after the reload is expected to be gone, so
        // list prints nothing.
        assertEquals("Config neu geladen: Welten=[default, nether], Chance=0%, deaktivierte Biome=2\n",
                run("/saurian reload", "spawn FenmenexSaurian 0 64 0", "list"));
        // The JSON is cut off, and the reload is expected to fall back to the defaults.
        writeConfig("{\"spawnChancePercent\": 5,");
        assertEquals("Config neu geladen: Welten=[default], Chance=100%, deaktivierte Biome=0\n", run("/saurian reload"));
    }

    @Test
    void naturalSpawnsOutsideTheRulesAreRemoved() throws Exception {
        writeConfig("{\"biomes\": {\"Env_Zone1_Swamps\": false}}");
        // Chunks are 32 blocks wide, so 40 >> 5 = 1 puts the Hunter in the forest chunk, while 1,
        // 1 lies in the disabled swamp chunk; world "other" is not on the whitelist, so its spawn
        // is removed.
        assertEquals("FenmenexSaurianHunter 40.0 64.0 1.0 not saved\n",
                run("env 0 0 Env_Zone1_Swamps", "env 40 0 Env_Zone1_Forests", "spawn FenmenexSaurian 1 64 1",
                        "spawn FenmenexSaurianHunter 40 64 1", "world other", "spawn FenmenexSaurian 0 64 0", "list",
                        "world default", "list"));
    }

    @Test
    void anUnknownBiomeNameDeniesNothing() throws Exception {
        writeConfig("{\"biomes\": {\"Env_Nowhere\": false, \"Env_Zone1_Swamps\": false}}");
        // The name is unknown to the environment map, which gives -1 as the chunk's index, and the
        // spawn stays even though the config sets that name to false.
        assertEquals("FenmenexSaurian 1.0 64.0 1.0 not saved\n", run("env 0 0 Env_Nowhere", "spawn FenmenexSaurian 1 64 1", "list"));
    }

    @Test
    void thePreviewPassesInAWorldOffTheWhitelist() throws Exception {
        // Unlike the natural spawn in "other" above, the previews are kept in a world off the
        // whitelist.
        assertEquals(PREVIEW + PREVIEW_LIST, run("op", "world other", "/saurian", "list"));
    }
}
