/*
 * Holds a positive time step and rejects values below 1 at construction; for example, 0 throws
 * IllegalArgumentException. The start time is always 0.
 */
package app.auth.ui;

public final class TimeStep {
    public final long timeStep;

    public TimeStep(long timeStep) {
        if (timeStep >= 1L) {
            this.timeStep = timeStep;
            return;
        }
        throw new IllegalArgumentException("Time step must be positive: " + timeStep);
    }

    public final long getStartTime() {
        return 0L;
    }

    public final long getTimeStep() {
        return this.timeStep;
    }
}
