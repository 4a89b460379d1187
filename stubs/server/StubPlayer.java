// Stand-in for a Paper server's player (no server is served here): 20 health, level 0, ping 0.
package server;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;

public class StubPlayer extends StubSender implements Player {

    private final UUID id;
    private final List<Sound> sounds = new ArrayList<>();
    private final List<PotionEffect> effects = new ArrayList<>();
    private Location location = new Location(new StubServer.NamedWorld("world"), 0, 64, 0);
    private boolean online;

    public StubPlayer(String name, UUID id) {
        super(name, false);
        this.id = id;
    }

    public List<Sound> sounds() {
        return sounds;
    }

    public List<PotionEffect> effects() {
        return effects;
    }

    void setOnline(boolean online) {
        this.online = online;
    }

    void teleport(Location location) {
        this.location = location;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        // The location argument is ignored here.
        sounds.add(sound);
        System.out.println(getName() + " hears " + sound + " " + volume + " " + pitch);
    }

    @Override
    public boolean addPotionEffect(PotionEffect effect) {
        // Each effect is appended, even one of a type already held, and the call always returns
        // true; a server merges same-type effects.
        effects.add(effect);
        System.out.println(getName() + " gets " + effect.getType() + " for " + effect.getDuration() + " ticks");
        return true;
    }

    @Override
    public double getHealth() {
        return 20;
    }

    @Override
    public int getPing() {
        return 0;
    }

    @Override
    public int getLevel() {
        return 0;
    }
}
