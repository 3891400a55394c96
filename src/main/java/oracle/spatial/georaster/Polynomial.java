package oracle.spatial.georaster;

import java.util.Vector;

/**
 * A polynomial of a functional fitting model, in two or three variables (x, y and z, the
 * normalized ground coordinates).
 * <p>
 * It is read from the layout the fitting model keeps: the polynomial type, the number of
 * variables, the order, the number of coefficients, then the coefficients. The coefficients go
 * with the terms by total degree, and within one degree by falling powers of x, then of y: 1, x,
 * y, z, x², xy, xz, y², yz, z², x³ ... (without the z terms in two variables). There are fewer
 * coefficients than terms where the higher terms are zero.
 */
public class Polynomial {

    private final int m_nVars;
    private final int m_order;
    private final double[] m_coefficients;
    /** The powers of x, y and z of each term. */
    private final int[][] m_powers;

    /**
     * @param layout the polynomial type, number of variables, order, number of coefficients and
     *               the coefficients, each a Number
     * @throws IllegalArgumentException if the layout is incomplete
     */
    public Polynomial(Vector layout) {
        if (layout == null || layout.size() < 4) {
            throw new IllegalArgumentException("Incomplete polynomial");
        }
        // A negative count passes the size check below and then fails with
        // NegativeArraySizeException at the allocation. A count of 0 is accepted and gives a
        // polynomial that always evaluates to 0.
        m_nVars = ((Number) layout.elementAt(1)).intValue();
        m_order = ((Number) layout.elementAt(2)).intValue();
        int count = ((Number) layout.elementAt(3)).intValue();
        if (m_nVars < 2 || m_nVars > 3 || layout.size() < 4 + count) {
            throw new IllegalArgumentException("Incomplete polynomial");
        }
        m_coefficients = new double[count];
        for (int i = 0; i < count; i++) {
            m_coefficients[i] = ((Number) layout.elementAt(4 + i)).doubleValue();
        }
        m_powers = new int[count][];
        int term = 0;
        // Three variables give (d+1)(d+2)/2 terms of degree d, so order 3 has 1 + 3 + 6 + 10 = 20
        // terms. Two variables give d+1 terms per degree, so order 3 has 10. Generation stops as
        // soon as every coefficient has a term.
        for (int degree = 0; degree <= m_order && term < count; degree++) {
            for (int px = degree; px >= 0 && term < count; px--) {
                for (int py = degree - px; py >= 0 && term < count; py--) {
                    int pz = degree - px - py;
                    // In two variables the z terms are skipped without using up a coefficient, so
                    // the next term without z takes the following index.
                    if (m_nVars == 2 && pz > 0) {
                        continue;
                    }
                    m_powers[term++] = new int[] {px, py, pz};
                }
            }
        }
        // Order 1 in two variables has 3 terms, so a fourth coefficient ends up here and throws.
        if (term < count) {
            throw new IllegalArgumentException("More coefficients than terms of order " + m_order);
        }
    }

    /**
     * The value at a point.
     *
     * @param z ignored for a polynomial of two variables
     */
    public double evaluate(double x, double y, double z) {
        double sum = 0;
        for (int t = 0; t < m_coefficients.length; t++) {
            int[] p = m_powers[t];
            // Math.pow(v, 0) is 1 for every v, so the constant term is its own coefficient even at
            // 0. Example: [1, 2, 3] in two variables at (2, 5) gives 1 + 4 + 15 = 20.
            sum += m_coefficients[t] * Math.pow(x, p[0]) * Math.pow(y, p[1]) * (p[2] == 0 ? 1 : Math.pow(z, p[2]));
        }
        return sum;
    }
}
