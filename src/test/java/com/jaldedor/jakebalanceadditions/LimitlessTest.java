/*
 * Tests the Limitless hooks through Host, starting with when max blue and max red count as fully
 * chanted. It covers how a red meeting its owner's blue makes one hollow nuke and drains the
 * purple bar, and how unqualified nukes are kept out of the level. It also covers how World
 * Cutting tags projectiles, how the blue hooks pull entities, and when a max blue orb is discarded
 * or pulls. fullyChanted() is the shared setup for a qualified player, while spawn() and orb()
 * place entities in the Host's level before a handler is called on them. Results are read from
 * motion, persistent data, bars, cooldowns and entity counts, and reset() restores global state
 * after each test.
 */
package com.jaldedor.jakebalanceadditions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaldedor.jakebalanceadditions.maxbar.MaxMoveBarManager;
import com.jaldedor.jakebalanceadditions.maxbar.MaxMoveBarType;
import com.jaldedor.jakebalanceadditions.mixin.BlueCastConeMixin;
import com.jaldedor.jakebalanceadditions.mixin.BlueOrbChantTickMixin;
import com.jaldedor.jakebalanceadditions.mixin.BlueOrbTickMixin;
import com.jaldedor.jakebalanceadditions.mixin.BlueSimpleTickMixin;
import com.jaldedor.jakebalanceadditions.mixin.CalamitousShrineAbilitiesMixin;
import com.jaldedor.jakebalanceadditions.mixin.RedMaxProjectileOnTickMixin;
import com.jaldedor.jakebalanceadditions.mixin.TrueLapseBlueStartMixin;
import com.jaldedor.jakebalanceadditions.mixin.TrueRedEndProcedureMixin;
import com.jaldedor.jakebalanceadditions.mixin.TrueRedStartMixin;

import cursedfate.init.CursedfateModEntities;
import cursedfate.network.CursedfateModVariables;

import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class LimitlessTest {
    /**
     * Entity types built here under the ids of the red projectile, the max blue effect, the lapse
     * blue orb and a plain arrow, each with its own size.
     */
    private static final EntityType<Projectile> RED = new EntityType<>("cursedfate:red_max_projectile", Projectile::new, 0.5f, 0.5f);
    private static final EntityType<Entity> MAX_BLUE = new EntityType<>("cursedfate:vfx_max_blue", Entity::new, 1f, 1f);
    private static final EntityType<Projectile> ORB = new EntityType<>("cursedfate:vfx_true_lapse_blue", Projectile::new, 1f, 1f);
    private static final EntityType<Projectile> ARROW = new EntityType<>("minecraft:arrow", Projectile::new, 0.5f, 0.5f);
    private final Host host = new Host();

    @AfterEach
    void reset() {
        Host.reset();
    }

    /**
     * Sets chant number 2 and the two true red persistent flags, then runs the lapse blue start
     * hook and the true red start's before and after hooks in that order. The first test shows
     * this leaves both max blue and max red qualified.
     */
    private ServerPlayer fullyChanted() {
        ServerPlayer player = host.player("LimitLess", 4);
        Host.vars(player).ChantNumber = 2;
        player.getPersistentData().m_128379_("TrueRedBoolMaximum", true);
        player.getPersistentData().m_128379_("TrueRedBoolChant", true);
        host.cast(TrueLapseBlueStartMixin.class, "beforeTrueLapseBlueStart", player);
        host.cast(TrueRedStartMixin.class, "beforeTrueRedStart", player);
        host.cast(TrueRedStartMixin.class, "afterTrueRedStart", player);
        return player;
    }

    /**
     * Places the entity, adds it to the Host's level and returns it; the generic return keeps the
     * caller's type.
     */
    private <T extends Entity> T spawn(T entity, double x, double y, double z) {
        entity.m_7678_(x, y, z, 0, 0);
        host.level.addFreshEntity(entity);
        return entity;
    }

    /**
     * The blue tests space these orbs 100 apart on x, each owned by the caster.
     */
    private Projectile orb(ServerPlayer owner, double x) {
        Projectile orb = new Projectile(ORB, host.level);
        orb.setOwner(owner);
        return spawn(orb, x, 64, 0);
    }

    @Test
    void maxRedAndMaxBlueQualifyOnlyWhenFullyChanted() {
        ServerPlayer player = fullyChanted();
        assertTrue(MaxMoveBarManager.hasFullyChantedMaxBlue(player));
        assertTrue(MaxMoveBarManager.hasFullyChantedMaxRed(player));

        host.tick(1);
        Host.vars(player).ChantNumber = 0;
        host.tick(79);
        // With ChantNumber now 0, a blue start 80 ticks after the chanted one still qualifies.
        host.cast(TrueLapseBlueStartMixin.class, "beforeTrueLapseBlueStart", player);
        assertTrue(MaxMoveBarManager.hasFullyChantedMaxBlue(player));
        host.tick(1);
        // One tick later, at 81, neither a blue nor a red start qualifies, though the persistent
        // flags set by fullyChanted are still there.
        host.cast(TrueLapseBlueStartMixin.class, "beforeTrueLapseBlueStart", player);
        host.cast(TrueRedStartMixin.class, "beforeTrueRedStart", player);
        assertFalse(MaxMoveBarManager.hasFullyChantedMaxBlue(player));
        assertFalse(MaxMoveBarManager.hasFullyChantedMaxRed(player));

        ServerPlayer ending = host.player("LimitLess", 3);
        CursedfateModVariables.PlayerVariables vars = Host.vars(ending);
        vars.MaximumOutput = true;
        vars.Chant = true;
        ending.getPersistentData().m_128347_("MaxRedTimer2", 14.0);
        // A true red end with MaxRedTimer2 at 14 does not qualify max red while 15 does, so the
        // threshold lies between the two.
        host.cast(TrueRedEndProcedureMixin.class, "beforeTrueRedEnd", ending);
        assertFalse(MaxMoveBarManager.hasFullyChantedMaxRed(ending));
        ending.getPersistentData().m_128347_("MaxRedTimer2", 15.0);
        host.cast(TrueRedEndProcedureMixin.class, "beforeTrueRedEnd", ending);
        assertTrue(MaxMoveBarManager.hasFullyChantedMaxRed(ending));
    }

    @Test
    void aQualifiedRedMeetingItsOwnersBlueSpawnsOneHollowNuke() {
        ServerPlayer player = fullyChanted();
        Entity blue = new Entity(MAX_BLUE, host.level);
        blue.getPersistentData().m_128359_("PlayerUUID", player.m_20149_());
        spawn(blue, 0, 64, 5);
        Projectile red = new Projectile(RED, host.level);
        red.setOwner(player);
        red.m_20256_(new Vec3(1, 0, 0));
        spawn(red, 2, 64, 5);
        LivingEntity carried = host.mob(3, 64, 5);
        // The red at x = 2 lies between its owner's blue at x = 0 and a mob at x = 3, all at z =
        // 5.
        Host.bars(player).set(MaxMoveBarType.PURPLE, 350);

        assertFalse(Host.call(RedMaxProjectileOnTickMixin.class, "beforeRedMaxProjectileTick", host.level, 2.0, 64.0, 5.0, player, red));
        // The same hook run twice must still leave only one nuke.
        Host.call(RedMaxProjectileOnTickMixin.class, "beforeRedMaxProjectileTick", host.level, 2.0, 64.0, 5.0, player, red);

        assertEquals(1, host.level.m_6443_(Entity.class, new AABB(-50, 0, -50, 50, 128, 50),
                e -> e.m_6095_() == CursedfateModEntities.VFX_HOLLOW_NUKE.get()).size());
        // The nuke takes all 350 in PURPLE rather than a fixed price.
        assertEquals(0.0, Host.bars(player).get(MaxMoveBarType.PURPLE));
        // The mob beside the red is carried: the first component of its m_20184_ vector is 1.35.
        assertEquals(1.35, carried.m_20184_().f_82479_, 1e-9);
        host.tick(1);
        // One tick later, slot 1's cooldown reads 80.
        assertEquals(80.0, Host.cooldown(player, 1));
    }

    @Test
    void theNukeDrainsPurpleAtMostOncePer80Ticks() {
        ServerPlayer player = host.player("LimitLess", 4);
        Host.bars(player).set(MaxMoveBarType.PURPLE, 300);
        // A nuke already tagged JBA_HollowNukeHandled is accepted and drains its owner's purple
        // from 300 to 0.
        assertTrue(host.level.addFreshEntity(handledNuke(player)));
        assertEquals(0.0, Host.bars(player).get(MaxMoveBarType.PURPLE));
        Host.bars(player).set(MaxMoveBarType.PURPLE, 300);
        host.tick(79);
        host.level.addFreshEntity(handledNuke(player));
        // After 79 ticks a second nuke leaves the refilled 300 alone; at tick 80 the third drains
        // it, so draining happens at most once per 80 ticks.
        assertEquals(300.0, Host.bars(player).get(MaxMoveBarType.PURPLE));
        host.tick(1);
        host.level.addFreshEntity(handledNuke(player));
        assertEquals(0.0, Host.bars(player).get(MaxMoveBarType.PURPLE));
    }

    private Entity handledNuke(ServerPlayer owner) {
        Entity nuke = new Entity(CursedfateModEntities.VFX_HOLLOW_NUKE.get(), host.level);
        nuke.getPersistentData().m_128359_("PlayerUUID", owner.m_20149_());
        nuke.getPersistentData().m_128379_("JBA_HollowNukeHandled", true);
        return nuke;
    }

    @Test
    void anUnqualifiedNukeIsKeptOutAndAnExcludedProjectileIsTagged() {
        ServerPlayer player = host.player("Calamitous Shrine", 95);
        Entity nuke = new Entity(CursedfateModEntities.VFX_HOLLOW_NUKE.get(), host.level);
        nuke.getPersistentData().m_128359_("PlayerUUID", player.m_20149_());
        // A nuke whose owner never qualified and which carries no handled tag is refused by the
        // level, and its m_6084_ reads false.
        assertFalse(host.level.addFreshEntity(nuke));
        assertFalse(nuke.m_6084_());

        Host.vars(player).MaximumOutput = true;
        Host.vars(player).AbilityToCast = 95;
        Host.bars(player).set(MaxMoveBarType.WORLD_CUTTING, 200);
        assertFalse(host.cast(CalamitousShrineAbilitiesMixin.class, "beforeCalamitousShrine", player));
        Projectile arrow = new Projectile(ARROW, host.level);
        arrow.setOwner(player);
        spawn(arrow, 1, 64, 0);
        // An arrow owned by the player and spawned after the World Cutting payment is tagged with
        // mask 6.
        assertEquals(6, arrow.getPersistentData().m_128451_("JBA_MaxBarExcludedMask"));
        LivingEntity mob = host.mob(2, 64, 0);
        Host.hurt(player, mob, 10f);
        // A direct hit right after the cast adds nothing to FUGA.
        assertEquals(0.0, Host.bars(player).get(MaxMoveBarType.FUGA));

        host.tick(180);
        MinecraftForge.EVENT_BUS.post(new LivingHurtEvent(mob, new DamageSource("arrow", arrow, player), 10f));
        // After 180 more ticks the tagged arrow's hit still adds nothing, while a direct hit of 10
        // now adds 10 to FUGA.
        assertEquals(0.0, Host.bars(player).get(MaxMoveBarType.FUGA));
        Host.hurt(player, mob, 10f);
        assertEquals(10.0, Host.bars(player).get(MaxMoveBarType.FUGA));
    }

    @Test
    void theFourBlueHooksPullWhatIsAheadTowardTheirSource() {
        ServerPlayer caster = host.player("LimitLess", 1);
        LivingEntity cast = host.mob(0, 63.1, 10);
        LivingEntity orb = host.mob(100, 63.1, 10);
        LivingEntity chant = host.mob(200, 63.1, 22);
        LivingEntity simple = host.mob(300, 63.1, 10);
        // Mobs sit 100 apart on x, so each hook has only its own mob ahead of its source. The
        // chant orb's mob is at z = 22, farther out than the 21 that the cone test shows the cast
        // cone ignoring.
        host.cast(BlueCastConeMixin.class, "blueCone", caster);
        host.cast(BlueOrbTickMixin.class, "blueCone", orb(caster, 100));
        host.cast(BlueOrbChantTickMixin.class, "blueCone", orb(caster, 200));
        // This handler takes only the level and the orb, so it is called through Host.call rather
        // than cast.
        Host.call(BlueSimpleTickMixin.class, "blueCone", host.level, orb(caster, 300));
        for (LivingEntity pulled : new LivingEntity[] {cast, orb, chant, simple}) {
            // Each pulled mob ends with about -3 in the third motion component, toward its source,
            // and has its f_19812_ flag set.
            assertEquals(-3.0, pulled.m_20184_().f_82481_, 0.05);
            assertTrue(pulled.f_19812_);
        }

        Host.vars(caster).Flow = true;
        LivingEntity still = host.mob(400, 63.1, 10);
        host.cast(BlueOrbTickMixin.class, "blueCone", orb(caster, 400));
        // In Flow the orb hook pulls nothing.
        assertEquals(0.0, still.m_20184_().m_82553_());
    }

    @Test
    void theConeTakesTargetsWithin22DegreesOrNearItsAxisAndStopsThoseComingIn() {
        ServerPlayer caster = host.player("LimitLess", 1);
        // Targets 10 blocks out at 21 and 23 degrees bracket the 22-degree limit. nearAxis, at 2.5
        // blocks and 40 degrees, is taken for being near the axis, and tooFar sits 21 out on the
        // axis.
        LivingEntity at21 = host.mob(10 * Math.sin(Math.toRadians(21)), 63.1, 10 * Math.cos(Math.toRadians(21)));
        LivingEntity at23 = host.mob(10 * Math.sin(Math.toRadians(23)), 63.1, 10 * Math.cos(Math.toRadians(23)));
        LivingEntity nearAxis = host.mob(2.5 * Math.sin(Math.toRadians(40)), 63.1, 2.5 * Math.cos(Math.toRadians(40)));
        LivingEntity tooFar = host.mob(0, 63.1, 21);
        // behind and comingIn move toward the caster, while goingAway moves away from it.
        LivingEntity behind = host.mob(0, 63.1, -5);
        behind.m_20256_(new Vec3(0, 0, 0.5));
        LivingEntity comingIn = host.mob(10, 63.1, 0);
        comingIn.m_20256_(new Vec3(-1, 0, 0));
        LivingEntity goingAway = host.mob(-10, 63.1, 0);
        goingAway.m_20256_(new Vec3(-1, 0, 0));
        ServerPlayer player = host.player("");
        player.m_7678_(0, 63.1, 8, 0, 0);

        host.cast(BlueCastConeMixin.class, "blueCone", caster);

        assertTrue(at21.m_20184_().f_82481_ < 0);
        assertEquals(0.0, at23.m_20184_().m_82553_());
        assertTrue(nearAxis.m_20184_().f_82481_ < 0);
        assertEquals(0.0, tooFar.m_20184_().m_82553_());
        // Outside the cone, motion toward the caster is cancelled, while goingAway keeps its -1.
        assertEquals(0.0, behind.m_20184_().m_82553_());
        assertEquals(0.0, comingIn.m_20184_().m_82553_());
        assertEquals(-1.0, goingAway.m_20184_().f_82479_);
        // The player standing in the cone is sent a motion packet as its first packet.
        assertTrue(player.f_8906_.sent.get(0) instanceof ClientboundSetEntityMotionPacket);
    }

    @Test
    void aTrackedMaxBlueOrbIsDiscardedAfter1200Ticks() {
        Entity orb = spawn(new Entity(MAX_BLUE, host.level), 0, 64, 0);
        MaxMoveBarManager.trackMaxBlueOrb(orb);
        ServerLevel nether = new ServerLevel(Host.SERVER);
        // A second level is ticked alongside. The orb survives 1199 ticks of both and goes on the
        // 1200th tick of its own level, so only its own level's ticks count.
        for (int i = 0; i < 1199; i++) {
            nether.tick();
            host.tick(1);
        }
        assertTrue(orb.m_6084_());
        host.tick(1);
        assertFalse(orb.m_6084_());
        // It is also absent from what m_45933_ returns for its own box.
        assertFalse(host.level.m_45933_(null, orb.m_20191_()).contains(orb));
    }

    @Test
    void maxBlueDiscardAndPullFollowTheTurnOffAndChantFlags() {
        ServerPlayer owner = host.player("LimitLess", 1);
        Entity orb = new Entity(MAX_BLUE, host.level);
        orb.getPersistentData().m_128359_("PlayerUUID", owner.m_20149_());
        // An orb tagged with its owner's UUID may be discarded on turn-off, and it pulls.
        assertTrue(MaxMoveBarManager.allowMaxBlueTurnOffDiscard(orb));
        assertTrue(MaxMoveBarManager.shouldMaxBlueApplyPull(host.level, orb));
        owner.getPersistentData().m_128347_("MaxBlueTurnOff", 0.0);
        // Once the owner has MaxBlueTurnOff set, even to 0.0, the pull stops.
        assertFalse(MaxMoveBarManager.shouldMaxBlueApplyPull(host.level, orb));

        orb.getPersistentData().m_128347_("MaxBlueTurnOff", 1.0);
        // MaxBlueTurnOff on the orb itself blocks the turn-off discard.
        assertFalse(MaxMoveBarManager.allowMaxBlueTurnOffDiscard(orb));
        Entity chanted = new Entity(MAX_BLUE, host.level);
        chanted.getPersistentData().m_128379_("JBA_FullyChantedMaxBlue", true);
        // A fully chanted orb with no owner tag is not discarded on turn-off, yet still pulls.
        assertFalse(MaxMoveBarManager.allowMaxBlueTurnOffDiscard(chanted));
        assertTrue(MaxMoveBarManager.shouldMaxBlueApplyPull(host.level, chanted));
    }
}
