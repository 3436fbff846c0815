/* Stand-in for Gandalf (a version-check library, not served): what the version check decided. */
package io.github.btkelly.gandalf;

import io.github.btkelly.gandalf.models.Alert;
import io.github.btkelly.gandalf.models.OptionalUpdate;
import io.github.btkelly.gandalf.models.RequiredUpdate;

public interface GandalfCallback {
    void onRequiredUpdate(RequiredUpdate requiredUpdate);

    void onOptionalUpdate(OptionalUpdate optionalUpdate);

    void onAlert(Alert alert);

    void onNoActionRequired();
}
