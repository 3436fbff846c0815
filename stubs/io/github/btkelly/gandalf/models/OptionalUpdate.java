/* Stand-in for Gandalf (not served): versions below getOptionalVersion() are offered an update. */
package io.github.btkelly.gandalf.models;

public class OptionalUpdate {
    private final int optionalVersion;
    private final String message;

    public OptionalUpdate(int optionalVersion, String message) {
        this.optionalVersion = optionalVersion;
        this.message = message;
    }

    public int getOptionalVersion() {
        return optionalVersion;
    }

    public String getMessage() {
        return message;
    }
}
