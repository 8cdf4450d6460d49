package com.syrorel.ilauncher;

/**
 * A QR code's modules by row: 1 is dark, 0 light.
 */
final class QrCodeMatrix {

    private final byte[][] array;

    QrCodeMatrix(int width, int height) {
        array = new byte[height][width];
    }

    byte[][] getArray() {
        return array;
    }

    int getWidth() {
        return array.length == 0 ? 0 : array[0].length;
    }

    int getHeight() {
        return array.length;
    }
}
