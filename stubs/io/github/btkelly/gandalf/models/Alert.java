/* Stand-in for Gandalf (not served): a message for every version; a blocking one stops the app. */
package io.github.btkelly.gandalf.models;

public class Alert {
    private final String message;
    private final boolean blocking;

    public Alert(String message, boolean blocking) {
        this.message = message;
        this.blocking = blocking;
    }

    public String getMessage() {
        return message;
    }

    public boolean isBlocking() {
        return blocking;
    }
}
