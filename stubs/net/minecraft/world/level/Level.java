// Stand-in for a Minecraft level (host program, not rebuilt): one dimension's blocks, which the
// host places and removes, and the chunks it has unloaded.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class Level {
    public static final ResourceKey<Level> f_46428_ = new ResourceKey<>(new ResourceLocation("minecraft", "overworld"));
    public static final ResourceKey<Level> f_46429_ = new ResourceKey<>(new ResourceLocation("minecraft", "the_nether"));
    private static final BlockState AIR = new Block().m_49966_();

    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Set<Long> unloadedChunks = new HashSet<>();

    public Level(ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }

    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    /** Whether the chunk holding the position is loaded. */
    public boolean m_46805_(BlockPos pos) {
        return !unloadedChunks.contains(chunkKey(pos));
    }

    public BlockState m_8055_(BlockPos pos) {
        return blocks.getOrDefault(pos, AIR);
    }

    public void setBlock(BlockPos pos, BlockState state) {
        blocks.put(pos, state);
    }

    public void removeBlock(BlockPos pos) {
        blocks.remove(pos);
    }

    public void unloadChunk(BlockPos pos) {
        unloadedChunks.add(chunkKey(pos));
    }

    // A chunk is 16 by 16 blocks across X and Z.
    private static long chunkKey(BlockPos pos) {
        return ((long) (pos.m_123341_() >> 4) << 32) | ((pos.m_123343_() >> 4) & 0xFFFFFFFFL);
    }
}
