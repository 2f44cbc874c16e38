/*
 * Client screen for a KashimoShojoMenu. It draws a grey header showing the health and armor of the
 * menu's entity, six empty-slot icons, and two parts of the generic 54-slot chest texture for the
 * container rows and the player inventory. One button sends an Amber-toggle action packet with the
 * menu's entity id to the server. It then flips the flag on the client's entity so the label shows
 * the new state at once. Each entity lookup goes through the menu and allows a null result: the
 * label then reads ON and the stats line is skipped.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.client;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.KashimoShojoEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.menu.KashimoShojoMenu;
import cn.lanvovik.realistic_jujutsu_kaisen.network.KashimoShojoActionPacket;
import cn.lanvovik.realistic_jujutsu_kaisen.network.NetworkHandler;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.InventoryMenu;

public class KashimoShojoStatusScreen extends AbstractContainerScreen<KashimoShojoMenu> {

    private static final ResourceLocation CONTAINER_BACKGROUND = new ResourceLocation("textures/gui/container/generic_54.png");

    /**
     * Vertical offsets from the screen's top edge: header from 0 to 28, equipment panel fill from
     * 28 to 58, container texture at 82 and player inventory texture at 135.
     */
    private static final int HEADER_HEIGHT = 28;
    private static final int EQUIP_PANEL_BOTTOM = 58;
    private static final int BACKPACK_Y = 82;
    private static final int PLAYER_INV_Y = 135;

    private Button amberButton;

    public KashimoShojoStatusScreen(KashimoShojoMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        // 176 wide: matches a 9-slot container/inventory layout.
        this.f_97726_ = 176;
        // Extra room for header + equipment panel above the standard container layout.
        this.f_97727_ = 234;
        // 234 - 94 = 140, so this stays 94 px above the bottom of the height set just before it
        // and must be assigned after that height.
        this.f_97731_ = this.f_97727_ - 94;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        // The button sits at y 60 with height 18, just below the panel's bottom edge at 58, and is
        // 96 px wide.
        int left = this.f_97735_;
        int top = this.f_97736_;

        // Button to toggle Amber hostility (action 0).
        this.amberButton = this.m_142416_(
                Button.m_253074_(amberLabel(), b -> {
                            // The server gets the toggle request; the local flip below
                            // only updates the label and is not checked against the server's
                            // result.
                            NetworkHandler.CHANNEL.sendToServer(new KashimoShojoActionPacket(this.f_97732_.getEntityId(), KashimoShojoActionPacket.ACTION_TOGGLE_AMBER));
                            // Local toggle for label refresh.
                            KashimoShojoEntity entity = this.f_97732_.getEntity();
                            // With a null entity only the packet is sent, and the label keeps its
                            // default text.
                            if (entity != null) {
                                entity.setAmberHostileEnabled(!entity.isAmberHostileEnabled());
                            }
                            // The label is rebuilt after the flip, so it reads the flipped flag.
                            b.m_93666_(amberLabel());
                        })
                        .m_252987_(left + 8, top + 60, 96, 18)
                        .m_253136_()
        );
    }

    private Component amberLabel() {
        // Defaults to ON, so a missing entity shows the same text as an enabled one.
        boolean on = true;
        KashimoShojoEntity entity = this.f_97732_.getEntity();
        if (entity != null) {
            on = entity.isAmberHostileEnabled();
        }
        return Component.m_237113_("幻兽琥珀对敌：" + (on ? "ON" : "OFF"));
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int left = this.f_97735_;
        int top = this.f_97736_;

        // Header background.
        graphics.m_280509_(left, top, left + this.f_97726_, top + HEADER_HEIGHT, 0xFFC6C6C6);
        // Uses the same colour as the header fill, so both parts form one grey block from y 0 to
        // 58.
        graphics.m_280509_(left, top + HEADER_HEIGHT, left + this.f_97726_, top + EQUIP_PANEL_BOTTOM, 0xFFC6C6C6);

        // Empty-slot icons for the six equipment slots, in a row at y=32.
        drawEmptySlotIcon(graphics, left + 8, top + 32, InventoryMenu.f_39693_);
        drawEmptySlotIcon(graphics, left + 26, top + 32, InventoryMenu.f_39694_);
        drawEmptySlotIcon(graphics, left + 44, top + 32, InventoryMenu.f_39695_);
        drawEmptySlotIcon(graphics, left + 62, top + 32, InventoryMenu.f_39696_);
        // The x positions step by 18 px, except for a one-slot gap between 62 and 98. The last two
        // icons reuse the same sprite.
        drawEmptySlotIcon(graphics, left + 98, top + 32, InventoryMenu.f_39697_);
        drawEmptySlotIcon(graphics, left + 116, top + 32, InventoryMenu.f_39697_);

        // Container background.
        graphics.m_280218_(CONTAINER_BACKGROUND, left, top + BACKPACK_Y, 0, 0, this.f_97726_, 53);
        // Player inventory background.
        graphics.m_280218_(CONTAINER_BACKGROUND, left, top + PLAYER_INV_Y, 0, 126, this.f_97726_, 96);
    }

    private void drawEmptySlotIcon(GuiGraphics graphics, int x, int y, ResourceLocation spriteId) {
        // Looks up the sprite by id in the atlas named by InventoryMenu.f_39692_ and draws it at
        // 16x16.
        TextureAtlasSprite sprite = this.f_96541_.m_91258_(InventoryMenu.f_39692_).apply(spriteId);
        // 16px slot style (vanilla empty armor icons are 16x16).
        graphics.m_280159_(x, y, 0, 16, 16, sprite);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The parent draws first, so the stats line is painted on top of its output.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);

        // Draw a small stats line.
        KashimoShojoEntity entity = this.f_97732_.getEntity();
        if (entity != null) {
            // Health and max health are cast to int, so 19.5 shows as 19. Armor is printed as
            // returned. Drawn at y 18, inside the 28-px header.
            graphics.m_280614_(
                    this.f_96547_,
                    Component.m_237113_("生命：" + (int) entity.m_21223_() + " / " + (int) entity.m_21233_() + "    护甲：" + entity.m_21230_()),
                    this.f_97735_ + 8,
                    this.f_97736_ + 18,
                    0x404040,
                    false
            );
        }

        // Called last, so whatever it draws lies above the stats text.
        this.m_280072_(graphics, mouseX, mouseY);
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        // Replaces the parent's label drawing and draws only the title, at its stored position.
        graphics.m_280614_(this.f_96547_, this.f_96539_, this.f_97728_, this.f_97729_, 0x404040, false);
    }
}
