/*
 * Checks the QR mask penalty rules of QrMaskPenalty on small hand-built ZXing ByteMatrix inputs. A
 * finder-like single row and an all-dark 5x5 square each go through every rule, with the expected
 * scores worked out in the comments.
 */
package com.syrorel.ilauncher;

import static org.junit.Assert.assertEquals;

import com.google.zxing.qrcode.encoder.ByteMatrix;

import org.junit.Test;

public class QrMaskPenaltyTest {

    /**
     * Builds a matrix as wide as the first row and as tall as the array, copying values with y as
     * the row and x as the column; every row is assumed to be as long as the first.
     */
    static ByteMatrix matrix(int[][] rows) {
        ByteMatrix m = new ByteMatrix(rows[0].length, rows.length);
        for (int y = 0; y < rows.length; y++) {
            for (int x = 0; x < rows[y].length; x++) {
                m.getArray()[y][x] = (byte) rows[y][x];
            }
        }
        return m;
    }

    @Test
    public void theFourMaskRulesScoreKnownMatrices() {
        // a finder-like 1:1:3:1:1 run with four light modules after it
        ByteMatrix finder = matrix(new int[][]{{1, 0, 1, 1, 1, 0, 1, 0, 0, 0, 0}});
        // calculatePenalty scores runs of one colour: the longest run in this row is three, below
        // the five it needs.
        assertEquals(0, QrMaskPenalty.calculatePenalty(finder));
        // A matrix one row high has no 2x2 block.
        assertEquals(0, QrMaskPenalty.countBlockPenalty(finder));
        // The 1:1:3:1:1 pattern followed by four light modules is a finder look-alike, costing 40.
        assertEquals(40, QrMaskPenalty.countFinderPenalty(finder));
        // Five of the eleven modules are dark, about 45.5%, which is less than 5% from half, so it
        // costs 0.
        assertEquals(0, QrMaskPenalty.calculateBalancePenalty(finder));

        int[][] dark = new int[5][5];
        for (int[] row : dark) {
            java.util.Arrays.fill(row, 1);
        }
        ByteMatrix allDark = matrix(dark);
        // five runs of five in rows and in columns, 3 each
        assertEquals(30, QrMaskPenalty.calculatePenalty(allDark));
        // sixteen 2x2 blocks, 3 each
        assertEquals(48, QrMaskPenalty.countBlockPenalty(allDark));
        // No light modules means no finder pattern.
        assertEquals(0, QrMaskPenalty.countFinderPenalty(allDark));
        // all dark is 50% off balance: 10 points per 5%
        assertEquals(100, QrMaskPenalty.calculateBalancePenalty(allDark));
    }
}
