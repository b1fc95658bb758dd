package valdetec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;
import javax.swing.SwingUtilities;

//---------------------------------------------------------------------
// This class outputs a sequence to a midi receiver.
// Its public operations are synchronized
//---------------------------------------------------------------------
public final class SequencePlayer
{
	private ValdeTec owner;
	private TrackSequencer sequence;
	private Receiver receiver = null;
	private long resolution, timeScale;
	// 0 stopped, 1 paused, 2 held with notes sounding,
	// 3 playing until the next note of the active track, 4 playing
	private int state;
	private boolean finished;
	private long finishTime;
	private int[][] currentNotes = new int[128][16];
	private int[][] otherNotes = new int[128][16];
	private int[][] sentNotes = new int[128][16];
	private int[] programs = new int[16];
	private int[] expressions = new int[16];
	private int[] lastExpression = new int[16];
	private boolean[] sustain = new boolean[16];
	private boolean[] sostenuto = new boolean[16];
	private boolean[] hold2 = new boolean[16];
	private long tempoFactor, microsPerQuarter;
	private long anchorTime, accumulated;
	private MidiEvent currentEvent;
	private int currentTrack;
	private long barLength, beatLength;
	private int barIndex;
	private long barStart;
	private int startBar, stopBar;
	private long wallStart, stateTime, pausePosition;
	private int activeTrack;
	private double volume;
	private boolean inverse, velocityScaling;
	private int transpose = 0;
	private int currentChannel = 0;
	private int overrideProgram = -1, activeProgram;
	private int maxVelocity = 127;
	private boolean mapEnabled = false;
	private double otherGain, currentGain, gainMode1, gainMode2;
	private int[] channelModes;
	private static final int[] zeroModes;
	static {Arrays.fill(zeroModes = new int[16],0);}
	private int playbackSpeed, lastSpeed;
	private long pendingUpdateTime = Long.MAX_VALUE, deferredUntil;
	private TickThread playerThread;
	private ShortMessage shortMessage = new ShortMessage();
	private static ShortMessage[] channelOffMessages = new ShortMessage[16];
	private static ArrayList resetList;

	//---------------------------------------------------------------------
	// Constructor for SequencePlayer
	//---------------------------------------------------------------------
	public SequencePlayer(ValdeTec owner)
	{
		// Fill the list of stop and reset messages
		resetList = new ArrayList();
		try
		{
			ShortMessage message = new ShortMessage();
			message.setMessage(ShortMessage.SYSTEM_RESET);
			resetList.add(message);
			for(int i = 0; i < 16; i++)
			{
				message = new ShortMessage();
				message.setMessage(176,i,123,0);
				channelOffMessages[i] = message;
				message = new ShortMessage();
				message.setMessage(176,i,121,0);
				resetList.add(message);
				message = new ShortMessage();
				message.setMessage(176,i,0,0);
				resetList.add(message);
				message = new ShortMessage();
				message.setMessage(176,i,32,0);
				resetList.add(message);
				message = new ShortMessage();
				message.setMessage(192,i,0,0);
				resetList.add(message);
				message = new ShortMessage();
				message.setMessage(176,i,7,100);
				resetList.add(message);
				message = new ShortMessage();
				message.setMessage(176,i,10,64); //pan set to center
				resetList.add(message);
				message = new ShortMessage();
				message.setMessage(176,i,91,80); //reverb depth
				resetList.add(message);
				message = new ShortMessage();
				message.setMessage(176,i,93,0); //chorus depth
				resetList.add(message);
			}
		}
		catch(Exception e) {System.out.print(e);}

		// Set up references, and start the thread that outputs events to the receiver
		this.owner = owner;
		playerThread = new TickThread(this);
		playerThread.setName("ValdeTec Player");
		playerThread.setPriority(Thread.MAX_PRIORITY);
		playerThread.start();
	}

	//---------------------------------------------------------------------
	// Updates cached velocity gains
	//---------------------------------------------------------------------
	private void updateGains()
	{
		if(inverse)
		{
			currentGain = mapEnabled? 1 : volume;
			gainMode1 = mapEnabled? volume : 1;
			otherGain = gainMode2 = 1;
		}
		else
		{
			currentGain = gainMode1 = 1;
			otherGain = mapEnabled? 1 : volume;
			gainMode2 = mapEnabled? volume : 1;
			if(velocityScaling)
			{
				double maxGain = 127d/maxVelocity;
				if(volume < .66d)
					currentGain = maxGain;
				else
					currentGain = maxGain - volume*(maxGain-1);
			}
		}
	}

	//---------------------------------------------------------------------
	// Sets the sequence to play and its resolution
	//---------------------------------------------------------------------
	public final synchronized void setSequence(TrackSequencer sequence, int resolution)
	{
		this.sequence = sequence;
		this.resolution = resolution;
		// Ticks per quarter times 1000, so tickAt can mix millisecond wall time with microsecond
		// tempo values. Resolution 480 gives 480000.
		timeScale = this.resolution * 1000l;
		// -1 matches no track index, so the next setTrackState call is never skipped by its early
		// return.
		activeTrack = -1;
		channelModes = zeroModes;
		mapEnabled = false;
	}

	//---------------------------------------------------------------------
	// Called when the user's track or channel changes. It is synchronized
	// because most of the fields it sets are used in the main player loop.
	//---------------------------------------------------------------------
	public final synchronized void setTrackState(int mainTrack, int mainChannel, int maxVelocity,
		int volume, boolean inverse, boolean velocityScaling, int[] channelModes)
	{
		// Calling again with the same track changes nothing else either: channel, velocity limit
		// and volume passed with it are ignored.
		if(activeTrack == mainTrack) return;

		boolean wasMapEnabled = mapEnabled;
		mapEnabled = channelModes != null;
		// The drum channel never takes the override program; -1 means the channel's own program is
		// kept.
		int currentProgram = (mainChannel == 9)? -1 : overrideProgram;
		this.channelModes = mapEnabled? channelModes : zeroModes;
		updateGains();

		if(ValdeTec.isNonZero(state))
		{
			// Send note off messages if the playback mode changes
			if(!mapEnabled || !wasMapEnabled)
			{
				for(int i = 0; i < 128; i++)
					for(int j = 0; j < 16; j++)
						otherNotes[i][j] = currentNotes[i][j] =
							sentNotes[i][j] = 0;
				if(ValdeTec.isAtLeastTwo(state))
					silenceChannels();
			}

			// Update channel expressions if we're mapping channels
			applyChannelGains();

			// Update old & new channels if their programs will change
			if(currentChannel != mainChannel)
			{
				// Restore the program of the channel being left, but only if an override had
				// replaced it.
				if(activeProgram >= 0 &&
					activeProgram != programs[currentChannel])
				{
					resetChannel(currentChannel, programs[currentChannel]);
				}
				if(currentProgram >= 0 &&
					currentProgram != programs[mainChannel])
				{
					resetChannel(mainChannel, currentProgram);
				}
			}
		}
		activeProgram = currentProgram;
		activeTrack = mainTrack;
		currentChannel = mainChannel;
		this.maxVelocity = maxVelocity;
		setVolume(volume, inverse, velocityScaling, true);
	}

	//---------------------------------------------------------------------
	// Sends scaled expression controllers to the mapped channels
	//---------------------------------------------------------------------
	private void applyChannelGains()
	{
		int newControl = 0;
		for(int i = 0; i < 16; i++)
		{
			switch(channelModes[i])
			{
			case 0:
				continue;
			case 1:
				// Expression is the channel's own controller 11 value times the gain of its mode.
				// Volume 80 percent and a stored 127 gives 101.
				newControl = (int)(gainMode1*expressions[i]);
				break;
			case 2:
				newControl = (int)(gainMode2*expressions[i]);
				break;
			}
			// lastExpression starts at -1 after playFrom, so the first pass always sends every
			// mapped channel.
			if(lastExpression[i] != newControl)
			{
				lastExpression[i] = newControl;
				sendShort(i+0xB0, 11, newControl);
			}
		}
	}

	//---------------------------------------------------------------------
	// Overrides the saved program number of the active channel. The drum
	// channel keeps its program.
	//---------------------------------------------------------------------
	public final synchronized void setOverrideProgram(int override)
	{
		if(overrideProgram == override) return;
		overrideProgram = override;
		if(currentChannel == 9) return;
		activeProgram = overrideProgram;
		if(ValdeTec.isNonZero(state))
		{
			if(activeProgram >= 0)
				resetChannel(currentChannel, activeProgram);
			else
				resetChannel(currentChannel, programs[currentChannel]);
		}
	}

	//---------------------------------------------------------------------
	// Resets any user channel to newly set program
	//---------------------------------------------------------------------
	private void resetChannel(int channel, int program)
	{
		// While notes may be sounding, the program change has to be wrapped: silence and release
		// pedals first, then change, then replay held notes and pedals so the sound continues in
		// the new program.
		if(ValdeTec.isAtLeastTwo(state))
		{
			// Turn off sounding notes and send the latest program change
			receiver.send(channelOffMessages[channel], -1);
			if(sustain[channel])
				sendShort(channel+0xB0, 64, 0);
			if(sostenuto[channel])
				sendShort(channel+0xB0, 66, 0);
			if(hold2[channel])
				sendShort(channel+0xB0, 69, 0);
			sendShort(channel+0xC0, program, 0);
			// Replay notes
			for(int i = 0; i < 128; i++)
			{
				int combinedVel = combinedVelocity(i, channel);
				if(combinedVel != 0)
					sendShort(channel+0x90, transposeNote(i,channel), combinedVel);
			}
			// Finally, resend controller states if any are active
			if(sustain[channel])
				sendShort(channel+0xB0, 64, 127);
			if(sostenuto[channel])
				sendShort(channel+0xB0, 66, 127);
			if(hold2[channel])
				sendShort(channel+0xB0, 69, 127);
		}
		else sendShort(channel+0XC0, program, 0);
	}

	//---------------------------------------------------------------------
	// Plays the sequence from the bar provided
	//---------------------------------------------------------------------
	public final synchronized int playFrom(int bar)
	{
		stop();
		startBar = bar;
		for(int i = 0; i < 128; i++)
			for(int j = 0; j < 16; j++)
				otherNotes[i][j] = currentNotes[i][j] = sentNotes[i][j] = 0;
		for(int i = 0; i < 16; i++)
		{
			programs[i] = 0;
			expressions[i] = 127;
			lastExpression[i] = -1;
			sustain[i] = false;
			sostenuto[i] = false;
			hold2[i] = false;
		}

		try{if(receiver == null) receiver = MidiSystem.getReceiver();}
		catch(Exception e){return 0;}
		// Until a time signature message arrives, assume 4/4 and 120 bpm (500000 microseconds per
		// quarter).
		barLength = 4 * resolution;
		beatLength = resolution;
		microsPerQuarter = 500000;
		anchorTime = accumulated = 0;
		barIndex = 0;
		barStart = 0;
		sequence.resetTracks();
		// Scan controllers and tempo so that we can start from anywhere
		long bound = (bar == 0)? 0 : Long.MAX_VALUE;
		while(true)
		{
			if(!sequence.hasNext())
			{
				sendResetMessages();
				return 0;
			}
			currentTrack = sequence.currentTrackIndex();
			currentEvent = sequence.nextEvent();
			long currentTime = currentEvent.getTick();

			// Advance bars until the start bar is reached; its first tick is the bound
			if(barIndex < startBar)
			{
				while(currentTime >= barStart+barLength)
				{
					barStart += barLength;
					// Stop at the start bar so bound is its first tick; events up to and including
					// that tick are scanned, not played.
					if(++barIndex == startBar)
					{
						bound = barStart;
						break;
					}
				}
			}
			// This event is left in currentEvent and is the first one processEvents will play.
			if(currentTime > bound) break;

			MidiMessage message = currentEvent.getMessage();
			int status = message.getStatus();
			if(status == 255)
				handleTempoMessage(currentEvent.getMessage());
			else if(status < 160)
			{
				int channel = status & 0xF;
				ShortMessage sm = (ShortMessage)message;
				int note = sm.getData1();
				// Note off has status below 144 and is stored as velocity 0.
				int velocity = (status < 144)? 0 : sm.getData2() & 0xFF;
				// Keep track of notes within the active user track
				if(currentTrack == activeTrack)
					currentNotes[note][channel] = velocity;
				else // Notes of the other tracks
					otherNotes[note][channel] = velocity;
			}
			else if(handleMessage(status, message, false))
				receiver.send(currentEvent.getMessage(), -1);
		}

		for(int i = 0; i < 16; i++)
		{
			if(activeProgram >= 0 && i == currentChannel)
				sendShort(i+192, activeProgram, 0);
			else if(programs[i] > 0)
				sendShort(i+192, programs[i], 0);
		}
		applyChannelGains();
		resendChannelNotes();

		anchorTime = barStart;
		// tempoFactor is microseconds per quarter scaled by 100/speed; speed 100 keeps the tempo,
		// 50 doubles the factor and halves the pace.
		tempoFactor = microsPerQuarter*100/playbackSpeed;
		accumulated = 0;
		wallStart = System.currentTimeMillis();
		state = 4;
		return 4;
	}

	//---------------------------------------------------------------------
	// Stops playback and resets the receiver
	//---------------------------------------------------------------------
	public final synchronized int stop()
	{
		if(state != 0)
		{
			state = 0;
			pendingUpdateTime = Long.MAX_VALUE;
			sendResetMessages();
		}
		return 0;
	}

	//---------------------------------------------------------------------
	// Silences all channels and sends the reset messages to the receiver
	//---------------------------------------------------------------------
	private void sendResetMessages()
	{
		if(receiver == null) return;
		silenceChannels();
		Iterator iterator = resetList.iterator();
		while(iterator.hasNext())
			receiver.send((ShortMessage)iterator.next(), -1);
		finished = false;
	}

	//---------------------------------------------------------------------
	// Change the playback speed, keeping accumulated playback time accurate.
	// It is synchronized because processEvents reads accumulated and tempoFactor.
	//---------------------------------------------------------------------
	public final synchronized void setPlaybackSpeed(int speed)
	{
		if(ValdeTec.isAtLeastThree(state))
		{
			// Fold the time played so far at the old speed into accumulated and restart the anchor
			// here, so the new factor applies only from now.
			long tick = tickAt(System.currentTimeMillis());
			accumulated += (tick - anchorTime) * tempoFactor;
			anchorTime = tick;
			tempoFactor = microsPerQuarter*100/speed;
		}
		playbackSpeed = speed;
	}

	//---------------------------------------------------------------------
	// Called when the volume/velocity scaling change. It is synchronized because
	// processEvents reads the gains and both processEvents and this method
	// change the pending time.
	//---------------------------------------------------------------------
	public final synchronized void setVolume(int percentage, boolean inverse,
		boolean scaling, boolean immediate)
	{
		volume = percentage/(double)100;
		this.inverse = inverse;
		velocityScaling = scaling;
		updateGains();
		if(!ValdeTec.isAtLeastTwo(state)) return;

		// Mapped channels are updated through their expression controllers
		if(mapEnabled)
		{
			applyChannelGains();
			return;
		}

		boolean wasPending = pendingUpdateTime != Long.MAX_VALUE;
		// Non-immediate changes are retriggered after 300 ms, so a stream of slider changes
		// produces one retrigger.
		pendingUpdateTime = System.currentTimeMillis() + 300;
		// Update immediately if requested
		if(immediate)
			pendingUpdateTime = 0;
		// Otherwise, set delay accumulation time
		else if(wasPending)
		{
			  // Deferring for too long?
			if(pendingUpdateTime > deferredUntil)
				pendingUpdateTime = deferredUntil;
		}
		else deferredUntil = pendingUpdateTime + 2000;
	}

	//---------------------------------------------------------------------
	// Called when the transpose amount changes. It is synchronized because
	// processEvents reads the transpose field.
	//---------------------------------------------------------------------
	public final synchronized void setTranspose(int amount)
	{
		if(transpose == amount) return;
		transpose = amount;
		if(ValdeTec.isAtLeastTwo(state))
		{
			silenceChannels();
			resendChannelNotes();
		}
	}

	//---------------------------------------------------------------------
	// Updates the sequencer based on the track and channel of the event,
	// and returns true if it is to be sent to the receiver as-is
	//---------------------------------------------------------------------
	private boolean handleMessage(int status, MidiMessage message, boolean playing)
	{
		int type = status & 0xF0;
		int channel = status & 0xF;
		if(type == 192)
		{
			ShortMessage sm = (ShortMessage)message;
			int program = sm.getData1();
			programs[channel] = program & 255;
			if(!playing) return false;
			// Use this program for other channels, but not current
			return (channel != currentChannel || activeProgram < 0);
		}
		if(type == 176)
		{
			ShortMessage sm = (ShortMessage)message;
			switch(sm.getData1())
			{
				case 11:
					expressions[channel] = sm.getData2();
					if(playing && mapEnabled)
						applyChannelGains();
					// Expression of mapped channels is not forwarded, since applyChannelGains sends it
					// scaled; unmapped channels get it as it stands.
					return channelModes[channel] == 0;
				case 64:
					sustain[channel] = sm.getData2() >= 64;
					return playing;
				case 66:
					sostenuto[channel] = sm.getData2() >= 64;
					return playing;
				case 69:
					hold2[channel] = sm.getData2() >= 64;
					return playing;
				case 121:
					sustain[channel] = sostenuto[channel] = hold2[channel] = false;
					return true;
				case 123:
					for(int i = 0; i < 128; i++)
						otherNotes[i][channel] = currentNotes[i][channel] =
							sentNotes[i][channel] = 0;
					// While scanning, pedal and all-notes-off states are only recorded, since
					// resendChannelNotes restores them later.
					return playing;
			}
		}
		return true;
	}

	//---------------------------------------------------------------------
	// Resends the notes being held down and the active pedals
	//---------------------------------------------------------------------
	private void resendChannelNotes()
	{
		for(int i = 0; i < 16; i++)
		{
			for(int j = 0; j < 128; j++)
			{
				// sentNotes must hold the combined velocity so the delayed retrigger in
				// processEvents sees no difference for these notes.
				int combinedVel = sentNotes[j][i] = combinedVelocity(j, i);
				if(combinedVel != 0)
					sendShort(i+0x90, transposeNote(j,i), combinedVel);
			}

			if(sustain[i])
				sendShort(i+0xB0, 64, 127);
			if(sostenuto[i])
				sendShort(i+0xB0, 66, 127);
			if(hold2[i])
				sendShort(i+0xB0, 69, 127);
		}
	}

	//---------------------------------------------------------------------
	// Pauses playback at the current location, or resumes it if paused
	//---------------------------------------------------------------------
	public final synchronized int pause()
	{
		switch(state)
		{
			case 1:
				resumeFromPause();
				break;
			case 3:
			case 4:
				stateTime = System.currentTimeMillis();
				pausePosition = tickAt(stateTime);
				lastSpeed = playbackSpeed;
			// Falls through: states 3 and 4 record the pause position, then all three silence and
			// become paused.
			case 2:
				state = 1;
				silenceChannels();
				break;
		}
		return state;
	}

	//---------------------------------------------------------------------
	// Plays the sequence at the current location until the next note of
	// the active track
	//---------------------------------------------------------------------
	public final synchronized int playToNextNote()
	{
		switch(state)
		{
			case 0:
				playFrom(startBar);
				break;
			case 1:
				resumeFromPause();
				break;
			case 2:
				resumeFromHold();
				break;
		}
		// Playback that could not start stays stopped; every other path ends in state 3, so
		// playback runs until the next note of the active track.
		if(state == 0) return 0;
		state = 3;
		return 3;
	}

	//---------------------------------------------------------------------
	// Holds playback with the current notes sounding, or resumes a held playback
	//---------------------------------------------------------------------
	public final synchronized int fermata()
	{
		switch(state)
		{
			case 1:
				state = 2;
				resendChannelNotes();
				break;
			case 2:
				resumeFromHold();
				break;
			case 3:
			case 4:
				state = 2;
				stateTime = System.currentTimeMillis();
				pausePosition = tickAt(stateTime);
				lastSpeed = playbackSpeed;
				break;
		};
		return state;
	}

	//---------------------------------------------------------------------
	// Resumes playback from a hold, restarting at the start bar if the
	// stop bar was reached
	//---------------------------------------------------------------------
	private void resumeFromHold()
	{
		if(barIndex >= stopBar)
		{
			playFrom(startBar);
			notifyBarChange();
			return;
		}
		long time = System.currentTimeMillis();
		// Shift the start by the held time so the held interval is not counted as played.
		wallStart += time-stateTime;
		state = 4;
		if(lastSpeed != playbackSpeed)
			setPlaybackSpeed(playbackSpeed);
	}

	//---------------------------------------------------------------------
	// Resumes playback from a pause, resending the held notes and adjusting
	// the start time by the time spent pausing. Restarts at the start bar if
	// the stop bar was reached.
	//---------------------------------------------------------------------
	private void resumeFromPause()
	{
		if(barIndex >= stopBar)
		{
			playFrom(startBar);
			notifyBarChange();
			return;
		}

		// Restore the expression controllers and the held notes
		if(mapEnabled) applyChannelGains();
		resendChannelNotes();
		state = 4;
		// Update starting playback time to include paused time
		long time = System.currentTimeMillis();
		wallStart += time-stateTime;
		if(lastSpeed != playbackSpeed)
			setPlaybackSpeed(playbackSpeed);
	}

	//---------------------------------------------------------------------
	// Updates the start bar
	//---------------------------------------------------------------------
	public final synchronized void setStartBar(int bar)
	{
		startBar = bar;
	}

	//---------------------------------------------------------------------
	// Resets the sequence to startBar if playback had reached beyond stopBar
	//---------------------------------------------------------------------
	public final synchronized void setStopBar(int bar)
	{
		stopBar = bar;
		if(ValdeTec.isAtLeastThree(state) && barIndex >= stopBar)
		{
			int oldState = state;
			playFrom(startBar);
			state = oldState;
			notifyBarChange();
		}
	}

	//---------------------------------------------------------------------
	// Sends "All Notes Off" to every channel and releases the held pedals
	//---------------------------------------------------------------------
	private void silenceChannels()
	{
		for(int i = 0; i < 16; i++)
		{
			receiver.send(channelOffMessages[i], -1);
			if(sustain[i])
				sendShort(i+0xB0, 64, 0);
			if(sostenuto[i])
				sendShort(i+0xB0, 66, 0);
			if(hold2[i])
				sendShort(i+0xB0, 69, 0);
		}
	}

	//---------------------------------------------------------------------
	// Handles tempo and time signature meta messages, and returns true if
	// the tempo changed
	//---------------------------------------------------------------------
	private boolean handleTempoMessage(MidiMessage message)
	{
		byte[] byteArray;
		//checking if meta message is tempo change
		if((byteArray = message.getMessage())[1] == 81)
		{
			//subtracting the anchor tick from the current tick and multiplying by the current tempoFactor adds time to accumulated
			accumulated += (currentEvent.getTick()-anchorTime) * tempoFactor;
			anchorTime = currentEvent.getTick();
			// The tempo meta event's three data bytes form a big-endian microseconds-per-quarter
			// value.
			microsPerQuarter = unsignedByte(byteArray[5]) + 256*unsignedByte(byteArray[4]) +
				65536 * unsignedByte(byteArray[3]);
			tempoFactor = microsPerQuarter*100/playbackSpeed;
			timeScale = resolution*1000;
			return true;
		}
		else if(byteArray[1] == 88)
		{
			int n = byteArray[3] & 255;
			int d = byteArray[4] & 255;
			// Bar length is n quarters scaled by 4/2^d; 6/8 at resolution 480 gives 6*1920>>3 =
			// 1440 ticks.
			barLength = (n*resolution<<2)>>d;
			beatLength = (resolution<<2)>>d;
			return false;
		}
		return false;
	}

	//---------------------------------------------------------------------
	// Returns the sequence tick reached at the given system time
	//---------------------------------------------------------------------
	private long tickAt(long time)
	{
		// Wall milliseconds times timeScale give the same units as ticks times tempoFactor;
		// removing accumulated and dividing by the current factor yields ticks since the last
		// tempo anchor.
		long elapsed = (time - wallStart)*timeScale - accumulated;
		return anchorTime + elapsed/tempoFactor;
	}

	//---------------------------------------------------------------------
	// This is the heart of the sequencer, sending the events that are due at
	// the given time to the receiver.
	//---------------------------------------------------------------------
	final synchronized void processEvents(long time)
	{
		if(ValdeTec.isAtLeastThree(state))
		{
			boolean holdReached = false;
			int bar = barIndex;
			long bound = tickAt(time);
			// currentEvent is the next event not yet sent; events due by the computed tick are
			// sent in order.
			while(currentEvent.getTick() <= bound)
			{
				long currentTime = currentEvent.getTick();
				while(currentTime >= barStart+barLength)
				{
					barStart += barLength;
					// Playback restarted at the start bar
					if(!advanceBar())
					{
						bound = tickAt(time);
						currentTime = currentEvent.getTick();
					}
				}
				MidiMessage message = currentEvent.getMessage();
				int status = message.getStatus();
				if(status == 255)
				{
					if(handleTempoMessage(message))
						bound = tickAt(time);
				}
				else
				{
					// Status below 176 is note off, note on or polyphonic aftertouch; aftertouch
					// is sent with the combined velocity tables unchanged.
					if(status < 176)
					{
						int channel = status&0xF;
						ShortMessage sm = (ShortMessage)message;
						int note = sm.getData1();
						int velocity = sm.getData2() & 255;
						if(status < 144)
						{
							if(currentTrack == activeTrack)
								currentNotes[note][channel] = 0;
							else otherNotes[note][channel] = 0;
							sentNotes[note][channel] = 0;
						}
						else if(status < 160)
						{
							if(currentTrack == activeTrack)
							{
								currentNotes[note][channel] = velocity;
								// Hold at the first note of the active track
								if(state == 3 && velocity > 0)
								{
									holdReached = true;
									// Limiting the bound to this tick ends the loop after the note
									// so later events wait for the resume.
									bound = currentTime;
								}
							}
							else otherNotes[note][channel] = velocity;
							if(velocity > 0)
								velocity = combinedVelocity(note,channel);
							sentNotes[note][channel] = velocity;
						}
						sendShort(status, transposeNote(note,channel), velocity);
					}
					else if(handleMessage(status, message, true))
						receiver.send(currentEvent.getMessage(), -1);
				}
				if(!sequence.hasNext())
				{
					// At the end of the sequence, reaching the stop bar loops back; otherwise
					// playback ends and a reset follows 3 seconds later.
					if(!advanceBar()) return;
					state = 0;
					pendingUpdateTime = Long.MAX_VALUE;
          			finished = true;
          			finishTime = time + 3000;
          			SwingUtilities.invokeLater(owner.resetTask);
          			return;
				}
				currentTrack = sequence.currentTrackIndex();
				currentEvent = sequence.nextEvent();
			}
			// Advance the bars up to the current time
			while(bound >= barStart+barLength)
			{
				// A false result means playback restarted, and barStart must not move again.
				if(!advanceBar()) break;
				barStart += barLength;
			}
			if(barIndex != bar)
				notifyBarChange();
			// Hold at the note that was reached
			if(holdReached)
			{
				fermata();
				pausePosition = bound;
				SwingUtilities.invokeLater(owner.fermataTask);
			}
		}
		else if(finished && finishTime <= time)
			sendResetMessages();

		// Apply pending velocity changes of the other channels
		if(time > pendingUpdateTime)
		{
			for(int i = 0; i < 16; i++)
			{
				if(i == 9) continue;
				// Exclude programs that can have notes that stop on their own
				int key = (i == currentChannel && activeProgram >= 0)?
					activeProgram : programs[i];
				// Only channels whose current program lies outside these ranges are retriggered;
				// notes on the excluded programs and on the drum channel keep their old velocity.
				if(key>15 && (key<24 || key>39) && (key<46 || key>47) && key!=55
					&& (key<104 || key>108))
				{
					for(int j = 0; j < 128; j++)
					{
						int combinedVel = combinedVelocity(j, i);
						// Combined velocity of all tracks != sent velocity, so
						// retrigger the note with the new velocity
						if(combinedVel != sentNotes[j][i])
						{
							sentNotes[j][i] = combinedVel;
							int note = transposeNote(j,i);
							// A note can't change velocity while sounding, so it is released and
							// struck again.
							sendShort(i+144, note, 0);
							if(combinedVel != 0)
								sendShort(i+144, note, combinedVel);
						}
					}
				}
			}
			pendingUpdateTime = Long.MAX_VALUE;
		}
	}

	//---------------------------------------------------------------------
	// Advances the bar index. When the stop bar is reached, playback restarts
	// at the start bar and false is returned.
	//---------------------------------------------------------------------
	private boolean advanceBar()
	{
		if(++barIndex == stopBar)
		{
			playFrom(startBar);
			notifyBarChange();
			return false;
		}
		return true;
	}

	//---------------------------------------------------------------------
	// Shows the new current bar in the window
	//---------------------------------------------------------------------
	private void notifyBarChange()
	{
		owner.barUpdater.bar = barIndex;
		SwingUtilities.invokeLater(owner.barUpdater);
	}

	//---------------------------------------------------------------------
	// Replaces any instances of the tags with status info
	//---------------------------------------------------------------------
	public final synchronized String expandPlaceholders(String input)
	{
		long ticksIntoBar = pausePosition - barStart;
		// Position within the bar in whole beats, counted from 1; a "+" marks a position past the
		// beat start.
		long beats = ticksIntoBar / beatLength;
		String beatLabel = String.valueOf(beats + 1);
		if(ticksIntoBar > beats * beatLength)
			beatLabel += "+";
		return input.replaceFirst("§Bar", String.valueOf(barIndex+1))
			.replaceFirst("§Beat", beatLabel);
	}

	//---------------------------------------------------------------------
	// Returns a long primitive that is formed by the byte primitive as if it
	// were an unsigned byte
	//---------------------------------------------------------------------
	private static long unsignedByte(byte a)
	{
		return (a>=0)? a : a+256L;
	}

	//---------------------------------------------------------------------
	// Transposes a note, folding it back into the MIDI range by octaves
	//---------------------------------------------------------------------
	private int transposeNote(int orig, int channel)
	{
		if(transpose == 0 || channel == 9)
			return orig;
		int note = orig + transpose;
		// make sure it's normalized to the midi range (0-127)
		if(note > 127)
			do{note -= 12;}while(note>127);
		else while(note < 0)
			note += 12;
		return note;
	}

	//---------------------------------------------------------------------
	// Returns the maximum output velocity for the two tracks
	//---------------------------------------------------------------------
	private int combinedVelocity(int note, int channel)
	{
		int max = scaleVelocity(currentNotes[note][channel], currentGain);
		int vel = scaleVelocity(otherNotes[note][channel], otherGain);
		// A note held by both the active track and the others sounds at the louder of the two
		// scaled velocities.
		if(max > vel) return max;
		return vel;
	}

	//---------------------------------------------------------------------
	// Multiplies a velocity by the given gain, keeping it within 1-127
	//---------------------------------------------------------------------
	private static int scaleVelocity(int velocity, double multiplier)
	{
		if(velocity == 0) return 0;
		if(multiplier == 1)
			return velocity;
		int out = (int)(velocity*multiplier);
		// A scaled nonzero velocity never falls to 0, which would act as a note off.
		return (out == 0)? 1 : (out > 127)? 127 : out;
	}

	//---------------------------------------------------------------------
	// Sends a short midi message to the receiver
	//---------------------------------------------------------------------
	private void sendShort(int b1, int b2, int b3)
	{
		try
		{
			shortMessage.setMessage(b1,b2,b3);
			receiver.send(shortMessage, -1);
		}
		catch(Exception e){}
	}

}
