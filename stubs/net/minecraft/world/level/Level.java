// Stand-in for Minecraft's Level: its entities, its clock, and the sounds and particles it plays.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;

public class Level implements LevelAccessor {
    /** Host side: a sound or particle burst played at a place. */
    public record Played(String what, double x, double y, double z) {
    }

    public final List<Played> played = new CopyOnWriteArrayList<>();
    private final MinecraftServer server;
    private final boolean clientSide;
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    private final RandomSource random = new RandomSource(new Random());
    private long gameTime;

    public Level(MinecraftServer server, boolean clientSide) {
        this.server = server;
        this.clientSide = clientSide;
    }

    @Override
    public boolean m_5776_() {
        return clientSide;
    }

    public long m_46467_() {
        return gameTime;
    }

    public MinecraftServer m_7654_() {
        return server;
    }

    public RandomSource m_213780_() {
        return random;
    }

    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities) {
            if (type.isInstance(entity) && entity.m_20191_().intersects(box) && filter.test(type.cast(entity))) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }

    public List<Entity> m_45933_(Entity except, AABB box) {
        // Includes spectators, which Minecraft's getEntities(Entity, AABB) leaves out.
        return m_6443_(Entity.class, box, entity -> entity != except);
    }

    /**
     * The last flag is ignored, and a negative distance still limits the search. In Minecraft,
     * true skips creative and spectator players, and a negative distance means no limit.
     */
    public Player m_45924_(double x, double y, double z, double distance, boolean creativeOnly) {
        return entities.stream()
                .filter(e -> e instanceof Player && e.m_6084_())
                .map(e -> (Player) e)
                .filter(p -> distanceSqr(p, x, y, z) < distance * distance)
                .min(Comparator.comparingDouble(p -> distanceSqr(p, x, y, z)))
                .orElse(null);
    }

    private static double distanceSqr(Entity e, double x, double y, double z) {
        double dx = e.m_20185_() - x;
        double dy = e.m_20186_() - y;
        double dz = e.m_20189_() - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public void m_6263_(Player except, double x, double y, double z, SoundEvent sound, SoundSource source,
                        float volume, float pitch) {
        played.add(new Played(sound.toString(), x, y, z));
    }

    /** Host side: adds an entity unless a listener cancels its join; true if it joined. */
    public boolean addFreshEntity(Entity entity) {
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this))) {
            return false;
        }
        entities.add(entity);
        return true;
    }

    /** Host side: an entity leaves the level. */
    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    /** Host side: one game tick; the level and each player in it tick, start and end. */
    public void tick() {
        gameTime++;
        for (TickEvent.Phase phase : TickEvent.Phase.values()) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(phase, this));
            for (Entity entity : entities) {
                if (entity instanceof Player player) {
                    MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(phase, player));
                }
            }
        }
    }
}
