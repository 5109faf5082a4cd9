// Stand-in for the Paper API, not served here: only the members AsyncRTP calls.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR(false), STONE(true), DIRT(true), GRASS_BLOCK(true), SAND(true), BEDROCK(true), NETHERRACK(true),
    WATER(false), LAVA(false), FIRE(false), SOUL_FIRE(false), CACTUS(true), MAGMA_BLOCK(true),
    CAMPFIRE(true), SOUL_CAMPFIRE(true), SWEET_BERRY_BUSH(false), POWDER_SNOW(false);

    private final boolean solid;

    Material(boolean solid) {
        this.solid = solid;
    }

    public boolean isSolid() {
        return solid;
    }

    /**
     * Knows only the constants above, so any other name gives null here, where Bukkit recognises
     * every game material.
     */
    public static Material matchMaterial(String name) {
        String plain = name.trim().toUpperCase(Locale.ROOT).replace("MINECRAFT:", "").replace(' ', '_');
        for (Material material : values()) {
            if (material.name().equals(plain)) return material;
        }
        return null;
    }
}
