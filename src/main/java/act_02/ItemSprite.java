package act_02;

import javax.microedition.lcdui.Graphics;

/**
 * Static pickup whose start data comes from row n of miscTable2 and is always drawn with sprite
 * set 15.
 */
public class ItemSprite extends Sprite {

    byte typeIndex;
    byte level;
    short baseFrame;

    ItemSprite(final int n) {
        this.typeIndex = (byte)n;
        this.baseFrame = ItemSprite.data.miscTable2[n][0];
        this.x = ItemSprite.data.miscTable2[n][2];
        this.y = ItemSprite.data.miscTable2[n][3];
        this.animState = (byte)ItemSprite.data.miscTable2[n][4];
        this.level = (byte)ItemSprite.data.miscTable2[n][5];
        this.spriteSet = 15;
        this.active = true;
    }

    void update() {
    }

    void paint(final Graphics graphics) {
        // Frame advances on every paint since update does nothing.
        this.advanceFrame2();
        super.paint(graphics);
    }
}
