// Stand-in server (no game server can run here): a world whose terrain is computed from x and z.
// Overworld: grass over dirt over stone, sand in deserts, water in low columns, now and then lava,
// a cactus or a berry bush. Nether: bedrock floor and roof, netherrack with caves, a lava sea below y 32.
package standin;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;

public final class StandInWorld implements World, WorldBorder {
    private static final int SEA_LEVEL = 62;

    private final String name;
    private final boolean nether;
    private final Map<String, Material> placed = new HashMap<>();
    private double borderSize = 59_999_968;
    private double borderX;
    private double borderZ;

    public StandInWorld(String name, boolean nether) {
        this.name = name;
        this.nether = nether;
    }

    /** Sets one block by hand, over the computed terrain. */
    public void setType(int x, int y, int z, Material type) {
        placed.put(x + "," + y + "," + z, type);
    }

    public Material getType(int x, int y, int z) {
        Material set = placed.get(x + "," + y + "," + z);
        if (set != null) return set;
        if (y < getMinHeight() || y >= getMaxHeight()) return Material.AIR;
        return nether ? netherAt(x, y, z) : overworldAt(x, y, z);
    }

    private static int hash(int x, int z) {
        int h = x * 73_856_093 ^ z * 19_349_663;
        h = (h ^ (h >>> 13)) * 0x5bd1e995;
        return (h ^ (h >>> 15)) & Integer.MAX_VALUE;
    }

    private Biome biome(int x, int z) {
        if (nether) return Biome.NETHER_WASTES;
        double b = Math.sin(x / 350.0) + Math.cos(z / 290.0);
        return b > 1.2 ? Biome.DESERT : b < -1.3 ? Biome.OCEAN : Biome.PLAINS;
    }

    private Material overworldAt(int x, int y, int z) {
        Biome biome = biome(x, z);
        int surface = 72 + (int) (9 * Math.sin(x / 41.0) + 8 * Math.cos(z / 37.0)) - (biome == Biome.OCEAN ? 20 : 0);
        int roll = hash(x, z);
        if (y == getMinHeight()) return Material.BEDROCK;
        if (y < surface - 3) return Material.STONE;
        if (y < surface) return biome == Biome.DESERT ? Material.SAND : Material.DIRT;
        if (y == surface) {
            if (roll % 997 == 7) return Material.LAVA;
            return biome == Biome.PLAINS ? Material.GRASS_BLOCK : Material.SAND;
        }
        if (y <= SEA_LEVEL) return Material.WATER;
        if (y == surface + 1 && biome == Biome.DESERT && roll % 150 == 1) return Material.CACTUS;
        if (y == surface + 1 && biome == Biome.PLAINS && roll % 400 == 1) return Material.SWEET_BERRY_BUSH;
        return Material.AIR;
    }

    private static Material netherAt(int x, int y, int z) {
        if (y == 0 || y == 127) return Material.BEDROCK;
        if (y > 127) return Material.AIR;
        int floor = 36 + (int) (10 * Math.sin(x / 19.0) * Math.cos(z / 23.0));
        int roof = floor + 4 + (int) (3 * Math.cos((x + z) / 13.0));
        if (y > floor && y < roof) return y < 32 ? Material.LAVA : Material.AIR;
        return Material.NETHERRACK;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public WorldBorder getWorldBorder() {
        return this;
    }

    @Override
    public Block getHighestBlockAt(int x, int z) {
        int y = getMaxHeight() - 1;
        while (y > getMinHeight() && getType(x, y, z) == Material.AIR) y--;
        return getBlockAt(x, y, z);
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        return new StandInBlock(x, y, z);
    }

    @Override
    public int getMinHeight() {
        return nether ? 0 : -64;
    }

    @Override
    public int getMaxHeight() {
        return nether ? 256 : 320;
    }

    @Override
    public Biome getBiome(int x, int y, int z) {
        // The y argument is ignored here, unlike Bukkit, where biomes are stored in three
        // dimensions and can differ with height.
        return biome(x, z);
    }

    @Override
    public CompletableFuture<Chunk> getChunkAtAsync(int x, int z, boolean generate) {
        // The future is already complete and holds an empty chunk whatever x, z and generate are,
        // unlike Paper, which loads or generates the chunk at those coordinates first.
        return CompletableFuture.completedFuture(new Chunk() { });
    }

    @Override
    public double getSize() {
        return borderSize;
    }

    @Override
    public void setSize(double size) {
        borderSize = size;
    }

    @Override
    public Location getCenter() {
        return new Location(this, borderX, 0, borderZ);
    }

    @Override
    public void setCenter(double x, double z) {
        borderX = x;
        borderZ = z;
    }

    private final class StandInBlock implements Block {
        private final int x;
        private final int y;
        private final int z;

        private StandInBlock(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        @Override
        public int getY() {
            return y;
        }

        @Override
        public Material getType() {
            return StandInWorld.this.getType(x, y, z);
        }

        @Override
        public Block getRelative(int modX, int modY, int modZ) {
            return new StandInBlock(x + modX, y + modY, z + modZ);
        }

        @Override
        public boolean isEmpty() {
            // Only Material.AIR counts as empty in this stub, unlike Bukkit, where CAVE_AIR and
            // VOID_AIR blocks are empty too.
            return getType() == Material.AIR;
        }
    }
}
