/*
 * Checks hit-stun. When one player damages another, the victim's slot-1 cooldown is set from the
 * damage, at most once per 30-tick window, and the level records a sound and particles. It also
 * covers the refund for a press made just before a hit and the hits that stun nobody. The last
 * test covers how the ability dispatch guard logs and reports a procedure that throws, with the
 * log file read back to count messages.
 */
package com.jaldedor.jakebalanceadditions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaldedor.jakebalanceadditions.config.JbaSettings;
import com.jaldedor.jakebalanceadditions.mixin.AbilityDispatchGuardMixin;
import com.jaldedor.jakebalanceadditions.mixin.MaxMoveBarPrecastGateMixin;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.fml.loading.FMLLoader;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class CombatTest {
    /**
     * The simple logger writes to the file this property names, so tests can search what was
     * logged.
     */
    private static final Path LOG = Path.of(System.getProperty("org.apache.logging.log4j.simplelog.logFile"));
    private final Host host = new Host();

    @AfterEach
    void reset() {
        Host.reset();
    }

    @Test
    void aPlayersHitStunsTheVictimOncePerWindowWithSoundAndParticles() {
        ServerPlayer attacker = host.player("");
        ServerPlayer victim = host.player("", 20, 5, 30);
        // Slot 3 starts at 5, so the test can show the stun leaves that cooldown as it is, while
        // slot 2 stays at 0.
        Host.vars(victim).abilitycooldown3 = 5;

        Host.hurt(attacker, victim, 10f);
        assertEquals(0.9, Host.cooldown(victim, 1), 1e-9);
        assertEquals(0.0, Host.cooldown(victim, 2));
        assertEquals(5.0, Host.cooldown(victim, 3));
        // Expects a sound record at the victim's position and a particle record marked x10 at
        // height 64 + 1.8 x 0.6 = 65.08.
        assertTrue(host.level.played.contains(new Level.Played("f_12313_", 0, 64, 0)));
        assertTrue(host.level.played.contains(new Level.Played("f_123797_ x10", 0, 64 + 1.8f * 0.6, 0)));

        Host.vars(victim).abilitycooldown1 = 0;
        // At 29 ticks the window is still open, so the 20-damage hit stuns nothing. One more tick,
        // 30 in all, lets the next hit stun for 1.8 seconds.
        host.tick(29);
        Host.hurt(attacker, victim, 20f);
        assertEquals(0.0, Host.cooldown(victim, 1));
        host.tick(1);
        Host.hurt(attacker, victim, 20f);
        assertEquals(1.8, Host.cooldown(victim, 1), 1e-9);
    }

    @Test
    void aPressJustBeforeTheHitIsRefundedToAQuarter() {
        ServerPlayer victim = host.player("", 30);
        Host.vars(victim).holdability1 = true;
        // Passing the held first ability through the precast gate records a press. Thirty ticks
        // later a hit cuts the 8-second cooldown to 8 / 4 = 2.
        host.cast(MaxMoveBarPrecastGateMixin.class, "maxMovePrecastGate", victim);
        Host.vars(victim).abilitycooldown1 = 8;
        host.tick(30);
        Host.hurt(host.player(""), victim, 10f);
        assertEquals(2.0, Host.cooldown(victim, 1), 1e-9);
    }

    @Test
    void selfHitsMobHitsAndTheSwitchesStunNobody() {
        ServerPlayer attacker = host.player("");
        ServerPlayer victim = host.player("", 20);
        // In turn a self-hit, a mob hit, a hit with hit-stun off and a hit with the mod off; none
        // may set slot 1.
        Host.hurt(victim, victim, 10f);
        Host.hurt(host.mob(1, 64, 0), victim, 10f);
        JbaSettings.setHitStunEnabled(false);
        Host.hurt(attacker, victim, 10f);
        JbaSettings.setHitStunEnabled(true);
        JbaSettings.setModEnabled(false);
        Host.hurt(attacker, victim, 10f);
        assertEquals(0.0, Host.cooldown(victim, 1));
    }

    @Test
    void stunSecondsFollowTheDamageWithinClampsThenTheMultiplier() {
        // Damage of 1.4 gives no stun, 5 gives 0.6, 20 gives 1.8 and 30 is clamped to 2.0. The
        // multiplier applies after the clamp, so 30 at x2 is 4.0 and 5 at x2 is 1.2.
        assertEquals(0.0, stun(1.4f), 1e-9);
        assertEquals(0.6, stun(5f), 1e-9);
        assertEquals(1.8, stun(20f), 1e-9);
        assertEquals(2.0, stun(30f), 1e-9);
        JbaSettings.setHitStunMultiplier(2.0);
        assertEquals(4.0, stun(30f), 1e-9);
        assertEquals(1.2, stun(5f), 1e-9);
    }

    private double stun(float damage) {
        ServerPlayer victim = host.player("", 20);
        ServerPlayer attacker = host.player("");
        // The source carries the attacker as its last entity argument, and the stun read back
        // shows such a hit counts as a player's hit.
        MinecraftForge.EVENT_BUS.post(new LivingHurtEvent(victim, new DamageSource("arrow", null, attacker), damage));
        return Host.cooldown(victim, 1);
    }

    @Test
    void aThrowingTechniqueProcedureIsLoggedOnceAndReportedNotThrown() throws Exception {
        ServerPlayer player = host.player("LimitLess", 4);
        JbaSettings.setGateDebug(true);
        // Forced to a dedicated server so the procedure fails loading a client class. The finally
        // block restores the client dist even if a cast throws.
        FMLLoader.setDist(Dist.DEDICATED_SERVER);
        try {
            host.cast(AbilityDispatchGuardMixin.class, "guard_ce", player);
            host.cast(AbilityDispatchGuardMixin.class, "guard_ce", player);
        } finally {
            FMLLoader.setDist(Dist.CLIENT);
        }
        // A third call, now on the client; the log must still hold only one FAILED line for this
        // procedure.
        host.cast(AbilityDispatchGuardMixin.class, "guard_ce", player);
        // A null player makes this procedure fail, and the log must show the NullPointerException.
        host.cast(AbilityDispatchGuardMixin.class, "guard_abilitys2", null);

        String log = Files.readString(LOG);
        assertEquals(1, count(log, "procedure 'CEAbilitiesProcedure' FAILED"));
        assertEquals(1, count(log, "RuntimeException: Attempted to load class net/minecraft/client/player/AbstractClientPlayer"));
        assertEquals(1, count(log, "procedure 'Abilitys2Procedure' FAILED"));
        assertTrue(log.contains("java.lang.NullPointerException"));
        // The player gets two chat lines, the first naming the procedure and its exception.
        assertEquals(2, player.shown.size());
        assertEquals("§c[JBA] CEAbilitiesProcedure threw RuntimeException -- see server log", player.shown.get(0));
    }

    private static int count(String text, String part) {
        // The -1 limit keeps trailing empty pieces, so the piece count minus one equals the number
        // of matches. For example, "aXa" split on "a" gives three pieces, so two matches.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }
}
