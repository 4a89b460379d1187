// Stand-in for a Paper server's command sender (no server is served here): keeps and prints what it receives.
package server;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.command.CommandSender;

public class StubSender implements CommandSender {

    private final String name;
    private final List<Component> messages = new ArrayList<>();
    private boolean op;

    public StubSender(String name, boolean op) {
        this.name = name;
        this.op = op;
    }

    // Every message received, in order; a String's § codes are read as colours.
    public List<Component> messages() {
        return messages;
    }

    void setOp(boolean op) {
        this.op = op;
    }

    @Override
    public void sendMessage(Component message) {
        messages.add(message);
        System.out.println(name + " <- " + MiniMessage.miniMessage().serialize(message).replace("\n", "\\n"));
    }

    @Override
    public void sendMessage(String message) {
        sendMessage(LegacyComponentSerializer.legacySection().deserialize(message));
    }

    @Override
    public boolean hasPermission(String permission) {
        return op;
    }

    @Override
    public String getName() {
        return name;
    }
}
