/*
 * Stand-in for the printer vendor's command SDK (not served by the registries): written for this
 * app from its callers. Each call appends the real ESC/POS bytes of its command; text is GBK, and
 * a picture becomes a GS v 0 raster image.
 */
package com.tools.command;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

public class EscCommand {

    public enum JUSTIFICATION {
        LEFT(0), CENTER(1), RIGHT(2);

        private final byte value;

        JUSTIFICATION(int value) {
            this.value = (byte) value;
        }
    }

    public enum FONT {
        FONTA(0), FONTB(1);

        private final byte value;

        FONT(int value) {
            this.value = (byte) value;
        }
    }

    public enum ENABLE {
        OFF, ON
    }

    private static final byte ESC = 0x1B;
    private static final byte GS = 0x1D;

    private final Vector<Byte> command = new Vector<>();

    public Vector<Byte> getCommand() {
        return command;
    }

    public void addInitializePrinter() {
        add(ESC, '@');
    }

    public void addPrintAndLineFeed() {
        add(0x0A);
    }

    public void addPrintAndFeedLines(byte lines) {
        add(ESC, 'd', lines);
    }

    public void addSelectJustification(JUSTIFICATION justification) {
        add(ESC, 'a', justification.value);
    }

    public void addSelectPrintModes(FONT font, ENABLE bold, ENABLE doubleHeight, ENABLE doubleWidth, ENABLE underline) {
        int mode = font.value;
        if (bold == ENABLE.ON) mode |= 0x08;
        if (doubleHeight == ENABLE.ON) mode |= 0x10;
        if (doubleWidth == ENABLE.ON) mode |= 0x20;
        if (underline == ENABLE.ON) mode |= 0x80;
        add(ESC, '!', mode);
    }

    public void addSetHorAndVerMotionUnits(byte horizontal, byte vertical) {
        add(GS, 'P', horizontal, vertical);
    }

    public void addSetAbsolutePrintPosition(short position) {
        add(ESC, '$', position & 0xFF, (position >> 8) & 0xFF);
    }

    public void addText(String text) {
        try {
            addUserCommand(text.getBytes("GBK"));
        } catch (UnsupportedEncodingException e) {
            addUserCommand(text.getBytes());
        }
    }

    public void addGeneratePlus(LabelCommand.FOOT pin, byte onTime, byte offTime) {
        add(ESC, 'p', pin.getValue(), onTime, offTime);
    }

    public void addUserCommand(byte[] bytes) {
        for (byte b : bytes) {
            command.add(b);
        }
    }

    /**
     * Prints the picture scaled to the given width in dots (rounded up to whole bytes) as GS v 0
     * with the given mode; a dot is black where the pixel is darker than mid-grey.
     */
    public void addRastBitImage(Bitmap bitmap, int width, int mode) {
        if (bitmap == null || width <= 0) {
            return;
        }
        int widthBytes = (width + 7) / 8;
        int dots = widthBytes * 8;
        int height = Math.max(1, bitmap.getHeight() * dots / bitmap.getWidth());
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, dots, height, true);
        add(GS, 'v', '0', mode, widthBytes & 0xFF, (widthBytes >> 8) & 0xFF, height & 0xFF, (height >> 8) & 0xFF);
        for (int y = 0; y < height; y++) {
            for (int xb = 0; xb < widthBytes; xb++) {
                int b = 0;
                for (int bit = 0; bit < 8; bit++) {
                    int pixel = scaled.getPixel(xb * 8 + bit, y);
                    int grey = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
                    if (Color.alpha(pixel) > 127 && grey < 128) {
                        b |= 0x80 >> bit;
                    }
                }
                command.add((byte) b);
            }
        }
    }

    private void add(int... bytes) {
        for (int b : bytes) {
            command.add((byte) b);
        }
    }
}
