/* Stand-in for Gandalf (not served): versions below getMinimumVersion() must update. */
package io.github.btkelly.gandalf.models;

public class RequiredUpdate {
    private final int minimumVersion;
    private final String message;

    public RequiredUpdate(int minimumVersion, String message) {
        this.minimumVersion = minimumVersion;
        this.message = message;
    }

    public int getMinimumVersion() {
        return minimumVersion;
    }

    public String getMessage() {
        return message;
    }
}
