// Stand-in for Paper's API (not served here): the effect that chatX gives a joining player.
package org.bukkit.potion;

public class PotionEffectType {

    public static final PotionEffectType GLOWING = new PotionEffectType("GLOWING");

    private final String name;

    private PotionEffectType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
