// Stand-in for a game server, driven by typed lines: it loads the plug-in named by plugin.yml on
// the classpath, keeps players in one world, turns each line into a command or an event, and runs
// the scheduled tasks that are due (one tick) after each line. With "vault" it also has a Vault
// plug-in with an in-memory economy. Run: java -cp ... org.bukkit.Server [vault]
package org.bukkit;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.milkbowl.vault.Vault;
import net.milkbowl.vault.economy.Economy;

import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * Bukkit's Server is an interface implemented by the server software; this class instead runs a
 * whole server from typed lines and offers only a few of its getters.
 */
public class Server {
    private final PrintStream out;
    private final Logger logger = Logger.getLogger("Minecraft");
    private final PluginManager pluginManager = new PluginManager();
    private final ServicesManager servicesManager = new ServicesManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final World world = new World("world");
    private final Map<String, Player> players = new HashMap<String, Player>();
    private final Map<String, Command> commands = new HashMap<String, Command>();
    private final Set<String> defaultPermissions = new HashSet<String>();
    private final CommandSender console;
    private final Vault vault;
    private JavaPlugin plugin;

    public Server(PrintStream out, boolean withVault) {
        this.out = out;
        console = new CommandSender("CONSOLE", List.of("*"), defaultPermissions, out);
        // The server's log is printed to its console.
        logger.setUseParentHandlers(false);
        for (Handler handler : logger.getHandlers()) {
            logger.removeHandler(handler);
        }
        logger.addHandler(new Handler() {
            public void publish(LogRecord record) {
                out.println("[" + record.getLevel() + "] " + record.getMessage() + (record.getThrown() == null ? "" : " " + record.getThrown()));
            }

            public void flush() {
            }

            public void close() {
            }
        });
        vault = withVault ? new Vault() : null;
        if (vault != null) {
            vault.init(this, "Vault");
            pluginManager.addPlugin(vault);
            servicesManager.register(Economy.class, vault);
        }
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public World getWorld(String name) {
        return world.getName().equals(name) ? world : null;
    }

    // Loads plugin.yml from the classpath, creates its main class and enables it.
    @SuppressWarnings("unchecked")
    public void start() throws IOException, ReflectiveOperationException {
        Map<String, Object> description;
        // A real server reads plugin.yml from each jar in its plugins folder; this one reads the
        // single file found on the classpath.
        try (InputStream in = Server.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        Map<String, Map<String, Object>> commandList = (Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of());
        for (Map.Entry<String, Map<String, Object>> entry : commandList.entrySet()) {
            Command command = new Command(entry.getKey(), (String) entry.getValue().get("usage"));
            commands.put(entry.getKey(), command);
            for (String alias : (List<String>) entry.getValue().getOrDefault("aliases", List.of())) {
                commands.put(alias, command);
            }
        }
        Map<String, Map<String, Object>> permissions = (Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of());
        for (Map.Entry<String, Map<String, Object>> entry : permissions.entrySet()) {
            // Only a default of true reaches everyone here; Bukkit also accepts op and not op,
            // which this stub treats like false.
            if (Boolean.TRUE.equals(entry.getValue().get("default"))) {
                defaultPermissions.add(entry.getKey());
            }
        }
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, (String) description.get("name"));
        pluginManager.addPlugin(plugin);
        plugin.onEnable();
    }

    public void stop() {
        plugin.onDisable();
    }

    // Runs one typed line, then one tick; returns false on "stop".
    public boolean handle(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            if (words[0].equals("stop")) {
                return false;
            } else if (words[0].startsWith("/")) {
                command(console, line.trim().substring(1));
            } else if (words[0].equals("join")) {
                players.put(words[1], new Player(words[1], Arrays.asList(words).subList(2, words.length), defaultPermissions, out, world.getSpawnLocation()));
            } else if (words[0].equals("money")) {
                vault.setBalance(words[1], Double.parseDouble(words[2]));
            } else if (!words[0].isEmpty()) {
                player(players.get(words[0]), words, line.trim().substring(words[0].length()).trim());
            }
        } catch (RuntimeException | ReflectiveOperationException e) {
            out.println("Cannot run \"" + line + "\": " + (e.getCause() == null ? e : e.getCause()));
        }
        // One tick follows each handled line, where a real server ticks about twenty times a
        // second whatever is typed.
        scheduler.tick();
        return true;
    }

    private void player(Player player, String[] words, String rest) throws ReflectiveOperationException {
        if (player == null) {
            throw new IllegalArgumentException("no player " + words[0] + " has joined");
        }
        if (rest.startsWith("/")) {
            command(player, rest.substring(1));
        } else if (words[1].equals("click") || words[1].equals("step")) {
            boolean click = words[1].equals("click");
            Block block = new Block(Integer.parseInt(words[2]), Integer.parseInt(words[3]), Integer.parseInt(words[4]), click ? Integer.parseInt(words[5]) : 0);
            pluginManager.callEvent(new PlayerInteractEvent(player, click ? Action.RIGHT_CLICK_BLOCK : Action.PHYSICAL, block));
        } else if (words[1].equals("stats")) {
            player.setHealth(Integer.parseInt(words[2]));
            player.setFoodLevel(Integer.parseInt(words[3]));
            player.setLevel(Integer.parseInt(words[4]));
        } else if (words[1].equals("respawn")) {
            player.teleport(world.getSpawnLocation());
            player.setHealth(20);
            player.setFoodLevel(20);
            player.setLevel(0);
            pluginManager.callEvent(new PlayerRespawnEvent(player));
        } else if (words[1].equals("status")) {
            Location at = player.getLocation();
            out.println(player.getName() + " is in " + at.getWorld().getName() + " at " + (int) at.getX() + " " + (int) at.getY() + " " + (int) at.getZ()
                    + ", health " + player.getHealth() + ", food " + player.getFoodLevel() + ", level " + player.getLevel()
                    + (vault == null ? "" : ", balance " + vault.getBalance(player.getName())));
        } else {
            throw new IllegalArgumentException("unknown action " + words[1]);
        }
    }

    // Finds the command by name or alias; prints its usage text when onCommand returns false.
    private void command(CommandSender sender, String text) {
        String[] words = text.trim().split("\\s+");
        Command command = commands.get(words[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command.");
        } else if (!plugin.onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length))) {
            sender.sendMessage(command.getUsage().replace("<command>", words[0]));
        }
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new PrintStream(System.out, true, StandardCharsets.UTF_8), Arrays.asList(args).contains("vault"));
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && server.handle(line)) {
            // Each line is one action and one tick.
        }
        server.stop();
    }
}
