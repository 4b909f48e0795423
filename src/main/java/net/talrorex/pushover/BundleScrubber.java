/*
 * Clears a bundle whose contents cannot be read: a key lookup is used as a probe, and any
 * exception from it empties the bundle. Returns true only when the bundle was cleared.
 */
package net.talrorex.pushover;

import android.content.Intent;
import android.os.Bundle;

public final class BundleScrubber {
    public static boolean scrub(Intent intent) {
        return (intent == null) ? false : scrub(intent.getExtras());
    }

    public static boolean scrub(Bundle bundle) {
        boolean scrubbed = false;

        if (bundle != null) {
            try {
                bundle.containsKey(null);
            } catch (Exception e) {
                bundle.clear();
                scrubbed = true;
            }
        }

        return scrubbed;
    }
}
