// Stand-in for androidx.media3 with only the members this app calls.
package androidx.media3.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Tracks {
    private final List<Group> groups;

    public Tracks(List<Group> groups) {
        this.groups = Collections.unmodifiableList(new ArrayList<>(groups));
    }

    public List<Group> getGroups() {
        return groups;
    }

    public boolean isEmpty() {
        return groups.isEmpty();
    }

    public static final class Group {
        public final int length;
        private final TrackGroup mediaTrackGroup;
        private final int[] trackSupport;
        private final boolean[] trackSelected;

        /**
         * adaptiveSupported is dropped here, and the array lengths are not checked against the
         * group's. media3 throws on such a mismatch.
         */
        public Group(TrackGroup mediaTrackGroup, boolean adaptiveSupported, int[] trackSupport, boolean[] trackSelected) {
            this.mediaTrackGroup = mediaTrackGroup;
            this.length = mediaTrackGroup.length;
            this.trackSupport = trackSupport.clone();
            this.trackSelected = trackSelected.clone();
        }

        public TrackGroup getMediaTrackGroup() {
            return mediaTrackGroup;
        }

        public int getType() {
            return mediaTrackGroup.type;
        }

        public Format getTrackFormat(int trackIndex) {
            return mediaTrackGroup.getFormat(trackIndex);
        }

        public boolean isTrackSupported(int trackIndex) {
            return trackSupport[trackIndex] == C.FORMAT_HANDLED;
        }

        public boolean isTrackSelected(int trackIndex) {
            return trackSelected[trackIndex];
        }

        public boolean isSupported() {
            for (int i = 0; i < length; i++) {
                if (isTrackSupported(i)) {
                    return true;
                }
            }
            return false;
        }

        public boolean isSelected() {
            for (boolean selected : trackSelected) {
                if (selected) {
                    return true;
                }
            }
            return false;
        }
    }
}
