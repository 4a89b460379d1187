// Stand-in for a Paper server (no server is served here): loads the plug-in that plugin.yml names and, from
// console lines, lets players join, chat, run commands, hit, die and complete advancements.
package server;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import io.papermc.paper.advancement.AdvancementDisplay;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.advancement.Advancement;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class StubServer implements Server, PluginManager {

    record NamedWorld(String name) implements World {
    }

    private final File pluginsFolder;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Map.Entry<Listener, Method>> handlers = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    // Every player seen, online or not, by lower-case name
    private final Map<String, StubPlayer> players = new LinkedHashMap<>();
    private final StubSender console = new StubSender("console", true);

    public StubServer(File pluginsFolder) {
        this.pluginsFolder = pluginsFolder;
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        StubServer server = new StubServer(new File("plugins"));
        server.load();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            try {
                if (!line.isBlank()) server.run(line.trim());
            } catch (RuntimeException e) {
                System.out.println("error: " + e);
            }
        }
        server.stop();
    }

    // Reads plugin.yml from the class path, creates its main class, hands it its name, folder and commands, enables it
    @SuppressWarnings("unchecked")
    public void load() throws ReflectiveOperationException {
        Map<String, Object> description = new Yaml().load(getClass().getClassLoader().getResourceAsStream("plugin.yml"));
        String name = (String) description.get("name");
        Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) description.get("commands");
        for (Map.Entry<String, Map<String, Object>> entry : declared.entrySet()) {
            PluginCommand command = new PluginCommand(entry.getKey());
            commands.put(entry.getKey(), command);
            for (Object alias : (List<Object>) entry.getValue().getOrDefault("aliases", List.of())) {
                commands.put(alias.toString(), command);
            }
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(pluginsFolder, name), commands);
        enable(plugin);
    }

    // getPlugin(name) finds the plug-in from now on; a JavaPlugin is enabled
    public void enable(Plugin plugin) {
        plugins.put(plugin.getName(), plugin);
        if (plugin instanceof JavaPlugin) ((JavaPlugin) plugin).onEnable();
    }

    public void stop() {
        // Plug-ins are disabled in the order they were enabled, whereas Bukkit disables them in
        // reverse.
        for (Plugin plugin : plugins.values()) {
            if (plugin instanceof JavaPlugin) ((JavaPlugin) plugin).onDisable();
        }
    }

    // One console line, as the README's table gives them
    public void run(String line) {
        String[] words = line.split(" +");
        String text = words.length > 2 ? line.split(" +", 3)[2] : "";
        switch (words[0]) {
            case "join" -> join(words[1]);
            case "quit" -> quit(words[1]);
            case "say" -> say(words[1], text);
            case "console" -> console(line.split(" +", 2)[1]);
            case "tp" -> online(words[1]).teleport(new Location(new NamedWorld(words[2]),
                    Double.parseDouble(words[3]), Double.parseDouble(words[4]), Double.parseDouble(words[5])));
            case "hit" -> hit(words[1], words[2]);
            case "die" -> die(words[1], text);
            case "advance" -> advance(words[1], words[2], words.length > 3 && words[3].equals("hidden"));
            case "op" -> online(words[1]).setOp(true);
            default -> System.out.println("unknown line: " + line);
        }
    }

    public StubPlayer join(String name) {
        StubPlayer player = players.computeIfAbsent(name.toLowerCase(), k -> new StubPlayer(name, offlineId(name)));
        player.setOnline(true);
        PlayerJoinEvent event = fire(new PlayerJoinEvent(player, "§e" + name + " joined the game"));
        broadcastLeft(event.getJoinMessage());
        return player;
    }

    public void quit(String name) {
        StubPlayer player = online(name);
        PlayerQuitEvent event = fire(new PlayerQuitEvent(player, "§e" + player.getName() + " left the game"));
        broadcastLeft(event.getQuitMessage());
        player.setOnline(false);
    }

    // Text starting with / runs that command, as a client does; other text is chat
    public void say(String name, String text) {
        StubPlayer player = online(name);
        if (text.startsWith("/")) {
            dispatch(player, text.substring(1));
            return;
        }
        // The typed text goes to everyone even if a handler changed the event's message, format or
        // recipients, which a server would use.
        if (!fire(new AsyncPlayerChatEvent(player, text)).isCancelled()) broadcastLeft("<" + player.getName() + "> " + text);
    }

    public void console(String commandLine) {
        dispatch(console, commandLine);
    }

    // True when the hit was cancelled
    public boolean hit(String name, String other) {
        boolean cancelled = fire(new EntityDamageByEntityEvent(online(name), online(other))).isCancelled();
        System.out.println(name + " hits " + other + (cancelled ? ": cancelled" : ""));
        return cancelled;
    }

    public void die(String name, String deathMessage) {
        PlayerDeathEvent event = fire(new PlayerDeathEvent(online(name), deathMessage));
        broadcastLeft(event.getDeathMessage());
    }

    public void advance(String name, String key, boolean hidden) {
        AdvancementDisplay display = hidden ? null : new AdvancementDisplay() {
        };
        fire(new PlayerAdvancementDoneEvent(online(name), new Advancement() {
            public NamespacedKey getKey() {
                return NamespacedKey.minecraft(key);
            }

            public AdvancementDisplay getDisplay() {
                return display;
            }
        }));
    }

    public StubSender getConsoleSender() {
        return console;
    }

    private void dispatch(StubSender sender, String commandLine) {
        String[] words = commandLine.trim().split(" +");
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
        } else {
            // No plugin.yml permission is checked and a false return from the executor is dropped,
            // whereas Bukkit tests the permission first and sends the usage text on false.
            command.execute(sender, words[0].toLowerCase(), Arrays.copyOfRange(words, 1, words.length));
        }
    }

    private <E> E fire(E event) {
        // Handlers run in registration order, whatever their priority or ignoreCancelled setting,
        // and one that throws stops the rest; Bukkit sorts by priority, skips ignoreCancelled
        // handlers for cancelled events, and logs a throwing handler and goes on.
        for (Map.Entry<Listener, Method> handler : handlers) {
            if (!handler.getValue().getParameterTypes()[0].isInstance(event)) continue;
            try {
                handler.getValue().invoke(handler.getKey(), event);
            } catch (InvocationTargetException e) {
                throw new IllegalStateException("Could not pass " + event.getClass().getSimpleName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return event;
    }

    private StubPlayer online(String name) {
        StubPlayer player = (StubPlayer) getPlayer(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    // The UUID an offline-mode server gives a name
    private static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    // The server's own line (§ codes) that no plug-in removed goes to everyone
    private void broadcastLeft(String message) {
        if (message != null) recipients().forEach(r -> r.sendMessage(message));
    }

    private List<StubSender> recipients() {
        List<StubSender> recipients = new ArrayList<>(getOnlinePlayers());
        recipients.add(console);
        return recipients;
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are searched, so private handlers are missed, unlike Bukkit, which
        // also registers the class's own non-public ones.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                handlers.add(Map.entry(listener, method));
            }
        }
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public int broadcast(Component message) {
        List<StubSender> recipients = recipients();
        recipients.forEach(r -> r.sendMessage(message));
        return recipients.size();
    }

    @Override
    public Collection<StubPlayer> getOnlinePlayers() {
        return players.values().stream().filter(StubPlayer::isOnline).toList();
    }

    @Override
    public Player getPlayer(String name) {
        // Only an exact, case-insensitive name matches; Bukkit's getPlayer(String) also accepts
        // the start of a name.
        StubPlayer player = players.get(name.toLowerCase());
        return player != null && player.isOnline() ? player : null;
    }

    @Override
    public Player getPlayer(UUID id) {
        return getOnlinePlayers().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        // An unknown name gets the offline-mode UUID and is not kept; an online-mode server looks
        // the UUID up by name.
        return players.getOrDefault(name.toLowerCase(), new StubPlayer(name, offlineId(name)));
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        return players.values().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(new StubPlayer(null, id));
    }
}
