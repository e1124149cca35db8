package app.auth.ui;

/**
 * Time step length used for OTP progress. The start time is always 0.
 */
public final class TimeStep {
    public final long timeStep;

    public TimeStep(long timeStep) {
        // Values below 1 are rejected, so the step is never zero or negative.
        if (timeStep >= 1L) {
            this.timeStep = timeStep;
            return;
        }
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("Time step must be positive: ");
        stringBuilder.append(timeStep);
        throw new IllegalArgumentException(stringBuilder.toString());
    }

    public final long getStartTime() {
        return 0L;
    }

    public final long getTimeStep() {
        return this.timeStep;
    }
}
