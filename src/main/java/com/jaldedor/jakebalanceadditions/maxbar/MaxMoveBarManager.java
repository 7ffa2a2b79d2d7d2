package com.jaldedor.jakebalanceadditions.maxbar;

import com.jaldedor.jakebalanceadditions.BalanceCooldownLinks;
import com.jaldedor.jakebalanceadditions.PendingCooldownEnforcer;
import com.jaldedor.jakebalanceadditions.combat.HitStun;
import com.jaldedor.jakebalanceadditions.config.JbaConfig;
import com.jaldedor.jakebalanceadditions.config.JbaSettings;
import com.jaldedor.jakebalanceadditions.network.JakeBalanceNetwork;

import cursedfate.init.CursedfateModEntities;
import cursedfate.network.CursedfateModVariables;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Max move bar system.
 *
 * Bars charge from damage the player deals and gate max moves (Purple, World Cutting,
 * Fuga, Domain Expansion and ultimates) on their cost.
 */
public final class MaxMoveBarManager {
    private static final String INNATE_MENU = "Innate";
    /**
     * Slots 1 to 22 are read by reflection through the AbilityNumN and abilitycooldownN fields, so
     * every slot scan in this class (hasAbility, cooldown clearing, hit-stun floors, interrupt
     * refunds) walks this inclusive range.
     */
    private static final int FIRST_ABILITY_SLOT = 1;
    private static final int LAST_ABILITY_SLOT = 22;

    // Limitless ability ids.
    private static final int GOJO_BLUE = 1;
    private static final int GOJO_RED = 3;
    private static final int GOJO_PURPLE = 4;
    /**
     * Ids 5 and 99 are the Maximum Output toggles; isModeToggleAbility makes them never gated,
     * never counted as equipped by hasAbility and never given hit-stun or interrupt cooldown
     * changes.
     */
    private static final int GOJO_MAXIMUM_OUTPUT_MODE = 5;

    // Calamitous Shrine ability ids.
    private static final int SHRINE_120_DISMANTLE = 95;
    private static final int SHRINE_ENHANCED_SPIDERWEB = 97;
    private static final int SHRINE_FUGA = 98;
    private static final int SHRINE_MAXIMUM_OUTPUT_MODE = 99;

    private static final int SHRINE_BASE_DISMANTLE = 26;
    private static final int SHRINE_BASE_SPIDERWEB = 28;
    /**
     * Also reused as the cost of World Cutting Slash (ability 95) in requirementFor, and
     * beforeBaseFuga charges exactly this amount.
     */
    private static final double BASE_FUGA_COST = 200.0;

    // Ultimate ability ids of the other movesets.
    private static final int CURSED_PARTNERS_ENERGY_BLAST = 54; // True Love Beam.
    private static final int STAR_RAGE_JUPITER = 72;
    private static final int DISASTER_COFFIN_IRON_MOUNTAIN = 80;

    /**
     * Built-in domain ability ids. Further domain ids are learned at runtime from observed domain casts.
     */
    private static final int[] DOMAIN_ABILITY_IDS = new int[] {6, 31, 56, 74, 80, 86, 100};

    /**
     * Filled from observed casts, registerDomainAbility and restoreLearnedDomains; isDomainAbility
     * and hasAnyDomainAbility consult it next to DOMAIN_ABILITY_IDS. It is shared, not per player,
     * so an id learned from one player's cast becomes a Domain move for everyone.
     */
    private static final Set<Integer> LEARNED_DOMAIN_IDS = ConcurrentHashMap.newKeySet();

    /**
     * A ChantNumber at or above 2.0 counts as a max chant: captureRecentMaxChant refreshes the
     * recent-chant token from it and reachedRecentMaxChant accepts it directly.
     */
    public static final double NUKE_CHANT_REQUIREMENT = 2.0;

    // Ability ids that must never be learned as domain abilities.
    private static final Set<Integer> NEVER_DOMAIN_IDS = Set.of(
            GOJO_BLUE,
            GOJO_RED,
            GOJO_PURPLE,
            GOJO_MAXIMUM_OUTPUT_MODE,
            SHRINE_120_DISMANTLE,
            SHRINE_ENHANCED_SPIDERWEB,
            SHRINE_FUGA,
            SHRINE_MAXIMUM_OUTPUT_MODE,
            CURSED_PARTNERS_ENERGY_BLAST,
            STAR_RAGE_JUPITER
    );

    /** Last pressed ability; a domain cast within the attribution window is credited to it. */
    private static final Map<UUID, Integer> LAST_PRESSED_ABILITY = new ConcurrentHashMap<>();
    /**
     * Press stamp paired with LAST_PRESSED_ABILITY; observeDomainCast credits casts within 100
     * ticks of it and reduceInterruptedCooldown refunds within 30, removing the stamp after a
     * refund.
     */
    private static final Map<UUID, Long> LAST_PRESSED_TIME = new ConcurrentHashMap<>();
    /**
     * Inclusive: a domain cast exactly 100 ticks after the press is still credited to the pressed
     * ability.
     */
    private static final long PRESS_ATTRIBUTION_WINDOW_TICKS = 100L;

    /**
     * Stored lower-cased, so "Shrine" and "shrine" become one entry.
     */
    private static final Set<String> LEARNED_DOMAIN_TECHNIQUES = ConcurrentHashMap.newKeySet();
    private static final double REGULAR_PURPLE_COST = 100.0;
    /**
     * Domain cost and full mark before the multiplier; with a domainMultiplier of 1.5 both become
     * 900.
     */
    private static final double DOMAIN_FILL = 600.0;
    /**
     * Set to 60 whenever a Domain payment starts grace; while it is positive, observeDomainCast
     * charges nothing and a domain press passes unpaid. DOMAIN_GRACE_SAW_ACTIVE records that the
     * player's own domain has appeared since, so tickDomainPressGrace can end grace once that
     * domain closes.
     */
    private static final Map<UUID, Integer> DOMAIN_PRESS_GRACE_TICKS = new ConcurrentHashMap<>();
    private static final Set<UUID> DOMAIN_GRACE_SAW_ACTIVE = ConcurrentHashMap.newKeySet();
    private static final int DOMAIN_PRESS_GRACE_MAX_TICKS = 60;
    private static final double ULT_FILL = 400.0; // CP / Disaster / Star / custom ultimates.
    /**
     * Tick counts put into DAMAGE_EXCLUSIONS after a payment; they drop by one per player tick, so
     * a Domain payment keeps the Domain entry alive for 300 ticks.
     */
    private static final int DOMAIN_DAMAGE_EXCLUSION_TICKS = 300;
    private static final int ULT_DAMAGE_EXCLUSION_TICKS = 220;
    private static final int PURPLE_DAMAGE_EXCLUSION_TICKS = 220;
    private static final int WORLD_CUTTING_DAMAGE_EXCLUSION_TICKS = 180;
    private static final int FUGA_DAMAGE_EXCLUSION_TICKS = 900;

    /**
     * Entity persistent-data keys: tagExcludedDamageEntity writes a bit mask and the owning
     * player's UUID, and hasExcludedPersistentTag reads them back to skip that entity's hits when
     * charging.
     */
    private static final String PERSISTENT_EXCLUDED_MASK = "JBA_MaxBarExcludedMask";
    private static final String PERSISTENT_EXCLUDED_OWNER = "JBA_MaxBarExcludedOwner";
    /**
     * Flags written on Max Blue orbs and Max Red projectiles once their owner qualified; the nuke
     * checks accept a tagged entity without consulting the owner's timers again.
     */
    private static final String PERSISTENT_FULLY_CHANTED_MAX_BLUE = "JBA_FullyChantedMaxBlue";
    private static final String PERSISTENT_FULLY_CHANTED_MAX_RED = "JBA_FullyChantedMaxRed";
    /**
     * Set on a Red projectile once its nuke spawned and on each nuke this class spawns, so one Red
     * yields at most one nuke and onEntityJoinLevel lets that nuke in.
     */
    private static final String PERSISTENT_HOLLOW_NUKE_HANDLED = "JBA_HollowNukeHandled";
    private static final int HOLLOW_NUKE_DAMAGE_EXCLUSION_TICKS = 900;

    /**
     * Bar data per player, created lazily by getOrCreate and dropped on logout, so charge does not
     * survive a reconnect.
     */
    private static final Map<UUID, MaxMoveBarData> DATA = new ConcurrentHashMap<>();
    /**
     * Remaining exclusion ticks per bar; only the Purple, World Cutting and Fuga entries feed
     * activeExclusionMask.
     */
    private static final Map<UUID, EnumMap<MaxMoveBarType, Integer>> DAMAGE_EXCLUSIONS = new ConcurrentHashMap<>();
    /**
     * Holds 80 ticks after a paid Fuga so the following Calamitous Fuga start in
     * beforeHeianFugaStart is free; consumed there or expired by tickShortTimers.
     */
    private static final Map<UUID, Integer> PAID_FUGA_START_TOKENS = new ConcurrentHashMap<>();
    /** Ability whose cost the key press paid, so the cast hook does not charge it again. */
    private static final Map<UUID, Integer> PAID_PRESS_ABILITY = new ConcurrentHashMap<>();
    /**
     * 80-tick guard so triggerHollowNuke empties the Purple bar only once when several calls
     * arrive for the same nuke.
     */
    private static final Map<UUID, Integer> RECENT_HOLLOW_NUKE_PAYMENT_TICKS = new ConcurrentHashMap<>();
    /**
     * Set to 100 ticks after a nuke spawns from a qualified Red and Blue, letting further nukes of
     * that owner pass onEntityJoinLevel meanwhile.
     */
    private static final Map<UUID, Integer> RECENT_VALID_HOLLOW_NUKE_TICKS = new ConcurrentHashMap<>();
    /**
     * Both qualification timers are set to 1400 ticks (20 * 70) and lose one per player tick.
     */
    private static final Map<UUID, Integer> FULLY_CHANTED_MAX_BLUE_TICKS = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> FULLY_CHANTED_MAX_RED_TICKS = new ConcurrentHashMap<>();
    /**
     * Refreshed to 80 on every tick while ChantNumber is at least 2, so a max chant stays valid
     * for about 80 ticks after it ends.
     */
    private static final Map<UUID, Integer> RECENT_MAX_CHANT_TICKS = new ConcurrentHashMap<>();
    /**
     * Stamp and ability id of the last gate denial; shouldBlockCooldown and
     * clearCooldownAfterDenial act on them for at most 10 ticks.
     */
    private static final Map<UUID, Long> DENIED_COOLDOWN_BLOCK = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> DENIED_ABILITY = new ConcurrentHashMap<>();
    /**
     * Technique seen on the previous tick, compared by resetBarsOnKitChange.
     */
    private static final Map<UUID, String> LAST_TECHNIQUE = new ConcurrentHashMap<>();

    private static final long DENIED_COOLDOWN_BLOCK_TICKS = 10L; // blocks startup/delayed ability cooldown creation after a gate denial
    private static final int RECENT_MAX_CHANT_WINDOW_TICKS = 80;
    private static final String PERSISTENT_MAX_BLUE_AGE = "JBA_MaxBlueAge";
    /**
     * The sweep adds 20 to an orb's age on every 20th level tick, so an orb is discarded after 60
     * sweeps, about 1200 ticks.
     */
    private static final int MAX_BLUE_LATENT_LIFETIME_TICKS = 1200;

    // ---------------------------------------------------------------------------------------------
    // Learned domains
    // ---------------------------------------------------------------------------------------------

    /** Learns the domain ability id and technique from an observed domain cast and pays the Domain bar. */
    public static void observeDomainCast(Entity caster) {
        if (!(caster instanceof ServerPlayer player)) return;
        CursedfateModVariables.PlayerVariables vars = getVars(player);
        if (vars == null) return;

        boolean changed = false;
        // AbilityToCast is stored as a double; rounding turns e.g. 31.0 into 31.
        int abilityId = (int) Math.round(vars.AbilityToCast);
        // Credit the cast to the ability pressed within the attribution window.
        Integer pressed = LAST_PRESSED_ABILITY.get(player.m_20148_());
        Long pressedAt = LAST_PRESSED_TIME.get(player.m_20148_());
        // A press older than 100 ticks, or none at all, leaves the rounded AbilityToCast as the id
        // to learn.
        if (pressed != null && pressedAt != null
                && player.m_9236_().m_46467_() - pressedAt <= PRESS_ATTRIBUTION_WINDOW_TICKS) {
            abilityId = pressed;
        }
        // An id is learned only when positive, not on NEVER_DOMAIN_IDS and not already a built-in
        // or learned domain, so repeat casts of a known domain do not set changed.
        if (abilityId > 0 && !NEVER_DOMAIN_IDS.contains(abilityId) && !isDomainAbility(abilityId)) {
            LEARNED_DOMAIN_IDS.add(abilityId);
            changed = true;
        }
        // Set.add returns true only for a new lower-cased technique, which is what marks the
        // config for saving.
        if (vars.Technique != null && !vars.Technique.isEmpty()
                && LEARNED_DOMAIN_TECHNIQUES.add(vars.Technique.toLowerCase())) {
            changed = true;
        }
        // At most one JbaConfig.save per cast, however many of the two sets grew.
        if (changed) JbaConfig.save();

        // The cast pays the full domainFill unless an earlier payment started grace within the
        // last 60 ticks, or the player is in or near another domain. After paying, the Domain bar
        // is excluded for 300 ticks and grace starts, so a second cast hook for the same expansion
        // is free.
        if (JbaSettings.domainBarEnabled() && !inDomainPressGrace(player.m_20148_())
                && !isCaughtInForeignDomain(player, vars)) {
            MaxMoveBarData data = getOrCreate(player);
            data.spend(MaxMoveBarType.DOMAIN, domainFill());
            markDamageExcluded(player, MaxMoveBarType.DOMAIN, DOMAIN_DAMAGE_EXCLUSION_TICKS);
            beginDomainPressGrace(player.m_20148_());
            sendSync(player, data);
        }
    }

    /**
     * Skips ids of zero or below and saves only when the id is new; unlike the learning path it
     * does not consult NEVER_DOMAIN_IDS.
     */
    public static void registerDomainAbility(int abilityId) {
        if (abilityId > 0 && LEARNED_DOMAIN_IDS.add(abilityId)) JbaConfig.save();
    }

    /**
     * Returns whether the id was present, saving only then; built-in DOMAIN_ABILITY_IDS are not in
     * this set and stay domain moves.
     */
    public static boolean unregisterDomainAbility(int abilityId) {
        boolean removed = LEARNED_DOMAIN_IDS.remove(abilityId);
        if (removed) JbaConfig.save();
        return removed;
    }

    /**
     * Empties both learned sets and saves, leaving only DOMAIN_ABILITY_IDS as domain moves.
     */
    public static void clearLearnedDomains() {
        LEARNED_DOMAIN_IDS.clear();
        LEARNED_DOMAIN_TECHNIQUES.clear();
        JbaConfig.save();
    }

    /**
     * Returns a copy, so callers can change the list without touching the live set.
     */
    public static List<String> learnedDomainTechniques() {
        return new ArrayList<>(LEARNED_DOMAIN_TECHNIQUES);
    }

    /**
     * Merges saved ids and techniques into the live sets without clearing them first. Null or
     * non-positive ids are skipped; ids on NEVER_DOMAIN_IDS are counted and, if any,
     * JbaConfig.markDirty is called. Techniques are lower-cased to match the learning path, and no
     * save is issued here.
     */
    public static void restoreLearnedDomains(List<Integer> ids, List<String> techniques) {
        int rejected = 0;
        if (ids != null) {
            for (Integer id : ids) {
                if (id == null || id <= 0) continue;
                if (NEVER_DOMAIN_IDS.contains(id)) {
                    rejected++;
                    continue;
                }
                LEARNED_DOMAIN_IDS.add(id);
            }
        }
        if (rejected > 0) JbaConfig.markDirty();
        if (techniques != null) {
            for (String technique : techniques) {
                if (technique != null && !technique.isEmpty()) {
                    LEARNED_DOMAIN_TECHNIQUES.add(technique.toLowerCase());
                }
            }
        }
    }

    /**
     * Returns a copy of the learned ids, in no set order.
     */
    public static List<Integer> learnedDomainAbilities() {
        return new ArrayList<>(LEARNED_DOMAIN_IDS);
    }

    /**
     * e.g. DOMAIN_FILL 600 with a domainMultiplier of 0.5 gives a Domain cost of 300.
     */
    private static double domainFill() {
        return DOMAIN_FILL * JbaSettings.domainMultiplier();
    }

    /**
     * One value for every built-in and custom ultimate: 400 times ultMultiplier.
     */
    private static double ultFill() {
        return ULT_FILL * JbaSettings.ultMultiplier();
    }

    /** Charge at which a bar is full, with the configured Domain/ultimate multipliers applied. */
    public static double effectiveFullAt(MaxMoveBarType type) {
        // Purple, World Cutting and Fuga keep their enum's fixed fullAt, while Domain and every
        // ultimate bar follow the live multipliers; sendSync sends these values so the client's
        // bar scale follows the settings.
        return switch (type) {
            case DOMAIN -> domainFill();
            case CURSED_PARTNERS_ULT, DISASTER_ULT, STAR_RAGE_ULT, CUSTOM_ULT_1, CUSTOM_ULT_2, CUSTOM_ULT_3,
                 CUSTOM_ULT_4, CUSTOM_ULT_5, CUSTOM_ULT_6, CUSTOM_ULT_7 -> ultFill();
            default -> type.fullAt();
        };
    }

    /**
     * Lazily creates an empty bar set on first use; every path that reads or writes charge goes
     * through here.
     */
    public static MaxMoveBarData getOrCreate(ServerPlayer player) {
        return DATA.computeIfAbsent(player.m_20148_(), ignored -> new MaxMoveBarData());
    }

    /**
     * Pay max-move bar costs before the normal ability code runs.
     *
     * Returning true cancels the cast. Returning false lets the move continue without
     * this mod replacing, remapping, or redirecting the ability.
     */
    public static boolean blockPendingMaxMoveBeforeAbilitys(Entity entity) {
        if (!(entity instanceof ServerPlayer player)) return false;
        CursedfateModVariables.PlayerVariables vars = getVars(player);
        if (vars == null) return false;

        // resolvePendingAbilityId prefers a copied ability, then the held slot, and only then
        // falls back to AbilityToCast.
        int pendingAbility = resolvePendingAbilityId(vars);
        // Every positive press is recorded, toggles and ungated moves included, for domain
        // attribution in observeDomainCast and interrupt refunds in reduceInterruptedCooldown.
        if (pendingAbility > 0) {
            LAST_PRESSED_ABILITY.put(player.m_20148_(), pendingAbility);
            LAST_PRESSED_TIME.put(player.m_20148_(), player.m_9236_().m_46467_());
        }

        // Moveset management toggles should always be allowed to flip modes.
        // They never consume max-move-bar charge and should not be eaten by the gate.
        if (isModeToggleAbility(pendingAbility)) return false;

        // Pressing Red refreshes or clears the Max Red qualification from the current chant state
        // before anything below can cancel the press.
        if (pendingAbility == GOJO_RED) prepareGojoRedAttempt(player, vars);

        // Both domain short-circuits apply only outside Maximum Output and let the press through
        // without paying; observeDomainCast then decides whether the cast itself pays.
        if (!isMaximumOutput(vars) && isDomainAbility(pendingAbility)
                && (hasOwnDomainActive(vars) || inDomainPressGrace(player.m_20148_()))) {
            // An active own-domain retry is not a second domain-expansion payment.
            return false;
        }

        if (!isMaximumOutput(vars) && isDomainAbility(pendingAbility) && isCaughtInForeignDomain(player, vars)) {
            // Being trapped in another domain must never let a domain press spend charge.
            return false;
        }

        // A null requirement means the mod is off, the move is ungated or a rule in requirementFor
        // exempts it; the press goes ahead untouched.
        MaxMoveRequirement requirement = requirementFor(vars, pendingAbility);
        if (requirement == null) return false;

        MaxMoveBarData data = getOrCreate(player);
        // The 0.0001 slack treats a charge such as 199.99995 as enough for a cost of 200,
        // absorbing rounding in accumulated damage.
        if (data.get(requirement.bar()) + 0.0001 >= requirement.cost()) {
            // Only precast bars are paid here, and only when no slot holding the ability is on
            // cooldown; Purple waits for beforeLimitlessCast and Domain for observeDomainCast, so
            // with enough charge those presses pass without spending.
            if (spendsAtPrecast(requirement.bar())
                    && getMaxCooldownForAbilityId(vars, pendingAbility) <= 0.0
                    && trySpend(player, requirement)) {
                // Recorded so beforeCalamitousShrineCast skips a second charge for this World
                // Cutting or Fuga cast.
                PAID_PRESS_ABILITY.put(player.m_20148_(), pendingAbility);
                if (requirement.bar() == MaxMoveBarType.DOMAIN) beginDomainPressGrace(player.m_20148_());
            }
            // Enough charge always lets the press continue, whether or not anything was spent; a
            // move still on cooldown spends nothing.
            return false;
        }

        // Short of charge: the denial opens a cooldown-block window, the client is told and
        // resynced, and true cancels the cast.
        sendNotEnoughFeedback(player, requirement, data);
        sendSync(player, data);
        return true;
    }

    /**
     * Bars whose cost is paid at key press: custom and built-in ultimates, World Cutting and Fuga.
     * Purple is paid when the cast runs.
     */
    private static boolean spendsAtPrecast(MaxMoveBarType bar) {
        return bar.isCustom()
                || bar == MaxMoveBarType.CURSED_PARTNERS_ULT
                || bar == MaxMoveBarType.DISASTER_ULT
                || bar == MaxMoveBarType.STAR_RAGE_ULT
                || bar == MaxMoveBarType.WORLD_CUTTING
                || bar == MaxMoveBarType.FUGA;
    }

    /**
     * Pay Limitless Purple immediately before the cast runs.
     * Returning true cancels the cast.
     */
    public static boolean beforeLimitlessCast(Entity entity) {
        if (!(entity instanceof ServerPlayer player)) return false;
        CursedfateModVariables.PlayerVariables vars = getVars(player);
        if (vars == null || !isLimitless(vars.Technique)) return false;

        // At this hook the id is taken from the rounded AbilityToCast rather than the held slot.
        int castId = (int) Math.round(vars.AbilityToCast);
        if (castId == GOJO_RED) prepareGojoRedAttempt(player, vars);

        MaxMoveRequirement requirement = requirementFor(vars, castId);
        // Any non-Purple requirement, such as a Limitless domain, is left to the press gate or
        // observeDomainCast.
        if (requirement == null || requirement.bar() != MaxMoveBarType.PURPLE) return false;

        // A move still on cooldown is left to base and costs nothing.
        if (getMaxCooldownForAbilityId(vars, castId) > 0.0) return false;

        // Cancel the cast if not enough Purple is available.
        return !trySpend(player, requirement);
    }

    /**
     * Pay Calamitous Fuga or World Cutting immediately before the cast runs.
     * Returning true cancels the cast.
     */
    public static boolean beforeCalamitousShrineCast(Entity entity) {
        if (!(entity instanceof ServerPlayer player)) return false;
        CursedfateModVariables.PlayerVariables vars = getVars(player);
        if (vars == null || !isCalamitousShrine(vars.Technique)) return false;

        int castId = (int) Math.round(vars.AbilityToCast);

        // A move still on cooldown is left to base and costs nothing, and so is one its key press paid.
        if (getMaxCooldownForAbilityId(vars, castId) > 0.0) return false;
        // remove(key, value) clears the press token only when it names this cast, so a token for a
        // different ability stays and this cast is charged normally.
        if (PAID_PRESS_ABILITY.remove(player.m_20148_(), castId)) return false;

        MaxMoveRequirement requirement = requirementFor(vars, castId);
        if (requirement == null) return false;
        // Only World Cutting and Fuga are paid here; every other requirement returns false
        // untouched.
        if (requirement.bar() != MaxMoveBarType.WORLD_CUTTING && requirement.bar() != MaxMoveBarType.FUGA) return false;

        return !trySpend(player, requirement);
    }

    /**
     * Checks charge with the same 0.0001 slack as the press gate and, on a shortfall, sends denial
     * feedback and a sync and returns false. On success it spends the cost and starts an exclusion
     * on every bar the requirement lists, e.g. a World Cutting Slash excludes World Cutting and
     * Fuga charge for 180 ticks.
     */
    private static boolean trySpend(ServerPlayer player, MaxMoveRequirement requirement) {
        MaxMoveBarData data = getOrCreate(player);
        if (data.get(requirement.bar()) + 0.0001 < requirement.cost()) {
            sendNotEnoughFeedback(player, requirement, data);
            sendSync(player, data);
            return false;
        }

        data.spend(requirement.bar(), requirement.cost());
        for (MaxMoveBarType excludedBar : requirement.excludedBars()) {
            markDamageExcluded(player, excludedBar, requirement.exclusionTicks());
        }
        // Paid token, so the following Calamitous Fuga start is not charged again.
        if (requirement.bar() == MaxMoveBarType.FUGA) PAID_FUGA_START_TOKENS.put(player.m_20148_(), 80);
        sendSync(player, data);
        return true;
    }

    /**
     * Shared by every denial path. The chat line appears only with gate debug on, rounding the
     * cost and flooring the current charge, e.g. "needs 400, have 312".
     */
    private static void sendNotEnoughFeedback(ServerPlayer player, MaxMoveRequirement requirement, MaxMoveBarData data) {
        if (JbaSettings.gateDebug()) {
            player.m_5661_(Component.m_237113_("\u00A7c[gate] refused \u00A7f" + requirement.moveName()
                    + "\u00A7c: needs \u00A7f" + (int) Math.round(requirement.cost()) + " " + requirement.bar().label()
                    + "\u00A7c, have \u00A7f" + (int) Math.floor(data.get(requirement.bar()))), false);
        }
        // Opens the window in which shouldBlockCooldown returns true and clearCooldownAfterDenial
        // zeroes the denied ability's cooldown.
        DENIED_COOLDOWN_BLOCK.put(player.m_20148_(), player.m_9236_().m_46467_());
        CursedfateModVariables.PlayerVariables deniedVars = getVars(player);
        // The denied id is resolved again from the live variables rather than taken from the
        // requirement, so it is the held slot's ability at denial time.
        if (deniedVars != null) DENIED_ABILITY.put(player.m_20148_(), resolvePendingAbilityId(deniedVars));
        JakeBalanceNetwork.sendMaxMoveBarDenied(player, requirement.bar());
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_11937_, SoundSource.PLAYERS, 0.7f, 1.6f);
    }

    // ---------------------------------------------------------------------------------------------
    // Damage charge
    // ---------------------------------------------------------------------------------------------

    @SubscribeEvent
    public void onLivingHurt(LivingHurtEvent event) {
        // Zero or negative amounts never charge.
        if (event.getAmount() <= 0.0f) return;
        // The charging player is the causing entity, else the direct entity, else the owner of a
        // direct projectile.
        ServerPlayer player = findResponsiblePlayer(event.getSource());
        // Hurting oneself never charges.
        if (player == null || event.getEntity() == player) return;

        CursedfateModVariables.PlayerVariables vars = getVars(player);
        if (vars == null) return;

        double damage = Math.max(0.0, event.getAmount());
        if (damage <= 0.0) return;

        MaxMoveBarData data = getOrCreate(player);
        // The damage time is stamped before the exclusion check, so excluded hits still reach
        // markDamageTime.
        data.markDamageTime(player.m_9236_().m_46467_());

        // Do not let this mod's own max-move / nuke damage feed the bars.
        if (isExcludedMaxMoveDamage(player, event.getSource())) {
            // An excluded hit adds nothing but still resyncs.
            sendSync(player, data);
            return;
        }

        // Every qualifying bar receives the full amount; a 12-damage hit by a Calamitous Shrine
        // player who also has a domain ability equipped adds 12 each to World Cutting, Fuga and
        // Domain.
        boolean changed = false;

        // Limitless hit charges.
        if (isLimitless(vars.Technique) || hasAbility(vars, GOJO_PURPLE)) {
            data.add(MaxMoveBarType.PURPLE, damage);
            changed = true;
        }

        // Calamitous Shrine hit charges World Cutting and Fuga; base Shrine charges only Fuga.
        if (isCalamitousShrine(vars.Technique) || hasAnyAbility(vars, SHRINE_120_DISMANTLE,
                SHRINE_ENHANCED_SPIDERWEB, SHRINE_FUGA)) {
            // Having any of abilities 95, 97 or 98 equipped charges both Shrine bars even without
            // the Calamitous technique.
            data.add(MaxMoveBarType.WORLD_CUTTING, damage);
            data.add(MaxMoveBarType.FUGA, damage);
            changed = true;
        } else if (isBaseShrine(vars.Technique)) {
            data.add(MaxMoveBarType.FUGA, damage);
            changed = true;
        }

        // Domain charges while a domain ability is equipped and the own domain is not open.
        if (hasAnyDomainAbility(vars) && !hasOwnDomainActive(vars)) {
            // Domain stops charging while the player's own domain is open, so the expansion it
            // paid for cannot refill it.
            data.add(MaxMoveBarType.DOMAIN, damage);
            changed = true;
        }

        // Ultimates charge whenever their ability is equipped.
        if (hasAbility(vars, CURSED_PARTNERS_ENERGY_BLAST)) {
            // Ultimate bars charge whenever their ability is equipped, outside Maximum Output too,
            // and without checking ultBarsEnabled.
            data.add(MaxMoveBarType.CURSED_PARTNERS_ULT, damage);
            changed = true;
        }
        if (hasAbility(vars, DISASTER_COFFIN_IRON_MOUNTAIN)) {
            data.add(MaxMoveBarType.DISASTER_ULT, damage);
            changed = true;
        }
        if (hasAbility(vars, STAR_RAGE_JUPITER)) {
            data.add(MaxMoveBarType.STAR_RAGE_ULT, damage);
            changed = true;
        }

        // Custom bars charge when the ability id assigned to them in CustomUltBars is equipped.
        for (MaxMoveBarType custom : MaxMoveBarType.values()) {
            if (custom.isCustom() && customBarVisible(vars, custom)) {
                data.add(custom, damage);
                changed = true;
            }
        }

        // Syncs only when some bar grew.
        if (changed) sendSync(player, data);
    }

    // Qualifies Max Blue/Red entities, vetoes unqualified Hollow Nukes, and tags projectiles
    // fired during an active damage exclusion.
    @SubscribeEvent
    public void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_()) return;
        // The checks run in order and each kind returns, so a Max Blue, Max Red or nuke entity is
        // never tagged as a plain projectile below.
        Entity entity = event.getEntity();

        // Max Blue VFX is fully chanted if its owner recently qualified.
        if (isVfxMaxBlueEntity(entity)) {
            UUID ownerUuid = readPlayerUuid(entity);
            // The flag is written either way, so a Blue that appears after the 1400-tick window is
            // marked false.
            boolean fullyChanted = ownerUuid != null && FULLY_CHANTED_MAX_BLUE_TICKS.getOrDefault(ownerUuid, 0) > 0;
            entity.getPersistentData().m_128379_(PERSISTENT_FULLY_CHANTED_MAX_BLUE, fullyChanted);
            // The owner string lets isQualifiedMaxBlueEntity and isOwnedByPlayer match this orb to
            // its owner later.
            if (fullyChanted) entity.getPersistentData().m_128359_("JBA_QualifiedBlueOwner", ownerUuid.toString());
            return;
        }

        // Same for Max Red projectiles.
        if (isRedMaxProjectileEntity(entity)) {
            // Red projectiles prefer their projectile owner and fall back to a PlayerUUID tag.
            UUID ownerUuid = readProjectileOwnerUuid(entity);
            boolean fullyChanted = ownerUuid != null && FULLY_CHANTED_MAX_RED_TICKS.getOrDefault(ownerUuid, 0) > 0;
            entity.getPersistentData().m_128379_(PERSISTENT_FULLY_CHANTED_MAX_RED, fullyChanted);
            if (fullyChanted) entity.getPersistentData().m_128359_("JBA_QualifiedRedOwner", ownerUuid.toString());
            return;
        }

        if (isHollowNukeEntity(entity)) {
            UUID ownerUuid = readPlayerUuid(entity);
            // owner stays null when the PlayerUUID tag is missing or malformed.
            ServerPlayer owner = ownerUuid == null || entity.m_20194_() == null
                    ? null : entity.m_20194_().m_6846_().m_11259_(ownerUuid);
            // Only nukes spawned by this mod, or by an owner with a recent valid nuke or
            // fully chanted Max Red and Max Blue, are allowed.
            boolean handledByJakeBalance = entity.getPersistentData().m_128471_(PERSISTENT_HOLLOW_NUKE_HANDLED);
            // && binds tighter than ||, so the handled tag alone allows the nuke; otherwise the
            // owner must be resolved and have a valid nuke within the last 100 ticks or both Max
            // Red and Max Blue timers running. Red at 300 with Blue at 0 is refused.
            boolean allowed = handledByJakeBalance || owner != null
                    && (RECENT_VALID_HOLLOW_NUKE_TICKS.getOrDefault(ownerUuid, 0) > 0
                    || FULLY_CHANTED_MAX_RED_TICKS.getOrDefault(ownerUuid, 0) > 0 && FULLY_CHANTED_MAX_BLUE_TICKS.getOrDefault(ownerUuid, 0) > 0);
            if (!allowed) {
                // Prevent the entity itself so it can do no damage.
                event.setCanceled(true);
                // The refused entity is discarded as well as cancelled.
                entity.m_146870_();
                return;
            }
            // An allowed nuke drains Purple through triggerHollowNuke and is tagged with mask 1,
            // the Purple bit, so its hits never charge.
            if (owner != null) {
                triggerHollowNuke(owner);
                tagExcludedDamageEntity(owner, entity, 1);
            }
            return;
        }

        // Any other projectile fired by a player while a Purple, World Cutting or Fuga exclusion
        // runs carries that mask, so its hits stay excluded after the exclusion timer ends.
        if (!(entity instanceof Projectile projectile)) return;
        Entity owner = projectile.m_19749_();
        if (!(owner instanceof ServerPlayer player)) return;
        int mask = activeExclusionMask(player);
        if (mask <= 0) return;
        tagExcludedDamageEntity(player, entity, mask);
    }

    // ---------------------------------------------------------------------------------------------
    // Tick handling
    // ---------------------------------------------------------------------------------------------

    @SubscribeEvent
    public void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs once per player tick, in the END phase, for server players only.
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer player)) return;

        // Timers count down before captureRecentMaxChant refreshes its token, so a token set this
        // tick starts decreasing on the next tick.
        tickDamageExclusions(player);
        tickShortTimers(player);
        captureRecentMaxChant(player);
        // The denial cleanup runs on every tick of its 10-tick window, catching a cooldown the
        // denied ability picks up on any of them.
        clearCooldownAfterDenial(player);
        // A technique change zeroes Domain and ultimate bars before decay and sync run.
        resetBarsOnKitChange(player);
        tickDomainPressGrace(player, getVars(player));
        enforceLevelHealthSetting(player);

        MaxMoveBarData data = getOrCreate(player);
        // Decay is left to MaxMoveBarData; when it reports a change, or shouldSync asks for one
        // given the visibility computed here, the bars go to the client with that visibility.
        boolean decayed = data.decayIfNeeded(player.m_9236_().m_46467_());
        CursedfateModVariables.PlayerVariables vars = getVars(player);
        EnumMap<MaxMoveBarType, Boolean> show = collectShow(vars);

        if (decayed || data.shouldSync(show)) {
            sendSync(player, data, show);
        }
    }

    @SubscribeEvent
    public void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Removes every per-player entry this class keeps, plus the records in
        // PendingCooldownEnforcer and HitStun; learned domains and tracked Max Blue orbs are not
        // per player and remain.
        UUID uuid = player.m_20148_();
        DATA.remove(uuid);
        DAMAGE_EXCLUSIONS.remove(uuid);
        PAID_FUGA_START_TOKENS.remove(uuid);
        PAID_PRESS_ABILITY.remove(uuid);
        FULLY_CHANTED_MAX_BLUE_TICKS.remove(uuid);
        FULLY_CHANTED_MAX_RED_TICKS.remove(uuid);
        RECENT_MAX_CHANT_TICKS.remove(uuid);
        PendingCooldownEnforcer.forget(uuid);
        DENIED_COOLDOWN_BLOCK.remove(uuid);
        HitStun.forget(uuid);
        DOMAIN_PRESS_GRACE_TICKS.remove(uuid);
        DOMAIN_GRACE_SAW_ACTIVE.remove(uuid);
        RECENT_HOLLOW_NUKE_PAYMENT_TICKS.remove(uuid);
        RECENT_VALID_HOLLOW_NUKE_TICKS.remove(uuid);
        LAST_PRESSED_ABILITY.remove(uuid);
        LAST_PRESSED_TIME.remove(uuid);
        DENIED_ABILITY.remove(uuid);
        LAST_TECHNIQUE.remove(uuid);
    }

    private static void sendSync(ServerPlayer player, MaxMoveBarData data) {
        // Recomputes visibility from the player's current variables before sending.
        sendSync(player, data, collectShow(getVars(player)));
    }

    private static void sendSync(ServerPlayer player, MaxMoveBarData data, EnumMap<MaxMoveBarType, Boolean> show) {
        // Sends every bar's charge together with its effective full mark, so multiplier changes
        // reach the client on the next sync even without new charge.
        EnumMap<MaxMoveBarType, Double> charge = new EnumMap<>(MaxMoveBarType.class);
        EnumMap<MaxMoveBarType, Double> fullAt = new EnumMap<>(MaxMoveBarType.class);
        for (MaxMoveBarType type : MaxMoveBarType.values()) {
            charge.put(type, data.get(type));
            fullAt.put(type, effectiveFullAt(type));
        }
        JakeBalanceNetwork.sendMaxMoveBars(player, charge, show, fullAt);
    }

    private static EnumMap<MaxMoveBarType, Boolean> collectShow(CursedfateModVariables.PlayerVariables vars) {
        EnumMap<MaxMoveBarType, Boolean> show = new EnumMap<>(MaxMoveBarType.class);
        // Without player variables every bar is hidden.
        for (MaxMoveBarType type : MaxMoveBarType.values()) show.put(type, vars != null && shouldShow(vars, type));
        return show;
    }

    private static boolean shouldShow(CursedfateModVariables.PlayerVariables vars, MaxMoveBarType type) {
        // The switch has no default, so it names every MaxMoveBarType constant; Purple, World
        // Cutting and Fuga ignore the settings toggles, Domain needs domainBarEnabled and every
        // ultimate needs ultBarsEnabled.
        return switch (type) {
            case PURPLE -> shouldShowPurple(vars);
            case WORLD_CUTTING -> shouldShowWorldCutting(vars);
            case FUGA -> shouldShowFuga(vars);
            case DOMAIN -> JbaSettings.domainBarEnabled() && shouldShowDomain(vars);
            case CURSED_PARTNERS_ULT -> JbaSettings.ultBarsEnabled() && hasAbility(vars, CURSED_PARTNERS_ENERGY_BLAST);
            case DISASTER_ULT -> JbaSettings.ultBarsEnabled() && hasAbility(vars, DISASTER_COFFIN_IRON_MOUNTAIN);
            case STAR_RAGE_ULT -> JbaSettings.ultBarsEnabled() && hasAbility(vars, STAR_RAGE_JUPITER);
            case CUSTOM_ULT_1, CUSTOM_ULT_2, CUSTOM_ULT_3, CUSTOM_ULT_4, CUSTOM_ULT_5,
                 CUSTOM_ULT_6, CUSTOM_ULT_7 -> JbaSettings.ultBarsEnabled() && customBarVisible(vars, type);
        };
    }

    /** Purple is shown only when the Purple ability is equipped. */
    private static boolean shouldShowPurple(CursedfateModVariables.PlayerVariables vars) {
        return (isLimitless(vars.Technique) || hasAbility(vars, GOJO_PURPLE))
                && hasAbility(vars, GOJO_PURPLE);
    }
    /** World Cutting is shown when a World Cutting ability is equipped, independent of current mode. */
    private static boolean shouldShowWorldCutting(CursedfateModVariables.PlayerVariables vars) {
        return hasAnyAbility(vars, SHRINE_120_DISMANTLE, SHRINE_ENHANCED_SPIDERWEB);
    }

    /** Fuga is shown for the Fuga ability and for base and Calamitous Shrine. */
    private static boolean shouldShowFuga(CursedfateModVariables.PlayerVariables vars) {
        return hasAbility(vars, SHRINE_FUGA) || isBaseShrine(vars.Technique) || isCalamitousShrine(vars.Technique);
    }

    /**
     * Visible while any built-in or learned domain ability is equipped.
     */
    private static boolean shouldShowDomain(CursedfateModVariables.PlayerVariables vars) { return hasAnyDomainAbility(vars); }

    /**
     * Maps the player's state and a cast id to the bar and cost that gate it, or null for a free
     * move. Checks run in a fixed order: mod switch, Hollow Purple, Fuga, the Shrine toggle,
     * Maximum Output World Cutting, Domain, then ultimates, and the first match wins. Ability 80
     * outside Maximum Output with the Domain bar enabled therefore returns the Domain requirement,
     * since 80 is in DOMAIN_ABILITY_IDS, before the Disaster ultimate check.
     */
    private static MaxMoveRequirement requirementFor(CursedfateModVariables.PlayerVariables vars, int castId) {
        if (!JbaSettings.modEnabled()) return null;
        if (vars == null || castId <= 0) return null;

        // Hollow Purple (ability 4): regular 100, Flow 200, Maximum Output 400.
        if (castId == GOJO_PURPLE) {
            // Maximum Output outranks Flow: a Purple cast with both costs 400.
            if (isMaximumOutput(vars)) {
                return new MaxMoveRequirement(MaxMoveBarType.PURPLE, 400.0,
                        "Maximum Hollow Purple", PURPLE_DAMAGE_EXCLUSION_TICKS, new MaxMoveBarType[]{MaxMoveBarType.PURPLE});
            }
            if (vars.Flow) {
                return new MaxMoveRequirement(MaxMoveBarType.PURPLE, 200.0,
                        "Flow Hollow Purple", PURPLE_DAMAGE_EXCLUSION_TICKS, new MaxMoveBarType[]{MaxMoveBarType.PURPLE});
            }
            return new MaxMoveRequirement(MaxMoveBarType.PURPLE, REGULAR_PURPLE_COST,
                    "Hollow Purple", PURPLE_DAMAGE_EXCLUSION_TICKS, new MaxMoveBarType[]{MaxMoveBarType.PURPLE});
        }

        // Fuga: 200, or 400 in Maximum Output.
        if (castId == SHRINE_FUGA) {
            boolean maxFuga = isMaximumOutput(vars);
            // 200 normally and 400 in Maximum Output; both exclude Fuga for 900 ticks.
            return new MaxMoveRequirement(MaxMoveBarType.FUGA, maxFuga ? 400.0 : BASE_FUGA_COST,
                    maxFuga ? "Max Chant Fuga" : "Fuga", FUGA_DAMAGE_EXCLUSION_TICKS,
                    new MaxMoveBarType[]{MaxMoveBarType.FUGA});
        }

        // Ability 99 is the Maximum Output toggle. Keep it free.
        if (castId == SHRINE_MAXIMUM_OUTPUT_MODE) return null;

        // World Cutting in Maximum Output: 200 for ability 95, 400 for Waffle (97).
        // Both exclude World Cutting and Fuga charge for a while afterwards.
        if (isMaximumOutput(vars) && (isCalamitousShrine(vars.Technique) || castId == SHRINE_120_DISMANTLE
                || castId == SHRINE_ENHANCED_SPIDERWEB)) {
            // Under Calamitous Shrine in Maximum Output, ids other than 95 and 97 fall through
            // this block to the Domain and ultimate checks.
            if (castId == SHRINE_120_DISMANTLE) {
                return new MaxMoveRequirement(MaxMoveBarType.WORLD_CUTTING, BASE_FUGA_COST,
                        "World Cutting Slash", WORLD_CUTTING_DAMAGE_EXCLUSION_TICKS, new MaxMoveBarType[]{MaxMoveBarType.WORLD_CUTTING, MaxMoveBarType.FUGA});
            }
            if (castId == SHRINE_ENHANCED_SPIDERWEB) {
                return new MaxMoveRequirement(MaxMoveBarType.WORLD_CUTTING, 400.0,
                        "Waffle World Cutting Slash", WORLD_CUTTING_DAMAGE_EXCLUSION_TICKS, new MaxMoveBarType[]{MaxMoveBarType.WORLD_CUTTING, MaxMoveBarType.FUGA});
            }
        }

        // Domain Expansion outside Maximum Output, for built-in and learned domain abilities.
        if (JbaSettings.domainBarEnabled() && !isMaximumOutput(vars) && isDomainAbility(castId)) {
            // No payment while the own domain is open or a domain variant is being selected.
            if (hasOwnDomainActive(vars)) return null;
            // A press made while a domain variant is being selected is free.
            if (vars.SelectDomainVarient) return null;
            return new MaxMoveRequirement(MaxMoveBarType.DOMAIN, domainFill(), "Domain Expansion",
                    DOMAIN_DAMAGE_EXCLUSION_TICKS, new MaxMoveBarType[]{MaxMoveBarType.DOMAIN});
        }

        // Ultimates: custom assignments first, then the built-in ones in Maximum Output.
        if (!JbaSettings.ultBarsEnabled()) return null;

        // Custom assignments come before the built-in ids, so a custom bar assigned to 54, 72 or
        // 80 takes over that ultimate; an assignment that requires Maximum Output falls through
        // outside it.
        MaxMoveBarType customBar = CustomUltBars.barFor(castId);
        if (customBar != null) {
            CustomUltBars.Assignment assignment = CustomUltBars.get(customBar);
            if (assignment != null && (!assignment.requiresMaxOutput || isMaximumOutput(vars))) {
                return new MaxMoveRequirement(customBar, ultFill(), CustomUltBars.labelOf(customBar),
                        ULT_DAMAGE_EXCLUSION_TICKS, new MaxMoveBarType[]{customBar});
            }
        }

        // Built-in ultimates cost only in Maximum Output, and only for a player with the matching
        // technique or the ability equipped; anyone else casts them free.
        if (castId == CURSED_PARTNERS_ENERGY_BLAST) {
            if (!isMaximumOutput(vars) || !isCursedPartners(vars.Technique) && !hasAbility(vars, CURSED_PARTNERS_ENERGY_BLAST)) return null;
            return new MaxMoveRequirement(MaxMoveBarType.CURSED_PARTNERS_ULT, ultFill(),
                    "True Love Beam", ULT_DAMAGE_EXCLUSION_TICKS, new MaxMoveBarType[]{MaxMoveBarType.CURSED_PARTNERS_ULT});
        }
        if (castId == DISASTER_COFFIN_IRON_MOUNTAIN) {
            if (!isMaximumOutput(vars) || !isDisasterFlames(vars.Technique) && !hasAbility(vars, DISASTER_COFFIN_IRON_MOUNTAIN)) return null;
            return new MaxMoveRequirement(MaxMoveBarType.DISASTER_ULT, ultFill(),
                    "Coffin of the Iron Mountain", ULT_DAMAGE_EXCLUSION_TICKS, new MaxMoveBarType[]{MaxMoveBarType.DISASTER_ULT});
        }
        if (castId == STAR_RAGE_JUPITER) {
            if (!isMaximumOutput(vars) || !isStarRage(vars.Technique) && !hasAbility(vars, STAR_RAGE_JUPITER)) return null;
            return new MaxMoveRequirement(MaxMoveBarType.STAR_RAGE_ULT, ultFill(),
                    "Jupiter Black Hole", ULT_DAMAGE_EXCLUSION_TICKS, new MaxMoveBarType[]{MaxMoveBarType.STAR_RAGE_ULT});
        }
        // Anything else is ungated.
        return null;
    }

    /**
     * A non-zero CopyNumHeld takes the copied ability first. Otherwise the first held flag,
     * checked from 1 to 11, picks the slot: with PresetSwich, flags 1–7 map to slots 8–14 and 8–11
     * to slots 19–22; without it, to slots 1–7 and 15–18. With no flag held the rounded
     * AbilityToCast is used.
     */
    private static int resolvePendingAbilityId(CursedfateModVariables.PlayerVariables vars) {
        if (vars.CopyNumHeld != 0) return (int) Math.round(vars.CopyId);
        if (vars.PresetSwich) {
            if (vars.holdability1) return (int) Math.round(vars.AbilityNum8);
            if (vars.holdability2) return (int) Math.round(vars.AbilityNum9);
            if (vars.holdability3) return (int) Math.round(vars.AbilityNum10);
            if (vars.holdability4) return (int) Math.round(vars.AbilityNum11);
            if (vars.holdability5) return (int) Math.round(vars.AbilityNum12);
            if (vars.holdability6) return (int) Math.round(vars.AbilityNum13);
            if (vars.holdability7) return (int) Math.round(vars.AbilityNum14);
            if (vars.holdability8) return (int) Math.round(vars.AbilityNum19);
            if (vars.holdability9) return (int) Math.round(vars.AbilityNum20);
            if (vars.holdability10) return (int) Math.round(vars.AbilityNum21);
            if (vars.holdability11) return (int) Math.round(vars.AbilityNum22);
        } else {
            if (vars.holdability1) return (int) Math.round(vars.AbilityNum1);
            if (vars.holdability2) return (int) Math.round(vars.AbilityNum2);
            if (vars.holdability3) return (int) Math.round(vars.AbilityNum3);
            if (vars.holdability4) return (int) Math.round(vars.AbilityNum4);
            if (vars.holdability5) return (int) Math.round(vars.AbilityNum5);
            if (vars.holdability6) return (int) Math.round(vars.AbilityNum6);
            if (vars.holdability7) return (int) Math.round(vars.AbilityNum7);
            if (vars.holdability8) return (int) Math.round(vars.AbilityNum15);
            if (vars.holdability9) return (int) Math.round(vars.AbilityNum16);
            if (vars.holdability10) return (int) Math.round(vars.AbilityNum17);
            if (vars.holdability11) return (int) Math.round(vars.AbilityNum18);
        }
        return (int) Math.round(vars.AbilityToCast);
    }

    /**
     * After a gate denial, clear any cooldown the denied ability picks up while the
     * denial block window is open. Entries outside the window are dropped.
     */
    private static void clearCooldownAfterDenial(ServerPlayer player) {
        if (!JbaSettings.modEnabled()) return;
        UUID uuid = player.m_20148_();
        Long when = DENIED_COOLDOWN_BLOCK.get(uuid);
        Integer abilityId = DENIED_ABILITY.get(uuid);
        if (when == null || abilityId == null) return;

        // Entries older than 10 ticks, or stamped ahead of the current time, are dropped together.
        long age = player.m_9236_().m_46467_() - when;
        if (age < 0 || age > DENIED_COOLDOWN_BLOCK_TICKS) { DENIED_COOLDOWN_BLOCK.remove(uuid); DENIED_ABILITY.remove(uuid); return; }

        CursedfateModVariables.PlayerVariables vars = getVars(player);
        if (vars == null || abilityId <= 0) return;

        boolean changed = false;
        // Every slot holding the denied id is zeroed, so an ability equipped twice loses both
        // cooldowns.
        for (int slot = FIRST_ABILITY_SLOT; slot <= LAST_ABILITY_SLOT; slot++) {
            int slotAbility = (int) Math.round(getDoubleField(vars, "AbilityNum" + slot, 0.0));
            if (slotAbility != abilityId) continue;

            if (getDoubleField(vars, "abilitycooldown" + slot, 0.0) > 0.0) {
                setDoubleField(vars, "abilitycooldown" + slot, 0.0);
                changed = true;
            }
        }

        // Variables are synced only when a cooldown actually changed.
        if (changed) vars.syncPlayerVariables(player);
    }

    /**
     * When the player's Technique string changes between ticks, reset the Domain and all
     * ultimate bars to 0.
     */
    private static void resetBarsOnKitChange(ServerPlayer player) {
        CursedfateModVariables.PlayerVariables vars = getVars(player);
        if (vars == null) return;
        // A null technique is treated as an empty string so it can be compared and stored.
        String technique = vars.Technique == null ? "" : vars.Technique;
        UUID uuid = player.m_20148_();
        // put returns the previous value; the first tick after login only records the technique,
        // and an unchanged one returns early.
        String previous = LAST_TECHNIQUE.put(uuid, technique);
        if (previous == null || previous.equals(technique)) return;

        MaxMoveBarData data = getOrCreate(player);
        // Purple, World Cutting and Fuga keep their charge across a technique change.
        data.set(MaxMoveBarType.DOMAIN, 0.0);
        data.set(MaxMoveBarType.CURSED_PARTNERS_ULT, 0.0);
        data.set(MaxMoveBarType.DISASTER_ULT, 0.0);
        data.set(MaxMoveBarType.STAR_RAGE_ULT, 0.0);
        for (MaxMoveBarType custom : MaxMoveBarType.values())
            if (custom.isCustom()) data.set(custom, 0.0);
        sendSync(player, data);
    }

    /** Lists the equipped ability id of every slot, with its remaining cooldown. */
    public static List<String> listEquippedAbilities(ServerPlayer player) {
        // Each entry reads like "slot 3 -> id 95 (cd 12.5s)"; empty slots are left out, and
        // missing variables give an empty list.
        List<String> out = new ArrayList<>();
        CursedfateModVariables.PlayerVariables vars = getVars(player);
        if (vars == null) return out;
        for (int slot = FIRST_ABILITY_SLOT; slot <= LAST_ABILITY_SLOT; slot++) {
            int id = (int) Math.round(getDoubleField(vars, "AbilityNum" + slot, 0.0));
            if (id <= 0) continue;
            double cd = getDoubleField(vars, "abilitycooldown" + slot, 0.0);
            out.add("slot " + slot + " -> id " + id + (cd > 0.0 ? " (cd " + String.format("%.1f", cd) + "s)" : ""));
        }
        return out;
    }

    /** True for a short window after a gate denial, so the denied press sets no cooldown. */
    public static boolean shouldBlockCooldown(Entity entity) {
        if (!JbaSettings.modEnabled()) return false;
        if (!(entity instanceof ServerPlayer player)) return false;
        Long when = DENIED_COOLDOWN_BLOCK.get(player.m_20148_());
        if (when == null) return false;
        // The window is inclusive: ages 0 through 10, eleven ticks, return true.
        long age = player.m_9236_().m_46467_() - when;
        // A stale stamp is removed here, but DENIED_ABILITY is left for clearCooldownAfterDenial
        // to drop.
        if (age < 0 || age > DENIED_COOLDOWN_BLOCK_TICKS) { DENIED_COOLDOWN_BLOCK.remove(player.m_20148_()); return false; }
        return true;
    }

    // ---------------------------------------------------------------------------------------------
    // Fuga / Nuke / Domain internal hooks
    // ---------------------------------------------------------------------------------------------

    /**
     * Pay base Shrine Fuga.
     * Returning true cancels Fuga.
     */
    public static boolean beforeBaseFuga(Entity entity) {
        if (!JbaSettings.modEnabled()) return false;
        if (!(entity instanceof ServerPlayer player)) return false;
        CursedfateModVariables.PlayerVariables vars = getVars(player);
        if (vars == null) return false;

        MaxMoveBarData data = getOrCreate(player);
        // No technique, cooldown or Maximum Output check applies here: every call costs a flat 200
        // Fuga, and no start token is issued.
        if (data.get(MaxMoveBarType.FUGA) + 0.0001 < BASE_FUGA_COST) {
            MaxMoveRequirement requirement = new MaxMoveRequirement(MaxMoveBarType.FUGA, BASE_FUGA_COST,
                    "Fuga", FUGA_DAMAGE_EXCLUSION_TICKS, new MaxMoveBarType[]{MaxMoveBarType.FUGA});
            sendNotEnoughFeedback(player, requirement, data);
            sendSync(player, data);
            return true;
        }
        data.spend(MaxMoveBarType.FUGA, BASE_FUGA_COST);
        // Only Fuga is excluded, for 900 ticks.
        markDamageExcluded(player, MaxMoveBarType.FUGA, FUGA_DAMAGE_EXCLUSION_TICKS);
        sendSync(player, data);
        return false;
    }

    /**
     * Charge Fuga when Calamitous Shrine's Fuga starts without a paid token.
     * Returning true cancels the start.
     */
    public static boolean beforeHeianFugaStart(Entity entity) {
        if (!(entity instanceof ServerPlayer player)) return false;
        CursedfateModVariables.PlayerVariables vars = getVars(player);
        if (vars == null || !isCalamitousShrine(vars.Technique)) return false;

        // When heianFugaBool or a positive heianFugaNum is already set on the player, the start
        // passes free.
        if (player.getPersistentData().m_128471_("heianFugaBool")
                || player.getPersistentData().m_128459_("heianFugaNum") > 0.0) {
            return false;
        }

        UUID uuid = player.m_20148_();
        // The token is removed whether or not it is still positive, so one paid press covers one
        // start.
        Integer tokenTicks = PAID_FUGA_START_TOKENS.remove(uuid);
        if (tokenTicks != null && tokenTicks > 0) return false;

        MaxMoveRequirement requirement = requirementFor(vars, SHRINE_FUGA);
        // A null requirement, as when the mod is disabled, lets the start through; otherwise a
        // failed payment cancels it.
        return requirement != null && !trySpend(player, requirement);
    }

    /** Marks the player's Max Blue as fully chanted for 70 seconds. */
    public static void registerFullyChantedMaxBlue(Entity entity) {
        if (!(entity instanceof ServerPlayer player)) return;
        FULLY_CHANTED_MAX_BLUE_TICKS.put(player.m_20148_(), 20 * 70);
    }


    public static void clearFullyChantedMaxBlue(Entity entity) {
        // Works on any entity, not only players.
        if (entity == null) return;
        FULLY_CHANTED_MAX_BLUE_TICKS.remove(entity.m_20148_());
    }

    public static boolean hasFullyChantedMaxBlue(Entity entity) {
        // True while the 1400-tick timer runs.
        return entity != null && FULLY_CHANTED_MAX_BLUE_TICKS.getOrDefault(entity.m_20148_(), 0) > 0;
    }

    /**
     * Holds entity references added by trackMaxBlueOrb; the level sweep removes orbs that are no
     * longer alive or have aged out.
     */
    private static final Set<Entity> TRACKED_MAX_BLUE = ConcurrentHashMap.newKeySet();

    /**
     * Last known Red position, kept in the projectile's persistent data so carryEntitiesWithMaxRed
     * can measure movement between ticks.
     */
    private static final String PERSISTENT_RED_LAST_X = "JBA_RedLastX";
    private static final String PERSISTENT_RED_LAST_Y = "JBA_RedLastY";
    private static final String PERSISTENT_RED_LAST_Z = "JBA_RedLastZ";
    private static final String PERSISTENT_RED_LAST_SET = "JBA_RedLastSet";
    /**
     * Carry box half-size around the Red, lead added along the travel direction, and minimum
     * per-tick travel below which nothing is carried.
     */
    private static final double MAX_RED_CARRY_RADIUS = 2.75;
    private static final double MAX_RED_CARRY_LEAD = 0.35;
    private static final double MAX_RED_MIN_TRAVEL = 0.05;

    /**
     * reduceInterruptedCooldown acts only within 30 ticks of the press and cuts cooldowns to a
     * quarter.
     */
    private static final long INTERRUPT_WINDOW_TICKS = 30L;
    private static final double INTERRUPTED_COOLDOWN_FRACTION = 0.25;

    /** Max health enforced while level health is disabled. */
    private static final double VANILLA_MAX_HEALTH = 20.0;

    /**
     * Distance added on every side of the player's bounding box when looking for domain entities.
     */
    private static final double FOREIGN_DOMAIN_SCAN_RADIUS = 48.0;

    /** Track a Max Blue orb so it expires after its latent lifetime. */
    public static void trackMaxBlueOrb(Entity maxBlueEntity) {
        // Client-side levels are ignored, so only server entities are tracked.
        if (maxBlueEntity == null || maxBlueEntity.m_9236_().m_5776_()) return;
        TRACKED_MAX_BLUE.add(maxBlueEntity);
    }

    /** Expire and prune tracked Max Blue orbs once per second. */
    @SubscribeEvent
    public void onLevelTickSweepMaxBlue(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.level instanceof ServerLevel level)) return;
        if (TRACKED_MAX_BLUE.isEmpty()) return;
        // The sweep runs only on every 20th level tick.
        if (level.m_46467_() % 20L != 0L) return;

        TRACKED_MAX_BLUE.removeIf(entity -> {
            // Orbs that are no longer alive are dropped from tracking; those of other levels are
            // left to their own level's sweep.
            if (!entity.m_6084_()) return true;
            if (entity.m_9236_() != level) return false;
            CompoundTag data = entity.getPersistentData();
            // Age lives in the orb's persistent data and rises by 20 per sweep; after 59 sweeps it
            // reads 1180, and the 60th reaches 1200 and discards the orb.
            int age = data.m_128451_(PERSISTENT_MAX_BLUE_AGE) + 20;
            data.m_128405_(PERSISTENT_MAX_BLUE_AGE, age);
            if (age >= MAX_BLUE_LATENT_LIFETIME_TICKS) {
                entity.m_146870_();
                return true;
            }
            return false;
        });
    }

    /**
     * Returns false while the Max Blue is latent (turned off or fully chanted), so it is not discarded.
     */
    public static boolean allowMaxBlueTurnOffDiscard(Entity maxBlueEntity) {
        // Without an entity there is nothing to keep, so discard is allowed.
        if (maxBlueEntity == null) return true;
        CompoundTag data = maxBlueEntity.getPersistentData();
        // Either a positive MaxBlueTurnOff value or the fully-chanted flag keeps the orb.
        boolean latent = data.m_128459_("MaxBlueTurnOff") > 0.0 || data.m_128471_(PERSISTENT_FULLY_CHANTED_MAX_BLUE);
        return !latent;
    }

    /**
     * Whether a Max Blue orb should still pull nearby entities.
     */
    public static boolean shouldMaxBlueApplyPull(LevelAccessor world, Entity maxBlueEntity) {
        // Missing arguments leave the pull on.
        if (world == null || maxBlueEntity == null) return true;
        // Once MaxBlueTurnOff is set, no more pull.
        if (maxBlueEntity.getPersistentData().m_128459_("MaxBlueTurnOff") > 0.0) return false;

        // The orb keeps pulling when its owner cannot be found; otherwise the owner's
        // MaxBlueTurnOff entry, tested with m_128441_ rather than the orb's numeric read, stops
        // it.
        UUID ownerUuid = readPlayerUuid(maxBlueEntity);
        ServerPlayer owner = findServerPlayer(world, ownerUuid);
        return owner == null || !owner.getPersistentData().m_128441_("MaxBlueTurnOff");
    }

    /** Marks the player's Max Red as fully chanted for 70 seconds. */
    public static void registerFullyChantedMaxRed(Entity entity) {
        if (!(entity instanceof ServerPlayer player)) return;
        FULLY_CHANTED_MAX_RED_TICKS.put(player.m_20148_(), 20 * 70);
        // This flag outlives the timer and lets isQualifiedMaxRedProjectile accept a Red Max
        // projectile by its type or class name later.
        player.getPersistentData().m_128379_("JBA_LastMaxChantedRedCast", true);
    }

    public static void clearFullyChantedMaxRed(Entity entity) {
        // Players also lose the chanted-cast flag; other entities only lose their timer.
        if (entity instanceof ServerPlayer player) {
            FULLY_CHANTED_MAX_RED_TICKS.remove(player.m_20148_());
            player.getPersistentData().m_128473_("JBA_LastMaxChantedRedCast");
        } else if (entity != null) {
            FULLY_CHANTED_MAX_RED_TICKS.remove(entity.m_20148_());
        }
    }

    public static boolean hasFullyChantedMaxRed(Entity entity) {
        return entity != null && FULLY_CHANTED_MAX_RED_TICKS.getOrDefault(entity.m_20148_(), 0) > 0;
    }

    private static void nukeDebug(ServerPlayer player, String message) {
        // Chat output appears only with nuke debug enabled.
        if (!JbaSettings.nukeDebug()) return;
        player.m_5661_(Component.m_237113_("\u00A7d[nuke] " + message), false);
    }

    private static void captureRecentMaxChant(ServerPlayer player) {
        CursedfateModVariables.PlayerVariables vars = getVars(player);
        if (vars == null || vars.ChantNumber < NUKE_CHANT_REQUIREMENT) return;
        RECENT_MAX_CHANT_TICKS.put(player.m_20148_(), RECENT_MAX_CHANT_WINDOW_TICKS);
    }

    private static boolean reachedRecentMaxChant(ServerPlayer player,
                                                 CursedfateModVariables.PlayerVariables vars) {
        // A live chant at or above 2.0 counts even before the token exists.
        if (vars != null && vars.ChantNumber >= NUKE_CHANT_REQUIREMENT) return true;
        return player != null && RECENT_MAX_CHANT_TICKS.getOrDefault(player.m_20148_(), 0) > 0;
    }

    public static boolean hasRecentMaxChant(Entity entity) {
        return entity != null && RECENT_MAX_CHANT_TICKS.getOrDefault(entity.m_20148_(), 0) > 0;
    }

    /** Qualify or clear Max Red before True Red starts. */
    public static void beforeTrueRedStart(Entity entity) {
        if (!(entity instanceof ServerPlayer player)) return;
        CursedfateModVariables.PlayerVariables vars = getVars(player);
        if (vars == null || !isLimitless(vars.Technique)) return;
        prepareGojoRedAttempt(player, vars);
    }

    /** After True Red starts, register a maximum, chanted Red with a recent max chant. */
    public static void afterTrueRedStart(Entity entity) {
        if (!(entity instanceof ServerPlayer player)) return;
        CursedfateModVariables.PlayerVariables vars = getVars(player);
        if (vars == null || !isLimitless(vars.Technique)) return;
        // All three must hold: the TrueRedBoolMaximum and TrueRedBoolChant flags on the player and
        // a recent max chant. A failure leaves any earlier qualification in place.
        boolean fullyChantedMaxRed = player.getPersistentData().m_128471_("TrueRedBoolMaximum")
                && player.getPersistentData().m_128471_("TrueRedBoolChant")
                && reachedRecentMaxChant(player, vars);
        if (fullyChantedMaxRed) registerFullyChantedMaxRed(player);
    }

    /** Max Blue qualifies on a recent max chant when True Lapse Blue starts. */
    public static void beforeTrueLapseBlueStart(Entity entity) {
        if (!(entity instanceof ServerPlayer player)) return;
        CursedfateModVariables.PlayerVariables vars = getVars(player);
        if (vars == null || !isLimitless(vars.Technique)) return;
        // Blue qualifies or loses its qualification on every start, so an old qualification cannot
        // carry into an unchanted Blue.
        boolean blueQualifies = reachedRecentMaxChant(player, vars);
        nukeDebug(player, "MaxBlue start: ChantNumber=" + vars.ChantNumber
                + " need>=" + NUKE_CHANT_REQUIREMENT
                + " recentToken=" + RECENT_MAX_CHANT_TICKS.getOrDefault(player.m_20148_(), 0)
                + " -> " + (blueQualifies ? "QUALIFIED" : "not qualified"));
        if (blueQualifies) {
            registerFullyChantedMaxBlue(player);
        } else {
            clearFullyChantedMaxBlue(player);
        }
    }

    /**
     * Qualify Max Red when True Red ends.
     */
    public static void beforeTrueRedEnd(Entity entity) {
        if (!(entity instanceof ServerPlayer player)) return;
        CursedfateModVariables.PlayerVariables vars = getVars(player);
        if (vars == null || !isLimitless(vars.Technique)) return;

        // Looser than the start check: maximum comes from the Red flag, Maximum Output mode or a
        // running qualification.
        boolean maximum = player.getPersistentData().m_128471_("TrueRedBoolMaximum")
                || isMaximumOutput(vars)
                || FULLY_CHANTED_MAX_RED_TICKS.getOrDefault(player.m_20148_(), 0) > 0;
        boolean chanted = player.getPersistentData().m_128471_("TrueRedBoolChant") || vars.Chant;
        double redChargeTimer = player.getPersistentData().m_128459_("MaxRedTimer2");
        // Maximum Output on, vars.Chant true and MaxRedTimer2 at 15 qualify without any chant
        // token; a running qualification satisfies all three parts by itself. A failed check never
        // clears anything.
        boolean fullyChanted = maximum
                && (chanted || FULLY_CHANTED_MAX_RED_TICKS.getOrDefault(player.m_20148_(), 0) > 0)
                && (reachedRecentMaxChant(player, vars)
                || redChargeTimer >= 15.0
                || FULLY_CHANTED_MAX_RED_TICKS.getOrDefault(player.m_20148_(), 0) > 0);
        nukeDebug(player, "MaxRed end: ChantNumber=" + vars.ChantNumber
                + " maximum=" + maximum
                + " chanted=" + chanted
                + " recentToken=" + RECENT_MAX_CHANT_TICKS.getOrDefault(player.m_20148_(), 0)
                + " -> " + (fullyChanted ? "QUALIFIED" : "not qualified"));
        if (fullyChanted) registerFullyChantedMaxRed(player);
    }

    /**
     * Pushes living entities near a Max Red projectile along with it.
     */
    private static void carryEntitiesWithMaxRed(Level level, ServerPlayer owner, Entity redProjectile) {
        // Use the larger of the current velocity and the observed position change since the last tick.
        Vec3 current = redProjectile.m_20182_();
        CompoundTag data = redProjectile.getPersistentData();
        Vec3 travel = redProjectile.m_20184_();
        if (data.m_128471_(PERSISTENT_RED_LAST_SET)) {
            Vec3 previous = new Vec3(data.m_128459_(PERSISTENT_RED_LAST_X), data.m_128459_(PERSISTENT_RED_LAST_Y),
                    data.m_128459_(PERSISTENT_RED_LAST_Z));
            Vec3 delta = current.m_82546_(previous);
            // Squared lengths are compared, so no square roots are taken.
            if (delta.m_82556_() > travel.m_82556_()) travel = delta;
        }
        // The current position is stored before the travel check, so the next tick measures from
        // here even when this tick carries nothing.
        data.m_128347_(PERSISTENT_RED_LAST_X, current.f_82479_);
        data.m_128347_(PERSISTENT_RED_LAST_Y, current.f_82480_);
        data.m_128347_(PERSISTENT_RED_LAST_Z, current.f_82481_);
        data.m_128379_(PERSISTENT_RED_LAST_SET, true);
        // Under 0.05 blocks of travel, compared squared as 0.0025, nothing is carried.
        if (travel.m_82556_() < MAX_RED_MIN_TRAVEL * MAX_RED_MIN_TRAVEL) return;

        // A slight lead along the travel direction keeps victims in front of the projectile.
        Vec3 carry = travel.m_82549_(travel.m_82541_().m_82490_(MAX_RED_CARRY_LEAD));
        // With travel (1, 0, 0) the carry velocity is (1.35, 0, 0); the box is a cube reaching
        // 2.75 blocks out on each axis, 5.5 blocks wide.
        AABB box = new AABB(current, current).m_82400_(MAX_RED_CARRY_RADIUS);
        // The owner, the Red itself and dead entities are skipped.
        for (LivingEntity victim : level.m_6443_(LivingEntity.class, box,
                e -> e != owner && e != redProjectile && e.m_6084_())) {
            victim.m_20256_(carry);
            victim.f_19812_ = true;
            victim.f_19864_ = true;
            victim.f_19789_ = 0.0f;
            // The new motion is also sent straight to a carried player's client.
            if (victim instanceof ServerPlayer carriedPlayer) {
                carriedPlayer.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(carriedPlayer));
            }
        }
    }

    /**
     * Called each Red Max projectile tick. Carries nearby entities along, and when a qualified
     * Red meets its owner's qualified Max Blue, spawns one Hollow Nuke at the Red position.
     * Always returns false.
     */
    public static boolean beforeRedMaxProjectileTick(LevelAccessor world, Entity ownerEntity, Entity redProjectile) {
        if (!(ownerEntity instanceof ServerPlayer player)) return false;
        if (redProjectile == null || world == null || world.m_5776_() || !(world instanceof Level level)) return false;

        // Carrying happens on every tick, qualified or not, and also after the nuke.
        carryEntitiesWithMaxRed(level, player, redProjectile);
        // A Red that already produced a nuke never looks for another Blue.
        if (redProjectile.getPersistentData().m_128471_(PERSISTENT_HOLLOW_NUKE_HANDLED)) return false;

        String ownerString = player.m_20149_();
        if (!isQualifiedMaxRedProjectile(player, redProjectile)) return false;

        Vec3 center = redProjectile.m_20182_();
        // The Blue must lie within 3.25 blocks of the Red on each axis.
        AABB box = new AABB(center, center).m_82400_(3.25);
        Entity qualifiedBlue = null;
        for (Entity nearby : level.m_6443_(Entity.class, box, ignored -> true)) {
            if (nearby == ownerEntity || nearby == redProjectile || !isVfxMaxBlueEntity(nearby)) continue;

            // Only the owner's own qualified Blue counts, and the first match ends the scan.
            if (isOwnedByPlayer(nearby, player) && isQualifiedMaxBlueEntity(player, nearby)) {
                qualifiedBlue = nearby;
                break;
            }
        }
        if (qualifiedBlue == null) return false;

        // Set the handled/owner markers only immediately before spawning the one nuke.
        redProjectile.getPersistentData().m_128379_(PERSISTENT_HOLLOW_NUKE_HANDLED, true);
        // Qualification tags are written before the spawn, so the pair stays marked even after the
        // owner's timers run out.
        redProjectile.getPersistentData().m_128379_(PERSISTENT_FULLY_CHANTED_MAX_RED, true);
        redProjectile.getPersistentData().m_128359_("JBA_QualifiedRedOwner", ownerString);
        qualifiedBlue.getPersistentData().m_128379_(PERSISTENT_FULLY_CHANTED_MAX_BLUE, true);
        qualifiedBlue.getPersistentData().m_128359_("JBA_QualifiedBlueOwner", ownerString);
        // On a failed spawn only the handled flag is reset, so the next tick can try again; the
        // qualification tags remain.
        if (!spawnQualifiedHollowNuke(level, player, redProjectile, qualifiedBlue)) {
            redProjectile.getPersistentData().m_128379_(PERSISTENT_HOLLOW_NUKE_HANDLED, false);
            return false;
        }
        nukeDebug(player, "NUKE TRIGGERED");

        // Lets nukes from this owner pass the entity-join check for a short while.
        RECENT_VALID_HOLLOW_NUKE_TICKS.put(player.m_20148_(), 100);
        // Drains Purple and enforces the Purple cooldown for the owner.
        triggerHollowNuke(player);
        return false;
    }

    /**
     * Three routes in turn: a tag on the projectile, the owner's running 1400-tick timer, or a Red
     * Max type or class name together with the owner's last-chanted-cast flag. The second and
     * third write the tags, so the projectile stays qualified after the timer ends.
     */
    private static boolean isQualifiedMaxRedProjectile(ServerPlayer player, Entity redProjectile) {
        if (player == null || redProjectile == null) return false;
        String ownerString = player.m_20149_();
        if (redProjectile.getPersistentData().m_128471_(PERSISTENT_FULLY_CHANTED_MAX_RED)
                || ownerString.equals(redProjectile.getPersistentData().m_128461_("JBA_QualifiedRedOwner"))) {
            return true;
        }
        if (FULLY_CHANTED_MAX_RED_TICKS.getOrDefault(player.m_20148_(), 0) > 0) {
            redProjectile.getPersistentData().m_128379_(PERSISTENT_FULLY_CHANTED_MAX_RED, true);
            redProjectile.getPersistentData().m_128359_("JBA_QualifiedRedOwner", ownerString);
            return true;
        }

        // Otherwise accept a Red Max projectile when the owner's last Red cast was max chanted.
        String type = redProjectile.m_6095_().toString().toLowerCase(Locale.ROOT);
        String klass = redProjectile.getClass().getSimpleName().toLowerCase(Locale.ROOT);
        boolean maxRedProjectile = type.contains("red_max") || type.contains("redmax")
                || klass.contains("redmaxprojectile") || klass.contains("redmax");
        if (maxRedProjectile && player.getPersistentData().m_128471_("JBA_LastMaxChantedRedCast")) {
            redProjectile.getPersistentData().m_128379_(PERSISTENT_FULLY_CHANTED_MAX_RED, true);
            redProjectile.getPersistentData().m_128359_("JBA_QualifiedRedOwner", ownerString);
            return true;
        }
        return false;
    }

    /**
     * Same tag-then-timer routes as for Red, without a name-based fallback.
     */
    private static boolean isQualifiedMaxBlueEntity(ServerPlayer player, Entity blueEntity) {
        if (player == null || blueEntity == null) return false;
        String ownerString = player.m_20149_();
        if (blueEntity.getPersistentData().m_128471_(PERSISTENT_FULLY_CHANTED_MAX_BLUE)
                || ownerString.equals(blueEntity.getPersistentData().m_128461_("JBA_QualifiedBlueOwner"))) {
            return true;
        }
        if (FULLY_CHANTED_MAX_BLUE_TICKS.getOrDefault(player.m_20148_(), 0) > 0) {
            blueEntity.getPersistentData().m_128379_(PERSISTENT_FULLY_CHANTED_MAX_BLUE, true);
            blueEntity.getPersistentData().m_128359_("JBA_QualifiedBlueOwner", ownerString);
            return true;
        }
        return false;
    }

    /**
     * Matches the owner through any of three string tags, else through the projectile owner or the
     * parsed PlayerUUID.
     */
    private static boolean isOwnedByPlayer(Entity entity, ServerPlayer player) {
        if (entity == null || player == null) return false;
        String ownerString = player.m_20149_();
        if (ownerString.equals(entity.getPersistentData().m_128461_("PlayerUUID"))
                || ownerString.equals(entity.getPersistentData().m_128461_("JBA_QualifiedBlueOwner"))
                || ownerString.equals(entity.getPersistentData().m_128461_("JBA_QualifiedRedOwner"))) {
            return true;
        }
        UUID uuid = readProjectileOwnerUuid(entity);
        return player.m_20148_().equals(uuid);
    }

    /**
     * Spawns the nuke at the Red's position with a random yaw between 0 and 360 degrees.
     */
    private static boolean spawnQualifiedHollowNuke(Level level, ServerPlayer owner, Entity redProjectile,
                                                    Entity qualifiedBlue) {
        if (!(level instanceof ServerLevel serverLevel) || owner == null || redProjectile == null) return false;
        BlockPos pos = BlockPos.m_274561_(redProjectile.m_20185_(), redProjectile.m_20186_(), redProjectile.m_20189_());
        Entity spawned = CursedfateModEntities.VFX_HOLLOW_NUKE.get().m_262455_(serverLevel, null, nuke -> {
            float yaw = level.m_213780_().m_188501_() * 360.0f;
            nuke.m_146922_(yaw);
            nuke.m_7678_(redProjectile.m_20185_(), redProjectile.m_20186_(), redProjectile.m_20189_(), yaw, 0.0f);
            // RECENT_VALID_HOLLOW_NUKE_TICKS is set only after this method returns, so the handled
            // flag written here is what marks this nuke as this class's own for onEntityJoinLevel.
            nuke.getPersistentData().m_128359_("PlayerUUID", owner.m_20149_());
            nuke.getPersistentData().m_128379_(PERSISTENT_HOLLOW_NUKE_HANDLED, true);

            // Carry the Max Blue's BloodActivation over to the nuke.
            if (qualifiedBlue != null) {
                nuke.getPersistentData().m_128379_("BloodActivation",
                        qualifiedBlue.getPersistentData().m_128471_("BloodActivation"));
            }
            // Mask 1 is the Purple exclusion bit, keeping the nuke's hits from charging.
            tagExcludedDamageEntity(owner, nuke, 1);
        }, pos, MobSpawnType.MOB_SUMMONED, false, false);
        // A null result counts as failure, which the caller uses to retry on a later tick.
        return spawned != null;
    }

    /**
     * Empties the whole Purple bar once per 80-tick window: a charge of 350 drops to 0, and a
     * second call within 80 ticks leaves the bar alone. Every call excludes Purple charge for 900
     * ticks and enforces the Purple cooldown.
     */
    private static void triggerHollowNuke(ServerPlayer player) {
        UUID uuid = player.m_20148_();
        if (RECENT_HOLLOW_NUKE_PAYMENT_TICKS.getOrDefault(uuid, 0) <= 0) {
            MaxMoveBarData data = getOrCreate(player);
            double current = data.get(MaxMoveBarType.PURPLE);
            if (current > 0.0) data.spend(MaxMoveBarType.PURPLE, current);
            RECENT_HOLLOW_NUKE_PAYMENT_TICKS.put(uuid, 80);
            sendSync(player, data);
        }
        markDamageExcluded(player, MaxMoveBarType.PURPLE, HOLLOW_NUKE_DAMAGE_EXCLUSION_TICKS);
        // For a negative configured value the cooldown becomes the larger of 80 and the longest
        // current Purple slot cooldown, e.g. 45 gives 80.
        double purpleCooldown = BalanceCooldownLinks.getConfiguredMaxOutputPurpleCooldown(player);
        if (purpleCooldown < 0.0) {
            purpleCooldown = Math.max(80.0, getMaxCooldownForAbilityId(getVars(player), GOJO_PURPLE));
        }
        PendingCooldownEnforcer.enforceExactLinkedCooldown(player, GOJO_PURPLE, purpleCooldown);
    }

    /** Qualify or clear Max Red from the recent chant state. */
    private static void prepareGojoRedAttempt(ServerPlayer player,
                                              CursedfateModVariables.PlayerVariables vars) {
        if (vars == null || !isLimitless(vars.Technique)) return;
        if (reachedRecentMaxChant(player, vars)) {
            registerFullyChantedMaxRed(player);
        } else {
            clearFullyChantedMaxRed(player);
        }
    }

    /**
     * Death and respawn both zero every bar, so no charge carries across a death.
     */
    @SubscribeEvent
    public void onPlayerDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        MaxMoveBarData data = getOrCreate(player);
        for (MaxMoveBarType type : MaxMoveBarType.values()) data.set(type, 0.0);
        sendSync(player, data);
    }

    @SubscribeEvent
    public void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        MaxMoveBarData data = getOrCreate(player);
        for (MaxMoveBarType type : MaxMoveBarType.values()) data.set(type, 0.0);
        sendSync(player, data);
    }

    private static void tickShortTimers(ServerPlayer player) {
        UUID uuid = player.m_20148_();
        // Each map loses one tick for this player only, so these timers advance only on the
        // player's own ticks.
        tickTimerMap(PAID_FUGA_START_TOKENS, uuid);
        tickTimerMap(FULLY_CHANTED_MAX_BLUE_TICKS, uuid);
        tickTimerMap(FULLY_CHANTED_MAX_RED_TICKS, uuid);
        tickTimerMap(RECENT_HOLLOW_NUKE_PAYMENT_TICKS, uuid);
        tickTimerMap(RECENT_VALID_HOLLOW_NUKE_TICKS, uuid);
        tickTimerMap(RECENT_MAX_CHANT_TICKS, uuid);
    }

    /**
     * An entry reaching zero is removed rather than stored, so getOrDefault(uuid, 0) > 0 reads as
     * a running timer.
     */
    private static void tickTimerMap(Map<UUID, Integer> map, UUID uuid) {
        Integer ticks = map.get(uuid);
        if (ticks == null) return;
        int next = ticks - 1;
        if (next <= 0) {
            map.remove(uuid);
        } else {
            map.put(uuid, next);
        }
    }

    private static void enforceLevelHealthSetting(ServerPlayer player) {
        if (JbaSettings.levelHealthEnabled()) return;
        // Checked once every 20 level ticks while level health is disabled.
        if (player.m_9236_().m_46467_() % 20L != 0L) return;
        AttributeInstance attribute = player.m_21051_(Attributes.f_22276_);
        // Nothing changes when the attribute already reads 20.
        if (attribute == null || attribute.m_22115_() == VANILLA_MAX_HEALTH) return;
        attribute.m_22100_(VANILLA_MAX_HEALTH);
        // Health above the new maximum is lowered to it.
        if (player.m_21223_() > player.m_21233_()) player.m_21153_(player.m_21233_());
    }

    /**
     * If the last pressed ability was interrupted within the interrupt window,
     * reduce that ability's cooldown to 25%.
     */
    public static void reduceInterruptedCooldown(ServerPlayer player) {
        if (!JbaSettings.modEnabled()) return;
        UUID uuid = player.m_20148_();
        Integer abilityId = LAST_PRESSED_ABILITY.get(uuid);
        Long pressedAt = LAST_PRESSED_TIME.get(uuid);
        if (abilityId == null || pressedAt == null || abilityId <= 0) return;
        // A press 31 ticks ago is outside the window, and nothing is refunded.
        if (player.m_9236_().m_46467_() - pressedAt > INTERRUPT_WINDOW_TICKS) return;

        CursedfateModVariables.PlayerVariables vars = getVars(player);
        if (vars == null || isModeToggleAbility(abilityId)) return;

        boolean changed = false;
        // Every slot holding the id is cut, e.g. a 20-second cooldown becomes 5.
        for (int slot = FIRST_ABILITY_SLOT; slot <= LAST_ABILITY_SLOT; slot++) {
            int slotAbility = (int) Math.round(getDoubleField(vars, "AbilityNum" + slot, 0.0));
            if (slotAbility != abilityId) continue;
            String cooldownField = "abilitycooldown" + slot;
            double current = getDoubleField(vars, cooldownField, 0.0);
            if (current > 0.0) {
                setDoubleField(vars, cooldownField, current * INTERRUPTED_COOLDOWN_FRACTION);
                changed = true;
            }
        }

        // Only LAST_PRESSED_TIME is removed; LAST_PRESSED_ABILITY stays until the next press or
        // logout.
        if (changed) {
            vars.syncPlayerVariables(player);
            // Consume the press marker so one interruption only refunds one cast.
            LAST_PRESSED_TIME.remove(uuid);
        }
    }

    /**
     * Applies a hit-stun cooldown floor to every equipped ability slot except the mode toggles.
     */
    public static boolean applyHitStunCooldown(ServerPlayer player, double seconds) {
        if (!JbaSettings.modEnabled()) return false;
        CursedfateModVariables.PlayerVariables vars = getVars(player);
        // Non-positive seconds change nothing.
        if (vars == null || seconds <= 0.0) return false;

        boolean changed = false;
        for (int slot = FIRST_ABILITY_SLOT; slot <= LAST_ABILITY_SLOT; slot++) {
            int abilityId = (int) Math.round(getDoubleField(vars, "AbilityNum" + slot, 0.0));
            if (abilityId <= 0 || isModeToggleAbility(abilityId)) continue;

            String cooldownField = "abilitycooldown" + slot;
            double current = getDoubleField(vars, cooldownField, 0.0);
            // Cooldowns only ever rise to the floor: with 3 seconds, a slot at 1.5 becomes 3 and a
            // slot at 8 is kept. The result is true when any slot changed.
            if (current < seconds) {
                setDoubleField(vars, cooldownField, seconds);
                changed = true;
            }
        }

        if (changed) vars.syncPlayerVariables(player);
        return changed;
    }

    private static boolean isModeToggleAbility(int abilityId) {
        return abilityId == GOJO_MAXIMUM_OUTPUT_MODE || abilityId == SHRINE_MAXIMUM_OUTPUT_MODE;
    }

    // ---------------------------------------------------------------------------------------------
    // Attribution helpers
    // ---------------------------------------------------------------------------------------------

    private static void markDamageExcluded(ServerPlayer player, MaxMoveBarType type, int ticks) {
        // ticks is at least 1, and merge keeps the larger value, so a shorter exclusion never
        // shortens a longer one already running: 50 remaining plus a new 900 gives 900.
        DAMAGE_EXCLUSIONS
                .computeIfAbsent(player.m_20148_(), ignored -> new EnumMap<>(MaxMoveBarType.class))
                .merge(type, Math.max(1, ticks), Math::max);
    }

    private static void tickDamageExclusions(ServerPlayer player) {
        EnumMap<MaxMoveBarType, Integer> map = DAMAGE_EXCLUSIONS.get(player.m_20148_());
        if (map == null || map.isEmpty()) return;
        // Every entry drops by one, spent ones are removed, and an emptied map is removed for the
        // player.
        map.replaceAll((type, ticks) -> ticks - 1);
        map.entrySet().removeIf(entry -> entry.getValue() <= 0);
        if (map.isEmpty()) DAMAGE_EXCLUSIONS.remove(player.m_20148_());
    }

    private static boolean isExcludedMaxMoveDamage(ServerPlayer player, DamageSource source) {
        // Three tests in order: an exclusion tag on the direct or causing entity, any running
        // Purple, World Cutting or Fuga exclusion, then a substring match against the damage
        // source.
        if (source == null) return false;

        // Entities tagged as excluded for this player.
        if (hasExcludedPersistentTag(player, source.m_7640_())
                || hasExcludedPersistentTag(player, source.m_7639_())) return true;

        // Any damage while a Purple/World Cutting/Fuga exclusion is active, otherwise
        // a name match against the damage source.
        if (activeExclusionMask(player) > 0) return true;

        // Matching is by substring, so any source whose message id, entity type or class name
        // contains e.g. "flame" or "purple" is excluded.
        return sourceLooksLike(source,
                "hollowpurple", "hollow_purple", "imaginarypurple", "purpleenergy",
                "hollownuke", "hollow_nuke", "nuke", "purple",
                "worldcutting", "world_cutting", "waffle", "spiderweb", "dismantleflow", "dismantlechant",
                "fuga", "furnace", "flame", "firearrow");
    }

    /**
     * The mask key must exist and be positive; when an owner UUID is stored and names another
     * player, the tag does not apply, so one player's tagged entity never blocks another player's
     * charge.
     */
    private static boolean hasExcludedPersistentTag(ServerPlayer player, Entity entity) {
        if (entity == null) return false;
        if (!entity.getPersistentData().m_128441_(PERSISTENT_EXCLUDED_MASK)) return false;
        if (entity.getPersistentData().m_128403_(PERSISTENT_EXCLUDED_OWNER)
                && !player.m_20148_().equals(entity.getPersistentData().m_128342_(PERSISTENT_EXCLUDED_OWNER))) return false;
        return entity.getPersistentData().m_128451_(PERSISTENT_EXCLUDED_MASK) > 0;
    }

    /**
     * Bit 1 is Purple, 2 World Cutting and 4 Fuga; Purple and Fuga running together give 5. Domain
     * and ultimate exclusions contribute no bit.
     */
    private static int activeExclusionMask(ServerPlayer player) {
        EnumMap<MaxMoveBarType, Integer> map = DAMAGE_EXCLUSIONS.get(player.m_20148_());
        if (map == null || map.isEmpty()) return 0;
        int mask = 0;
        if (map.getOrDefault(MaxMoveBarType.PURPLE, 0) > 0) mask |= 1;
        if (map.getOrDefault(MaxMoveBarType.WORLD_CUTTING, 0) > 0) mask |= 2;
        if (map.getOrDefault(MaxMoveBarType.FUGA, 0) > 0) mask |= 4;
        return mask;
    }

    private static ServerPlayer findResponsiblePlayer(DamageSource source) {
        if (source == null) return null;
        Entity causing = source.m_7639_();
        if (causing instanceof ServerPlayer player) return player;

        Entity direct = source.m_7640_();
        if (direct instanceof ServerPlayer player) return player;
        if (direct instanceof Projectile projectile && projectile.m_19749_() instanceof ServerPlayer player) return player;
        return null;
    }

    /**
     * Builds one lower-case text from the source's message id and the type strings and simple
     * class names of both entities, then looks for each needle in it; no needles means no match.
     */
    private static boolean sourceLooksLike(DamageSource source, String... needles) {
        if (source == null || needles.length == 0) return false;
        StringBuilder text = new StringBuilder();
        text.append(String.valueOf(source.m_19385_()).toLowerCase(Locale.ROOT)).append(' ');

        Entity direct = source.m_7640_();
        Entity causing = source.m_7639_();
        if (direct != null) {
            text.append(direct.m_6095_().toString().toLowerCase(Locale.ROOT)).append(' ');
            text.append(direct.getClass().getSimpleName().toLowerCase(Locale.ROOT)).append(' ');
        }
        if (causing != null) {
            text.append(causing.m_6095_().toString().toLowerCase(Locale.ROOT)).append(' ');
            text.append(causing.getClass().getSimpleName().toLowerCase(Locale.ROOT)).append(' ');
        }

        String haystack = text.toString();
        for (String needle : needles) {
            if (haystack.contains(needle.toLowerCase(Locale.ROOT))) return true;
        }
        return false;
    }

    private static void tagExcludedDamageEntity(ServerPlayer owner, Entity entity, int mask) {
        // A non-positive mask, or a missing owner or entity, leaves nothing tagged.
        if (owner == null || entity == null || mask <= 0) return;
        entity.getPersistentData().m_128405_(PERSISTENT_EXCLUDED_MASK, mask);
        entity.getPersistentData().m_128362_(PERSISTENT_EXCLUDED_OWNER, owner.m_20148_());
    }

    /**
     * Recognised by a substring of the entity type string or class name rather than by a fixed
     * type.
     */
    private static boolean isVfxMaxBlueEntity(Entity entity) {
        if (entity == null) return false;
        String type = entity.m_6095_().toString().toLowerCase(Locale.ROOT);
        String klass = entity.getClass().getSimpleName().toLowerCase(Locale.ROOT);
        return type.contains("max_blue") || type.contains("maxblue")
                || klass.contains("vfxmaxblue") || klass.contains("maxblue");
    }

    /**
     * Covers Red Max, True Red flow and True Red chant projectiles with the same substring test.
     */
    private static boolean isRedMaxProjectileEntity(Entity entity) {
        if (entity == null) return false;
        String type = entity.m_6095_().toString().toLowerCase(Locale.ROOT);
        String klass = entity.getClass().getSimpleName().toLowerCase(Locale.ROOT);
        return type.contains("red_max") || type.contains("redmax")
                || type.contains("true_red_flow") || type.contains("trueredflow")
                || type.contains("true_red_chant") || type.contains("trueredchant")
                || klass.contains("redmaxprojectile") || klass.contains("maxred")
                || klass.contains("trueredflow") || klass.contains("trueredchant")
                || klass.contains("vfxtrueredchantprojectile");
    }

    /**
     * The projectile owner wins over the PlayerUUID tag.
     */
    private static UUID readProjectileOwnerUuid(Entity entity) {
        if (entity instanceof Projectile projectile && projectile.m_19749_() != null) {
            return projectile.m_19749_().m_20148_();
        }
        return readPlayerUuid(entity);
    }

    private static boolean isHollowNukeEntity(Entity entity) {
        if (entity == null) return false;
        String type = entity.m_6095_().toString().toLowerCase(Locale.ROOT);
        String klass = entity.getClass().getSimpleName().toLowerCase(Locale.ROOT);
        return type.contains("hollow_nuke") || type.contains("hollownuke")
                || klass.contains("hollownuke") || klass.contains("hollow_nuke");
    }

    /**
     * Any failure while looking the player up gives null.
     */
    private static ServerPlayer findServerPlayer(LevelAccessor world, UUID uuid) {
        if (world == null || uuid == null) return null;
        try {
            if (!(world instanceof Level level) || level.m_7654_() == null) return null;
            return level.m_7654_().m_6846_().m_11259_(uuid);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * A missing or malformed PlayerUUID gives null rather than an exception.
     */
    private static UUID readPlayerUuid(Entity entity) {
        if (entity == null || !entity.getPersistentData().m_128441_("PlayerUUID")) return null;
        try {
            return UUID.fromString(entity.getPersistentData().m_128461_("PlayerUUID"));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Null when the entity lacks the player variables capability.
     */
    private static CursedfateModVariables.PlayerVariables getVars(Entity entity) {
        if (entity == null) return null;
        return entity.getCapability(CursedfateModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
    }

    private static boolean isLimitless(String technique) {
        return technique != null && (technique.equalsIgnoreCase("LimitLess") || technique.equalsIgnoreCase("Limitless") || technique.equalsIgnoreCase("Gojo"));
    }

    private static boolean isBaseShrine(String technique) { return technique != null && technique.equalsIgnoreCase("Shrine"); }

    private static boolean isCalamitousShrine(String technique) { return technique != null && (technique.equalsIgnoreCase("Calamitous Shrine") || technique.equalsIgnoreCase("CalamitousShrine")); }

    /**
     * Either Maximum Output flag counts.
     */
    private static boolean isMaximumOutput(CursedfateModVariables.PlayerVariables vars) { return vars.MaximumOutput || vars.MaximumOutputEnabled; }
    private static boolean isDisasterFlames(String technique) { return technique != null && technique.equalsIgnoreCase("Disaster Flames"); }
    private static boolean isStarRage(String technique) { return technique != null && technique.equalsIgnoreCase("Star Rage"); }
    private static boolean isCursedPartners(String technique) { return technique != null && technique.equalsIgnoreCase("Cursed Partners"); }

    /**
     * Restarting grace also forgets whether the domain was seen, so a new payment waits for its
     * own domain.
     */
    private static void beginDomainPressGrace(UUID uuid) {
        if (uuid == null) return;
        DOMAIN_PRESS_GRACE_TICKS.put(uuid, DOMAIN_PRESS_GRACE_MAX_TICKS);
        DOMAIN_GRACE_SAW_ACTIVE.remove(uuid);
    }

    private static boolean inDomainPressGrace(UUID uuid) {
        return uuid != null && DOMAIN_PRESS_GRACE_TICKS.getOrDefault(uuid, 0) > 0;
    }

    /**
     * Grace ends early once the player's own domain has been seen open and then closes, and
     * otherwise after 60 ticks; a domain opening on tick 5 and closing on tick 20 ends grace on
     * tick 20.
     */
    private static void tickDomainPressGrace(ServerPlayer player,
                                             CursedfateModVariables.PlayerVariables vars) {
        UUID uuid = player.m_20148_();
        int remaining = DOMAIN_PRESS_GRACE_TICKS.getOrDefault(uuid, 0);
        if (remaining <= 0) return;

        if (hasOwnDomainActive(vars)) {
            DOMAIN_GRACE_SAW_ACTIVE.add(uuid);
        } else if (DOMAIN_GRACE_SAW_ACTIVE.contains(uuid)) {
            // The paid domain existed and has now disappeared, so the next key press is independent.
            DOMAIN_PRESS_GRACE_TICKS.remove(uuid);
            DOMAIN_GRACE_SAW_ACTIVE.remove(uuid);
            return;
        }

        if (remaining - 1 <= 0) {
            DOMAIN_PRESS_GRACE_TICKS.remove(uuid);
            DOMAIN_GRACE_SAW_ACTIVE.remove(uuid);
        } else {
            DOMAIN_PRESS_GRACE_TICKS.put(uuid, remaining - 1);
        }
    }

    /**
     * Built-in ids go through hasAbility; learned ids are matched by scanning the slots directly.
     */
    private static boolean hasAnyDomainAbility(CursedfateModVariables.PlayerVariables vars) {
        if (hasAnyAbility(vars, DOMAIN_ABILITY_IDS)) return true;
        for (int slot = FIRST_ABILITY_SLOT; slot <= LAST_ABILITY_SLOT; slot++) {
            int id = (int) Math.round(getDoubleField(vars, "AbilityNum" + slot, 0.0));
            if (id > 0 && LEARNED_DOMAIN_IDS.contains(id)) return true;
        }
        return false;
    }

    private static boolean customBarVisible(CursedfateModVariables.PlayerVariables vars, MaxMoveBarType type) {
        CustomUltBars.Assignment assignment = CustomUltBars.get(type);
        // A custom bar needs an assignment whose positive ability id is equipped.
        return assignment != null && assignment.abilityId > 0 && hasAbility(vars, assignment.abilityId);
    }

    /**
     * Built-in ids are checked first, then learned ones.
     */
    private static boolean isDomainAbility(int castId) {
        for (int id : DOMAIN_ABILITY_IDS) if (id == castId) return true;
        return LEARNED_DOMAIN_IDS.contains(castId);
    }

    /**
     * Any of the three ReturnPlayer flags counts, as does any entity found in the box reaching 48
     * blocks around the player whose class name contains "domain".
     */
    private static boolean isCaughtInForeignDomain(ServerPlayer player,
                                                   CursedfateModVariables.PlayerVariables vars) {
        // Being inside your own domain is never a foreign lockout.
        if (vars == null || hasOwnDomainActive(vars)) return false;
        if (vars.ReturnPlayerInDomain || vars.ReturnPlayerNearAOpenedDomain
                || vars.ReturnPlayerNearADomain) return true;

        // Every nearby domain entity counts as foreign; an owned domain is already handled above.
        if (!(player.m_9236_() instanceof ServerLevel level)) return false;
        for (Entity entity : level.m_45933_(player,
                player.m_20191_().m_82400_(FOREIGN_DOMAIN_SCAN_RADIUS))) {
            if (isDomainEntity(entity)) return true;
        }
        return false;
    }

    private static boolean isDomainEntity(Entity entity) {
        return entity != null && entity.getClass().getSimpleName().toLowerCase().contains("domain");
    }

    /**
     * Any of four flags marks the player's own domain as open.
     */
    private static boolean hasOwnDomainActive(CursedfateModVariables.PlayerVariables vars) {
        return vars != null && (vars.DomainExpansionActive || vars.DomainExpansionBool || vars.DomainOpened || vars.ReturnPlayerInHisOwnDomain);
    }

    private static boolean isDomainCapableTechnique(String technique) {
        if (technique != null && LEARNED_DOMAIN_TECHNIQUES.contains(technique.toLowerCase())) return true;
        return isLimitless(technique)
                || isCalamitousShrine(technique)
                || isDisasterFlames(technique)
                || isStarRage(technique)
                || isCursedPartners(technique)
                || technique != null && (technique.equalsIgnoreCase("Shrine") || technique.equalsIgnoreCase("Soul Shrine"));
    }

    private static boolean hasAnyAbility(CursedfateModVariables.PlayerVariables vars, int... abilityIds) {
        for (int abilityId : abilityIds) if (hasAbility(vars, abilityId)) return true;
        return false;
    }

    /**
     * Toggle ids 5 and 99 never count as equipped, so they cannot charge or show a bar.
     */
    private static boolean hasAbility(CursedfateModVariables.PlayerVariables vars, int abilityId) {
        if (vars == null || abilityId <= 0) return false;
        if (isModeToggleAbility(abilityId)) return false;
        for (int slot = FIRST_ABILITY_SLOT; slot <= LAST_ABILITY_SLOT; slot++) {
            int slotAbility = (int) Math.round(getDoubleField(vars, "AbilityNum" + slot, 0.0));
            if (slotAbility == abilityId) return true;
        }
        return false;
    }

    /**
     * The longest cooldown among slots holding the id, or 0 when it is not equipped; any slot on
     * cooldown leaves the move ungated.
     */
    private static double getMaxCooldownForAbilityId(CursedfateModVariables.PlayerVariables vars, int abilityId) {
        if (vars == null || abilityId <= 0) return 0.0;
        double result = 0.0;
        for (int slot = FIRST_ABILITY_SLOT; slot <= LAST_ABILITY_SLOT; slot++) {
            int abilityInSlot = (int) Math.round(getDoubleField(vars, "AbilityNum" + slot, 0.0));
            if (abilityInSlot != abilityId) continue;
            result = Math.max(result, getDoubleField(vars, "abilitycooldown" + slot, 0.0));
        }
        return result;
    }

    /**
     * cost is compared with the charge of bar, every bar in excludedBars gets exclusionTicks after
     * payment, and moveName appears in the debug denial text.
     */
    private record MaxMoveRequirement(MaxMoveBarType bar, double cost, String moveName,
                                      int exclusionTicks, MaxMoveBarType[] excludedBars) {}

    /**
     * Reads a PlayerVariables field by name through reflection; a missing field or a non-numeric
     * value gives the fallback, so a slot field that does not exist reads as empty.
     */
    private static double getDoubleField(CursedfateModVariables.PlayerVariables vars, String fieldName, double fallback) {
        try {
            Field field = CursedfateModVariables.PlayerVariables.class.getDeclaredField(fieldName);
            field.setAccessible(true);
            Object value = field.get(vars);
            return value instanceof Number number ? number.doubleValue() : fallback;
        } catch (ReflectiveOperationException ignored) {
            return fallback;
        }
    }

    /**
     * Writes a field by name; a missing field is skipped and the variables stay unchanged.
     */
    private static void setDoubleField(CursedfateModVariables.PlayerVariables vars, String fieldName, double value) {
        try {
            Field field = CursedfateModVariables.PlayerVariables.class.getDeclaredField(fieldName);
            field.setAccessible(true);
            field.set(vars, value);
        } catch (ReflectiveOperationException ignored) {
            // Missing fields are skipped.
        }
    }
}
