/*
 * Creates the mod's single Forge network channel and binds each packet class in this package to it
 * under a numeric id. Forge checks the channel's version string during the login handshake, and a
 * peer whose string is not equal to it is rejected. register() must run before any packet is sent
 * or received, because a class has no id until it is registered. Each registration gives Forge the
 * class's static encode, decode and handle methods, which it calls to write a message, read it
 * back on the other side and dispatch it. Ids follow registration order, so the client and the
 * server must run the same list in the same order.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.network;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

public class NetworkHandler {

    /**
     * Version string that Forge exchanges in the handshake and compares with the two equals
     * predicates below; changing it makes peers still holding the old value refuse to connect.
     */
    public static final String PROTOCOL_VERSION = "1";

    /**
     * Channel id is the mod namespace plus the path "main". The supplier gives the local protocol
     * version, and the two predicates accept a remote version on the client and on the server only
     * when it matches this string exactly.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
        new ResourceLocation("realistic_jujutsu_kaisen", "main"),
        () -> PROTOCOL_VERSION,
        PROTOCOL_VERSION::equals,
        PROTOCOL_VERSION::equals
    );

    /**
     * Registers every message type on CHANNEL; sending or receiving an unregistered class through
     * the channel fails, so this runs during mod setup before any packet is sent.
     */
    public static void register() {
        // Discriminator counter. Post-increment gives ids in order starting at 0: DialoguePacket
        // gets 0, ChaosHarmonyPacket 1, and the fiftieth entry, VillainStartPacket, gets 49. The
        // id is what the receiving side reads first to choose which decode method to call.
        int index = 0;
        // Each call takes the id, the message class, a writer taking (message, buffer), a reader
        // building a message from the buffer, and a handler taking (message, context supplier).
        CHANNEL.registerMessage(index++, DialoguePacket.class, DialoguePacket::encode, DialoguePacket::decode, DialoguePacket::handle);
        CHANNEL.registerMessage(index++, ChaosHarmonyPacket.class, ChaosHarmonyPacket::encode, ChaosHarmonyPacket::decode, ChaosHarmonyPacket::handle);
        CHANNEL.registerMessage(index++, ChaosHarmonyDimListPacket.class, ChaosHarmonyDimListPacket::encode, ChaosHarmonyDimListPacket::decode, ChaosHarmonyDimListPacket::handle);
        CHANNEL.registerMessage(index++, ChaosHarmonyTeleportPacket.class, ChaosHarmonyTeleportPacket::encode, ChaosHarmonyTeleportPacket::decode, ChaosHarmonyTeleportPacket::handle);
        CHANNEL.registerMessage(index++, BipolarTechniqueSwitchPacket.class, BipolarTechniqueSwitchPacket::encode, BipolarTechniqueSwitchPacket::decode, BipolarTechniqueSwitchPacket::handle);
        CHANNEL.registerMessage(index++, IncarnationTransformPacket.class, IncarnationTransformPacket::encode, IncarnationTransformPacket::decode, IncarnationTransformPacket::handle);
        CHANNEL.registerMessage(index++, MeltdownRepairPacket.class, MeltdownRepairPacket::encode, MeltdownRepairPacket::decode, MeltdownRepairPacket::handle);
        CHANNEL.registerMessage(index++, SukunaPossessionPacket.class, SukunaPossessionPacket::encode, SukunaPossessionPacket::decode, SukunaPossessionPacket::handle);
        CHANNEL.registerMessage(index++, SukunaPossessStatePacket.class, SukunaPossessStatePacket::encode, SukunaPossessStatePacket::decode, SukunaPossessStatePacket::handle);
        CHANNEL.registerMessage(index++, TechniqueExpansionPacket.class, TechniqueExpansionPacket::encode, TechniqueExpansionPacket::decode, TechniqueExpansionPacket::handle);
        CHANNEL.registerMessage(index++, TechniqueExpansionStatePacket.class, TechniqueExpansionStatePacket::encode, TechniqueExpansionStatePacket::decode, TechniqueExpansionStatePacket::handle);
        CHANNEL.registerMessage(index++, FushiguroShikigamiPacket.class, FushiguroShikigamiPacket::encode, FushiguroShikigamiPacket::decode, FushiguroShikigamiPacket::handle);
        CHANNEL.registerMessage(index++, StoryTitlePacket.class, StoryTitlePacket::encode, StoryTitlePacket::decode, StoryTitlePacket::handle);
        CHANNEL.registerMessage(index++, ChapterRequestPacket.class, ChapterRequestPacket::encode, ChapterRequestPacket::decode, ChapterRequestPacket::handle);
        CHANNEL.registerMessage(index++, ChapterListPacket.class, ChapterListPacket::encode, ChapterListPacket::decode, ChapterListPacket::handle);
        CHANNEL.registerMessage(index++, ChapterStartPacket.class, ChapterStartPacket::encode, ChapterStartPacket::decode, ChapterStartPacket::handle);
        CHANNEL.registerMessage(index++, ForceEndStoryPacket.class, ForceEndStoryPacket::encode, ForceEndStoryPacket::decode, ForceEndStoryPacket::handle);
        CHANNEL.registerMessage(index++, BindingPacket.class, BindingPacket::encode, BindingPacket::decode, BindingPacket::handle);
        CHANNEL.registerMessage(index++, WarStartPacket.class, WarStartPacket::encode, WarStartPacket::decode, WarStartPacket::handle);
        CHANNEL.registerMessage(index++, OkkotsuCopyMenuPacket.class, OkkotsuCopyMenuPacket::encode, OkkotsuCopyMenuPacket::decode, OkkotsuCopyMenuPacket::handle);
        CHANNEL.registerMessage(index++, OkkotsuCopySelectPacket.class, OkkotsuCopySelectPacket::encode, OkkotsuCopySelectPacket::decode, OkkotsuCopySelectPacket::handle);
        CHANNEL.registerMessage(index++, ChaosTransfigOpenPacket.class, ChaosTransfigOpenPacket::encode, ChaosTransfigOpenPacket::decode, ChaosTransfigOpenPacket::handle);
        CHANNEL.registerMessage(index++, ChaosTransfigApplyPacket.class, ChaosTransfigApplyPacket::encode, ChaosTransfigApplyPacket::decode, ChaosTransfigApplyPacket::handle);
        // Packets are listed in a single sequence mixing client-to-server requests with
        // server-to-client updates; the channel itself makes no distinction, and each handle
        // method decides which side does the work.
        CHANNEL.registerMessage(index++, CursedOutputPacket.class, CursedOutputPacket::encode, CursedOutputPacket::decode, CursedOutputPacket::handle);
        CHANNEL.registerMessage(index++, BrokenWorldStartPacket.class, BrokenWorldStartPacket::encode, BrokenWorldStartPacket::decode, BrokenWorldStartPacket::handle);
        CHANNEL.registerMessage(index++, KashimoShojoOfferPacket.class, KashimoShojoOfferPacket::encode, KashimoShojoOfferPacket::decode, KashimoShojoOfferPacket::handle);
        CHANNEL.registerMessage(index++, KashimoShojoChoicePacket.class, KashimoShojoChoicePacket::encode, KashimoShojoChoicePacket::decode, KashimoShojoChoicePacket::handle);
        CHANNEL.registerMessage(index++, KashimoShojoActionPacket.class, KashimoShojoActionPacket::encode, KashimoShojoActionPacket::decode, KashimoShojoActionPacket::handle);
        CHANNEL.registerMessage(index++, NightParadeStartPacket.class, NightParadeStartPacket::encode, NightParadeStartPacket::decode, NightParadeStartPacket::handle);
        CHANNEL.registerMessage(index++, CurtainTogglePacket.class, CurtainTogglePacket::encode, CurtainTogglePacket::decode, CurtainTogglePacket::handle);
        CHANNEL.registerMessage(index++, CurtainSettingsRequestPacket.class, CurtainSettingsRequestPacket::encode, CurtainSettingsRequestPacket::decode, CurtainSettingsRequestPacket::handle);
        CHANNEL.registerMessage(index++, CurtainSettingsPacket.class, CurtainSettingsPacket::encode, CurtainSettingsPacket::decode, CurtainSettingsPacket::handle);
        CHANNEL.registerMessage(index++, CurtainSettingsUpdatePacket.class, CurtainSettingsUpdatePacket::encode, CurtainSettingsUpdatePacket::decode, CurtainSettingsUpdatePacket::handle);
        CHANNEL.registerMessage(index++, AutoReverseTogglePacket.class, AutoReverseTogglePacket::encode, AutoReverseTogglePacket::decode, AutoReverseTogglePacket::handle);
        CHANNEL.registerMessage(index++, AutomationRequestPacket.class, AutomationRequestPacket::encode, AutomationRequestPacket::decode, AutomationRequestPacket::handle);
        CHANNEL.registerMessage(index++, AutomationStatePacket.class, AutomationStatePacket::encode, AutomationStatePacket::decode, AutomationStatePacket::handle);
        CHANNEL.registerMessage(index++, AutomationTogglePacket.class, AutomationTogglePacket::encode, AutomationTogglePacket::decode, AutomationTogglePacket::handle);
        CHANNEL.registerMessage(index++, TechniqueAccessPacket.class, TechniqueAccessPacket::encode, TechniqueAccessPacket::decode, TechniqueAccessPacket::handle);
        CHANNEL.registerMessage(index++, ChaosEvolutionOpenPacket.class, ChaosEvolutionOpenPacket::encode, ChaosEvolutionOpenPacket::decode, ChaosEvolutionOpenPacket::handle);
        CHANNEL.registerMessage(index++, ChaosEvolutionApplyPacket.class, ChaosEvolutionApplyPacket::encode, ChaosEvolutionApplyPacket::decode, ChaosEvolutionApplyPacket::handle);
        CHANNEL.registerMessage(index++, ChaosStasisStatePacket.class, ChaosStasisStatePacket::encode, ChaosStasisStatePacket::decode, ChaosStasisStatePacket::handle);
        CHANNEL.registerMessage(index++, ChaosLawOpenPacket.class, ChaosLawOpenPacket::encode, ChaosLawOpenPacket::decode, ChaosLawOpenPacket::handle);
        CHANNEL.registerMessage(index++, ChaosLawTogglePacket.class, ChaosLawTogglePacket::encode, ChaosLawTogglePacket::decode, ChaosLawTogglePacket::handle);
        CHANNEL.registerMessage(index++, ChaosLawStatePacket.class, ChaosLawStatePacket::encode, ChaosLawStatePacket::decode, ChaosLawStatePacket::handle);
        CHANNEL.registerMessage(index++, ChaosMimicRequestPacket.class, ChaosMimicRequestPacket::encode, ChaosMimicRequestPacket::decode, ChaosMimicRequestPacket::handle);
        CHANNEL.registerMessage(index++, ChaosMimicSelectPacket.class, ChaosMimicSelectPacket::encode, ChaosMimicSelectPacket::decode, ChaosMimicSelectPacket::handle);
        CHANNEL.registerMessage(index++, ChaosMimicOpenPacket.class, ChaosMimicOpenPacket::encode, ChaosMimicOpenPacket::decode, ChaosMimicOpenPacket::handle);
        CHANNEL.registerMessage(index++, QuickTaijutsuPacket.class, QuickTaijutsuPacket::encode, QuickTaijutsuPacket::decode, QuickTaijutsuPacket::handle);
        CHANNEL.registerMessage(index++, BlackFlashStatePacket.class, BlackFlashStatePacket::encode, BlackFlashStatePacket::decode, BlackFlashStatePacket::handle);
        // New registrations appended here keep all earlier ids unchanged. Inserting a line higher
        // up renumbers every packet after it, so a client and a server built with different orders
        // would read each other's packets as the wrong types.
        CHANNEL.registerMessage(index++, VillainStartPacket.class, VillainStartPacket::encode, VillainStartPacket::decode, VillainStartPacket::handle);
    }
}
