/*
 * End-to-end tests for the Checkpoint plug-in. Each test starts a Server, with or without the
 * Vault economy, and feeds it typed lines through run(). It then checks three things: the printed
 * text, the SQLite file Checkpoint.db and config.yml, both under plugins/Checkpoint. Before each
 * test the folder is emptied and the static Checkpoint.doing map is cleared, so nothing carries
 * over from an earlier test; afterwards the server is stopped if the test left it running. start()
 * must come before run() or setPlates(). writeConfig() seeds settings before start(), while
 * editConfig() changes a file that already exists, which is then read by a restart or by /cp
 * reload.
 */
package com.quanolin.checkpoint;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.bukkit.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Drives the plug-in through the stand-in server, which loads it from plugin.yml, line by line as
 * at its console. Each test starts in an empty plugins/Checkpoint folder.
 */
class CheckpointTest {
    /**
     * Relative to the working directory; the tests find the plug-in's database and config here
     * after start(), so the plug-in writes to the same place.
     */
    private static final Path FOLDER = Path.of("plugins", "Checkpoint");
    private static final Path CONFIG = FOLDER.resolve("config.yml");
    /**
     * Usage text from plugin.yml after the server has put the typed label cp in place of
     * <command>; the tests read its appearance as onCommand returning false, that is, a refusal.
     */
    private static final String USAGE = "/cp [set|finish|clear [player]|reload]";

    /**
     * One buffer collects both the senders' messages and the logger's records, because the server
     * prints both to the same stream.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private Server server;

    @BeforeEach
    void emptyFolder() throws IOException {
        // doing outlives each Server instance because it is static, so a pending set or finish
        // from an earlier test would otherwise still be waiting here.
        Checkpoint.doing.clear();
        if (Files.exists(FOLDER)) {
            try (Stream<Path> files = Files.walk(FOLDER)) {
                // Reverse order puts children before their parent directory, so each directory is
                // already empty when its own delete runs; File.delete does nothing on a directory
                // that still has entries.
                files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
    }

    @AfterEach
    void stopServer() {
        // Tests that call stop() themselves leave server null here, so onDisable is not run a
        // second time.
        if (server != null) {
            stop();
        }
    }

    private void start(boolean vault) throws Exception {
        // Resetting first means the buffer holds only what enabling printed; tests read output
        // straight after start().
        output.reset();
        server = new Server(new PrintStream(output, true, UTF_8), vault);
        server.start();
    }

    private void stop() {
        // After stop() the buffer holds only the disable output, which disableClosesTheDatabase
        // reads.
        output.reset();
        server.stop();
        server = null;
    }

    // Runs the lines and returns what the server printed for them.
    private String run(String... lines) {
        output.reset();
        for (String line : lines) {
            server.handle(line);
        }
        return output.toString(UTF_8);
    }

    // A player with every permission, and a checkpoint plate at 10 64 5 and a finish at 20 64 5.
    private void setPlates() {
        // Block type ids 70 and 72 are ones the plug-in takes as plates, unlike type 1 in
        // rightClickSetsNothingOnAnotherBlockOrWithNothingPending; the checkpoint gets id 1 and
        // the finish id 2.
        run("join Steve *", "Steve /cp set", "Steve click 10 64 5 70", "Steve /cp finish", "Steve click 20 64 5 72");
    }

    private void writeConfig(String text) throws IOException {
        // Creating the folder lets a config be written before the plug-in's first start, so the
        // plug-in finds it at enable.
        Files.createDirectories(FOLDER);
        Files.writeString(CONFIG, text);
    }

    private void editConfig(String key, String value) throws IOException {
        // With (?m), ^ and $ match at each line, so for example the line saveHealth: false becomes
        // saveHealth: true and the other lines are kept. A missing key changes nothing, and a $ or
        // \ in value would be read as part of the replacement syntax.
        Files.writeString(CONFIG, Files.readString(CONFIG).replaceAll("(?m)^" + key + ":.*$", key + ": " + value));
    }

    private static Connection database() throws SQLException {
        // Each call opens its own connection to the file the plug-in uses, and try-with-resources
        // closes it, so the plug-in's connection stays the only long-lived one.
        return DriverManager.getConnection("jdbc:sqlite:" + FOLDER.resolve("Checkpoint.db"));
    }

    // The rows of a query on the plug-in's database, columns joined by spaces.
    private static List<String> rows(String sql) throws SQLException {
        List<String> rows = new ArrayList<String>();
        try (Connection db = database();
                ResultSet result = db.createStatement().executeQuery(sql)) {
            while (result.next()) {
                List<String> row = new ArrayList<String>();
                // JDBC columns count from 1. A locations row (Steve, 1) comes back as "Steve 1",
                // and a SQL NULL would be joined as the text null.
                for (int i = 1; i <= result.getMetaData().getColumnCount(); i++) {
                    row.add(result.getString(i));
                }
                rows.add(String.join(" ", row));
            }
        }
        return rows;
    }

    @Test
    void enableMakesDatabaseAndConfigAndARestartKeepsThem() throws Exception {
        start(false);
        assertTrue(output.toString(UTF_8).contains("[Checkpoint] enabled."));
        // start(false) registers no Vault plug-in, so the plug-in reports no economy.
        assertFalse(Checkpoint.vaultEnabled);
        assertEquals(List.of("checkpoints", "locations", "meta"), rows("SELECT name FROM sqlite_master WHERE type = 'table' ORDER BY name"));
        assertEquals(List.of("2"), rows("SELECT dbVersion FROM meta"));
        String config = Files.readString(CONFIG);
        assertTrue(config.startsWith("# ##########################################\n# Checkpoint 0.2 Configuration File\n"));
        // Header lines start with #, so only the nine key: value settings match the pattern.
        assertEquals(9, config.lines().filter(line -> line.matches("\\w+: .+")).count());
        assertTrue(config.contains("\nvaultRespawnFee: 0\n"));

        setPlates();
        run("Steve step 10 64 5");
        editConfig("prefixMessage", "Race");
        // After a restart with Vault present, the test checks that the stored plates and Steve's
        // checkpoint survive, that the edited prefix is read at enable, and that no conversion
        // runs on a current database.
        stop();
        start(true);
        assertFalse(output.toString(UTF_8).contains("Conversion needed"));
        assertTrue(Checkpoint.vaultEnabled);
        // Columns are id, finish flag, x, y, z and world: 0 marks the checkpoint plate and 1 the
        // finish plate.
        assertEquals(List.of("1 0 10 64 5 world", "2 1 20 64 5 world"), rows("SELECT * FROM checkpoints"));
        assertEquals(List.of("Steve 1"), rows("SELECT player, cp FROM locations"));
        assertEquals(List.of("2"), rows("SELECT dbVersion FROM meta"));
        // The new server has no players, so Steve must join again; the prefix prints between the
        // §a and §f colour codes.
        assertTrue(run("join Steve *", "Steve step 10 64 5").contains("[\u00a7aRace\u00a7f]"));
    }

    @Test
    void databaseWithoutMetaIsConvertedOnce() throws Exception {
        Files.createDirectories(FOLDER);
        try (Connection db = database()) {
            // This is the older layout with no meta table: locations has only id, player and cp.
            db.createStatement().execute("CREATE TABLE checkpoints (id INT, finish INTEGER, x INT, y INT, z INT, world STRING)");
            db.createStatement().execute("INSERT INTO checkpoints VALUES (1, 0, 10, 64, 5, 'world')");
            db.createStatement().execute("CREATE TABLE locations (id INT, player STRING, cp INT)");
            db.createStatement().execute("INSERT INTO locations (player, cp) VALUES ('Steve', 1)");
        }
        start(false);
        assertTrue(output.toString(UTF_8).contains("Conversion needed"));
        assertEquals(List.of("1 0 10 64 5 world"), rows("SELECT * FROM checkpoints"));
        // Conversion keeps the checkpoints, drops the old locations rows and rebuilds the table
        // with the health, hunger and xp columns.
        assertEquals(List.of(), rows("SELECT * FROM locations"));
        assertEquals(List.of("id", "player", "cp", "health", "hunger", "xp"), rows("SELECT name FROM pragma_table_info('locations')"));
        assertEquals(List.of("2"), rows("SELECT dbVersion FROM meta"));
        stop();
        start(false);
        assertTrue(output.toString(UTF_8).contains("No conversion needed"));
        stop();
        // meta holding only an older version: converted once, then the current version is found.
        try (Connection db = database()) {
            // A meta table holding version 1 takes the same conversion path as a database with no
            // meta table.
            db.createStatement().execute("UPDATE meta SET dbVersion = 1");
        }
        start(false);
        assertTrue(output.toString(UTF_8).contains("Conversion needed"));
        stop();
        start(false);
        assertTrue(output.toString(UTF_8).contains("No conversion needed"));
    }

    @Test
    void helpMenuShowsToHoldersOfTheHelpPermission() throws Exception {
        start(false);
        String help = run("join Steve checkpoint.set.help", "Steve /cp", "Steve /checkpoint", "Steve /cp bogus");
        // The limit of -1 keeps trailing empty pieces, so pieces minus one counts the headers: one
        // each for /cp, the /checkpoint alias and an unknown subcommand.
        assertEquals(3, help.split("---------- HELP ----------", -1).length - 1);
        // Alex holds only the plugin.yml defaults and gets no output at all, not even the usage
        // text.
        assertEquals("", run("join Alex", "Alex /cp"));
    }

    @Test
    void setStoresPlatesWithTheNextId() throws Exception {
        start(false);
        assertTrue(run("join Steve *", "Steve /cp set").contains("Please right click on the pressure plate."));
        assertTrue(run("Steve click 10 64 5 70").contains("Checkpoint Set!"));
        run("Steve /cp set", "Steve click 11 64 5 72");
        assertEquals(List.of("1 0 10 64 5 world", "2 0 11 64 5 world"), rows("SELECT * FROM checkpoints"));
    }

    @Test
    void finishStoresAFinishPlate() throws Exception {
        start(false);
        assertTrue(run("join Steve *", "Steve /cp finish", "Steve click 20 64 5 72").contains("[Checkpoint] Finish Set!"));
        assertEquals(List.of("1 1 20 64 5 world"), rows("SELECT * FROM checkpoints"));
    }

    @Test
    void setNeedsAPlayerAndThePermission() throws Exception {
        start(false);
        // A line starting with / is sent as the console, which is refused here because it is not a
        // player.
        assertTrue(run("/cp set").contains("CONSOLE: This command can only be run by a player!"));
        assertTrue(run("join Alex", "Alex /cp set").contains("Alex: " + USAGE));
        // A refused set leaves nothing pending, so a later click by Alex would set no plate.
        assertFalse(Checkpoint.doing.containsKey("Alex"));
    }

    @Test
    void rightClickSetsNothingOnAnotherBlockOrWithNothingPending() throws Exception {
        start(false);
        assertEquals("", run("join Steve *", "Steve click 10 64 5 70"));
        // With a set pending, clicking type id 1 stores nothing, as the empty checkpoints table
        // confirms.
        assertFalse(run("Steve /cp set", "Steve click 10 64 5 1").contains("Set!"));
        assertEquals(List.of(), rows("SELECT * FROM checkpoints"));
    }

    @Test
    void reachingACheckpointKeepsOneRowWithDefaultsWhileSaveFlagsAreOff() throws Exception {
        start(false);
        setPlates();
        // stats sets health 15, food 10 and level 3, but with the save flags off the row keeps 20
        // 20 0; stepping a second time does not add a row.
        assertTrue(run("Steve stats 15 10 3", "Steve step 10 64 5").contains("Checkpoint Reached!"));
        run("Steve step 10 64 5");
        assertEquals(List.of("Steve 1 20 20 0"), rows("SELECT player, cp, health, hunger, xp FROM locations"));
    }

    @Test
    void steppingOnABlockThatIsNoPlateDoesNothing() throws Exception {
        start(false);
        setPlates();
        // One block off the plate in z, so no checkpoint is reached.
        assertEquals("", run("Steve step 10 64 6"));
        assertEquals(List.of(), rows("SELECT * FROM locations"));
    }

    @Test
    void finishPlateClearsTheCheckpoint() throws Exception {
        start(false);
        setPlates();
        run("Steve step 10 64 5");
        assertTrue(run("Steve step 20 64 5").contains("All Checkpoints Removed."));
        assertEquals(List.of(), rows("SELECT * FROM locations"));
        // With no row left, the respawn keeps the server's own placement at the world spawn 0 64
        // 0.
        assertTrue(run("Steve respawn", "Steve status").contains("Steve is in world at 0 64 0"));
    }

    @Test
    void respawnTeleportsToTheCheckpointWithSavedValues() throws Exception {
        writeConfig("saveHealth: true\nsaveHunger: true\nsaveXP: true\n");
        start(false);
        setPlates();
        run("Steve stats 15 10 3", "Steve step 10 64 5", "Steve stats 5 5 0");
        String respawn = run("Steve respawn", "Steve status");
        assertTrue(respawn.contains("You were teleported to your previously activated checkpoint!"));
        // y is 65, one above the plate at 64. The stats saved at the plate (15, 10, 3) replace
        // both the later 5 5 0 and the server's respawn reset to 20 20 0.
        assertTrue(respawn.contains("Steve is in world at 10 65 5, health 15, food 10, level 3"));
    }

    @Test
    void clearDeletesOwnOrAnotherPlayersCheckpoint() throws Exception {
        start(false);
        setPlates();
        // Alex holds only checkpoint.clear.others, which is enough to clear Steve's checkpoint by
        // name.
        run("join Alex checkpoint.clear.others", "Steve step 10 64 5", "Steve /cp clear");
        assertEquals(List.of(), rows("SELECT * FROM locations"));
        run("Steve step 10 64 5", "Alex /cp clear Steve");
        assertEquals(List.of(), rows("SELECT * FROM locations"));
        assertTrue(run("Steve respawn", "Steve status").contains("Steve is in world at 0 64 0"));
    }

    @Test
    void clearNeedsAPlayerOrThePermission() throws Exception {
        start(false);
        setPlates();
        run("Steve step 10 64 5");
        assertTrue(run("/cp clear").contains("CONSOLE: This command can only be run by a player!"));
        // Without checkpoint.clear.others Alex is refused for another player, and also for his own
        // clear, and Steve's row stays.
        assertTrue(run("join Alex", "Alex /cp clear Steve").contains("Alex: " + USAGE));
        assertTrue(run("Alex /cp clear").contains("Alex: " + USAGE));
        assertEquals(List.of("Steve"), rows("SELECT player FROM locations"));
    }

    @Test
    void reloadReadsTheConfigAgain() throws Exception {
        start(false);
        setPlates();
        editConfig("prefixMessage", "Race");
        editConfig("activateCheckpointMessage", "Saved!");
        editConfig("saveHealth", "true");
        // reload reads the file again, so the new prefix shows at once, without a restart.
        assertTrue(run("Steve /cp reload").contains("[\u00a7aRace\u00a7f] \u00a7aConfig Reloaded"));
        assertTrue(run("Steve stats 15 20 0", "Steve step 10 64 5").contains("[\u00a7aRace\u00a7f] \u00a7aSaved!"));
        // saveHealth turned on by the reload makes the plate store health 15 instead of 20.
        assertEquals(List.of("15"), rows("SELECT health FROM locations"));
        editConfig("prefixMessage", "Run");
        // rl is accepted as a short form of reload.
        assertTrue(run("Steve /cp rl").contains("[\u00a7aRun\u00a7f] \u00a7aConfig Reloaded"));
    }

    @Test
    void respawnFeeIsTakenOnlyAtACheckpoint() throws Exception {
        writeConfig("vaultRespawnFee: 5\n");
        start(true);
        setPlates();
        run("join Alex", "money Steve 12", "money Alex 12", "Steve step 10 64 5");
        // Steve reached a checkpoint, so the fee of 5 comes off his 12, leaving 7.0.
        assertTrue(run("Steve respawn", "Steve status").contains("Steve is in world at 10 65 5, health 20, food 20, level 0, balance 7.0"));
        String alex = run("Alex respawn", "Alex status");
        assertFalse(alex.contains("enough money"));
        // Alex has no checkpoint: he pays nothing, gets no money message and keeps 12.0.
        assertTrue(alex.contains("balance 12.0"));
    }

    @Test
    void tooLittleMoneyGivesANormalRespawn() throws Exception {
        writeConfig("vaultRespawnFee: 5\n");
        start(true);
        setPlates();
        run("money Steve 3", "Steve step 10 64 5");
        String respawn = run("Steve respawn", "Steve status");
        assertTrue(respawn.contains("You don't have enough money to respawn at the checkpoint!"));
        // With 3 against a fee of 5, Steve stays at the spawn and keeps his 3.0.
        assertTrue(respawn.contains("Steve is in world at 0 64 0, health 20, food 20, level 0, balance 3.0"));
    }

    @Test
    void disableClosesTheDatabase() throws Exception {
        start(false);
        stop();
        assertTrue(output.toString(UTF_8).contains("[Checkpoint] disabled."));
        // After onDisable the test expects any query through SQLmanager to give null.
        assertNull(SQLmanager.specialCase("SELECT 1;"));
    }
}
