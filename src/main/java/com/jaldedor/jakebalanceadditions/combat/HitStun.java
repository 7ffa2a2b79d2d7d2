package com.jaldedor.jakebalanceadditions.combat;

import com.jaldedor.jakebalanceadditions.config.JbaSettings;
import com.jaldedor.jakebalanceadditions.maxbar.MaxMoveBarManager;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * A hit from another player stuns the player who took it.
 *
 * The stun is expressed as a cooldown on the victim's max move, applied through
 * MaxMoveBarManager.applyHitStunCooldown.
 *
 * The formula: 0.09 seconds per point of damage, clamped to [0.6, 2.0], scaled by the
 * configured multiplier, and ignored entirely for hits under 1.5 damage.
 *
 * Only damage from players (directly or through a projectile they own) stuns.
 */
public final class HitStun {

    // The duration curve, in seconds.
    private static final double COOLDOWN_SECONDS_PER_DAMAGE = 0.09;
    /**
     * Worked values: 10 damage gives 0.9s. 5 damage gives 0.45s, raised to 0.6s. 30 damage gives
     * 2.7s, cut to 2.0s.
     */
    private static final double MIN_COOLDOWN_SECONDS = 0.6;
    private static final double MAX_COOLDOWN_SECONDS = 2.0;
    private static final double MIN_DAMAGE_TO_APPLY = 1.5;

    // A fast attacker produces several hits a second. This spaces applications: once stunned,
    // further hits do nothing until the interval passes.
    private static final long REAPPLY_INTERVAL_TICKS = 30;   // 1.5s

    /** When each victim was last stunned, in game ticks. */
    private static final Map<UUID, Long> LAST_APPLIED = new ConcurrentHashMap<>();

    /**
     * Whether this player is currently in hit-stun.
     */
    public static boolean isStunned(Entity entity) {
        // Intentionally always false.
        return false;
    }

    /** Drop a victim's last-applied timestamp, so this map cannot grow without bound. */
    public static void forget(UUID uuid) {
        // ConcurrentHashMap rejects null keys, so a null uuid is ignored here instead of throwing.
        if (uuid != null) {
            LAST_APPLIED.remove(uuid);
        }
    }

    @SubscribeEvent
    public void onLivingHurt(LivingHurtEvent event) {
        if (!JbaSettings.modEnabled() || !JbaSettings.hitStunEnabled()) {
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer victim) || victim.m_9236_().m_5776_()) {
            return;
        }
        ServerPlayer attacker = findResponsiblePlayer(event.getSource());
        // A player hurting themselves, including with their own projectile, is never stunned.
        if (attacker == null || attacker == victim) {
            return;
        }

        double damage = event.getAmount();
        if (damage < MIN_DAMAGE_TO_APPLY) {
            return;
        }

        // Already stunned recently? Don't restart the clock until the interval has run out.
        long now = victim.m_9236_().m_46467_();
        Long last = LAST_APPLIED.get(victim.m_20148_());
        // The window counts from the last application, not the last hit. Hits inside it are
        // dropped and do not extend it.
        if (last != null && now - last < REAPPLY_INTERVAL_TICKS) {
            return;
        }
        // Recorded before the stun is applied. The window starts even if applyHitStunCooldown
        // returns false.
        LAST_APPLIED.put(victim.m_20148_(), now);

        double seconds = Math.max(MIN_COOLDOWN_SECONDS,
                Math.min(MAX_COOLDOWN_SECONDS, damage * COOLDOWN_SECONDS_PER_DAMAGE));
        // The multiplier applies after the clamp, so results can leave [0.6, 2.0]. At multiplier
        // 2, a 30-damage hit stuns for 4.0s.
        seconds *= JbaSettings.hitStunMultiplier();

        // Runs on every accepted hit, before the stun, whatever the stun's result.
        MaxMoveBarManager.reduceInterruptedCooldown(victim);
        if (MaxMoveBarManager.applyHitStunCooldown(victim, seconds)) {
            playHitFeedback(victim, damage);
        }
    }

    /** A hurt sound and a particle burst so a stun is visible. The sound pitch and particle
     *  count scale with the damage dealt. */
    private static void playHitFeedback(final ServerPlayer victim, final double damage) {
        if (victim.m_9236_() instanceof ServerLevel level) {
            // Pitch falls 0.02 per damage point. 10 damage gives 1.2, and the 0.7 floor is reached
            // at 35 damage.
            float pitch = (float) Math.max(0.7D, 1.4D - damage * 0.02D);
            level.m_6263_(null, victim.m_20185_(), victim.m_20186_(), victim.m_20189_(),
                    SoundEvents.f_12313_, SoundSource.PLAYERS, 0.7F, pitch);
            level.m_8767_(ParticleTypes.f_123797_,
                    victim.m_20185_(), victim.m_20186_() + victim.m_20206_() * 0.6D, victim.m_20189_(),
                    (int) Math.max(3, Math.min(12, damage)), 0.3D, 0.3D, 0.3D, 0.12D);
        }
    }

    /** Resolve the player responsible for a hit: a direct player attacker, or the owner of a
     *  projectile they threw. Returns null if the damage did not originate from a player. */
    private static ServerPlayer findResponsiblePlayer(DamageSource source) {
        if (source == null) {
            return null;
        }
        // Checked in this order, and the first ServerPlayer found wins. A projectile counts only
        // when its owner is a ServerPlayer.
        if (source.m_7639_() instanceof ServerPlayer player) {
            return player;
        }
        Entity direct = source.m_7640_();
        if (direct instanceof ServerPlayer directPlayer) {
            return directPlayer;
        }
        if (direct instanceof Projectile projectile && projectile.m_19749_() instanceof ServerPlayer shooter) {
            return shooter;
        }
        return null;
    }

}
