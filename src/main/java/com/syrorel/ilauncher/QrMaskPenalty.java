/*
 * Computes penalty scores for a QR code module matrix held in a ZXing ByteMatrix, where 1 is a
 * dark module. The scores cover runs of like modules, 2x2 blocks, finder-like patterns and the
 * balance between dark and light. isMasked tells whether mask pattern 0 to 7 inverts a given
 * module. Each scorer reads the backing array as rows indexed by y and columns by x and does not
 * change it.
 */
package com.syrorel.ilauncher;

import com.google.zxing.qrcode.encoder.ByteMatrix;

final class QrMaskPenalty {

    // Penalty for runs of five or more same-colored modules, in rows and in columns.
    static int calculatePenalty(ByteMatrix matrix){
        return calculateRunPenalty(matrix, true) + calculateRunPenalty(matrix, false);
    }

    /**
     * Scans each row, or each column when isHorizontal is false, and counts runs of equal values;
     * each run of length n of at least 5 adds 3 + (n − 5), so a run of 7 adds 5 and a run of
     * exactly 5 adds 3.
     */
    private static int calculateRunPenalty(ByteMatrix matrix, boolean isHorizontal){
        int outer = isHorizontal ? matrix.getHeight() : matrix.getWidth();
        int inner = isHorizontal ? matrix.getWidth() : matrix.getHeight();
        byte[][] array = matrix.getArray();
        int penalty = 0;
        for(int outerIndex = 0; outerIndex < outer; outerIndex++){
            // Starting at -1 makes the first module of a line open a run of length 1 when it holds
            // 0 or 1.
            byte previous = (byte)-1;
            int runLength = 0;
            for(int innerIndex = 0; innerIndex < inner; innerIndex++){
                byte current;
                if(isHorizontal){
                    current = array[outerIndex][innerIndex];
                }else{
                    current = array[innerIndex][outerIndex];
                }
                if(current == previous){
                    runLength++;
                }else{
                    if(runLength >= 5){
                        penalty = (penalty + 3) + (runLength - 5);
                    }
                    runLength = 1;
                    previous = current;
                }
            }
            // A run reaching the end of the line is not closed by a change of value, so it is
            // scored here.
            if(runLength >= 5){
                penalty = (penalty + 3) + (runLength - 5);
            }
        }
        return penalty;
    }

    // Returns whether the given data mask pattern inverts the module at (x, y).
    static boolean isMasked(int maskPattern, int x, int y){
        int maskBit;
        // A result of 0 means the module is inverted: for pattern 0, (1, 1) gives 2 & 1 = 0 and is
        // inverted, while (1, 2) gives 3 & 1 = 1 and is not. Any other pattern number throws
        // IllegalArgumentException.
        switch(maskPattern){
            case 0:
                maskBit = ((y + x) & 1);
                break;
            case 1:
                maskBit = (y & 1);
                break;
            case 2:
                maskBit = (x % 3);
                break;
            case 3:
                maskBit = ((y + x) % 3);
                break;
            case 4:
                maskBit = (((y / 2) + (x / 3)) & 1);
                break;
            case 5: {
                int product = y * x;
                // The sum is 0 only when the product is divisible by both 3 and 2: y = 2, x = 3
                // gives 0 + 0 and is inverted, while y = 1, x = 3 gives 0 + 1 and is not.
                maskBit = (product % 3) + (product & 1);
                break;
            }
            case 6: {
                int product = y * x;
                maskBit = ((product % 3) + (product & 1)) & 1;
                break;
            }
            case 7:
                maskBit = (((y * x) % 3) + ((y + x) & 1)) & 1;
                break;
            default:
                throw new IllegalArgumentException("Invalid mask pattern: " + String.valueOf(maskPattern));
        }
        return maskBit==0;
    }

    private static boolean isRowRangeClear(byte[] row, int start, int stop){
        // Clamping lets callers pass ranges that run past either edge; the part outside the row
        // counts as clear, so a pattern at the border counts as having light modules beside it.
        int begin = Math.max(start, 0);
        int min = Math.min(stop, row.length);
        for(int index = begin; index < min; index++){
            if(row[index] == 1)
                return false;
        }
        return true;
    }

    private static boolean isColumnRangeClear(byte[][] image, int col, int start, int stop){
        int begin = Math.max(start, 0);
        int min = Math.min(stop, image.length);
        for(int index = begin; index < min; index++){
            if(image[index][col] == 1)
                return false;
        }
        return true;
    }

    // Penalty for every 2x2 block of same-colored modules.
    static int countBlockPenalty(ByteMatrix matrix){
        byte[][] image = matrix.getArray();
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int penalty = 0;
        // Stops one short of each edge because each block also reads one step right and down;
        // overlapping blocks each count, so a solid 3x3 area holds 4 blocks and scores 12.
        for(int y = 0; y < (height - 1); y++){
            byte[] scans = image[y];
            for(int x = 0; x < (width - 1); x++){
                byte currentPixel = scans[x];
                if((currentPixel == scans[x + 1]) && (currentPixel == image[y + 1][x]) && (currentPixel == image[y + 1][x + 1])){
                    penalty++;
                }
            }
        }
        return penalty * 3;
    }

    // Penalty for 1:1:3:1:1 finder-like patterns with four light modules on one side.
    static int countFinderPenalty(ByteMatrix matrix){
        byte[][] image = matrix.getArray();
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int penalty = 0;
        for(int y = 0; y < height; y++){
            for(int x = 0; x < width; x++){
                byte[] scans = image[y];
                // The row must read dark, light, three dark, light, dark, with the four modules
                // before it (x−4 to x−1) or after it (x+7 to x+10) holding no dark module; clear
                // sides on both ends still count once.
                if(x + 6 < width && scans[x] == 1 && scans[x + 1] == 0 && scans[x + 2] == 1 && scans[x + 3] == 1 && scans[x + 4] == 1 && scans[x + 5] == 0 && scans[x + 6] == 1 && (isRowRangeClear(scans, x -4, x) || isRowRangeClear(scans, x + 7, x + 11))){
                    penalty++;
                }
                // Same test down column x, using the four modules above or below the pattern.
                if(y + 6 < height && image[y][x] == 1 && image[y + 1][x] == 0 && image[y + 2][x] == 1 && image[y + 3][x] == 1 && image[y + 4][x] == 1 && image[y + 5][x] == 0 && image[y + 6][x] == 1 && (isColumnRangeClear(image, x, y - 4, y) || isColumnRangeClear(image, x, y + 7, y + 11))){
                    penalty++;
                }
            }
        }
        return penalty * 40;
    }

    // Penalty for the deviation of the dark module ratio from one half.
    static int calculateBalancePenalty(ByteMatrix matrix){
        byte[][] image = matrix.getArray();
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int numOfDarks = 0;
        for(int y = 0; y < height; y++){
            byte[] scans = image[y];
            for(int x = 0; x < width; x++){
                if(scans[x] == 1)
                    numOfDarks++;
            }
        }
        int totalNum = matrix.getHeight() * matrix.getWidth();
        // Twice the dark count minus the total gives the gap from an even split: 21x21 = 441
        // modules with 260 dark gives 520 − 441 = 79.
        int deviation = (2 * numOfDarks) - totalNum;
        if(deviation < 0)
            deviation = -deviation;
        // Integer division truncates, so the example gives 790 / 441 = 1, a score of 10; each
        // further step of 10 needs 5% more distance from half. An empty matrix makes totalNum 0,
        // and the division then throws ArithmeticException.
        return ((deviation * 10) / totalNum) * 10;
    }
}
