// Stand-in for Cursed Fate's CursedfateModVariables: the player variables it attaches to every player.
package cursedfate.network;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.capabilities.Capability;

public class CursedfateModVariables {
    /**
     * Built here from an attacher that gives data only to players; in Forge a Capability comes
     * from CapabilityManager, and data is attached through AttachCapabilitiesEvent.
     */
    public static final Capability<PlayerVariables> PLAYER_VARIABLES_CAPABILITY =
            new Capability<>(entity -> entity instanceof Player ? new PlayerVariables() : null);

    public static class PlayerVariables {
        public String Menu = "";
        public String Technique = "";
        public double AbilityToCast, ChantNumber, WorldSlashNum, CopyNumHeld, CopyId;
        public double AbilityNum1, AbilityNum2, AbilityNum3, AbilityNum4, AbilityNum5, AbilityNum6, AbilityNum7, AbilityNum8, AbilityNum9, AbilityNum10, AbilityNum11, AbilityNum12, AbilityNum13, AbilityNum14, AbilityNum15, AbilityNum16, AbilityNum17, AbilityNum18, AbilityNum19, AbilityNum20, AbilityNum21, AbilityNum22;
        public double abilitycooldown1, abilitycooldown2, abilitycooldown3, abilitycooldown4, abilitycooldown5, abilitycooldown6, abilitycooldown7, abilitycooldown8, abilitycooldown9, abilitycooldown10, abilitycooldown11, abilitycooldown12, abilitycooldown13, abilitycooldown14, abilitycooldown15, abilitycooldown16, abilitycooldown17, abilitycooldown18, abilitycooldown19, abilitycooldown20, abilitycooldown21, abilitycooldown22;
        public boolean Chant, Flow, MaximumOutput, MaximumOutputEnabled, PresetSwich;
        public boolean holdability1, holdability2, holdability3, holdability4, holdability5, holdability6, holdability7, holdability8, holdability9, holdability10, holdability11;
        public boolean SelectDomainVarient, DomainExpansionActive, DomainExpansionBool, DomainOpened;
        public boolean ReturnPlayerInHisOwnDomain, ReturnPlayerInDomain, ReturnPlayerNearAOpenedDomain,
                ReturnPlayerNearADomain;

        /** The client reads these same fields here, so there is no copy to send. */
        public void syncPlayerVariables(Entity entity) {
        }
    }
}
