/*
 * Replaces the server's join, quit, death and chat output with configurable formatted messages,
 * and adds friend lists, friend-only chat, friend PVP protection, a /ad broadcast with a cooldown,
 * and private messages with reply. Every outgoing message goes through the same pipeline: a config
 * template, then %player% and similar tokens, then PlaceholderAPI when it was found at enable,
 * then escaped player text into %message%, then parseColor, then applyInteractiveEffects for hover
 * stats and a click action. The friend map is the shared state that the chat, damage, join and
 * command handlers all read. It is loaded from friends.txt in onEnable and written back in
 * onDisable. Friend requests, ad cooldowns, reply targets and PVP flags are kept in memory only
 * and are lost on restart.
 */
package atem.nuan.eventX;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.PlaceholderAPI;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * One instance is the plugin, the event listener and the executor for all five commands. friendMap
 * maps an owner to the set of players that owner counts as friends. An accepted request adds both
 * directions. It is a concurrent map with concurrent key sets because the async chat handler reads
 * it while commands on the main thread change it.
 */
public final class ChatX extends JavaPlugin implements Listener, CommandExecutor {

    /**
     * Matches a hash followed by exactly six hex digits, for example #FF5555. parseColor uses it
     * to turn such codes into MiniMessage color tags.
     */
    private final Pattern hexPattern = Pattern.compile("#[a-fA-F0-9]{6}");
    /**
     * Serializer that uses & codes with hex support. parseColor uses it for a round trip so that &
     * codes left over after MiniMessage parsing still become colors.
     */
    private final LegacyComponentSerializer legacyHex = LegacyComponentSerializer.builder().character('&').hexColors().build();

    // --- КЭШ В ПАМЯТИ ---
    private final Map<UUID, Set<UUID>> friendMap = new ConcurrentHashMap<>();
    // Получатель заявки -> отправитель заявки
    private final Map<UUID, UUID> friendRequests = new HashMap<>();
    /**
     * Holds, for each player, the epoch-millisecond time at which their next /ad is allowed.
     */
    private final Map<UUID, Long> adCooldowns = new HashMap<>();
    /**
     * Holds each player's latest private-message partner. sendPrivateMessage writes both
     * directions, so either side can use /reply.
     */
    private final Map<UUID, UUID> replyMap = new HashMap<>();
    /**
     * True means this player's hits on friends are cancelled. Both readers treat a missing entry
     * as true.
     */
    private final Map<UUID, Boolean> pvpDisabledPlayers = new HashMap<>();

    // Флаг для хранения статуса наличия PlaceholderAPI
    private boolean usePAPI = false;

    /**
     * Writes the bundled config only if none exists, then loads friends, registers the listener
     * and commands, and checks once for PlaceholderAPI.
     */
    @Override
    public void onEnable() {
        saveDefaultConfig();
        // Загружаем список друзей, сохранённый при прошлом выключении
        try {
            // Each line holds an owner UUID and a friend UUID separated by one space, the format
            // onDisable writes. A missing file leaves the map empty.
            if (Files.exists(friendsFile())) for (String line : Files.readAllLines(friendsFile())) {
                String[] pair = line.split(" ");
                friendMap.computeIfAbsent(UUID.fromString(pair[0]), k -> ConcurrentHashMap.newKeySet()).add(UUID.fromString(pair[1]));
            }
        } catch (IOException e) {
            getLogger().warning("Не удалось загрузить список друзей: " + e.getMessage());
        }
        getServer().getPluginManager().registerEvents(this, this);

        // All five commands share this executor, and onCommand branches on the command name.
        getCommand("chatx").setExecutor(this);
        getCommand("ad").setExecutor(this);
        getCommand("friend").setExecutor(this);
        getCommand("msg").setExecutor(this);
        getCommand("reply").setExecutor(this);

        // Проверяем наличие PlaceholderAPI при старте
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            // This flag is read by setPlaceholders for the rest of the run. The plugin is not
            // checked for again later.
            usePAPI = true;
            getLogger().info("PlaceholderAPI успешно найден и подключен!");
        } else {
            getLogger().warning("PlaceholderAPI не найден. Будут работать только стандартные плейсхолдеры.");
        }

        getLogger().info("chatX успешно запущен!");
    }

    /**
     * Dumps the whole friend map to disk so it survives a restart. No other in-memory state is
     * saved.
     */
    @Override
    public void onDisable() {
        // Сохраняем список друзей до следующего запуска
        StringBuilder lines = new StringBuilder();
        // Writes one line per directed pair, so a mutual friendship between A and B produces two
        // lines: "A B" and "B A".
        friendMap.forEach((owner, friends) -> friends.forEach(friend -> lines.append(owner).append(' ').append(friend).append('\n')));
        try {
            // Replaces the previous file contents with the current map.
            Files.writeString(friendsFile(), lines);
        } catch (IOException e) {
            getLogger().warning("Не удалось сохранить список друзей: " + e.getMessage());
        }
        getLogger().info("chatX успешно выключен!");
    }

    // --- СИСТЕМНЫЕ СОБЫТИЯ: ВХОД, ВЫХОД, СМЕРТЬ, ДОСТИЖЕНИЯ ---

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();

        // 1. Вход на сервер
        if (getConfig().getBoolean("system-messages.join.enabled", true)) {
            // The name is substituted before PlaceholderAPI runs, so a custom template still gets
            // the plain player name.
            String joinFormat = getConfig().getString("system-messages.join.text", "&a[+] &f%player% зашёл.")
                    .replace("%player%", player.getName());
            joinFormat = setPlaceholders(player, joinFormat);

            Component finalJoin = applyInteractiveEffects(parseColor(joinFormat), player);
            // Clears the vanilla join line so only the formatted component below is shown, and it
            // is shown to everyone online.
            event.setJoinMessage(null);
            Bukkit.broadcast(finalJoin);

            // Звук при входе
            if (getConfig().getBoolean("system-messages.join.sound.enabled", true)) {
                String soundName = getConfig().getString("system-messages.join.sound.name", "ENTITY_PLAYER_LEVELUP");
                float volume = (float) getConfig().getDouble("system-messages.join.sound.volume", 1.0);
                float pitch = (float) getConfig().getDouble("system-messages.join.sound.pitch", 1.0);
                try {
                    // The config name is uppercased so that lowercase values match the enum
                    // constant. An unknown name throws IllegalArgumentException, which is caught
                    // below and logged without stopping the join handling.
                    Sound sound = Sound.valueOf(soundName.toUpperCase());
                    for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
                        // The joining player does not hear this sound. They get the personal MOTD
                        // sound instead.
                        if (!onlinePlayer.equals(player)) {
                            onlinePlayer.playSound(onlinePlayer.getLocation(), sound, volume, pitch);
                        }
                    }
                } catch (IllegalArgumentException e) {
                    getLogger().warning("Звук сервера '" + soundName + "' не найден в этой версии Майнкрафта!");
                }
            }
        }

        // 2. Приветственное сообщение (MOTD) и личный звук
        if (getConfig().getBoolean("system-messages.join.motd.enabled", true)) {
            // A missing key gives an empty list, so no MOTD lines are sent, but the personal sound
            // can still play.
            List<String> motdLines = getConfig().getStringList("system-messages.join.motd.text");
            for (String line : motdLines) {
                String formattedLine = line.replace("%player%", player.getName());
                formattedLine = setPlaceholders(player, formattedLine);
                player.sendMessage(parseColor(formattedLine));
            }
            if (getConfig().getBoolean("system-messages.join.motd.sound.enabled", true)) {
                String pSoundName = getConfig().getString("system-messages.join.motd.sound.name", "UI_TOAST_CHALLENGE_COMPLETE");
                float pVolume = (float) getConfig().getDouble("system-messages.join.motd.sound.volume", 1.0);
                float pPitch = (float) getConfig().getDouble("system-messages.join.motd.sound.pitch", 1.0);
                try {
                    Sound pSound = Sound.valueOf(pSoundName.toUpperCase());
                    player.playSound(player.getLocation(), pSound, pVolume, pPitch);
                } catch (IllegalArgumentException e) {
                    getLogger().warning("Личный звук '" + pSoundName + "' не найден в этой версии Майнкрафта!");
                }
            }
        }

        // 3. Статус PVP с друзьями по умолчанию
        if (!pvpDisabledPlayers.containsKey(player.getUniqueId())) {
            // An existing entry is kept, so a /f pvp choice survives a rejoin. After a restart the
            // map is empty and the config default applies again.
            pvpDisabledPlayers.put(player.getUniqueId(), getConfig().getBoolean("friends-settings.disable-pvp", true));
        }

        // 4. Подсветка вошедшего игрока и уведомление друзей в сети
        int glowDuration = getConfig().getInt("friends-settings.login-glow-duration", 5);
        // A zero or negative duration turns off both the glow and the friend notices. This is the
        // last step, so returning here skips nothing else.
        if (glowDuration <= 0) return;
        Set<UUID> friends = friendMap.getOrDefault(player.getUniqueId(), Collections.emptySet());
        for (UUID friendUUID : friends) {
            // Bukkit.getPlayer returns null for friends who are offline, and those friends are
            // skipped.
            Player onlineFriend = Bukkit.getPlayer(friendUUID);
            if (onlineFriend != null && onlineFriend.isOnline()) {
                // The duration is in seconds and the potion takes ticks, so 5 seconds becomes 100
                // ticks. The effect is applied again for each online friend with the same values,
                // and each of those friends gets their own notice.
                player.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING, glowDuration * 20, 0, false, false));
                onlineFriend.sendMessage(ChatColor.YELLOW + "Ваш друг " + player.getName() + " зашел на сервер и подсвечен!");
            }
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        if (getConfig().getBoolean("system-messages.quit.enabled", true)) {
            String quitFormat = getConfig().getString("system-messages.quit.text", "&c[-] &f%player% вышел.")
                    .replace("%player%", player.getName());
            quitFormat = setPlaceholders(player, quitFormat);
            Component finalQuit = applyInteractiveEffects(parseColor(quitFormat), player);
            // The vanilla quit line is suppressed and replaced by the formatted broadcast. Hover
            // stats describe the player who is leaving.
            event.setQuitMessage(null);
            Bukkit.broadcast(finalQuit);
        }
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        if (getConfig().getBoolean("system-messages.death.enabled", true)) {
            String rawDeathMessage = event.getDeathMessage();
            // When the vanilla death message is null, the handler leaves the event unchanged and
            // broadcasts nothing.
            if (rawDeathMessage == null) return;
            String configFormat = getConfig().getString("system-messages.death.text", "&c[Смерть] &f%death_message%");
            // PlaceholderAPI runs on the template before the death text is inserted, and the death
            // text is escaped. Together these keep names or text inside it from being read as
            // placeholders or MiniMessage tags.
            String finalDeathStr = setPlaceholders(player, configFormat)
                    .replace("%death_message%", escapeTags(rawDeathMessage));
            Component finalDeath = applyInteractiveEffects(parseColor(finalDeathStr), player);
            event.setDeathMessage(null);
            Bukkit.broadcast(finalDeath);
        }
    }

    @EventHandler
    public void onPlayerAdvancement(PlayerAdvancementDoneEvent event) {
        Player player = event.getPlayer();
        // Advancements that have no display, such as recipe unlocks, are ignored entirely.
        if (event.getAdvancement().getDisplay() == null) return;
        if (getConfig().getBoolean("system-messages.advancement.enabled", true)) {
            // This handler only broadcasts and does not touch the vanilla advancement
            // announcement.
            String advancementKey = event.getAdvancement().getKey().getKey();
            // Builds the title from the last path segment of the key with underscores turned into
            // spaces. For example, story/mine_stone becomes "mine stone". A key with no slash
            // gives lastIndexOf -1, so the whole key is used.
            String advancementTitle = advancementKey.substring(advancementKey.lastIndexOf('/') + 1).replace('_', ' ');
            // This guard is needed because substring(0, 1) would throw on an empty title. A
            // non-empty title gets its first letter capitalized, giving "Mine stone".
            if (!advancementTitle.isEmpty()) {
                advancementTitle = advancementTitle.substring(0, 1).toUpperCase() + advancementTitle.substring(1);
            }
            String configFormat = getConfig().getString("system-messages.advancement.text", "&e[Достижение] &f%player% получил %advancement%");
            String finalAdvStr = configFormat.replace("%player%", player.getName()).replace("%advancement%", advancementTitle);
            finalAdvStr = setPlaceholders(player, finalAdvStr);
            Component finalAdvancement = applyInteractiveEffects(parseColor(finalAdvStr), player);
            Bukkit.broadcast(finalAdvancement);
        }
    }

    @EventHandler
    public void onFriendDamage(EntityDamageByEntityEvent event) {
        // Only direct hits where both damager and victim are players are considered.
        if (!(event.getDamager() instanceof Player) || !(event.getEntity() instanceof Player)) return;
        Player damager = (Player) event.getDamager();
        Player victim = (Player) event.getEntity();
        // Only the attacker's setting and the attacker's friend set decide the outcome. The
        // victim's PVP flag is not consulted.
        if (!pvpDisabledPlayers.getOrDefault(damager.getUniqueId(), true)) return;
        Set<UUID> damagerFriends = friendMap.getOrDefault(damager.getUniqueId(), Collections.emptySet());
        if (damagerFriends.contains(victim.getUniqueId())) {
            event.setCancelled(true);
            damager.sendMessage(parseColor(getConfig().getString("messages.pvp-disabled", "#FF5555Вы не можете бить своего друга!")));
        }
    }

    // --- ОСНОВНОЙ ЧАТ ---
    @EventHandler
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        // Every chat message is cancelled and redelivered by hand, so the vanilla broadcast never
        // happens. The handler runs on the async chat thread.
        event.setCancelled(true);
        Player sender = event.getPlayer();
        String message = event.getMessage();
        String globalPrefix = getConfig().getString("global-prefix", "!");
        String friendPrefix = getConfig().getString("friend-chat-prefix", "@");

        // The friend prefix is checked before the global one. With the defaults, "@hi" goes to
        // friends as "hi", and if both prefixes were configured the same, friend chat would win.
        if (message.startsWith(friendPrefix)) {
            message = message.substring(friendPrefix.length()).trim();
            // A message that is only the prefix, or only the prefix and spaces, is dropped
            // silently.
            if (message.isEmpty()) return;
            Set<UUID> friends = friendMap.getOrDefault(sender.getUniqueId(), Collections.emptySet());
            String format = getConfig().getString("formats.friend-chat", "#FF557F[Чат Друзей] #F6FF55%player%: %message%")
                    .replace("%player%", sender.getName());
            // PlaceholderAPI is applied before %message% is filled in, so a player cannot trigger
            // placeholders through their own text.
            format = setPlaceholders(sender, format).replace("%message%", escapeTags(message));
            Component finalMsg = applyInteractiveEffects(parseColor(format), sender);
            // The sender always sees their own copy. The offline notice follows only if no friend
            // was online to receive it.
            sender.sendMessage(finalMsg);
            boolean someoneReceived = false;
            for (UUID uuid : friends) {
                Player friend = Bukkit.getPlayer(uuid);
                if (friend != null && friend.isOnline()) {
                    friend.sendMessage(finalMsg);
                    someoneReceived = true;
                }
            }
            if (!someoneReceived) {
                sender.sendMessage(parseColor(getConfig().getString("messages.friend-chat-no-friends", "#AAAAAAВаши друзья сейчас офлайн.")));
            }
            return;
        }

        boolean isGlobal = false;
        if (message.startsWith(globalPrefix)) {
            isGlobal = true;
            // "!hello" becomes a global message "hello". A message with no prefix stays local.
            message = message.substring(globalPrefix.length()).trim();
        }
        if (message.isEmpty()) return;
        // The text is escaped once and reused for every recipient, so tags typed by players show
        // literally.
        String messageText = escapeTags(message);

        String rawGlobalFormat = getConfig().getString("formats.global", "<gray>[Г] %player%: %message%");
        String rawLocalFormat = getConfig().getString("formats.local", "<gray>[Л] %player%: %message%");
        String rawSpyFormat = getConfig().getString("formats.local-friend-spy", "<gray>[Л][Друг] %player%: %message%");
        String friendIcon = getConfig().getString("friends-settings.friend-icon", "#FF5555★ ");

        if (isGlobal) {
            for (Player recipient : Bukkit.getOnlinePlayers()) {
                // The icon depends on whether the recipient lists the sender as a friend. Because
                // of that, the component is rebuilt for each recipient instead of being shared.
                boolean isFriend = friendMap.getOrDefault(recipient.getUniqueId(), Collections.emptySet()).contains(sender.getUniqueId());
                String currentFormat = rawGlobalFormat.replace("%friend_icon%", isFriend ? friendIcon : "")
                        .replace("%player%", sender.getName());
                currentFormat = setPlaceholders(sender, currentFormat).replace("%message%", messageText);
                Component finalMsg = applyInteractiveEffects(parseColor(currentFormat), sender);
                recipient.sendMessage(finalMsg);
            }
        } else {
            // The radius is compared against straight-line block distance from the sender.
            int radius = getConfig().getInt("local-radius", 100);
            Set<UUID> senderFriends = friendMap.getOrDefault(sender.getUniqueId(), Collections.emptySet());
            for (Player recipient : Bukkit.getOnlinePlayers()) {
                // The same-world check comes first because Location.distance throws when the two
                // locations are in different worlds, and the && skips that call.
                boolean inRadius = recipient.getWorld().equals(sender.getWorld()) &&
                        recipient.getLocation().distance(sender.getLocation()) <= radius;
                boolean isFriend = senderFriends.contains(recipient.getUniqueId());
                // The sender's friends hear local chat from any distance. In range takes
                // precedence and uses the local format, while out-of-range friends get the spy
                // format. The sender is at distance 0, so they always see their own message.
                if (inRadius || isFriend) {
                    boolean hasIcon = friendMap.getOrDefault(recipient.getUniqueId(), Collections.emptySet()).contains(sender.getUniqueId());
                    String chosenFormat = inRadius ? rawLocalFormat : rawSpyFormat;
                    String formatted = chosenFormat.replace("%friend_icon%", hasIcon ? friendIcon : "")
                            .replace("%player%", sender.getName());
                    formatted = setPlaceholders(sender, formatted).replace("%message%", messageText);
                    Component finalMsg = applyInteractiveEffects(parseColor(formatted), sender);
                    recipient.sendMessage(finalMsg);
                }
            }
        }
    }

    // --- КОМАНДЫ ---
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The reload subcommand needs chatx.admin and also works from the console. Anything else
        // prints usage.
        if (command.getName().equalsIgnoreCase("chatx")) {
            if (args.length > 0 && args[0].equalsIgnoreCase("reload")) {
                if (!sender.hasPermission("chatx.admin")) {
                    sender.sendMessage(ChatColor.RED + "Нет прав!");
                    return true;
                }
                reloadConfig();
                sender.sendMessage(ChatColor.GREEN + "[chatX] Конфигурация перезагружена!");
                return true;
            }
            sender.sendMessage(ChatColor.YELLOW + "Используйте: /" + label + " reload");
            return true;
        }

        // Every command after chatx needs a player sender.
        if (!(sender instanceof Player)) {
            sender.sendMessage("Команда только для игроков!");
            return true;
        }
        Player player = (Player) sender;

        if (command.getName().equalsIgnoreCase("ad")) {
            if (args.length == 0) {
                player.sendMessage(ChatColor.RED + "Используйте: /ad [текст рекламы]");
                return true;
            }
            long now = System.currentTimeMillis();
            // If the stored time is still in the future, the player is on cooldown. The remaining
            // time is floor-divided to seconds, so 2500 ms left is shown as 2.
            if (adCooldowns.containsKey(player.getUniqueId()) && adCooldowns.get(player.getUniqueId()) > now) {
                long timeLeft = (adCooldowns.get(player.getUniqueId()) - now) / 1000;
                player.sendMessage(parseColor(setPlaceholders(player, getConfig().getString("messages.ad-cooldown").replace("%time%", String.valueOf(timeLeft)))));
                return true;
            }
            // All arguments are joined with single spaces to form the ad text.
            String adMessage = String.join(" ", args);
            String format = getConfig().getString("advertisement.format")
                    .replace("%player%", player.getName());
            format = setPlaceholders(player, format).replace("%message%", escapeTags(adMessage));
            Component finalAd = applyInteractiveEffects(parseColor(format), player);
            for (Player p : Bukkit.getOnlinePlayers()) p.sendMessage(finalAd);
            int cooldownSec = getConfig().getInt("advertisement.cooldown", 60);
            // For example, 60 seconds gives now + 60000. The long literal keeps the multiplication
            // from overflowing int. The cooldown starts only after a successful broadcast.
            adCooldowns.put(player.getUniqueId(), now + (cooldownSec * 1000L));
            return true;
        }

        if (command.getName().equalsIgnoreCase("friend")) {
            if (args.length == 0) {
                // A configured menu replaces the built-in help lines completely.
                List<String> menuLines = getConfig().getStringList("messages.friend-menu");
                if (menuLines.isEmpty()) {
                    player.sendMessage(ChatColor.AQUA + "--- Команды системы друзей ---");
                    player.sendMessage(ChatColor.YELLOW + "/f add [ник] " + ChatColor.WHITE + "- Добавить игрока");
                    player.sendMessage(ChatColor.YELLOW + "/f remove [ник] " + ChatColor.WHITE + "- Удалить из друзей");
                    player.sendMessage(ChatColor.YELLOW + "/f list " + ChatColor.WHITE + "- Список друзей");
                    player.sendMessage(ChatColor.YELLOW + "/f pvp " + ChatColor.WHITE + "- Вкл/Выкл ПВП с друзьями");
                } else {
                    for (String line : menuLines) player.sendMessage(parseColor(line));
                }
                return true;
            }

            // Lowercased so that subcommands match regardless of case, for example ADD or Pvp.
            String sub = args[0].toLowerCase();

            if (sub.equals("pvp")) {
                // A missing entry counts as disabled, so the first toggle turns friend PVP on.
                boolean currentStatus = pvpDisabledPlayers.getOrDefault(player.getUniqueId(), true);
                boolean newStatus = !currentStatus;
                pvpDisabledPlayers.put(player.getUniqueId(), newStatus);

                // A true status means friend hits are blocked, which is why it maps to the
                // pvp-toggle-off message.
                if (newStatus) {
                    player.sendMessage(parseColor(getConfig().getString("messages.pvp-toggle-off", "#FF5555ПВП выключено.")));
                } else {
                    player.sendMessage(parseColor(getConfig().getString("messages.pvp-toggle-on", "#55FF55ПВП включено.")));
                }
                return true;
            }

            if (sub.equals("add")) {
                if (args.length < 2) { player.sendMessage(ChatColor.RED + "Используйте: /f add [ник]"); return true; }
                // Name lookup only finds online players, so a request can only go to someone
                // currently on the server.
                Player target = Bukkit.getPlayer(args[1]);
                if (target != null && target.isOnline()) {
                    if (target.equals(player)) { player.sendMessage(ChatColor.RED + "Вы не можете добавить себя!"); return true; }
                    // A request is stored under its recipient's UUID. If this player already holds
                    // a request from the target, that request is accepted. For example, A runs /f
                    // add B and stores B to A; then B runs /f add A, finds A under B's key, and
                    // both directions are added.
                    if (friendRequests.containsKey(player.getUniqueId()) && friendRequests.get(player.getUniqueId()).equals(target.getUniqueId())) {
                        friendMap.computeIfAbsent(player.getUniqueId(), k -> ConcurrentHashMap.newKeySet()).add(target.getUniqueId());
                        friendMap.computeIfAbsent(target.getUniqueId(), k -> ConcurrentHashMap.newKeySet()).add(player.getUniqueId());
                        friendRequests.remove(player.getUniqueId());
                        // Each side's message runs placeholders against the other player, so
                        // placeholders in friend-added describe the new friend.
                        player.sendMessage(parseColor(setPlaceholders(target, getConfig().getString("messages.friend-added"))));
                        target.sendMessage(parseColor(setPlaceholders(player, getConfig().getString("messages.friend-added"))));
                    } else {
                        // Each recipient can hold only one pending request, and a newer request
                        // overwrites an older one from anyone else.
                        friendRequests.put(target.getUniqueId(), player.getUniqueId());
                        player.sendMessage(parseColor(setPlaceholders(target, getConfig().getString("messages.friend-request-sent"))));
                        target.sendMessage(ChatColor.YELLOW + player.getName() + " хочет добавить вас в друзья! Введите /f add " + player.getName());
                    }
                } else { player.sendMessage(ChatColor.RED + "Игрок не найден."); }
                return true;
            }

            if (sub.equals("remove")) {
                if (args.length < 2) { player.sendMessage(ChatColor.RED + "Используйте: /f remove [ник]"); return true; }
                String targetName = args[1];
                // The UUID is resolved through the offline player by name, so friends who are not
                // online can still be removed.
                UUID targetUUID = Bukkit.getOfflinePlayer(targetName).getUniqueId();
                // Removal happens only if the target is in the caller's own set. When it is, the
                // reverse link is removed as well.
                if (friendMap.containsKey(player.getUniqueId()) && friendMap.get(player.getUniqueId()).remove(targetUUID)) {
                    if (friendMap.containsKey(targetUUID)) friendMap.get(targetUUID).remove(player.getUniqueId());
                    player.sendMessage(parseColor(getConfig().getString("messages.friend-removed").replace("%player%", targetName)));
                } else { player.sendMessage(ChatColor.RED + "Этот игрок не входит в ваш список друзей."); }
                return true;
            }

            if (sub.equals("list")) {
                Set<UUID> friends = friendMap.getOrDefault(player.getUniqueId(), Collections.emptySet());

                if (friends.isEmpty()) {
                    player.sendMessage(parseColor(getConfig().getString("messages.friend-list-empty")));
                    return true;
                }

                player.sendMessage(parseColor(getConfig().getString("messages.friend-list-header")));

                // Names are looked up through the offline player, so friends who are offline are
                // still listed.
                for (UUID uuid : friends) {
                    player.sendMessage(ChatColor.GRAY + "- " + ChatColor.GREEN + Bukkit.getOfflinePlayer(uuid).getName());
                }
                return true;
            }

            player.sendMessage(ChatColor.RED + "Неизвестное действие. Используйте /f add " + args[0] + ", чтобы добавить этого игрока.");
            return true;
        }

        // --- ЛИЧНЫЕ СООБЩЕНИЯ ---
        if (command.getName().equalsIgnoreCase("msg")) {
            if (args.length < 2) {
                player.sendMessage(ChatColor.RED + "Используйте: /" + label + " [ник] [сообщение]");
                return true;
            }
            Player target = Bukkit.getPlayer(args[0]);
            if (target != null && target.isOnline()) {
                // Everything after the target name becomes the message.
                String msg = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
                sendPrivateMessage(player, target, msg);
            } else {
                player.sendMessage(ChatColor.RED + "Игрок не в сети.");
            }
            return true;
        }

        // --- ОТВЕТ В ЛИЧКЕ ---
        if (command.getName().equalsIgnoreCase("reply")) {
            if (args.length < 1) { player.sendMessage(ChatColor.RED + "Используйте: /r [сообщение]"); return true; }
            // The target comes from the last private message sent or received. A /reply updates it
            // again through sendPrivateMessage.
            UUID targetUUID = replyMap.get(player.getUniqueId());
            if (targetUUID == null) {
                player.sendMessage(parseColor(getConfig().getString("messages.no-reply-target")));
                return true;
            }
            Player target = Bukkit.getPlayer(targetUUID);
            if (target != null && target.isOnline()) {
                // Unlike /msg, every argument is message text because no name is given.
                String msg = String.join(" ", args);
                sendPrivateMessage(player, target, msg);
            } else {
                player.sendMessage(ChatColor.RED + "Игрок больше не в сети.");
            }
            return true;
        }

        // Returning true for an unmatched command keeps Bukkit from printing its usage text.
        return true;
    }

    /**
     * Builds two views of one private message. Each side sees the other player's name,
     * PlaceholderAPI values, hover stats and click target.
     */
    private void sendPrivateMessage(Player sender, Player recipient, String message) {
        String formatSent = getConfig().getString("formats.msg-sent", "#AAAAAA[Я -> #F6FF55%recipient%#AAAAAA] #FFFFFF%message%")
                .replace("%recipient%", recipient.getName());
        String formatReceived = getConfig().getString("formats.msg-received", "#AAAAAA[#F6FF55%sender% #AAAAAA-> Мне] #FFFFFF%message%")
                .replace("%sender%", sender.getName());

        String messageText = escapeTags(message);
        // PlaceholderAPI runs before the escaped text is inserted, as in public chat, so player
        // text cannot expand placeholders.
        formatSent = setPlaceholders(recipient, formatSent).replace("%message%", messageText);
        formatReceived = setPlaceholders(sender, formatReceived).replace("%message%", messageText);

        // The sender's copy carries the recipient's hover and click, so with the default settings
        // clicking it suggests /msg to the recipient.
        Component msgForSender = applyInteractiveEffects(parseColor(formatSent), recipient);
        Component msgForRecipient = applyInteractiveEffects(parseColor(formatReceived), sender);

        sender.sendMessage(msgForSender);
        recipient.sendMessage(msgForRecipient);

        // Both entries are written so either player can answer with /reply.
        replyMap.put(recipient.getUniqueId(), sender.getUniqueId());
        replyMap.put(sender.getUniqueId(), recipient.getUniqueId());
    }

    /**
     * Config is read on every call, and chat calls this once per recipient. It adds a hover with
     * the player's stats and a click action built from that player's name.
     */
    private Component applyInteractiveEffects(Component messageComponent, Player player) {
        List<String> hoverLines = getConfig().getStringList("hover-stats");
        StringBuilder hoverText = new StringBuilder();

        for (int i = 0; i < hoverLines.size(); i++) {
            // Built-in tokens are filled before PlaceholderAPI runs. Health is formatted to one
            // decimal, for example 19.5, using the JVM default locale for the decimal separator.
            String line = hoverLines.get(i)
                    .replace("%player%", player.getName())
                    .replace("%hp%", String.format("%.1f", player.getHealth()))
                    .replace("%ping%", String.valueOf(player.getPing()))
                    .replace("%level%", String.valueOf(player.getLevel()));
            line = setPlaceholders(player, line);
            hoverText.append(line);
            // Lines are joined with newlines between them but not after the last one. An empty
            // list gives an empty hover text.
            if (i < hoverLines.size() - 1) {
                hoverText.append("\n");
            }
        }

        // The hover text goes through parseColor as well, so both hex and & codes work inside it.
        Component processingComponent = messageComponent.hoverEvent(HoverEvent.showText(parseColor(hoverText.toString())));

        // The default template ends with a space so a suggested command leaves the cursor ready
        // for the message.
        String clickCommandTemplate = getConfig().getString("chat-click-settings.command", "/msg %player% ");
        String finalCommand = clickCommandTemplate.replace("%player%", player.getName());
        String actionType = getConfig().getString("chat-click-settings.action-type", "SUGGEST_COMMAND");

        // Only RUN_COMMAND, in any letter case, runs the command. Any other value, including a
        // typo, falls back to suggesting it.
        if (actionType.equalsIgnoreCase("RUN_COMMAND")) {
            processingComponent = processingComponent.clickEvent(ClickEvent.runCommand(finalCommand));
        } else {
            processingComponent = processingComponent.clickEvent(ClickEvent.suggestCommand(finalCommand));
        }

        return processingComponent;
    }

    private Path friendsFile() {
        return getDataFolder().toPath().resolve("friends.txt");
    }

    /**
     * When PlaceholderAPI was not found at enable, the text comes back unchanged.
     */
    private String setPlaceholders(Player player, String text) {
        if (usePAPI) return PlaceholderAPI.setPlaceholders(player, text);
        return text;
    }

    /**
     * Escapes MiniMessage tag syntax so that, for example, "<red>" typed by a player is shown as
     * literal text instead of coloring the message.
     */
    private String escapeTags(String text) {
        return MiniMessage.miniMessage().escapeTags(text);
    }

    // #RRGGBB превращается в тег MiniMessage, затем дополнительно разбираются &-коды
    private Component parseColor(String message) {
        // A missing config string gives an empty component, so the player receives a blank line
        // rather than an error.
        if (message == null) return Component.empty();
        Matcher matcher = hexPattern.matcher(message);
        StringBuffer buffer = new StringBuffer();
        // Each hex code is wrapped as a MiniMessage color tag, for example "#FF5555Hi" becomes
        // "<color:#FF5555>Hi".
        while (matcher.find()) {
            String color = matcher.group();
            matcher.appendReplacement(buffer, "<color:" + color + ">");
        }
        matcher.appendTail(buffer);
        String withHexTags = buffer.toString();
        // Parsing as MiniMessage, writing back to & codes and parsing again lets text mix
        // MiniMessage tags, hex codes and & codes. For example, "&aHi" is left as text by
        // MiniMessage and then becomes green in the legacy pass.
        Component miniMessageComponent = MiniMessage.miniMessage().deserialize(withHexTags);
        String legacyText = legacyHex.serialize(miniMessageComponent);
        return legacyHex.deserialize(legacyText);
    }
}
