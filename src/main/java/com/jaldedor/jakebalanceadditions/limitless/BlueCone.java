package com.jaldedor.jakebalanceadditions.limitless;

import cursedfate.network.CursedfateModVariables;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Limitless Blue cone: pulls living entities in a forward cone toward the
 * source. Entities near the source but outside the cone that are already
 * moving toward it are stopped.
 */
public final class BlueCone {
    private BlueCone() {
    }

    public static final double RANGE = 20.0;
    /** Chanted Blue: wider reach. */
    public static final double RANGE_CHANTED = 25.0;
    private static final double CONE_HALF_ANGLE_DEGREES = 22.0;
    private static final double CONE_HALF_ANGLE_COS =
            Math.cos(Math.toRadians(CONE_HALF_ANGLE_DEGREES));
    /** Targets within this distance of the cast axis count as in the cone
     * regardless of angle. */
    private static final double MIN_CONE_WIDTH = 1.75;
    /** Outside the cone, targets within this radius that move toward the
     * source are stopped. */
    private static final double CF_PULL_RADIUS = 14.0;
    private static final double ZIP_MIN = 0.9;
    private static final double ZIP_MAX = 3.0;
    private static final double ZIP_PER_BLOCK = 0.45;
    /** Debug switch; off. */
    private static final boolean DEBUG_BLUE_READOUT = false;
    /**
     * Per-source dedupe: the cone is applied at most once per source per
     * game tick.
     */
    private static final Map<Integer, Long> LAST_APPLIED_TICK = new ConcurrentHashMap<>();
    private static int debugThrottle;

    /**
     * @param chanted chanted sweep → wider reach.
     * @param tag caller context label.
     */
    public static void apply(LevelAccessor world, Entity source, boolean chanted, String tag) {
        // The dedupe map is only touched past this point, so calls that return here never record a
        // tick.
        if (world == null || world.m_5776_()) {
            return;
        }
        if (!(world instanceof Level level) || source == null) {
            return;
        }
        long now = level.m_46467_();
        // Keyed by the source's integer key, so two calls for the same source in one tick apply
        // the cone once. A different tick value, even an older one, applies again.
        Long last = LAST_APPLIED_TICK.get(source.m_19879_());
        if (last != null && last == now) {
            return;
        }
        LAST_APPLIED_TICK.put(source.m_19879_(), now);
        // Pruning only runs above 256 entries and drops entries more than 200 ticks old. The map
        // can stay above 256 while every entry is recent.
        if (LAST_APPLIED_TICK.size() > 256) {
            LAST_APPLIED_TICK.entrySet().removeIf(e -> now - e.getValue() > 200);
        }
        // A null owner is allowed. The source then supplies the facing direction, and no Flow
        // check is made.
        Entity owner = resolveOwner(level, source);
        // A caster in Flow skips the cone entirely.
        if (owner != null) {
            CursedfateModVariables.PlayerVariables vars = owner
                    .getCapability(CursedfateModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .orElse(null);
            if (vars != null && vars.Flow) {
                return;
            }
        }

        Entity facing = owner != null ? owner : source;
        Vec3 look = facing.m_20154_();
        // A near-zero facing vector (squared length below 0.0001) cannot be normalized into a
        // direction, so nothing is applied.
        if (look.m_82556_() < 1.0E-4) {
            return;
        }
        look = look.m_82541_();
        Vec3 origin = source.m_20182_();
        double range = chanted ? RANGE_CHANTED : RANGE;

        int zipped = 0;
        int nearby = 0;
        // Half-extent is the larger of the stop radius and the cone range (20 or 25), so one query
        // covers both rules.
        AABB box = new AABB(origin, origin).m_82400_(Math.max(CF_PULL_RADIUS, range));
        for (LivingEntity target : level.m_6443_(LivingEntity.class, box,
                e -> e.m_6084_() && e != source && e != owner)) {
            // Aims at mid-height so the pull and stop tests use the body centre rather than the
            // feet.
            Vec3 center = new Vec3(target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.5,
                    target.m_20189_());
            Vec3 toTarget = center.m_82546_(origin);
            double distance = toTarget.m_82553_();
            // Targets within 0.1 of the origin would give a near-zero vector to normalize. They
            // are skipped and not counted as nearby.
            if (distance < 0.1D) {
                continue;
            }
            nearby++;

            // In the cone: ahead of the source and within the cone angle,
            // or close to the cast axis.
            double along = toTarget.m_82526_(look);
            // Behind the source, offAxis is MAX_VALUE, so the width rule can never admit a target
            // behind it.
            double offAxis = along > 0 ? toTarget.m_82546_(look.m_82490_(along)).m_82553_()
                    : Double.MAX_VALUE;
            boolean inCone = distance <= range
                    && along > 0
                    && (toTarget.m_82541_().m_82526_(look) >= CONE_HALF_ANGLE_COS
                    || offAxis <= MIN_CONE_WIDTH);
            if (inCone) {
                // Zip toward the source, speed scaled by distance.
                zipped++;
                // The speed is clamped to the range 0.9 to 3.0: at 10 blocks, 10 × 0.45 = 4.5
                // becomes 3.0; at 1 block, 0.45 becomes 0.9. The cap applies beyond 6.67 blocks
                // and the floor below 2.
                double speed = Math.max(ZIP_MIN, Math.min(ZIP_MAX, distance * ZIP_PER_BLOCK));
                setMotion(target, origin.m_82546_(center).m_82541_().m_82490_(speed));
                continue;
            }

            // Nearby targets outside the cone that already move toward the
            // source are stopped.
            if (distance <= CF_PULL_RADIUS) {
                Vec3 motion = target.m_20184_();
                Vec3 toward = origin.m_82546_(center).m_82541_();
                // Only targets moving faster than 0.1 (squared length above 0.01) and within 60
                // degrees of the direction to the source (dot above 0.5) are stopped.
                if (motion.m_82556_() > 0.01D && motion.m_82541_().m_82526_(toward) > 0.5D) {
                    setMotion(target, Vec3.f_82478_);
                }
            }
        }
    }

    private static Entity resolveOwner(Level level, Entity source) {
        // A projectile's result is used only when it is non-null. A projectile without one falls
        // through to the radius-24 lookup.
        if (source instanceof Projectile projectile
                && projectile.m_19749_() != null) {
            return projectile.m_19749_();
        }
        if (source instanceof ServerPlayer) {
            return source;
        }
        return level.m_45924_(source.m_20185_(), source.m_20186_(), source.m_20189_(), 24.0, false);
    }

    private static void setMotion(LivingEntity target, Vec3 motion) {
        target.m_20256_(motion);
        target.f_19812_ = true;
        target.f_19864_ = true;
        // Player movement is driven by their own client, so the new velocity is also sent to them
        // as a motion packet.
        if (target instanceof ServerPlayer serverPlayer) {
            serverPlayer.f_8906_.m_9829_(
                    new ClientboundSetEntityMotionPacket(serverPlayer));
        }
    }
}
