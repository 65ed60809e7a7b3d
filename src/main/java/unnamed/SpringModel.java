/*
 * A damped spring pulling toward finalPosition, with its stiffness and damping ratio. advance
 * gives the position and velocity after the elapsed milliseconds, from the given ones. The spring
 * counts as at rest when its speed and its distance to the final position are below the
 * thresholds.
 */
package unnamed;

public final class SpringModel {
    public double finalPosition;
    public double stiffness = 1500.0;
    public double dampingRatio = 0.5;
    public float valueThreshold = 1.0f;
    public float velocityThreshold = 62.5f;

    public SpringModel(double finalPosition) {
        this.finalPosition = finalPosition;
    }

    public SpringState advance(double position, double velocity, long elapsedMillis) {
        double t = elapsedMillis / 1000.0;
        double x0 = position - finalPosition;
        double omega = Math.sqrt(stiffness);
        double x;
        double v;
        if (dampingRatio > 1.0) {
            // Overdamped: x = a e^(g1 t) + b e^(g2 t).
            double root = omega * Math.sqrt(dampingRatio * dampingRatio - 1.0);
            double g1 = -dampingRatio * omega - root;
            double g2 = -dampingRatio * omega + root;
            double b = (velocity - g1 * x0) / (g2 - g1);
            double a = x0 - b;
            x = a * Math.exp(g1 * t) + b * Math.exp(g2 * t);
            v = a * g1 * Math.exp(g1 * t) + b * g2 * Math.exp(g2 * t);
        } else if (dampingRatio == 1.0) {
            // Critically damped: x = (a + b t) e^(-omega t).
            double a = x0;
            double b = velocity + omega * x0;
            double decay = Math.exp(-omega * t);
            x = (a + b * t) * decay;
            v = (b - omega * (a + b * t)) * decay;
        } else {
            // Underdamped: x = e^(-zeta omega t) (a cos(wd t) + b sin(wd t)).
            double wd = omega * Math.sqrt(1.0 - dampingRatio * dampingRatio);
            double a = x0;
            double b = (velocity + dampingRatio * omega * x0) / wd;
            double decay = Math.exp(-dampingRatio * omega * t);
            double cos = Math.cos(wd * t);
            double sin = Math.sin(wd * t);
            x = decay * (a * cos + b * sin);
            v = decay * (-dampingRatio * omega * (a * cos + b * sin) + wd * (b * cos - a * sin));
        }
        return new SpringState((float) (x + finalPosition), (float) v);
    }
}
