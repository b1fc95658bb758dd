package valdetec;

import java.util.Arrays;

import javax.sound.midi.Track;

/**
 * Per-track statistics gathered while scanning a sequence and turned into a display label.
 */
public final class TrackInfo {
    int fileTrackIndex;

    /**
     * Total number of notes on the track, across all channels
     */
    int noteCount;

    /**
     * Maximum note velocity (out of 127)
     */
    int maxVelocity;

    /**
     * Track name if known (otherwise null)
     */
    String name;

    /**
     * Track description: "; "-separated text gathered from the track, followed by the most-used
     * channel number (1-16), with "..." appended if the track uses several channels and "x" appended
     * if its channels are also used by other tracks, followed by the most-used instrument name unless
     * the most-used channel is channel 10.
     */
    private String description;

    /**
     * Zero-based position among the tracks with notes, as listed in the window
     */
    int trackIndex;
    /**
     * Notes per channel, indexed 0-15; released once summarizeTracks has run.
     */
    private int[] channelCounts;
    private int maxChannelCount;
    /**
     * Notes per instrument, indexed 0-128; released once summarizeTracks has run.
     */
    private int[] instrumentCounts;
    private int maxInstrumentCount;
    public int dominantChannel;
    private boolean multiChannel;
    private int dominantInstrument;
    private boolean singleChannel;
    /**
     * Only set for tracks whose channels no other track uses: 1 means used by this track, 2 means
     * used by another track, 0 means unused.
     */
    public int[] channelUsage;

    public TrackInfo(Track track, int fileTrackIndex) {
        this.channelCounts = new int[16];
        this.maxChannelCount = 0;
        this.instrumentCounts = new int[129];
        this.maxInstrumentCount = 0;
        this.dominantChannel = 0;
        this.multiChannel = false;
        this.dominantInstrument = 0;
        this.singleChannel = true;
        this.channelUsage = null;
        this.noteCount = 0;
        this.maxVelocity = 0;
        this.name = null;
        this.description = null;
        this.fileTrackIndex = fileTrackIndex;
        Arrays.fill(this.channelCounts, 0);
        Arrays.fill(this.instrumentCounts, 0);
    }

    @Override
    public final String toString() {
        String s = String.valueOf(this.trackIndex + 1);
        if (this.name != null) {
            s = s + " " + this.name;
        }
        return s + " (" + this.description + ")";
    }

    /**
     * Adds text found on the track to the description, ignoring blank text and the placeholders
     * "*New" and "*Name".
     */
    final void addName(String s) {
        String trimmed;
        if ((trimmed = s.trim()).isEmpty()) {
            return;
        } else if (trimmed.equals("*New") || trimmed.equals("*Name")) {
            return;
        }
        this.appendDescription(trimmed);
    }

    /**
     * Call every time a note event is encountered in the sequence.
     *
     * @param channel channel 0-15
     * @param instrument instrument number 0-128
     * @param velocity note velocity 1-127
     */
    final void recordNote(int channel, int instrument, int velocity) {
        // Must not be called after summarizeTracks, because the count arrays are null by then.
        ++this.noteCount;
        ++this.channelCounts[channel];
        ++this.instrumentCounts[instrument];
        if (velocity > this.maxVelocity) {
            this.maxVelocity = velocity;
        }
    }

    /**
     * Call once, after every note has been recorded for all tracks. A second call fails because
     * the count arrays are released.
     */
    static void summarizeTracks(TrackInfo[] tracks) {
        boolean[] usedChannels;
        usedChannels = new boolean[16];
        for (int i = 0; i < 16; ++i) {
            int tracksOnChannel = 0;
            for (int length = tracks.length, j = 0; j < length; ++j) {
                TrackInfo trackInfo;
                if ((trackInfo = tracks[j]).channelCounts[i] > 0) {
                    ++tracksOnChannel;
                    usedChannels[i] = true;
                }
            }
            // A channel used by more than one track marks every track on it as not single-channel.
            if (tracksOnChannel > 1) {
                for (int length = tracks.length, j = 0; j < length; ++j) {
                    TrackInfo trackInfo;
                    if ((trackInfo = tracks[j]).channelCounts[i] > 0) {
                        trackInfo.singleChannel = false;
                    }
                }
            }
        }
        /*
        * Now figure out the track descriptions.
        */
        for (int length = tracks.length, k = 0; k < length; ++k) {
            TrackInfo trackInfo = tracks[k];
            if (trackInfo.singleChannel) {
                trackInfo.channelUsage = new int[16];
                for (int m = 0; m < 16; ++m) {
                    if (trackInfo.channelCounts[m] > 0) {
                        trackInfo.channelUsage[m] = 1;
                    } else if (usedChannels[m]) {
                        trackInfo.channelUsage[m] = 2;
                    } else {
                        trackInfo.channelUsage[m] = 0;
                    }
                }
            }
            int channelsUsed = 0;
            for (int ch = 0; ch < 16; ++ch) {
                if (trackInfo.channelCounts[ch] > 0) {
                    ++channelsUsed;
                    // The strict comparison keeps the lowest channel on a tie. For example, counts
                    // {ch0: 5, ch2: 9} give dominant channel 2, shown as "3...".
                    if (trackInfo.channelCounts[ch] > trackInfo.maxChannelCount) {
                        trackInfo.dominantChannel = ch;
                        trackInfo.maxChannelCount = trackInfo.channelCounts[ch];
                    }
                }
            }
            trackInfo.multiChannel = (channelsUsed > 1);
            for (int instrument = 0; instrument < 129; ++instrument) {
                // On a tie the lowest instrument number wins. A track with no notes stays at
                // instrument 0.
                if (trackInfo.instrumentCounts[instrument] > trackInfo.maxInstrumentCount) {
                    trackInfo.dominantInstrument = instrument;
                    trackInfo.maxInstrumentCount = trackInfo.instrumentCounts[instrument];
                }
            }
            // The counts are dropped here to free memory; only the derived fields are kept.
            trackInfo.instrumentCounts = null;
            trackInfo.channelCounts = null;
            String summary = String.valueOf(trackInfo.dominantChannel + 1);
            if (trackInfo.multiChannel) {
                summary += "...";
            }
            if (!trackInfo.singleChannel) {
                summary += "x";
            }
            trackInfo.appendDescription(summary);
            // Instrument 128 and channel 10 (index 9) get no instrument name.
            if (trackInfo.dominantInstrument != 128 && trackInfo.dominantChannel != 9) {
                trackInfo.appendDescription(ValdeTec.INSTRUMENT_NAMES[trackInfo.dominantInstrument]);
            }
        }
    }

    private void appendDescription(final String s) {
        if (this.description == null) {
            this.description = s;
            return;
        }
        this.description = this.description + "; " + s;
    }

    /**
     * Builds a shorter label than the description, adding the given text only when other tracks
     * share a channel.
     */
    final String describe(final String s) {
        String label = String.valueOf(this.dominantChannel + 1);
        if (this.multiChannel) {
            label += "...";
        }
        if (!this.singleChannel) {
            label = label + " (" + s + ")";
        }
        return label;
    }
}
