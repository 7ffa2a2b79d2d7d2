/*
 * Checks the max-move bars end to end. A player's damage to a mob is added as charge to bars
 * chosen by the player's technique and equipped abilities. The charge then decays, empties on life
 * events, syncs to the client and is drawn by the HUD. Every test builds its world through the
 * shared Host and ends with a reset. Rendering posts an overlay event into a new transparent
 * image, so any pixel nothing was drawn on reads as 0.
 */
package com.jaldedor.jakebalanceadditions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaldedor.jakebalanceadditions.client.ClientMaxMoveBarState;
import com.jaldedor.jakebalanceadditions.config.JbaSettings;
import com.jaldedor.jakebalanceadditions.maxbar.CustomUltBars;
import com.jaldedor.jakebalanceadditions.maxbar.MaxMoveBarData;
import com.jaldedor.jakebalanceadditions.maxbar.MaxMoveBarManager;
import com.jaldedor.jakebalanceadditions.maxbar.MaxMoveBarType;
import com.jaldedor.jakebalanceadditions.mixin.MaxMoveBarPrecastGateMixin;
import com.jaldedor.jakebalanceadditions.network.MaxMoveBarSyncPacket;

import io.netty.buffer.Unpooled;

import java.awt.image.BufferedImage;
import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class BarsTest {
    /**
     * The ARGB colour textEdge treats as label text; a pixel of any other shade does not count.
     */
    private static final int TEXT = 0xFFF2ECFF;
    private final Host host = new Host();

    @AfterEach
    void reset() {
        // Tests change static state such as JbaSettings multipliers and CustomUltBars assignments,
        // so each test ends with a Host reset.
        Host.reset();
    }

    @Test
    void damageDealtChargesTheBarsOfTheTechniqueAndEquippedAbilities() {
        // Ties ability 77 to CUSTOM_ULT_1 with label BEAM and two ARGB colours. This assignment is
        // what lets the slot holding ability 77 charge that bar.
        CustomUltBars.assign(MaxMoveBarType.CUSTOM_ULT_1, new CustomUltBars.Assignment(77, "BEAM", 0xFF112233, 0xFF445566, false));
        // The first argument is the technique; the rest fill the ability slots in order.
        ServerPlayer shrine = host.player("Calamitous Shrine", 95, 6, 54, 80, 72, 77);
        ServerPlayer purpleOnly = host.player("", 4);
        ServerPlayer base = host.player("Shrine");
        LivingEntity mob = host.mob(3, 64, 0);

        Host.hurt(shrine, mob, 10f);
        Host.hurt(purpleOnly, mob, 10f);
        Host.hurt(base, mob, 10f);

        for (MaxMoveBarType type : MaxMoveBarType.values()) {
            // One hit should put the full 10 into every type up to CUSTOM_ULT_1 except PURPLE. The
            // later custom slots have no assignment and stay at 0.
            boolean charged = type != MaxMoveBarType.PURPLE && type.ordinal() <= MaxMoveBarType.CUSTOM_ULT_1.ordinal();
            assertEquals(charged ? 10.0 : 0.0, Host.bars(shrine).get(type), type.id());
        }
        // A player with no technique still charges PURPLE through ability 4. A bare Shrine charges
        // FUGA but not WORLD_CUTTING.
        assertEquals(10.0, Host.bars(purpleOnly).get(MaxMoveBarType.PURPLE));
        assertEquals(10.0, Host.bars(base).get(MaxMoveBarType.FUGA));
        assertEquals(0.0, Host.bars(base).get(MaxMoveBarType.WORLD_CUTTING));

        // A hit from a hollow_purple source adds no charge, and neither does a player hitting
        // themselves, so FUGA stays at the 10 from the first hit.
        MinecraftForge.EVENT_BUS.post(new LivingHurtEvent(mob, new DamageSource("hollow_purple", shrine, shrine), 10f));
        MinecraftForge.EVENT_BUS.post(new LivingHurtEvent(shrine, new DamageSource("player", shrine, shrine), 10f));
        assertEquals(10.0, Host.bars(shrine).get(MaxMoveBarType.FUGA));
    }

    @Test
    void barsDecayOutOfCombatAndEmptyOnDeathRespawnAndKitChange() {
        ServerPlayer player = host.player("Calamitous Shrine", 95, 6, 54);
        LivingEntity mob = host.mob(3, 64, 0);
        Host.hurt(player, mob, 100f);
        // Charge holds for 600 ticks out of combat. The 601st tick takes off 0.25, leaving 100 -
        // 0.25 = 99.75.
        host.tick(600);
        assertEquals(100.0, Host.bars(player).get(MaxMoveBarType.FUGA));
        host.tick(1);
        assertEquals(99.75, Host.bars(player).get(MaxMoveBarType.FUGA));

        // Switching the technique to Shrine empties DOMAIN and CURSED_PARTNERS_ULT at once. FUGA
        // is kept and only decays another 0.25, to 99.5.
        Host.vars(player).Technique = "Shrine";
        host.tick(1);
        assertEquals(0.0, Host.bars(player).get(MaxMoveBarType.DOMAIN));
        assertEquals(0.0, Host.bars(player).get(MaxMoveBarType.CURSED_PARTNERS_ULT));
        assertEquals(99.5, Host.bars(player).get(MaxMoveBarType.FUGA));

        // Death empties the bar at once. Respawn and logout are each checked after a fresh
        // 50-damage hit.
        MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(player, null));
        assertEquals(0.0, Host.bars(player).get(MaxMoveBarType.FUGA));
        Host.hurt(player, mob, 50f);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player));
        assertEquals(0.0, Host.bars(player).get(MaxMoveBarType.WORLD_CUTTING));

        Host.hurt(player, mob, 50f);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        assertEquals(0.0, Host.bars(player).get(MaxMoveBarType.FUGA));
    }

    @Test
    void barsReachTheClientAndTheHudDrawsThem() {
        // With the ult multiplier at 1.5, a custom bar needs 400 x 1.5 = 600, which fullAt reports
        // below. PURPLE is not scaled: 200 damage draws as exactly half its bar.
        JbaSettings.setUltMultiplier(1.5);
        CustomUltBars.assign(MaxMoveBarType.CUSTOM_ULT_1, new CustomUltBars.Assignment(77, "BEAM", 0xFF112233, 0xFF445566, false));
        ServerPlayer player = host.player("LimitLess", 4, 77);
        Host.asClient(player);
        Host.hurt(player, host.mob(3, 64, 0), 200f);
        // Emptied so the second bar is drawn with no fill. The pixel check at 370,201 then shows
        // the fill colour is absent.
        Host.bars(player).set(MaxMoveBarType.CUSTOM_ULT_1, 0);
        // Ten ticks reach the periodic sync, after which the client state holds the server's
        // values.
        host.tick(10);

        assertEquals(200.0, ClientMaxMoveBarState.charge(MaxMoveBarType.PURPLE));
        assertEquals(600.0, ClientMaxMoveBarState.fullAt(MaxMoveBarType.CUSTOM_ULT_1));
        assertEquals("BEAM", ClientMaxMoveBarState.label(MaxMoveBarType.CUSTOM_ULT_1));
        assertEquals(0xFF112233, ClientMaxMoveBarState.fillColor(MaxMoveBarType.CUSTOM_ULT_1));
        assertFalse(ClientMaxMoveBarState.show(MaxMoveBarType.FUGA));

        // Only PURPLE and CUSTOM_ULT_1 are shown, because FUGA's show flag is false.
        BufferedImage frame = render();
        // Two bars stack from y 181 and 199 at x 358; Purple is half full: 56 of its 112 inner pixels.
        assertEquals(0xFF8A2BE2, frame.getRGB(360, 183));
        assertEquals(0xFF8A2BE2, frame.getRGB(412, 183));
        assertNotEquals(0xFF8A2BE2, frame.getRGB(420, 183));
        assertNotEquals(0xFF112233, frame.getRGB(370, 201));
        // Rows 186 and 204 cross the two labels: the first spans x 397 to 431, and the second
        // starts at 403.
        assertEquals(397, textEdge(frame, 186, true));
        assertEquals(431, textEdge(frame, 186, false));
        assertEquals(403, textEdge(frame, 204, true));

        Host.vars(player).holdability1 = true;
        Host.bars(player).set(MaxMoveBarType.PURPLE, 0);
        // With PURPLE emptied and the first ability held, the precast gate refuses the cast. The
        // refusal reaches the client as a denial progress above one half.
        host.cast(MaxMoveBarPrecastGateMixin.class, "maxMovePrecastGate", player);
        assertTrue(ClientMaxMoveBarState.deniedProgress(MaxMoveBarType.PURPLE) > 0.5f);
    }

    @Test
    void nothingIsDrawnWithTheGuiHiddenOrNoLocalPlayer() {
        ServerPlayer player = host.player("LimitLess", 4);
        Host.asClient(player);
        host.tick(10);
        assertTrue(ClientMaxMoveBarState.show(MaxMoveBarType.PURPLE));
        // After each of the two field changes below, the pixel at 360,199 in the bar area must
        // stay 0, meaning nothing was drawn there.
        Minecraft.m_91087_().f_91066_.f_92062_ = true;
        assertEquals(0, render().getRGB(360, 199));
        Minecraft.m_91087_().f_91066_.f_92062_ = false;
        Minecraft.m_91087_().f_91074_ = null;
        assertEquals(0, render().getRGB(360, 199));
    }

    @Test
    void chargeIsHeldToTheFullValueUnderTheMultipliers() {
        MaxMoveBarData data = new MaxMoveBarData();
        // The ult multiplier of 0.5 halves the 400 base, so an add of 300 is held to 200. The
        // domain multiplier of 2.0 gives 1200, where the adds of 1000 and 500 stop. PURPLE stops
        // at 400 whatever the ult multiplier is.
        JbaSettings.setUltMultiplier(0.5);
        JbaSettings.setDomainMultiplier(2.0);
        data.add(MaxMoveBarType.CURSED_PARTNERS_ULT, 300);
        data.add(MaxMoveBarType.DOMAIN, 1000);
        data.add(MaxMoveBarType.DOMAIN, 500);
        data.add(MaxMoveBarType.PURPLE, 500);
        assertEquals(200.0, data.get(MaxMoveBarType.CURSED_PARTNERS_ULT));
        assertEquals(1200.0, data.get(MaxMoveBarType.DOMAIN));
        assertEquals(400.0, data.get(MaxMoveBarType.PURPLE));
        assertEquals(1200.0, MaxMoveBarManager.effectiveFullAt(MaxMoveBarType.DOMAIN));
    }

    @Test
    void spendingAllowsOnlyARoundingSlack() {
        MaxMoveBarData data = new MaxMoveBarData();
        // A spend within 0.00005 of the cost succeeds and empties the bar. At 99.9, which is 0.1
        // short, it fails and leaves the charge unchanged.
        data.set(MaxMoveBarType.PURPLE, 99.99995);
        assertTrue(data.spend(MaxMoveBarType.PURPLE, 100));
        assertEquals(0.0, data.get(MaxMoveBarType.PURPLE));
        data.set(MaxMoveBarType.PURPLE, 99.9);
        assertFalse(data.spend(MaxMoveBarType.PURPLE, 100));
        assertEquals(99.9, data.get(MaxMoveBarType.PURPLE));
    }

    @Test
    void syncGoesOutOnAVisibleChangeAndEveryTenthTick() {
        MaxMoveBarData data = new MaxMoveBarData();
        Map<MaxMoveBarType, Boolean> show = new EnumMap<>(MaxMoveBarType.class);
        // The first call syncs; a second call with nothing changed does not.
        assertTrue(data.shouldSync(show));
        assertFalse(data.shouldSync(show));
        // Raising PURPLE to 0.2 is not enough for a sync, but 0.3 is.
        data.set(MaxMoveBarType.PURPLE, 0.2);
        assertFalse(data.shouldSync(show));
        data.set(MaxMoveBarType.PURPLE, 0.3);
        assertTrue(data.shouldSync(show));
        // A change in the shown flags also sends a sync.
        show.put(MaxMoveBarType.PURPLE, true);
        assertTrue(data.shouldSync(show));
        // The counter goes on from the five calls above: calls 6 to 9 stay quiet, and the tenth
        // syncs with nothing changed.
        for (int call = 6; call < 10; call++) {
            assertFalse(data.shouldSync(show));
        }
        assertTrue(data.shouldSync(show));
    }

    @Test
    void aSyncFromASenderWithMoreBarTypesIsReadAndTheExtrasDropped() {
        // One entry more than this build's bar types, as a sender with an extra type would write.
        int sent = MaxMoveBarType.values().length + 1;
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.m_130130_(sent);
        // Each entry holds the charge, shown flag, fullAt, a label of at most 64 characters, the
        // fill colour and the outline colour, in the order decode reads them.
        for (int i = 0; i < sent; i++) {
            buf.writeDouble(i);
            buf.writeBoolean(true);
            buf.writeDouble(500);
            buf.m_130072_("BAR " + i, 64);
            buf.writeInt(i);
            buf.writeInt(-i);
        }
        // A marker after the entries. Reading it back proves decode consumed the extra entry
        // instead of stopping at the known count.
        buf.writeInt(12345);
        MaxMoveBarSyncPacket packet = MaxMoveBarSyncPacket.decode(buf);
        assertEquals(12345, buf.readInt());
        // The last known type still gets its own entry, which carries its ordinal as charge and
        // label number.
        MaxMoveBarType last = MaxMoveBarType.CUSTOM_ULT_7;
        assertEquals(last.ordinal(), packet.charge(last));
        assertEquals("BAR " + last.ordinal(), packet.label(last));
        assertEquals(500.0, packet.fullAt(last));
        assertEquals(-last.ordinal(), packet.outlineColor(last));
    }

    private static BufferedImage render() {
        BufferedImage frame = new BufferedImage(480, 270, BufferedImage.TYPE_INT_ARGB);
        MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Post(new GuiGraphics(frame)));
        return frame;
    }

    private static int textEdge(BufferedImage frame, int row, boolean left) {
        // Scans the whole row. For the left edge only the first match is kept; for the right edge
        // each match overwrites, leaving the last. A result of -1 means no text pixel on the row.
        int edge = -1;
        for (int x = 0; x < frame.getWidth(); x++) {
            if (frame.getRGB(x, row) == TEXT && (edge < 0 || !left)) {
                edge = x;
            }
        }
        return edge;
    }
}
