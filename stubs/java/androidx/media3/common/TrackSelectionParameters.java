// Stand-in for androidx.media3 with only the members this app calls.
package androidx.media3.common;

import android.content.Context;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class TrackSelectionParameters {
    public final Set<Integer> disabledTrackTypes;
    public final Map<TrackGroup, TrackSelectionOverride> overrides;

    private TrackSelectionParameters(Builder builder) {
        disabledTrackTypes = Collections.unmodifiableSet(new HashSet<>(builder.disabledTrackTypes));
        overrides = Collections.unmodifiableMap(new HashMap<>(builder.overrides));
    }

    /**
     * The context is ignored here. media3 uses it to size the default viewport to the display.
     */
    public static TrackSelectionParameters getDefaults(Context context) {
        return new Builder().build();
    }

    public Builder buildUpon() {
        Builder builder = new Builder();
        builder.disabledTrackTypes.addAll(disabledTrackTypes);
        builder.overrides.putAll(overrides);
        return builder;
    }

    public static class Builder {
        private final Set<Integer> disabledTrackTypes = new HashSet<>();
        private final Map<TrackGroup, TrackSelectionOverride> overrides = new HashMap<>();

        private Builder() {
        }

        public Builder setTrackTypeDisabled(int trackType, boolean disabled) {
            if (disabled) {
                disabledTrackTypes.add(trackType);
            } else {
                disabledTrackTypes.remove(trackType);
            }
            return this;
        }

        public Builder clearOverridesOfType(int trackType) {
            Iterator<TrackSelectionOverride> it = overrides.values().iterator();
            while (it.hasNext()) {
                if (it.next().getType() == trackType) {
                    it.remove();
                }
            }
            return this;
        }

        /** Keeps one override per track type: earlier ones of the same type are dropped. */
        public Builder setOverrideForType(TrackSelectionOverride override) {
            clearOverridesOfType(override.getType());
            overrides.put(override.mediaTrackGroup, override);
            return this;
        }

        public TrackSelectionParameters build() {
            return new TrackSelectionParameters(this);
        }
    }
}
