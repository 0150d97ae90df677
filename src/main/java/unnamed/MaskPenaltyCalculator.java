/*
 * Scores a QR code's module matrix for masking: runs of equal modules, 2x2 same-colour blocks,
 * finder-like 1011101 patterns and dark/light imbalance. shouldFlip gives the rule for each mask
 * pattern. Both range helpers treat cells outside the matrix as light. totalPenalty adds only the
 * horizontal and vertical run scores.
 */
package unnamed;

import com.google.zxing.qrcode.encoder.ByteMatrix;

public final class MaskPenaltyCalculator {

  public static int totalPenalty(ByteMatrix matrix) {
    return runPenalty(matrix, true) + runPenalty(matrix, false);
  }

  // Penalizes runs of five or more equal modules along rows (horizontal) or columns.
  public static int runPenalty(ByteMatrix matrix, boolean horizontal) {
    // Swapping the line count and line length lets one loop scan rows when horizontal is true and
    // columns when it is false.
    int lineCount = horizontal ? matrix.getHeight() : matrix.getWidth();
    int lineLength = horizontal ? matrix.getWidth() : matrix.getHeight();
    byte[][] array = matrix.getArray();
    int penalty = 0;
    for (int line = 0; line < lineCount; line++) {
      int previous = -1;
      int runLength = 0;
      for (int position = 0; position < lineLength; position++) {
        int bit;
        if (horizontal)
          bit = array[line][position];
        else
          bit = array[position][line];
        if (bit == previous) {
          runLength++;
        } else {
          // A run of five scores 3, and each module beyond five adds 1: a run of 7 scores 3 + 2 =
          // 5.
          if (runLength >= 5)
            penalty += 3 + (runLength - 5);
          previous = bit;
          runLength = 1;
        }
      }
      // A run that reaches the end of a line never meets a change of colour, so it is scored here.
      if (runLength >= 5)
        penalty += 3 + (runLength - 5);
    }
    return penalty;
  }

  public static int blockPenalty(ByteMatrix matrix) {
        byte[][] bitMatrix = matrix.getArray();
        int matrixWidth = matrix.getWidth();
        int matrixHeight = matrix.getHeight();
        int blockSize = 0;

        // Stopping one short in each direction keeps the right and lower neighbours in bounds.
        // Overlapping 2x2 blocks are counted separately, so a 3x3 same-colour area holds four
        // blocks and scores 12.
        for (int yPosition = 0; yPosition < matrixHeight - 1; yPosition++) {
            for (int xPosition = 0; xPosition < matrixWidth - 1; xPosition++) {
                byte bitValue = bitMatrix[yPosition][xPosition];
                if (bitValue == bitMatrix[yPosition][xPosition + 1]
                        && bitValue == bitMatrix[yPosition + 1][xPosition]
                        && bitValue == bitMatrix[yPosition + 1][xPosition + 1]) {
                    ++blockSize;
                }
            }
        }

        return blockSize * 3;
  }

  public static int finderPenalty(ByteMatrix matrix) {
        byte[][] modules = matrix.getArray();
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int result = 0;

        // Every cell is tried as the start of both a horizontal and a vertical 1011101 pattern. A
        // match counts only if four light modules lie before or after it, and the result is
        // multiplied by 40.
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                byte[] row = modules[y];

                // Check for horizontal finder pattern
                if (x + 6 < width
                        && row[x] == 1
                        && row[x + 1] == 0
                        && row[x + 2] == 1
                        && row[x + 3] == 1
                        && row[x + 4] == 1
                        && row[x + 5] == 0
                        && row[x + 6] == 1
                        && (isRowRangeLight(row, x - 4, x) || isRowRangeLight(row, x + 7, x + 11))) {
                    result++;
                }

                // Check for vertical finder pattern
                if (y + 6 < height
                        && modules[y][x] == 1
                        && modules[y + 1][x] == 0
                        && modules[y + 2][x] == 1
                        && modules[y + 3][x] == 1
                        && modules[y + 4][x] == 1
                        && modules[y + 5][x] == 0
                        && modules[y + 6][x] == 1
                        && (isColumnRangeLight(modules, x, y - 4, y)
                        || isColumnRangeLight(modules, x, y + 7, y + 11))) {
                    result++;
                }
            }
        }

        return result * 40;
  }

  public static int balancePenalty(ByteMatrix matrix) {
    byte[][] modules = matrix.getArray();
    int width = matrix.getWidth();
    int height = matrix.getHeight();
    int darkCount = 0;

    for (int y = 0; y < height; y++) {
        byte[] row = modules[y];

        for (int x = 0; x < width; x++) {
            if (row[x] == 1) {
                ++darkCount;
            }
        }
    }

    // The dark share's distance from one half is measured in whole 10% steps and scored 10 per
    // step. For a 21x21 matrix (441 cells) with 265 dark, |530 - 441| = 89, then 890 / 441 = 2 by
    // integer division, giving 20.
    int total = matrix.getHeight() * matrix.getWidth();
    return Math.abs(darkCount * 2 - total) * 10 / total * 10;
  }


  public static boolean shouldFlip(int maskPattern, int col, int row) {
    int value;
    int adjustedRow;
    // Each case reduces row and column to a value, and the module is flipped only when that value
    // is 0. In case 5 the two terms are never negative, so both (row*col)&1 and (row*col)%3 must
    // be 0.
    switch(maskPattern){
      case 0:
        adjustedRow = row + col;
        value = adjustedRow & 1;
        break;
      case 1:
        value= row & 1;
        break;
      case 2:
        col %= 3;
        value = col;
        break;
      case 3:
        int sum = row + col;
        col = sum % 3;
        value = col;
        break;
      case 4:
        adjustedRow = row / 2;
        col /= 3;
        col = adjustedRow + col;
        value = col & 1;
        break;
      case 5:
        int temp1 = row * col;
        int rRem = temp1 & 1;
        col = temp1 % 3;
        value = rRem + col;
        break;
      case 6:
        int temp = row * col;
        int rem = temp & 1;
        col = temp % 3;
        value = (rem + col) & 1;
        break;
      case 7:
        int rem2 = (row + col) & 1;
        col = (row * col) % 3;
        value = (rem2 + col) &1;
        break;
      default:
        throw new IllegalArgumentException("Invalid mask pattern: " + maskPattern);
    }
    return value == 0;
  }

  /**
   * Checks the half-open range [from, to). Indices below 0 or past the row's end count as light,
   * so a pattern at the edge can still match.
   */
  public static boolean isRowRangeLight(byte[] row, int from, int to) {
        boolean ret = true;
        for (int i = from; i < to; i++) {
            if (i >= 0 && i < row.length && row[i] == 1) {
                ret= false;
                break;
            }
        }

        return ret;
  }

  /**
   * Same check as isRowRangeLight, but it walks down column col, and rows outside the matrix count
   * as light.
   */
  public static boolean isColumnRangeLight(byte[][] modules, int col, int from, int to) {
        boolean ret = true;
        for (int i = from; i < to; i++) {
            if (i >= 0 && i < modules.length && modules[i][col] == 1) {
                ret= false;
                break;
            }
        }
        return ret;
  }
}
