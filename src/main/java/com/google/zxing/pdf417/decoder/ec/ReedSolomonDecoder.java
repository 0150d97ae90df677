/*
 * Corrects symbol errors in place over the PDF417 modulus field. correctErrors computes syndromes
 * and, if any is nonzero, runs euclideanAlgorithm to get the error locator sigma and evaluator
 * omega. It then finds sigma's roots with findErrorLocations, gets each error value from
 * findErrorMagnitudes and subtracts it from the received array. When no consistent solution
 * exists, it throws ChecksumException.
 */
package com.google.zxing.pdf417.decoder.ec;

import com.google.zxing.ChecksumException;

public final class ReedSolomonDecoder {

    public ReedSolomonDecoder() {
        field = ModulusGF.PDF417_GF;
    }

    /**
     * Returns how many symbols were corrected, or 0 when every syndrome is zero; received is
     * changed in place.
     */
    public int correctErrors(int[] received, int syndromeCount, int[] errorLocatorPositions) throws ChecksumException {
        ModulusPoly receivedPoly = new ModulusPoly(field, received);
        int syndromes[] = new int[syndromeCount];
        boolean noError = true;
        // Evaluates at exp(syndromeCount) down to exp(1), so syndromes[0] holds the result for the
        // highest power.
        for (int i = syndromeCount; i > 0; i--) {
            int eval = receivedPoly.evaluateAt(field.exp(i));
            syndromes[syndromeCount - i] = eval;
            if (eval != 0) {
                noError = false;
            }
        }
        if (noError) {
            return 0;
        }
        ModulusPoly knownErrors = field.getOne();
        if (errorLocatorPositions != null) {
            int positions[] = errorLocatorPositions;
            int positionCount = positions.length;
            for (int i = 0; i < positionCount; i++) {
                int position = positions[i];
                int coefficient = field.exp((received.length - 1) - position);
                knownErrors = knownErrors.multiply(new ModulusPoly(field, new int[]{
                    field.subtract(0, coefficient), 1
                }));
            }

        }
        ModulusPoly syndrome = new ModulusPoly(field, syndromes);
        // x^syndromeCount is the first dividend and the syndrome polynomial is the first divisor.
        ModulusPoly sigmaOmega[] = euclideanAlgorithm(field.buildMonomial(syndromeCount, 1), syndrome, syndromeCount);
        ModulusPoly sigma = sigmaOmega[0];
        ModulusPoly omega = sigmaOmega[1];
        int errorLocations[] = findErrorLocations(sigma);
        int errorMagnitudes[] = findErrorMagnitudes(omega, sigma, errorLocations);
        for (int i = 0; i < errorLocations.length; i++) {
            // A location exp(k) maps to index length - 1 - k, counting back from the end, so with
            // 10 symbols exp(2) is index 7. A negative index means the root points outside the
            // codeword, so the error cannot be corrected.
            int position = (received.length - 1) - field.log(errorLocations[i]);
            if (position < 0) {
                throw ChecksumException.getChecksumInstance();
            }
            received[position] = field.subtract(received[position], errorMagnitudes[i]);
        }

        return errorLocations.length;
    }

    /**
     * Tries every nonzero field element as a root and stops once it has found as many roots as the
     * degree. Each root's inverse is an error location. Finding fewer roots than the degree means
     * the locator does not factor in the field, so there are too many errors to fix.
     */
    public final int[] findErrorLocations(ModulusPoly errorLocator) throws ChecksumException {
        int numErrors = errorLocator.getDegree();
        int result[] = new int[numErrors];
        int e = 0;
        for (int i = 1; i < field.getSize() && e < numErrors; i++) {
            if (errorLocator.evaluateAt(i) == 0) {
                result[e] = field.inverse(i);
                e++;
            }
        }

        if (e != numErrors) {
            throw ChecksumException.getChecksumInstance();
        } else {
            return result;
        }
    }

    /**
     * Uses Forney's formula, so for location X the error value is -omega(1/X) divided by
     * sigma'(1/X).
     */
    public final int[] findErrorMagnitudes(ModulusPoly errorEvaluator, ModulusPoly errorLocator, int errorLocations[]) {
        int errorLocatorDegree = errorLocator.getDegree();
        int errorLocatorDerivative[] = new int[errorLocatorDegree];
        // Formal derivative: c_i x^i becomes i * c_i x^(i-1). The array is stored high degree
        // first, so index degree - i holds the x^(i-1) coefficient.
        for (int i = 1; i <= errorLocatorDegree; i++) {
            errorLocatorDerivative[errorLocatorDegree - i] = field.multiply(i, errorLocator.getCoefficient(i));
        }

        ModulusPoly derivative = new ModulusPoly(field, errorLocatorDerivative);
        int numErrors = errorLocations.length;
        int result[] = new int[numErrors];
        for (int i = 0; i < numErrors; i++) {
            int xiInverse = field.inverse(errorLocations[i]);
            int numerator = field.subtract(0, errorEvaluator.evaluateAt(xiInverse));
            int denominator = field.inverse(derivative.evaluateAt(xiInverse));
            result[i] = field.multiply(numerator, denominator);
        }

        return result;
    }

    /**
     * Extended Euclidean algorithm that tracks only the t cofactor, so t times b stays congruent
     * to the current remainder modulo a. Returns {sigma, omega}, both scaled so that sigma's
     * constant term is 1.
     */
    public final ModulusPoly[] euclideanAlgorithm(ModulusPoly a, ModulusPoly b, int syndromeCount) throws ChecksumException {
        // Swapping makes the higher-degree polynomial the first dividend.
        if (a.getDegree() < b.getDegree()) {
            ModulusPoly temp = a;
            a = b;
            b = temp;
        }
        ModulusPoly rLast = a;
        ModulusPoly r0 = b;
        ModulusPoly tLast = field.getZero();
        ModulusPoly t = field.getOne();
        ModulusPoly rCurrent;
        // Stops once the remainder's degree drops below syndromeCount / 2. At that point t is the
        // locator and r0 the evaluator.
        for (; r0.getDegree() >= syndromeCount / 2;) {
            ModulusPoly rLastLast = rLast;
            ModulusPoly tLastLast = tLast;
            rLast = r0;
            tLast = t;
            // A zero divisor means the remainders ran out before reaching the degree bound, and
            // that case is treated as uncorrectable.
            if (rLast.isZero()) {
                throw ChecksumException.getChecksumInstance();
            }
            r0 = rLastLast;
            ModulusPoly q = field.getZero();
            int denominatorLeadingTerm = rLast.getCoefficient(rLast.getDegree());
            int dltInverse = field.inverse(denominatorLeadingTerm);
            // Long division: each step cancels r0's leading term with a scaled shift of rLast and
            // adds the same monomial to q.
            for (; r0.getDegree() >= rLast.getDegree() && !r0.isZero();) {
                int degreeDiff = r0.getDegree() - rLast.getDegree();
                int scale = field.multiply(r0.getCoefficient(r0.getDegree()), dltInverse);
                q = q.add(field.buildMonomial(degreeDiff, scale));
                r0 = r0.subtract(rLast.multiplyByMonomial(degreeDiff, scale));
            }

            // The new t is tLastLast - q * tLast, which is the cofactor for the new remainder.
            rCurrent = q.multiply(tLast).subtract(tLastLast).negative();
            t = rCurrent;
        }

        int sigmaTildeAtZero = t.getCoefficient(0);
        // sigma(0) must be nonzero to normalise it to 1, because zero has no inverse.
        if (sigmaTildeAtZero == 0) {
            throw ChecksumException.getChecksumInstance();
        }
        int inverse = field.inverse(sigmaTildeAtZero);
        ModulusPoly sigma = t.multiply(inverse);
        ModulusPoly omega = r0.multiply(inverse);
        return (new ModulusPoly[]{
            sigma, omega
        });
    }

    /**
     * Set to the PDF417 field in the constructor, and all arithmetic here goes through it.
     */
    public final ModulusGF field;
}
