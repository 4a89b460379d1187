/*
 * Tests chatX end to end through StubServer. Each test starts with a new plugins folder and with
 * Alice and Bob online. It drives the server with chat lines, commands, hits, deaths, quits and
 * advancements, then checks what each StubSender collected, mostly flattened to plain text.
 * Helpers read the newest message, write a config.yml under the chatX folder, and make Alice and
 * Bob mutual friends. Tests that need another folder, or PlaceholderAPI present, build their own
 * server.
 */
package atem.nuan.eventX;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Sound;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import server.StubPlayer;
import server.StubSender;
import server.StubServer;

// Each test starts the stand-in server, which loads chatX from plugin.yml, and then acts only as the host would.
class ChatXTest {

    /**
     * JUnit gives every test a new empty directory, so config and friend data saved by one test
     * never reach another.
     */
    @TempDir
    Path plugins;
    private StubServer server;
    private StubPlayer alice;
    private StubPlayer bob;

    /**
     * Also called again mid-test after stop, which reloads chatX on the same folder with whatever
     * it saved.
     */
    @BeforeEach
    void start() throws Exception {
        server = new StubServer(plugins.toFile());
        server.load();
        alice = server.join("Alice");
        bob = server.join("Bob");
    }

    /**
     * Throws when the sender has received nothing, so callers use it only after an action that
     * sends a line.
     */
    private static Component lastMessage(StubSender sender) {
        return sender.messages().get(sender.messages().size() - 1);
    }

    /**
     * Plain text drops colours, hover and click, so assertions built on this compare wording only.
     */
    private static String last(StubSender sender) {
        return PlainTextComponentSerializer.plainText().serialize(lastMessage(sender));
    }

    private static List<String> texts(StubSender sender) {
        return sender.messages().stream().map(PlainTextComponentSerializer.plainText()::serialize).toList();
    }

    /**
     * saveDefaultConfig copies the jar's file only when none exists, so a file written before load
     * is kept; one written after load takes effect only on reload.
     */
    private static void config(Path folder, String yaml) throws IOException {
        Files.createDirectories(folder.resolve("chatX"));
        Files.writeString(folder.resolve("chatX/config.yml"), yaml);
    }

    /**
     * Bob's add sends a request and Alice's add accepts it; the order matters, as the
     * friend-command test shows.
     */
    private void befriend() {
        server.say("Bob", "/f add Alice");
        server.say("Alice", "/f add Bob");
    }

    @Test
    void enableSavesTheConfigAndLogsAndDisableLogs(@TempDir Path folder) throws Exception {
        // The handler goes on the logger named chatX, the one getLogger returns for this plug-in,
        // so it sees enable and disable lines.
        List<String> log = new ArrayList<>();
        Logger.getLogger("chatX").addHandler(new Handler() {
            public void publish(LogRecord record) { log.add(record.getMessage()); }
            public void flush() {}
            public void close() {}
        });
        StubServer fresh = new StubServer(folder.toFile());
        // The folder is empty, so loading copies the default config, and with no PlaceholderAPI
        // plug-in enabled the first log line is the fallback notice.
        fresh.load();
        fresh.stop();
        assertTrue(Files.exists(folder.resolve("chatX/config.yml")));
        assertEquals(List.of("PlaceholderAPI не найден. Будут работать только стандартные плейсхолдеры.",
                "chatX успешно запущен!", "chatX успешно выключен!"), log);
    }

    @Test
    void joinBroadcastsPlaysSoundsShowsMotdAndGlowsWhenFriendsAreOnline() {
        assertEquals(List.of("[+] Alice зашёл.", "[+] Bob зашёл."), texts(server.getConsoleSender()));
        assertTrue(texts(bob).contains("Добро пожаловать, Bob!"));
        // Alice hears the toast on her own join and the level-up when Bob joins after her; Bob
        // joined last, so he hears only the toast.
        assertEquals(List.of(Sound.UI_TOAST_CHALLENGE_COMPLETE, Sound.ENTITY_PLAYER_LEVELUP), alice.sounds());
        assertEquals(List.of(Sound.UI_TOAST_CHALLENGE_COMPLETE), bob.sounds());
        assertTrue(bob.effects().isEmpty());

        // The glow needs an online friend at join time, so Bob must rejoin after the friendship is
        // made; 100 is a duration in ticks.
        befriend();
        server.quit("Bob");
        server.join("Bob");
        assertEquals(PotionEffectType.GLOWING, bob.effects().get(0).getType());
        assertEquals(100, bob.effects().get(0).getDuration());
        assertEquals("Ваш друг Bob зашел на сервер и подсвечен!", last(alice));
    }

    @Test
    void quitDeathAndAdvancementLinesReplaceTheVanillaOnes() {
        // The markup in the vanilla death text comes out literally, so it is not parsed as
        // MiniMessage.
        server.die("Bob", "Bob fell <red>hard");
        assertEquals("[Смерть] Bob fell <red>hard", last(alice));
        server.advance("Bob", "story/mine_stone", false);
        assertEquals("[Достижение] Bob получил Mine stone", last(alice));
        // A recipe advancement adds no line, so Alice's last message is still the previous one.
        server.advance("Bob", "recipes/misc/bread", true);
        assertEquals("[Достижение] Bob получил Mine stone", last(alice));
        server.quit("Bob");
        assertEquals("[-] Bob вышел.", last(alice));
    }

    @Test
    void friendsCannotHitEachOtherUntilPvpIsTurnedOn() {
        befriend();
        server.join("Carol");
        // hit returns whether the hit was cancelled: true between friends, false against Carol,
        // who is no friend, and false again once /f pvp is on.
        assertTrue(server.hit("Alice", "Bob"));
        assertEquals("Вы не можете бить своего друга!", last(alice));
        assertFalse(server.hit("Alice", "Carol"));
        server.say("Alice", "/f pvp");
        assertEquals("ПВП включено.", last(alice));
        assertFalse(server.hit("Alice", "Bob"));
    }

    @Test
    void chatGoesToFriendsToEveryoneOrToThoseNearby() {
        server.say("Alice", "@hi");
        assertEquals("Ваши друзья сейчас офлайн.", last(alice));
        befriend();
        StubPlayer carol = server.join("Carol");
        // Bob is moved to another world and Carol to z 101; the checks below show local chat
        // skipping Carol yet still reaching Bob as a friend.
        server.run("tp Bob nether 0 64 0");
        server.run("tp Carol world 0 64 101");

        server.say("Alice", "@hi");
        assertEquals("[Чат Друзей] Alice: hi", last(bob));
        // A leading ! sends to everyone; the star appears only on the friend's copy, and the
        // markup stays literal.
        server.say("Alice", "!all <red>");
        assertEquals("★ [Г] Alice: all <red>", last(bob));
        assertEquals("[Г] Alice: all <red>", last(carol));
        server.say("Alice", "near");
        assertEquals("[Л] Alice: near", last(alice));
        assertEquals("★ [Л][Друг] Alice: near", last(bob));
        assertEquals("[Г] Alice: all <red>", last(carol));

        // A prefix with nothing after it, or only a space, must send no line at all.
        int received = bob.messages().size();
        server.say("Alice", "! ");
        server.say("Alice", "@");
        assertEquals(received, bob.messages().size());
    }

    @Test
    void reloadNeedsAdminAndUsesTheChangedConfigAtOnce() throws IOException {
        // StubSender grants a permission only to an op, and Bob is not one.
        server.say("Bob", "/chatx reload");
        assertEquals("Нет прав!", last(bob));
        server.say("Bob", "/chatx");
        assertEquals("Используйте: /chatx reload", last(bob));

        // Sets a new global format, the RUN_COMMAND click action and an unknown join sound;
        // Carol's join afterwards adds no sound for Bob, whose count stays 1.
        config(plugins, "formats:\n  global: '%player%> %message%'\nchat-click-settings:\n  action-type: RUN_COMMAND\n"
                + "system-messages:\n  join:\n    sound:\n      name: NO_SUCH_SOUND\n");
        server.console("chatx reload");
        assertEquals("[chatX] Конфигурация перезагружена!", last(server.getConsoleSender()));
        server.say("Alice", "!hi");
        assertEquals("Alice> hi", last(bob));
        assertEquals(ClickEvent.runCommand("/msg Alice "), lastMessage(bob).clickEvent());
        server.join("Carol");
        assertEquals("[+] Carol зашёл.", last(bob));
        assertEquals(1, bob.sounds().size());
    }

    @Test
    void adReachesEveryoneThenWaitsForTheCooldown() {
        server.say("Bob", "/ad");
        assertEquals("Используйте: /ad [текст рекламы]", last(bob));
        server.say("Bob", "/ad продаю <b>меч");
        assertEquals("[Реклама] Bob: продаю <b>меч", last(alice));
        server.say("Bob", "/ad снова");
        // Either 59 or 60 is allowed because the remaining seconds may tick down between the two
        // commands.
        assertTrue(last(bob).matches("Подождите (59|60) сек\\. перед следующей рекламой!"), last(bob));
        assertEquals("[Реклама] Bob: продаю <b>меч", last(alice));
    }

    @Test
    void friendCommandSendsAndAcceptsRequestsListsAndRemoves() throws Exception {
        // Clearing first makes index 0 the help header; the help takes five lines, so the four
        // replies sit at 5 to 8.
        alice.messages().clear();
        server.say("Alice", "/f");
        server.say("Alice", "/f list");
        server.say("Alice", "/f add Zed");
        server.say("Alice", "/f remove Bob");
        server.say("Alice", "/f dance");
        assertEquals("--- Команды системы друзей ---", texts(alice).get(0));
        assertEquals(List.of("У вас пока нет друзей.", "Игрок не найден.", "Этот игрок не входит в ваш список друзей.",
                "Неизвестное действие. Используйте /f add dance, чтобы добавить этого игрока."), texts(alice).subList(5, 9));

        server.say("Bob", "/f add Alice");
        assertEquals("Заявка в друзья отправлена!", last(bob));
        assertEquals("Bob хочет добавить вас в друзья! Введите /f add Bob", last(alice));
        server.say("Alice", "/f add Bob");
        assertEquals("Теперь вы друзья!", last(bob));
        server.say("Alice", "/f list");
        assertEquals(List.of("--- Ваши друзья ---", "- Bob"), texts(alice).subList(texts(alice).size() - 2, texts(alice).size()));
        // Restarting on the same folder proves the friendship is saved to disk and read back.
        server.stop();
        start();
        server.say("Alice", "/f list");
        assertEquals("- Bob", last(alice));
        server.say("Alice", "/f remove Bob");
        assertEquals("Bob удалён из друзей.", last(alice));
        // Removing works both ways: Bob's list is empty too.
        server.say("Bob", "/f list");
        assertEquals("У вас пока нет друзей.", last(bob));
    }

    @Test
    void privateMessagesAndReplies() {
        server.say("Alice", "/r hi");
        assertEquals("Вам некому ответить.", last(alice));
        server.say("Alice", "/msg Zed hi");
        assertEquals("Игрок не в сети.", last(alice));
        server.say("Alice", "/msg Bob");
        assertEquals("Используйте: /msg [ник] [сообщение]", last(alice));

        server.say("Alice", "/msg Bob как дела?");
        assertEquals("[Я -> Bob] как дела?", last(alice));
        assertEquals("[Alice -> Мне] как дела?", last(bob));
        server.say("Bob", "/r норм");
        assertEquals("[Bob -> Мне] норм", last(alice));
        // Bob's reply target stays Alice, but she is offline now.
        server.quit("Alice");
        server.say("Bob", "/r ?");
        assertEquals("Игрок больше не в сети.", last(bob));
    }

    @Test
    void consoleCannotUsePlayerCommands() {
        server.console("f list");
        assertEquals("Команда только для игроков!", last(server.getConsoleSender()));
    }

    @Test
    void linesCarryTheSendersStatsOnHoverAndSuggestAMessageOnClick() {
        server.say("Alice", "!hi");
        Component line = lastMessage(bob);
        // The hover shows the sender's name, then health, ping and level, each on its own line.
        assertEquals("Alice\nЗдоровье: 20.0\nПинг: 0\nУровень: 0",
                PlainTextComponentSerializer.plainText().serialize((Component) line.hoverEvent().value()));
        assertEquals(ClickEvent.suggestCommand("/msg Alice "), line.clickEvent());
    }

    @Test
    void hexColoursKeepTheirValueAndAmpersandCodesStillWork() {
        befriend();
        server.say("Alice", "@hi");
        // MiniMessage keeps colours, so hex values and named colours from & codes can be checked.
        String friendLine = MiniMessage.miniMessage().serialize(lastMessage(bob));
        assertTrue(friendLine.contains("<#ff557f>[Чат Друзей] </#ff557f><#f6ff55>Alice: hi"), friendLine);
        String joinLine = MiniMessage.miniMessage().serialize(server.getConsoleSender().messages().get(0));
        assertTrue(joinLine.contains("<green>[+] </green><white>Alice зашёл."), joinLine);
    }

    @Test
    void placeholderApiFillsFormatsForTheRightPlayer(@TempDir Path folder) throws Exception {
        // Written before load, so these formats are used from the start.
        config(folder, "formats:\n  global: '%player_name%: %message%'\n  msg-sent: 'to %player_name%: %message%'\n");
        server = new StubServer(folder.toFile());
        // The lambda is a Plugin whose name is PlaceholderAPI, so chatX finds it and calls
        // setPlaceholders.
        server.enable(() -> "PlaceholderAPI");
        server.load();
        alice = server.join("Alice");
        bob = server.join("Bob");
        server.say("Alice", "!hi");
        assertEquals("Alice: hi", last(bob));
        server.say("Alice", "/msg Bob x");
        // In msg-sent, %player_name% becomes the recipient, while the global line used the sender.
        assertEquals("to Bob: x", last(alice));
    }
}
