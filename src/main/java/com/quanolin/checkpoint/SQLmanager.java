/*
 * Wraps one sqlCore SQLite database in plugins/Checkpoint behind static helpers. The constructor,
 * run from Checkpoint.onEnable, sets the shared db field that every static method needs, so it
 * must run before any of them. The checkpoints table holds each plate as an id, a finish flag (0
 * or 1), x, y, z and world. The locations table links a player name to a checkpoint id with saved
 * health, hunger and XP. Queries are built by string concatenation, and text values are escaped by
 * doubling single quotes.
 */
package com.quanolin.checkpoint;

import com.alta189.sqlLibrary.SQLite.sqlCore;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SQLmanager {
    //inital log setup.
    private static final Logger logger = Logger.getLogger("Minecraft");

    //Plugin data folder.
    public static File pFolder = new File("plugins" + File.separator + "Checkpoint");

    /**
     * Null until the constructor runs. A static call made before then would fail on db.
     */
    private static sqlCore db = null;

    //Current database layout version.
    private int dbVersion = 2;

    /**
     * Creates the two data tables first, then checks the version. The meta table is created only
     * after the check, so on a first run the check finds nothing and conversion runs.
     */
    public SQLmanager(Checkpoint plug) {
        //Initilize sqlite thing from sqlLibrary.
        logger.log(Level.INFO, "[Checkpoint] SQLite initilizing...");
        db = new sqlCore(logger, "[Checkpoint] ", "Checkpoint", pFolder.getPath());
        db.initialize();


        // The id column is filled by callers. CListener passes the highest existing id plus one.
        if (!db.checkTable("checkpoints")) {
            //Make checkpoints table if it doesn't exist.
            logger.log(Level.INFO, "[Checkpoint] Creating table checkpoints.");
            String query = "CREATE TABLE checkpoints ("
                    + "id INT AUTO_INCREMENT PRIMARY_KEY, "
                    + "finish INTEGER, "
                    + "x INT, "
                    + "y INT, "
                    + "z INT, "
                    + "world STRING"
                    + ");";
            db.createTable(query);
        }

        if (!db.checkTable("locations")) {
            //Make locations table if it doesn't exist.
            logger.log(Level.INFO, "[Checkpoint] Creating table locations.");
            String query = "CREATE TABLE locations ("
                    + "id INT AUTO_INCREMENT PRIMARY_KEY, "
                    + "player STRING, "
                    + "cp INT, "
                    + "health INT, "
                    + "hunger INT,"
                    + "xp INT"
                    + ");";
            db.createTable(query);
        }

        //Fancy SQL checking if db needs conversion.
        logger.log(Level.INFO, "[Checkpoint] Checking if db conversion is needed... (There may be Errors here! (Ignore them))");

        //Returns the dbVersion as an rs to check if it's not null.
        ResultSet result = select("dbVersion", "meta", "dbVersion = " + dbVersion);
        // Records whether conversion ran, so the version row is inserted only after meta is sure
        // to exist.
        boolean converted = false;

        try {
            // A row means meta already holds the current version, 2. If meta is missing, the query
            // fails and result is treated like an empty answer.
            if (result != null && result.next()) {
                //dbVersion is not null, meaning it's not needed.
                logger.log(Level.INFO, "[Checkpoint] No conversion needed! Yay!");
            }else{
                //Failed. try to convert.
                logger.log(Level.INFO, "[Checkpoint] Conversion needed.");
                // Runs on a first install too, where it just recreates the locations table that
                // was created a moment earlier.
                converter();
                converted = true;
            }
            if (result != null) {
                result.close();
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "[Checkpoint] ", e);
        }

        if (!db.checkTable("meta")) {
            logger.log(Level.INFO, "[Checkpoint] Creating table meta.");
            String query = "CREATE TABLE meta ("
                    + "dbVersion INT PRIMARY_KEY"
                    + ");";
            db.createTable(query);
        }
        if (converted) {
            // Once this row is written, later starts find it and skip conversion.
            specialCase("INSERT INTO meta (dbVersion) VALUES (" + dbVersion + ");");
        }

        logger.log(Level.INFO, "[Checkpoint] SQLite initilized.");
    }

    //Close the database.
    public static void close() {
        db.close();
    }

    /**
     * Removes every locations row for that name. A quote is doubled, so a'b is matched as 'a''b'.
     */
    public static void clear(String player) {
        String query = "DELETE FROM locations WHERE player = '" + player.replace("'", "''") + "';";
        db.deleteQuery(query);
    }


    /**
     * CListener clears the player's rows first, so normally each player has one saved checkpoint.
     */
    public static void addCheckpoint(String player, int id, int health, int hunger, int xp) {
        String query = "INSERT INTO locations (player, cp, health, hunger, xp) VALUES ('" + player.replace("'", "''") + "', "
                + id + ", " + health + ", " + hunger + ", " + xp + ");";

        db.insertQuery(query);
    }

    /**
     * The world name is escaped, while the numeric values are written into the statement as they
     * are.
     */
    public static void newCheckpoint(int id, int finish, int x, int y, int z, String world) {
        String query = "INSERT INTO checkpoints (id, finish, x, y, z, world) VALUES (" + id + ", " + finish + ", "
                + x + ", " + y + ", " + z + ", '" + world.replace("'", "''") + "');";

        db.insertQuery(query);
    }

    /**
     * The where text is inserted raw, so callers must escape any strings in it themselves. For
     * example, select("*", "checkpoints", "id = 3") runs SELECT * FROM checkpoints WHERE id = 3;.
     */
    public static ResultSet select(String what, String table, String where) {
        String query = "SELECT " + what + " FROM " + table + " WHERE " + where + ";";

        return db.sqlQuery(query);
    }

    /**
     * Runs any statement as given. It is used for DROP and INSERT as well as SELECT, and the
     * returned set is ignored for those.
     */
    public static ResultSet specialCase(String sql) {
        return db.sqlQuery(sql);
    }

    /**
     * Dropping locations deletes every player's saved checkpoint. The checkpoints table with all
     * placed plates is left untouched.
     */
    private void converter() {
        logger.log(Level.INFO, "[Checkpoint] Converting....");
        String query;

        specialCase("DROP TABLE locations;");
        logger.log(Level.INFO, "[Checkpoint] Re-Creating table locations.");
        query = "CREATE TABLE locations ("
                + "id INT AUTO_INCREMENT PRIMARY_KEY, "
                + "player STRING, "
                + "cp INT, "
                + "health INT, "
                + "hunger INT,"
                + "xp INT"
                + ");";
        db.createTable(query);

        logger.log(Level.INFO, "[Checkpoint] Conversion Complete!");
    }
}
