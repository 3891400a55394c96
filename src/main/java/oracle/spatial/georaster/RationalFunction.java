package oracle.spatial.georaster;

/**
 * The rational functions of a functional fitting model, in normalized coordinates: the row (line)
 * is the quotient of the line numerator and denominator over the ground coordinates, the column
 * (pixel) that of the pixel numerator and denominator. The inverse is found by Newton iteration.
 */
public class RationalFunction {

    /** The iterations of an inverse transform before it gives up. */
    private static final int MAX_ITERATIONS = 50;
    /** The change of the ground coordinates, normalized, at which an inverse has converged. */
    private static final double CONVERGED = 1e-12;
    /** The step of the numerical derivatives. */
    private static final double DELTA = 1e-7;

    private final Polynomial m_lineNum;
    private final Polynomial m_lineDen;
    private final Polynomial m_pixelNum;
    private final Polynomial m_pixelDen;

    public RationalFunction(Polynomial lineNum, Polynomial lineDen, Polynomial pixelNum, Polynomial pixelDen) {
        m_lineNum = lineNum;
        m_lineDen = lineDen;
        m_pixelNum = pixelNum;
        m_pixelDen = pixelDen;
    }

    /**
     * A zero denominator gives Infinity or NaN rather than an exception. The inverse then stops at
     * its NaN check or does not converge.
     */
    private double line(double x, double y, double z) {
        return m_lineNum.evaluate(x, y, z) / m_lineDen.evaluate(x, y, z);
    }

    private double pixel(double x, double y, double z) {
        return m_pixelNum.evaluate(x, y, z) / m_pixelDen.evaluate(x, y, z);
    }

    /**
     * @param world    the normalized ground x and y
     * @param location set to the normalized line and pixel
     */
    public void directTransform2D(double[] world, double[] location) {
        // The 2D transform is the 3D transform at normalized height 0.
        location[0] = line(world[0], world[1], 0);
        location[1] = pixel(world[0], world[1], 0);
    }

    /**
     * @param world    the normalized ground x, y and height
     * @param location set to the normalized line and pixel
     */
    public void directTransform3D(double[] world, double[] location) {
        location[0] = line(world[0], world[1], world[2]);
        location[1] = pixel(world[0], world[1], world[2]);
    }

    /**
     * @param location the normalized line and pixel
     * @param world    set to the normalized ground x and y
     * @param maxStep  the largest change of a normalized ground coordinate in one iteration
     * @throws IllegalStateException if the iteration does not converge
     */
    public void inverseTransform2D(double[] location, double[] world, double maxStep) {
        // The 2D inverse solves at normalized height 0, the same height directTransform2D uses.
        inverse(location, world, 0, maxStep);
    }

    /**
     * @param location the normalized line and pixel
     * @param world    set to the normalized ground x and y
     * @param height   the normalized height
     * @param maxStep  the largest change of a normalized ground coordinate in one iteration
     * @throws IllegalStateException if the iteration does not converge
     */
    public void inverseTransform3D(double[] location, double[] world, double height, double maxStep) {
        inverse(location, world, height, maxStep);
    }

    private void inverse(double[] location, double[] world, double z, double maxStep) {
        // start at the center of the normalized ground space
        double x = 0;
        double y = 0;
        for (int i = 0; i < MAX_ITERATIONS; i++) {
            double f = line(x, y, z) - location[0];
            double g = pixel(x, y, z) - location[1];
            // These are central differences, so the error shrinks with the square of DELTA. Each
            // iteration evaluates the quotients ten times.
            double fx = (line(x + DELTA, y, z) - line(x - DELTA, y, z)) / (2 * DELTA);
            double fy = (line(x, y + DELTA, z) - line(x, y - DELTA, z)) / (2 * DELTA);
            double gx = (pixel(x + DELTA, y, z) - pixel(x - DELTA, y, z)) / (2 * DELTA);
            double gy = (pixel(x, y + DELTA, z) - pixel(x, y - DELTA, z)) / (2 * DELTA);
            double determinant = fx * gy - fy * gx;
            // A singular or NaN Jacobian ends the loop and reaches the exception below. world is
            // not written in that case.
            if (determinant == 0 || Double.isNaN(determinant)) {
                break;
            }
            // This is Cramer's rule for the Newton step: the Jacobian times (dx, dy) equals the
            // residuals (f, g).
            double dx = (f * gy - g * fy) / determinant;
            double dy = (g * fx - f * gx) / determinant;
            double largest = Math.max(Math.abs(dx), Math.abs(dy));
            // Both components are scaled by the same ratio, so the direction is kept. Example: dx
            // 0.5 and dy -0.2 with maxStep 0.1 become 0.1 and -0.04. A maxStep of 0 zeroes every
            // step, so the first iteration reports convergence at (0, 0).
            if (largest > maxStep) {
                dx *= maxStep / largest;
                dy *= maxStep / largest;
            }
            x -= dx;
            y -= dy;
            // Convergence is judged on the step just applied, not on the residual. world is
            // written only on this path.
            if (Math.max(Math.abs(dx), Math.abs(dy)) < CONVERGED) {
                world[0] = x;
                world[1] = y;
                return;
            }
        }
        throw new IllegalStateException("The rational function could not be inverted");
    }
}
