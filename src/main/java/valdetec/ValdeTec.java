/*
 * Builds and runs the main window of a MIDI player that plays a whole sequence around one chosen
 * solo track, with controls for tempo, volume reduction, transposition, start bar, an optional
 * loop end and named bar ranges. loadMidi parses a file once to count bars and gather per-track
 * note data, fills the track list and hands the sequence to a SequencePlayer. Each Swing listener
 * is a relay object given this frame, and the static handler methods below take the frame as their
 * first argument. Those handlers update shared fields (playState, startBar, loopEndBar,
 * loopEnabled, currentBar), push the change to the player and then call updateButtons. The
 * updating flag is raised while code sets controls itself, so handlers skip player calls, repaints
 * and cross-adjustments. initComponents runs again on a language change, and changeLanguage saves
 * the control values before that rebuild and restores them after it.
 */
package valdetec;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Built once with the command-line arguments; initComponents must have run before any handler
 * below is called, since every control field is created there.
 */
public final class ValdeTec extends JFrame
{private static String[][] LANGUAGES=
{
{"de","Deutsch"},
{"en","English"},
{"fr","Français"},
};
/**
 * Track names given with -V on the command line; loadMidi uses them to preselect a track by exact
 * name or, failing other choices, by name prefix.
 */
private ArrayList<String> trackNames=new ArrayList<String>();
	/**
	 * Help window created on first use and kept so it can be shown again; it stays null until
	 * then, or is reset to null when a language change finds it hidden.
	 */
	ManualViewer helpWindow=null;
	SequencePlayer player=null;
	/**
	 * File currently loaded, or null before the first successful load; most playback controls are
	 * disabled while it is null.
	 */
	File midiFile=null;
	/**
	 * Bar count computed by loadMidi, never below 1; it bounds both bar spinners.
	 */
	int barCount=1;
	/**
	 * Zero-based bar being played, or -1 for none; the bar field shows it plus one and shows
	 * nothing for -1.
	 */
	int currentBar=-1;
	/**
	 * Zero-based first bar to play; the start spinner always shows startBar+1.
	 */
	int startBar=-1;
	/**
	 * One-based last bar of the range, taken straight from the loop-end spinner, so a range is
	 * consistent while loopEndBar > startBar; e.g. spinner values 5 and 5 give startBar 4 and
	 * loopEndBar 5.
	 */
	int loopEndBar;
	boolean loopEnabled=false;
	MagisProgressBar scoreCanvas=null;
	/**
	 * One TrackInfo per track of the file, in file order, including tracks without notes; only
	 * tracks with notes appear in trackCombo.
	 */
	TrackInfo[] tracks;
	/**
	 * State returned by the player calls; showPlayState reads 1 as paused, 2 as halted at a
	 * fermata, 3 as playing to the next solo note, 4 as playing and any other value as finished.
	 */
	int playState=0;
	/**
	 * True while pauseButton shows Pause rather than Continue, so updateButtons relabels and
	 * resizes it only when the state actually changes.
	 */
	private boolean pauseShown;
	private boolean fermataShown;
	/**
	 * Preferred sizes measured while the buttons still showed Continue; they are reapplied when a
	 * label switches so the row keeps its width.
	 */
	private Dimension pauseButtonSize;
	private Dimension fermataButtonSize;
	/**
	 * Preferred size of a bar spinner measured with its placeholder model, reapplied whenever
	 * showFileInfo installs new models.
	 */
	private Dimension spinnerSize;
	ResourceBundle messages;
	/**
	 * Raised while code sets controls itself (rebuild, limit activation, one spinner correcting
	 * the other); handlers that see it skip player updates, repaints and further corrections.
	 */
	boolean updating=false;
	MagisResetTask resetTask=new MagisResetTask(this);
	MagisFermataTask fermataTask=new MagisFermataTask(this);
	MagisBarUpdater barUpdater=new MagisBarUpdater(this);
	/**
	 * Arguments kept by main for the launcher that runs on the event thread.
	 */
	static String[] launchArgs;
	/**
	 * Voice names in program order; voiceCombo lists them numbered from 1, and the selected
	 * zero-based index is what the player receives as the program.
	 */
	public static final String[] INSTRUMENT_NAMES={"Grand Piano","Bright Piano","Electric Grand","Honky-tonk Piano","E. Piano 1","E. Piano 2","Harpsichord","Clavinet","Celesta","Glockenspiel","Music Box","Vibraphone","Marimba","Xylophone","Tubular Bells","Dulcimer","Draw Organ","Perc. Organ","Rock Organ","Church Organ 1","Reed Organ","Accordion","Harmonica","Tango Accd.","Nylonstr. Gt.","Steelstr. Gt.","Jazz Gt.","Clean Gt.","Muted Gt.","Overdrive Gt.","Distortion Gt.","Gt. Harmonics","Acoustic Bass","Fingered Bass","Picked Bass","Fretless Bass","Slap Bass 1","Slap Bass 2","Synth Bass 1","Synth Bass 2","Violin","Viola","Cello","Contrabass","Tremolo Str.","Pizzicato Str.","Harp","Timpani","Strings","Slow Strings","Syn. Strings1","Syn. Strings2","Choir Aahs","Voice Oohs","Syn. Voice","Orchestra Hit","Trumpet","Trombone","Tuba","Muted Trumpet","French Horn","Brass 1","Synth Brass1","Synth Brass2","Soprano Sax","Alto Sax","Tenor Sax","Baritone Sax","Oboe","English Horn","Bassoon","Clarinet","Piccolo","Flute","Recorder","Pan Flute","Blown Bottle","Shakuhachi","Whistle","Ocarina","Square Wave","Saw Wave","Syn. Calliope","Chiffer Lead","Charang","Solo Voice","5th Saw Wave","Bass & Lead","Fantasia","Warm Pad","Polysynth","Space voice","Bowed Glass","Metal Pad","Halo Pad","Sweep Pad","Ice Rain","Soundtrack","Crystal","Atmosphere","Brightness","Goblin","Echo Drops","Star Theme","Sitar","Banjo","Shamisen","Koto","Kalimba","Bag Pipe","Fiddle","Shanai","Tinkle Bell","Agogo","Steel Drums","Woodblock","Taiko","Melo Tom","Synth Drum","Reverse Cym.","Gt. Fret Noise","Breath Noise","Seashore","Bird Tweet","Telephone","Helicopter","Applause","Gun Shot"};
	static boolean isNonZero(int n)
		{if (n!=0) return true; return false;}
	static boolean isAtLeastTwo(int n)
		{if (n>=2) return true; return false;}
	static boolean isAtLeastThree(int n)
		{if (n>=3) return true; return false;}
	/**
	 * The steps here run in a set order: settings are read before the player is created, a bundle
	 * is chosen before initComponents translates every label, and a file is loaded last, once all
	 * controls exist.
	 */
	public ValdeTec(String[] args)
	{String str="";
	// A failure leaves the name empty, so the Mac branch below is skipped.
	try {str=System.getProperty("os.name");} catch(Throwable t) {}
	// On Mac OS, sets the application menu name, moves the menu bar to the top of the screen and
	// hides the grow box; each property is wrapped on its own so one failure does not skip the
	// rest.
	if (str.startsWith("Mac OS"))
	{try {System.setProperty("com.apple.mrj.application.apple.menu.about.name","ValdeTec");} catch(Throwable t) {}
	try {System.setProperty("apple.laf.useScreenMenuBar","true");} catch (Throwable t) {}
	try {System.setProperty("apple.awt.showGrowBox","false");} catch(Throwable t) {}
	}
	try {UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());} catch (Throwable t) {}
	// The dispatcher is registered with the focus manager before any component exists, so it is in
	// place for every key event of the application.
	KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(new MagisKeyDispatcher(this));
	// Local candidate from the arguments; the field of the same name is set only by loadMidi when
	// a load succeeds.
	File midiFile=null;
	// Default settings file, resolved against the working directory.
	File localFile=new File("ValdeTecSettings.xml");
	// -V<name> adds a preferred track name; -X<path> chooses the settings file, a directory
	// getting ValdeTecSettings.xml appended and the path kept only if it is a file or does not
	// exist yet; the first other argument naming an existing file becomes the MIDI file, and later
	// ones are ignored.
	for (String str2:args)
		if (str2.startsWith("-V"))
			trackNames.add(str2.substring(2));
		else if (str2.startsWith("-X"))
										{str2=str2.substring(2);
										File localFile2=new File(str2);
										if (localFile2.isDirectory())
											localFile2=new File(localFile2,"ValdeTecSettings.xml");
										if (localFile2.isFile()||!localFile2.exists())
											localFile=localFile2;}
		else if ((midiFile==null)&&(new File(str2).isFile()))
			midiFile=new File(str2);
	// A missing settings file counts as valid when it can be created; loadSettings still runs on
	// the new file, but its result is discarded.
	boolean settingsValid=false;
	if (localFile.exists())
		settingsValid=SettingsStore.loadSettings(localFile.getPath());
	else
		{try {settingsValid=localFile.createNewFile();} catch (Exception exc) {}
		SettingsStore.loadSettings(localFile.getPath());}
	player=new SequencePlayer(this);
	boolean bool=false;
	// Language order: the one saved in settings, then the frame's locale, then English.
	if ((str=SettingsStore.getLang())!=null)
		bool=loadLanguage(str);
	if (!bool)
		bool=loadLanguage(getLocale().getLanguage());
	if (!bool)
		loadLanguage("en");
	initComponents();
	setTitle("ValdeTec 2.01");
	updateLanguageMenu();
	// The status line exists only after initComponents, so an invalid settings file is reported
	// here rather than where it was read.
	if (!settingsValid)
		setStatusWithName("Invalid settings file §",localFile.getAbsolutePath());
	int voice;
	// A saved voice outside the combo's range falls back to the first voice.
	if ((voice=SettingsStore.getSound())<0 || voice>=voiceCombo.getItemCount())
		voice=0;
	voiceCombo.setSelectedIndex(voice);
	// The solo check is restored before applyVoiceSelection, so the player gets either the saved
	// voice as override or no override.
	boolean bool2=SettingsStore.isSoundCue();
	soloCheck.setSelected(bool2);
	applyVoiceSelection();
	voiceCombo.setEnabled(bool2);
	bool=SettingsStore.isAmplify();
	amplifyItem.setSelected(bool);
	// 30 matches the reduce slider's start value set in initComponents; inverse starts off.
	player.setVolume(30,false,bool,true);
	// Saved load entry: "-" leaves reload off and loads nothing, "+" turns reload on without
	// loading, and any other value is the path of the last file; a file named on the command line
	// takes precedence over it.
	str=SettingsStore.getLoad();
	if ("-".equals(str))
		str=null;
	else
		reloadCheckItem.setSelected(true);
	if ((midiFile==null)&&(str!=null)&&(!str.equals("+")))
		midiFile=new File(str);
	// A failed load here leaves no file and sets no status message.
	if (midiFile!=null)
		loadMidi(midiFile);}
	/**
	 * Returns true when getBundle finds a bundle; ResourceBundle may fall back to another locale's
	 * bundle, and that also counts as success.
	 */
	private boolean loadLanguage(String lang)
	{try {messages=ResourceBundle.getBundle("valdetec/ValdeTec",new Locale(lang)); return true;}
	catch (MissingResourceException exc) {}
	return false;}
	/**
	 * Creates every control anew and lays it out, serving both the first build and the rebuild in
	 * changeLanguage, where the fields are overwritten with the new controls. Grid coordinates are
	 * spaced in tens; GridBagLayout uses only their order, and empty rows and columns take no
	 * space.
	 */
	@SuppressWarnings("unchecked")
	final void initComponents()
	{contentPanel=new JPanel();
	controlPanel=new JPanel();
	filePathField=new JTextField();
	speedSlider=new JSlider();
	hundredButton=new JButton();
	speedField=new JTextField();
	speedPercentLabel=new JLabel();
	playbackPanel=new JPanel();
	playButton=new JButton();
	pauseButton=new JButton();
	stopButton=new JButton();
	fermataButton=new JButton();
	transposeSpinner=new JSpinner();
	transposeLabel=new JLabel();
	fermataNextButton=new JButton();
	trackCombo=new JComboBox();
	fileLabel=new JLabel();
	reduceLabel=new JLabel();
	soloVoiceLabel=new JLabel();
	tempoLabel=new JLabel();
	fromBarLabel=new JLabel();
	barPanel=new JPanel();
	startBarSpinner=new JSpinner();
	currentBarField=new JTextField();
	ofLabel=new JLabel();
	barCountField=new JTextField();
	currentBarLabel=new JLabel();
	quitButton=new JButton();
	loopCheck=new JCheckBox();
	loopEndSpinner=new JSpinner();
	reduceSlider=new JSlider();
	thirtyButton=new JButton();
	reduceField=new JTextField();
	percentLabel=new JLabel();
	limitsPanel=new JPanel();
	currentLimitsLabel=new JLabel();
	limitNameField=new JTextField();
	newButton=new JButton();
	changeButton=new JButton();
	storedLabel=new JLabel();
	limitsCombo=new JComboBox();
	activateButton=new JButton();
	deleteButton=new JButton();
	inverseCheck=new JCheckBox();
	channelPanel=new JPanel();
	channelLabel=new JLabel();
	channelField=new JTextField();
	soloCheck=new JCheckBox();
	voiceCombo=new JComboBox();
	bottomPanel=new JPanel();
	separator=new JSeparator();
	statusLabel=new JLabel();
	menuBar=new JMenuBar();
	fileMenu=new JMenu();
	openItem=new JMenuItem();
	menuSeparator=new JPopupMenu.Separator();
	quitItem=new JMenuItem();
	settingsMenu=new JMenu();
	amplifyItem=new JCheckBoxMenuItem();
	reloadCheckItem=new JCheckBoxMenuItem();
	languageMenu=new JMenu();
	helpMenu=new JMenu();
	helpItem=new JMenuItem();
	// The frame does nothing by itself on close; the action is left to the window listener added
	// below.
	setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
	// A rebuild keeps the listener added by the first build.
	if (getWindowListeners().length==0)
		addWindowListener(new WindowClosingForwarder(this));
	getContentPane().setLayout(new GridBagLayout());
	contentPanel.setLayout(new GridBagLayout());
	controlPanel.setLayout(new GridBagLayout());
	filePathField.setColumns(50);
	filePathField.setEditable(false);
	// Each add gets a fresh constraints object, so settings from one component do not carry into
	// the next.
	GridBagConstraints constraints=new GridBagConstraints();
	constraints.gridx=20; constraints.gridy=10; constraints.gridwidth=GridBagConstraints.REMAINDER; constraints.fill=GridBagConstraints.HORIZONTAL; constraints.weightx=1.0;
	controlPanel.add(filePathField,constraints);
	speedSlider.addChangeListener(new MagisChangeRelayOne(this));
	constraints=new GridBagConstraints();
	constraints.gridx=20; constraints.gridy=35; constraints.fill=GridBagConstraints.HORIZONTAL; constraints.weightx=1.0; constraints.insets=new Insets(15,0,15,0);
	controlPanel.add(speedSlider,constraints);
	hundredButton.setText("100");
	hundredButton.addActionListener(new MagisActionRelayNine(this));
	constraints=new GridBagConstraints();
	constraints.gridx=50; constraints.gridy=35;
	controlPanel.add(hundredButton,constraints);
	speedField.setColumns(3);
	speedField.setEditable(false);
	speedField.setHorizontalAlignment(SwingConstants.RIGHT);
	constraints=new GridBagConstraints();
	constraints.gridx=30; constraints.gridy=35; constraints.insets=new Insets(0,5,0,5);
	controlPanel.add(speedField,constraints);
	speedPercentLabel.setText("%");
	constraints=new GridBagConstraints();
	constraints.gridx=40; constraints.gridy=35; constraints.insets=new Insets(0,0,0,5);
	controlPanel.add(speedPercentLabel,constraints);
	playbackPanel.setLayout(new GridBagLayout());
	// Every visible text passes through translate, so a rebuild after a language change shows the
	// new bundle's wording.
	playButton.setText(translate("Play"));
	playButton.addActionListener(new MagisActionRelayTen(this));
	constraints=new GridBagConstraints();
	constraints.gridx=10;
	playbackPanel.add(playButton,constraints);
	// Pause and fermata buttons start as Continue so their preferred sizes are measured at that
	// width after the second pack; updateButtons then switches the labels.
	pauseButton.setText(translate("Continue"));
	pauseButton.addActionListener(new MagisActionRelayEleven(this));
	constraints=new GridBagConstraints();
	constraints.gridx=40; constraints.insets=new Insets(0,10,0,10);
	playbackPanel.add(pauseButton,constraints);
	stopButton.setText(translate("Stop"));
	stopButton.addActionListener(new MagisActionRelayTwelve(this));
	constraints=new GridBagConstraints();
	constraints.gridx=50; constraints.anchor=GridBagConstraints.WEST; constraints.weightx=1.0;
	playbackPanel.add(stopButton,constraints);
	fermataButton.setText(translate("Continue"));
	fermataButton.addActionListener(new MagisActionRelayThirteen(this));
	constraints=new GridBagConstraints();
	constraints.gridx=20; constraints.insets=new Insets(0,10,0,10);
	playbackPanel.add(fermataButton,constraints);
	transposeSpinner.addChangeListener(new MagisChangeRelayTwo(this));
	constraints=new GridBagConstraints();
	constraints.gridx=100;
	playbackPanel.add(transposeSpinner,constraints);
	transposeLabel.setText(translate("Transpose"));
	constraints=new GridBagConstraints();
	constraints.gridx=90; constraints.insets=new Insets(0,0,0,6);
	playbackPanel.add(transposeLabel,constraints);
	// This button gets only an icon, set after the first pack.
	fermataNextButton.addActionListener(new ActionForwarderOne(this));
	constraints=new GridBagConstraints();
	constraints.gridx=30; constraints.fill=GridBagConstraints.VERTICAL;
	playbackPanel.add(fermataNextButton,constraints);
	constraints=new GridBagConstraints();
	constraints.gridx=20; constraints.gridy=40; constraints.gridwidth=GridBagConstraints.REMAINDER; constraints.fill=GridBagConstraints.HORIZONTAL;
	controlPanel.add(playbackPanel,constraints);
	trackCombo.addActionListener(new ActionForwarderTwo(this));
	constraints=new GridBagConstraints();
	constraints.gridx=20; constraints.gridy=20; constraints.gridwidth=11; constraints.fill=GridBagConstraints.HORIZONTAL; constraints.insets=new Insets(15,0,15,5);
	controlPanel.add(trackCombo,constraints);
	fileLabel.setText(translate("File"));
	constraints=new GridBagConstraints();
	constraints.gridx=10; constraints.gridy=10; constraints.anchor=GridBagConstraints.WEST;
	controlPanel.add(fileLabel,constraints);
	reduceLabel.setText(translate("Reduce"));
	constraints=new GridBagConstraints();
	constraints.gridx=10; constraints.gridy=30; constraints.anchor=GridBagConstraints.WEST; constraints.insets=new Insets(0,0,0,5);
	controlPanel.add(reduceLabel,constraints);
	soloVoiceLabel.setText(translate("Solo voice"));
	constraints=new GridBagConstraints();
	constraints.gridx=10; constraints.gridy=20; constraints.anchor=GridBagConstraints.WEST; constraints.insets=new Insets(0,0,0,5);
	controlPanel.add(soloVoiceLabel,constraints);
	tempoLabel.setText(translate("Tempo"));
	constraints=new GridBagConstraints();
	constraints.gridx=10; constraints.gridy=35; constraints.anchor=GridBagConstraints.WEST;
	controlPanel.add(tempoLabel,constraints);
	fromBarLabel.setText(translate("From bar"));
	constraints=new GridBagConstraints();
	constraints.gridx=10; constraints.gridy=50; constraints.anchor=GridBagConstraints.WEST; constraints.insets=new Insets(0,0,0,5);
	controlPanel.add(fromBarLabel,constraints);
	barPanel.setLayout(new GridBagLayout());
	startBarSpinner.addChangeListener(new ChangeForwarderOne(this));
	constraints=new GridBagConstraints();
	constraints.gridx=5;
	barPanel.add(startBarSpinner,constraints);
	currentBarField.setColumns(4);
	currentBarField.setEditable(false);
	currentBarField.setHorizontalAlignment(SwingConstants.RIGHT);
	constraints=new GridBagConstraints();
	constraints.gridx=70; constraints.anchor=GridBagConstraints.WEST;
	barPanel.add(currentBarField,constraints);
	ofLabel.setText(translate("of"));
	constraints=new GridBagConstraints();
	constraints.gridx=80; constraints.insets=new Insets(0,7,0,7);
	barPanel.add(ofLabel,constraints);
	barCountField.setColumns(4);
	barCountField.setEditable(false);
	barCountField.setHorizontalAlignment(SwingConstants.RIGHT);
	constraints=new GridBagConstraints();
	constraints.gridx=90; constraints.anchor=GridBagConstraints.WEST; constraints.insets=new Insets(0,0,0,20);
	barPanel.add(barCountField,constraints);
	currentBarLabel.setText(translate("Current bar"));
	constraints=new GridBagConstraints();
	constraints.gridx=60; constraints.anchor=GridBagConstraints.EAST; constraints.weightx=1.0; constraints.insets=new Insets(0,15,0,7);
	barPanel.add(currentBarLabel,constraints);
	quitButton.setText(translate("Quit"));
	quitButton.addActionListener(new ActionForwarderThree(this));
	constraints=new GridBagConstraints();
	constraints.gridx=100;
	barPanel.add(quitButton,constraints);
	loopCheck.setText(translate("Loop after bar"));
	loopCheck.addActionListener(new ActionForwarderFour(this));
	constraints=new GridBagConstraints();
	constraints.gridx=20; constraints.insets=new Insets(0,15,0,6);
	barPanel.add(loopCheck,constraints);
	loopEndSpinner.addChangeListener(new ChangeForwarderTwo(this));
	constraints=new GridBagConstraints();
	constraints.gridx=30;
	barPanel.add(loopEndSpinner,constraints);
	constraints=new GridBagConstraints();
	constraints.gridx=20; constraints.gridy=50; constraints.gridwidth=GridBagConstraints.REMAINDER; constraints.fill=GridBagConstraints.HORIZONTAL; constraints.insets=new Insets(20,0,20,0);
	controlPanel.add(barPanel,constraints);
	reduceSlider.addChangeListener(new ChangeForwarderThree(this));
	constraints=new GridBagConstraints();
	constraints.gridx=20; constraints.gridy=30; constraints.fill=GridBagConstraints.HORIZONTAL; constraints.weightx=1.0;
	controlPanel.add(reduceSlider,constraints);
	thirtyButton.setText("30");
	thirtyButton.addActionListener(new ActionForwarderFive(this));
	constraints=new GridBagConstraints();
	constraints.gridx=50; constraints.gridy=30; constraints.fill=GridBagConstraints.HORIZONTAL;
	controlPanel.add(thirtyButton,constraints);
	reduceField.setColumns(3);
	reduceField.setEditable(false);
	reduceField.setHorizontalAlignment(SwingConstants.RIGHT);
	constraints=new GridBagConstraints();
	constraints.gridx=30; constraints.gridy=30; constraints.insets=new Insets(0,5,0,5);
	controlPanel.add(reduceField,constraints);
	percentLabel.setText("%");
	constraints=new GridBagConstraints();
	constraints.gridx=40; constraints.gridy=30; constraints.insets=new Insets(0,0,0,5);
	controlPanel.add(percentLabel,constraints);
	// Named-limit editor: a name field with New and Change, and a stored list with Activate and
	// Delete.
	limitsPanel.setBorder(BorderFactory.createTitledBorder(translate("Store named limits")));
	limitsPanel.setLayout(new GridBagLayout());
	currentLimitsLabel.setText(translate("Current limits as"));
	constraints=new GridBagConstraints();
	constraints.gridx=10; constraints.gridy=10; constraints.anchor=GridBagConstraints.WEST; constraints.insets=new Insets(10,5,0,5);
	limitsPanel.add(currentLimitsLabel,constraints);
	limitNameField.setColumns(40);
	limitNameField.setToolTipText(translate("Choose a name"));
	limitNameField.addActionListener(new ActionForwarderSix(this));
	limitNameField.addKeyListener(new KeyReleaseForwarder(this));
	constraints=new GridBagConstraints();
	constraints.gridx=20; constraints.gridy=10; constraints.fill=GridBagConstraints.HORIZONTAL; constraints.weightx=1.0; constraints.insets=new Insets(10,0,0,0);
	limitsPanel.add(limitNameField,constraints);
	newButton.setText(translate("New"));
	newButton.addActionListener(new ActionForwarderSeven(this));
	constraints=new GridBagConstraints();
	constraints.gridx=30; constraints.gridy=10; constraints.fill=GridBagConstraints.HORIZONTAL; constraints.insets=new Insets(10,7,0,7);
	limitsPanel.add(newButton,constraints);
	changeButton.setText(translate("Change"));
	changeButton.addActionListener(new ActionForwarderEight(this));
	constraints=new GridBagConstraints();
	constraints.gridx=40; constraints.gridy=10; constraints.fill=GridBagConstraints.HORIZONTAL; constraints.insets=new Insets(10,0,0,10);
	limitsPanel.add(changeButton,constraints);
	storedLabel.setText(translate("Stored"));
	constraints=new GridBagConstraints();
	constraints.gridx=10; constraints.gridy=20; constraints.anchor=GridBagConstraints.WEST; constraints.insets=new Insets(10,5,10,5);
	limitsPanel.add(storedLabel,constraints);
	// Editable so a stored limit can be shown as text, but kept out of focus traversal.
	limitsCombo.setEditable(true);
	limitsCombo.setFocusable(false);
	limitsCombo.addActionListener(new ActionForwarderNine(this));
	constraints=new GridBagConstraints();
	constraints.gridx=20; constraints.gridy=20; constraints.fill=GridBagConstraints.HORIZONTAL; constraints.weightx=1.0; constraints.insets=new Insets(10,0,10,0);
	limitsPanel.add(limitsCombo,constraints);
	activateButton.setText(translate("Activate"));
	activateButton.addActionListener(new ActionForwarderTen(this));
	constraints=new GridBagConstraints();
	constraints.gridx=30; constraints.gridy=20; constraints.fill=GridBagConstraints.HORIZONTAL; constraints.insets=new Insets(10,7,10,7);
	limitsPanel.add(activateButton,constraints);
	deleteButton.setText(translate("Delete"));
	deleteButton.addActionListener(new MagisActionRelayOne(this));
	constraints=new GridBagConstraints();
	constraints.gridx=40; constraints.gridy=20; constraints.fill=GridBagConstraints.HORIZONTAL; constraints.insets=new Insets(10,0,10,10);
	limitsPanel.add(deleteButton,constraints);
	constraints=new GridBagConstraints();
	constraints.gridx=10; constraints.gridy=70; constraints.gridwidth=GridBagConstraints.REMAINDER; constraints.fill=GridBagConstraints.HORIZONTAL;
	controlPanel.add(limitsPanel,constraints);
	inverseCheck.setText(translate("Inverse"));
	inverseCheck.addActionListener(new MagisActionRelayTwo(this));
	constraints=new GridBagConstraints();
	// gridx stays RELATIVE, so the layout places the check box after the cells already used in row
	// 20.
	constraints.gridy=20; constraints.gridwidth=GridBagConstraints.REMAINDER; constraints.anchor=GridBagConstraints.EAST;
	controlPanel.add(inverseCheck,constraints);
	channelPanel.setLayout(new GridBagLayout());
	channelLabel.setText(translate("Channel"));
	constraints=new GridBagConstraints();
	constraints.gridx=10; constraints.anchor=GridBagConstraints.EAST;
	channelPanel.add(channelLabel,constraints);
	channelField.setColumns(9);
	channelField.setEditable(false);
	constraints=new GridBagConstraints();
	constraints.gridx=20; constraints.insets=new Insets(0,7,0,0);
	channelPanel.add(channelField,constraints);
	soloCheck.setText(translate("Change the sound"));
	soloCheck.addActionListener(new MagisActionRelayThree(this));
	constraints=new GridBagConstraints();
	constraints.gridx=30; constraints.insets=new Insets(0,20,0,3);
	channelPanel.add(soloCheck,constraints);
	voiceCombo.addActionListener(new MagisActionRelayFour(this));
	constraints=new GridBagConstraints();
	// gridx stays RELATIVE, so the combo follows soloCheck and takes the remaining width.
	constraints.fill=GridBagConstraints.HORIZONTAL; constraints.weightx=1.0;
	channelPanel.add(voiceCombo,constraints);
	constraints=new GridBagConstraints();
	constraints.gridx=20; constraints.gridy=25; constraints.gridwidth=11; constraints.fill=GridBagConstraints.HORIZONTAL; constraints.insets=new Insets(0,0,20,5);
	controlPanel.add(channelPanel,constraints);
	// Holds only the bar canvas, which is added after the first pack.
	bottomPanel.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
	bottomPanel.setLayout(new GridBagLayout());
	constraints=new GridBagConstraints();
	constraints.gridx=10; constraints.gridy=60; constraints.gridwidth=GridBagConstraints.REMAINDER; constraints.fill=GridBagConstraints.HORIZONTAL; constraints.insets=new Insets(0,0,20,0);
	controlPanel.add(bottomPanel,constraints);
	constraints=new GridBagConstraints();
	constraints.gridy=10; constraints.fill=GridBagConstraints.HORIZONTAL; constraints.weightx=1.0; constraints.insets=new Insets(20,15,15,15);
	contentPanel.add(controlPanel,constraints);
	constraints=new GridBagConstraints();
	constraints.gridy=20; constraints.fill=GridBagConstraints.HORIZONTAL;
	contentPanel.add(separator,constraints);
	statusLabel.setText(" ");
	constraints=new GridBagConstraints();
	constraints.gridy=30; constraints.fill=GridBagConstraints.HORIZONTAL; constraints.insets=new Insets(1,3,1,0);
	contentPanel.add(statusLabel,constraints);
	constraints=new GridBagConstraints();
	constraints.fill=GridBagConstraints.BOTH; constraints.weightx=1.0; constraints.weighty=1.0;
	getContentPane().add(contentPanel,constraints);
	fileMenu.setText(translate("File"));
	// Ctrl+O opens and Ctrl+Q quits; F1 opens help without a modifier.
	openItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O,KeyEvent.CTRL_MASK));
	openItem.setText(translate("Open ..."));
	openItem.addActionListener(new MagisActionRelayFive(this));
	fileMenu.add(openItem);
	fileMenu.add(menuSeparator);
	quitItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q,KeyEvent.CTRL_MASK));
	quitItem.setText(translate("Quit"));
	quitItem.addActionListener(new MagisActionRelaySix(this));
	fileMenu.add(quitItem);
	menuBar.add(fileMenu);
	settingsMenu.setText(translate("Settings"));
	amplifyItem.setText(translate("Amplify the solo voice"));
	amplifyItem.addActionListener(new MagisActionRelaySeven(this));
	settingsMenu.add(amplifyItem);
	reloadCheckItem.setText(translate("Reload next time"));
	reloadCheckItem.setToolTipText(translate("At program start, reopen the file last opened"));
	settingsMenu.add(reloadCheckItem);
	languageMenu.setText(translate("Language"));
	settingsMenu.add(languageMenu);
	menuBar.add(settingsMenu);
	helpMenu.setText(translate("Help"));
	helpItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1,0));
	helpItem.setText(translate("Help ..."));
	helpItem.addActionListener(new MagisActionRelayEight(this));
	helpMenu.add(helpItem);
	menuBar.add(helpMenu);
	setJMenuBar(menuBar);
	pack();
	// One handler takes dropped files on both the menu bar and the content panel.
	FileDropHandler fileDropHandler=new FileDropHandler(this);
	menuBar.setTransferHandler(fileDropHandler);
	contentPanel.setTransferHandler(fileDropHandler);
	setIconImage(new ImageIcon(ValdeTec.class.getResource("Icons/ValdeTec.png")).getImage());
	// Placeholder ranges until showFileInfo installs models bounded by the file's bar count.
	startBarSpinner.setModel(new SpinnerNumberModel(1,1,9999,1));
	loopEndSpinner.setModel(new SpinnerNumberModel(1,1,9999,1));
	// Transposition runs from -12 to +12 in steps of 1, starting at 0.
	transposeSpinner.setModel(new SpinnerNumberModel(0,-12,12,1));
	// Reduce runs 0–100 starting at 30 and speed 10–200 starting at 100, the same values the 30
	// and 100 buttons restore.
	reduceSlider.setMinimum(0);
	reduceSlider.setMaximum(100);
	reduceSlider.setValue(30);
	speedSlider.setMinimum(10);
	speedSlider.setMaximum(200);
	speedSlider.setValue(100);
	stopButton.setIcon(new ImageIcon(ValdeTec.class.getResource("Icons/Stop.png")));
	pauseButton.setIcon(new ImageIcon(ValdeTec.class.getResource("Icons/Pause.png")));
	fermataButton.setIcon(new ImageIcon(ValdeTec.class.getResource("Icons/Fermata.png")));
	fermataNextButton.setIcon(new ImageIcon(ValdeTec.class.getResource("Icons/FermataNext.png")));
	playButton.setIcon(new ImageIcon(ValdeTec.class.getResource("Icons/Start.png")));
	// One check item per LANGUAGES entry; the code names its icon file and serves as action
	// command, and only the item of the loaded bundle's language starts checked.
	String str=messages.getLocale().getLanguage();
	for (String[] language:LANGUAGES)
		{JCheckBoxMenuItem checkBoxMenuItem=new JCheckBoxMenuItem();
		checkBoxMenuItem.setText(language[1]);
		checkBoxMenuItem.setIcon(new ImageIcon(ValdeTec.class.getResource("Icons/"+language[0]+".png")));
		checkBoxMenuItem.setActionCommand(language[0]);
		if (str.equals(language[0]))
			checkBoxMenuItem.setSelected(true);
		checkBoxMenuItem.addActionListener(new CommandForwarder(this));
		languageMenu.add(checkBoxMenuItem);}
	// Items read "1 Grand Piano" and so on, while the combo index stays zero-based.
	int i=1;
	for (String str1:INSTRUMENT_NAMES)
		voiceCombo.addItem(String.valueOf(i++)+" "+str1);
	// The canvas is added after the first pack, so the window is already displayable when its
	// two-buffer strategy is created; the second pack fits the frame around it.
	scoreCanvas=new MagisProgressBar(this);
	GridBagConstraints localGridBagConstraints=new GridBagConstraints();
	localGridBagConstraints.fill=GridBagConstraints.BOTH;
	localGridBagConstraints.weightx=1.0; localGridBagConstraints.weighty=1.0;
	bottomPanel.add(scoreCanvas,localGridBagConstraints);
	scoreCanvas.setPreferredSize(new Dimension(8,4));
	scoreCanvas.createBufferStrategy(2);
	pack();
	// Sizes measured here with the Continue labels are reused by updateButtons.
	pauseButtonSize=pauseButton.getPreferredSize();
	pauseShown=false;
	fermataButtonSize=fermataButton.getPreferredSize();
	fermataShown=false;
	// With both flags false, this first call relabels the buttons to Pause and Fermata at the
	// measured sizes.
	updateButtons();
	spinnerSize=startBarSpinner.getPreferredSize();
	centerOnScreen(this);}
	/**
	 * Brings labels and enabled states in line with playState, midiFile, loopEnabled and the limit
	 * list, and runs after each state change. Example: in state 2 the fermata button reads
	 * Continue while pause, stop and fermata stay enabled; in state 0 those three are disabled,
	 * and in state 3 the next-note button is.
	 */
	final void updateButtons()
	{if (playState==1)
		{if (pauseShown)
			{pauseButton.setText(translate("Continue"));
			pauseShown=false;}}
	else if (!pauseShown)
		{pauseButton.setText(translate("Pause"));
		pauseShown=true;
		pauseButton.setPreferredSize(pauseButtonSize);}
	if (playState==2)
		{if (fermataShown)
			{fermataButton.setText(translate("Continue"));
			fermataShown=false;}}
	else if (!fermataShown)
		{fermataButton.setText(translate("Fermata"));
		fermataShown=true;
		fermataButton.setPreferredSize(fermataButtonSize);}
	// With no file, every control below except the limit list is disabled; the loop-end spinner
	// also needs the loop check on.
	startBarSpinner.setEnabled(midiFile!=null);
		loopEndSpinner.setEnabled((midiFile!=null)&&loopEnabled);
	loopCheck.setEnabled(midiFile!=null);
	transposeSpinner.setEnabled(midiFile!=null);
	playButton.setEnabled(midiFile!=null);
	fermataNextButton.setEnabled((midiFile!=null)&&(playState!=3));
	stopButton.setEnabled((midiFile!=null)&&(playState!=0));
	pauseButton.setEnabled((midiFile!=null)&&(playState!=0));
	fermataButton.setEnabled((midiFile!=null)&&(playState!=0));
	trackCombo.setEnabled(midiFile!=null);
	limitsCombo.setEnabled(!NamedLimit.isEmpty());
	// Refreshes the limit buttons without selecting a typed match.
	updateLimitControls(false);}
	/**
	 * With selectMatch true, a typed name that matches a stored limit is also selected in the
	 * list. Change is only enabled when the stored limits differ from the current ones.
	 */
	private void updateLimitControls(boolean selectMatch)
	{boolean bool=(!NamedLimit.isEmpty())&&(limitsCombo.getSelectedIndex()>=0);
	activateButton.setEnabled(bool);
	deleteButton.setEnabled(bool);
	String str=limitNameField.getText();
	// New is offered only for a name not stored yet and only while a file is loaded; an empty name
	// disables both New and Change.
	if ((midiFile!=null)&&!str.isEmpty())
		{NamedLimit namedLimit=NamedLimit.getByName(str);
		if (namedLimit==null)
			{newButton.setEnabled(true);
			changeButton.setEnabled(false);}
		else
			{newButton.setEnabled(false);
			changeButton.setEnabled(!namedLimit.matches(startBar,loopEndBar,loopEnabled));
			if (selectMatch)
				limitsCombo.setSelectedItem(namedLimit);}}
	else
		{newButton.setEnabled(false);
		changeButton.setEnabled(false);}}
	/**
	 * Assumes the menu items are in LANGUAGES order, as initComponents adds them, and checks just
	 * the item of the bundle's language.
	 */
	final void updateLanguageMenu()
	{int i=0;
	String str=messages.getLocale().getLanguage();
	for (String[] language:LANGUAGES)
		languageMenu.getItem(i++).setSelected(str.equals(language[0]));}
	/**
	 * Returns false without touching the current file, state or controls when the file cannot be
	 * resolved or read, fails to parse, has zero length or no tracks, holds a bad time signature
	 * or ends at tick 0; fields and controls change only after every check has passed.
	 */
	@SuppressWarnings("unchecked")
	public final boolean loadMidi(File file)
	{FileInputStream fileInputStream=null;
	File resolvedFile;
	// Shortcuts are resolved first; an unresolvable or unreadable target is refused.
	if (((resolvedFile=FileDropHandler.resolveShortcut(file))==null)||(!resolvedFile.canRead()))
		return false;
	Sequence sequence; Track[] fileTracks;
	try
		{if ((sequence=MidiSystem.getSequence(fileInputStream=new FileInputStream(resolvedFile))).getTickLength()==0L)
			return false;
		if ((fileTracks=sequence.getTracks()).length==0)
			return false;}
	catch (Exception exc) {return false;}
	finally
		{if (fileInputStream!=null) try
			{fileInputStream.close();}
		catch (Exception exc) {}}
	// Each TrackInfo keeps its file track number alongside the track.
	TrackInfo[] trackInfos=new TrackInfo[fileTracks.length];
	for (int j=0;j<fileTracks.length;j++)
		trackInfos[j]=new TrackInfo(fileTracks[j],j);
	// TrackSequencer walks the events of all tracks; k is read before nextEvent and used as the
	// track of the event that follows.
	TrackSequencer trackSequencer=new TrackSequencer(fileTracks);
	// The bar length is 4/4 until a time-signature event; bars counts the bars before the tick
	// where the current time signature began.
	long signatureTick=0L; long barLength=4*sequence.getResolution(); int bars=0; long lastTick=0L;
	// 128, outside the 0–127 program range, marks channels that have had no program change yet.
	int[] programs=new int[16]; Arrays.fill(programs,128);
	while (trackSequencer.hasNext())
		{int k=trackSequencer.currentTrackIndex(); MidiEvent midiEvent; MidiMessage midiMessage;
		lastTick=(midiEvent=trackSequencer.nextEvent()).getTick();
		int n=(midiMessage=midiEvent.getMessage()).getStatus(); int m;
		// Status high nibble 144 is a MIDI note-on; velocity 0 is the standard note-off form and
		// is not counted. A note is recorded with its channel, the program last set on that
		// channel and its velocity.
		if ((m=n&240)==144)
			{if ((m=((ShortMessage)midiMessage).getData2()&0xFF)!=0)
				trackInfos[k].recordNote(n&15,programs[(n&15)],m);}
		else if (m==192)
			programs[(n&15)]=(((ShortMessage)midiMessage).getData1()&0xFF);
		else if (n==255)
			{byte[] data;
			// Type 88 is a time signature: data[3] is the numerator and data[4] the power of two
			// of the denominator; a zero numerator or an exponent above 5 refuses the file.
			if ((data=midiMessage.getMessage())[1]==88)
				{if (((m=data[3]&0xFF)==0)||((n=data[4]&0xFF)>5))
					return false;
				// On a time-signature event, close the bars elapsed under the previous bar length,
				// rounding up so a partial bar counts as one. Example: resolution 480, 4/4 gives
				// barLength=1920; an event at tick 4000, signatureTick 0, adds (4000+1919)/1920 = 3 bars.
				bars=(int)(bars+(lastTick-signatureTick+barLength-1L)/barLength); signatureTick=lastTick;
				// Bar length in ticks is numerator × resolution × 4 shifted right by the exponent;
				// e.g. at resolution 480, 3/4 gives 3×480×4>>2 = 1440 and 6/8 gives 6×480×4>>3 =
				// 1440.
				barLength=(m*sequence.getResolution()<<2>>n);}
			else if (data[1]==3)
				{TrackInfo trackInfo=trackInfos[k];
				// Type 3 is a track name: blank names and the text "Sequence" are skipped, and
				// several names on one track are joined with "; ".
				String name;
				if (!(name=new String(data,3,data.length-3).trim()).isEmpty()&&!name.equals("Sequence"))
					{if (trackInfo.name==null) trackInfo.name=name;
					else trackInfo.name=(trackInfo.name+"; "+name);}}
			else if (data[1]==4)
				trackInfos[k].addName(new String(data,3,data.length-3));}}
	// Runs once, after every event has been recorded.
	TrackInfo.summarizeTracks(trackInfos);
	// Zero as the tick of the last event read means the sequence has no timed content and
	// the file is refused.
	if (lastTick==0L) return false;
	int j;
	// Closes the last time-signature span the same way; e.g. bars 3, signatureTick 4000, barLength
	// 1440 and lastTick 10000 give 3+(6000+1439)/1440 = 8 bars, with a floor of 1.
	if ((j=(int)(bars+(lastTick-signatureTick+barLength-1L)/barLength))==0) j=1;
	// saveTrackSetting runs while midiFile still names the previous file, so that file's track
	// choice is the one saved; then the range resets to the whole piece with the loop off.
	saveTrackSetting(); this.midiFile=resolvedFile; barCount=j; currentBar=-1; startBar=0; loopEndBar=barCount; loopEnabled=false;
	// Any playback stops, and the stop bar is lifted since the loop is off.
	playState=player.stop(); tracks=trackInfos; player.setStopBar(Integer.MAX_VALUE);
	SettingsStore.recordFile(midiFile.getPath()); showFileInfo(); transposeSpinner.setValue(0);
	trackCombo.removeAllItems(); int comboIndex=0;
	// Only tracks with notes go into the combo; trackIndex becomes the position in the combo, not
	// in the file.
	int exactMatch=-1; int prefixMatch=-1;
	for (TrackInfo trackInfo:tracks)
		{if (trackInfo.noteCount>0)
			{if (exactMatch<0)
				{for (String trackName:trackNames)
					{if (trackName.equals(trackInfo.name)) {exactMatch=comboIndex; break;}
					if ((prefixMatch<0)&&(trackInfo.name!=null)&&(trackInfo.name.startsWith(trackName)))
						prefixMatch=comboIndex;}}
			trackInfo.trackIndex=(comboIndex++);
			trackCombo.addItem(trackInfo);}}
	// The sequence is handed over before a track is selected, so the selection below reaches a
	// player that already has the sequence.
	player.setSequence(trackSequencer,sequence.getResolution());
	limitNameField.setText("");
	// Selection priority: exact -V name, then the saved track, then a -V prefix, then the first
	// track.
	if (exactMatch>=0)
		{trackCombo.setSelectedIndex(exactMatch);}
	else
		{int savedSolo;
		// The saved track is stored as index+1, so a stored 0 means no saved track.
		if (((savedSolo=SettingsStore.getSolo()-1)>=0)&&(savedSolo<trackCombo.getItemCount()))
			trackCombo.setSelectedIndex(savedSolo);
		else if (prefixMatch>=0) trackCombo.setSelectedIndex(prefixMatch);
		else trackCombo.setSelectedIndex(0);}
	setStatus(null);
	updateButtons();
	// Focus moves to Play so the keyboard can start playback at once.
	playButton.requestFocusInWindow();
	return true;}
	/**
	 * Refreshes path, title, bar count and both spinner models from the fields; the new models
	 * hold startBar+1 and loopEndBar within 1..barCount, and NamedLimit.reload refills the stored
	 * list for that bar count.
	 */
	final void showFileInfo()
	{filePathField.setText(midiFile.getPath());
	setTitle(midiFile.getName()+" - ValdeTec 2.01");
	barCountField.setText(String.valueOf(barCount));
	startBarSpinner.setModel(new SpinnerNumberModel(startBar+1,1,barCount,1));
	loopEndSpinner.setModel(new SpinnerNumberModel(loopEndBar,1,barCount,1));
	// New models would resize the spinners to their values; the saved size keeps both widths
	// fixed.
	startBarSpinner.setPreferredSize(spinnerSize);
	loopEndSpinner.setPreferredSize(spinnerSize);
	NamedLimit.reload(limitsCombo,barCount);
	loopCheck.setSelected(loopEnabled);
	updateBarField(true);}
	/**
	 * Stops playback, stores the track choice and current options, writes the settings file and
	 * exits the JVM, in that order.
	 */
	final void saveAndExit()
	{player.stop();
	saveTrackSetting();
	SettingsStore.setSettings(messages.getLocale().getLanguage(),
										soloCheck.isSelected(),voiceCombo.getSelectedIndex(),
										amplifyItem.isSelected(),reloadCheckItem.isSelected());
	SettingsStore.saveSettings();
	System.exit(0);}
	/**
	 * Ignored during a rebuild. When checked, the selected voice index becomes the player's
	 * override program and the combo is enabled; when unchecked, -1 clears the override and the
	 * combo is disabled.
	 */
	final void applyVoiceSelection()
	{if (updating) return;
	if (soloCheck.isSelected())
		{int i;
		if ((i=voiceCombo.getSelectedIndex())>=0)
			player.setOverrideProgram(i);
		voiceCombo.setEnabled(true);}
	else
		{player.setOverrideProgram(-1);
		voiceCombo.setEnabled(false);}}
	/**
	 * Centers within the screen area left after insets such as a task bar; e.g. screen 1920×1080
	 * with a 40-pixel bottom inset and a 800×600 frame gives x=(1920-800)/2=560,
	 * y=(1040-600)/2=220.
	 */
	public static void centerOnScreen(JFrame frame)
	{Dimension screen=Toolkit.getDefaultToolkit().getScreenSize();
	Insets insets=Toolkit.getDefaultToolkit().getScreenInsets(frame.getGraphicsConfiguration());
	screen.width-=insets.left+insets.right;
	screen.height-=insets.top+insets.bottom;
	Dimension size=frame.getSize();
	frame.setLocation(new Point(insets.left+(screen.width-size.width)/2,insets.top+(screen.height-size.height)/2));}
	/**
	 * New and Change both come here: addOrUpdate stores the current range under the typed name,
	 * the name field is cleared and the buttons are refreshed.
	 */
	final void storeLimit()
	{NamedLimit.addOrUpdate(limitNameField.getText(),startBar,loopEndBar,loopEnabled,limitsCombo);
	limitNameField.setText("");
	setStatus("List updated");
	updateButtons();}
	/**
	 * Stored as index+1, so no selection (-1) is saved as 0; nothing is saved before a file was
	 * loaded.
	 */
	private void saveTrackSetting()
	{if (midiFile!=null)
		SettingsStore.setSolo(trackCombo.getSelectedIndex()+1);}
	/**
	 * Empty text for -1, else the one-based bar; repaintAll redraws the whole canvas, while the
	 * other branch updates only the bar display.
	 */
	private void updateBarField(boolean repaintAll)
	{currentBarField.setText((currentBar<0)?"":String.valueOf(currentBar+1));
	if (repaintAll) scoreCanvas.repaintAll(); else scoreCanvas.refreshBar();}
	/**
	 * Keeps the arguments in launchArgs and leaves window creation to the event thread.
	 */
	public static void main(String[] args)
	{launchArgs=args;
	EventQueue.invokeLater(new MagisLauncher());}
	/**
	 * Falls back to the key itself when the lookup returns null.
	 */
	final String translate(String key)
	{String str; if ((str=messages.getString(key))==null)
		return key;
	return str;}
	/**
	 * Null clears the line to a single space, the same text the label starts with.
	 */
	final void setStatus(String key)
	{String str;
	if (key==null)
		str=" ";
	else
		str=translate(key);
	statusLabel.setText(str);}
	/**
	 * The translated "at bar §Bar, beat §Beat" text goes through player.expandPlaceholders before
	 * being appended to the state word.
	 */
	private void setStatusAtBar(String key)
	{String str=translate(key)+" "+player.expandPlaceholders(translate("at bar §Bar, beat §Beat"));
	statusLabel.setText(str);}
	/**
	 * Every § in the translated text is replaced by name.
	 */
	final void setStatusWithName(String key, String name)
	{String str=translate(key).replace("§",name);
	statusLabel.setText(str);}
	final void showPlayState()
	{switch (playState)
		{case 1: setStatusAtBar("Paused"); break;
		case 2: setStatusAtBar("Halted"); break;
		case 3: setStatus("Playing until next solo note"); break;
		case 4: setStatus("Playing"); break;
		default: setStatus("Finished");}}
	// Switches the resource bundle and rebuilds the whole window, keeping the current control values.
	@SuppressWarnings("unchecked")
	static void changeLanguage(ValdeTec magis, String lang)
	{ResourceBundle oldMessages=magis.messages;
	// Asking for the language already loaded changes nothing.
	boolean changed=!magis.messages.getLocale().getLanguage().equals(lang);
	if (changed)
		{try
			{magis.messages=ResourceBundle.getBundle("valdetec/ValdeTec",new Locale(lang));
			// getBundle can return the cached bundle already in use when it falls back, which
			// counts as no change; a missing bundle keeps the old one.
			if (magis.messages==oldMessages)
				changed=false;}
		catch (MissingResourceException exc)
			{magis.messages=oldMessages;
			changed=false;}}
	if (changed)
		{Object transpose=magis.transposeSpinner.getValue();
		int trackIndex=magis.trackCombo.getSelectedIndex();
		TrackInfo selectedTrack=(TrackInfo)magis.trackCombo.getSelectedItem();
		boolean soundChanged=magis.soloCheck.isSelected();
		int voice=magis.voiceCombo.getSelectedIndex();
		boolean inverse=magis.inverseCheck.isSelected();
		String limitName=magis.limitNameField.getText();
		int speed=magis.speedSlider.getValue();
		int reduce=magis.reduceSlider.getValue();
		boolean amplify=magis.amplifyItem.isSelected();
		boolean reload=magis.reloadCheckItem.isSelected();
		// The old panel is removed before the rebuild adds a new one; updating stays raised so
		// listeners on the new controls skip player calls while values are restored.
		magis.contentPanel.setVisible(false);
		magis.getContentPane().remove(magis.contentPanel);
		magis.updating=true;
		magis.initComponents();
		if (magis.midiFile!=null)
			magis.showFileInfo();
		else
			magis.setTitle("ValdeTec 2.01");
		magis.transposeSpinner.setValue(transpose);
		// Tracks are re-added in the same order, so the saved index and each trackIndex still
		// point at the same track.
		magis.trackCombo.removeAllItems();
		if (magis.midiFile!=null)
			{for (TrackInfo trackInfo:magis.tracks)
				if (trackInfo.noteCount>0)
					magis.trackCombo.addItem(trackInfo);
			magis.trackCombo.setSelectedIndex(trackIndex);
			// Set directly because trackComboChanged skips its work while updating is raised.
			magis.channelField.setText(selectedTrack.describe(magis.translate("shared")));}
		magis.soloCheck.setSelected(soundChanged);
		magis.voiceCombo.setSelectedIndex(voice);
		magis.voiceCombo.setEnabled(soundChanged);
		magis.inverseCheck.setSelected(inverse);
		magis.limitNameField.setText(limitName);
		magis.speedSlider.setValue(speed);
		magis.reduceSlider.setValue(reduce);
		magis.amplifyItem.setSelected(amplify);
		magis.reloadCheckItem.setSelected(reload);
		magis.updating=false;
		// With nothing playing the status reports the change; otherwise it shows the play state in
		// the new language.
		if (magis.playState==0)
			magis.setStatus("Language changed");
		else
			magis.showPlayState();
		magis.updateButtons();
		// A visible help window is replaced at the same bounds and extended state; a hidden one is
		// dropped so the next Help request builds it fresh.
		if (magis.helpWindow!=null)
			{if (magis.helpWindow.isVisible())
				{Rectangle bounds=magis.helpWindow.getBounds();
				int extendedState=magis.helpWindow.getExtendedState();
				magis.helpWindow.setVisible(false);
				magis.helpWindow.dispose();
				(magis.helpWindow=new ManualViewer(magis.messages.getLocale().getLanguage(),magis.translate("Help")+" - ValdeTec",bounds,extendedState)).setVisible(true);}
			else
				magis.helpWindow=null;}}
	// Runs even when the language did not change, since clicking a check item toggles it and the
	// marks must be reset.
	magis.updateLanguageMenu();}
	static void formWindowClosing(ValdeTec magis, WindowEvent event)
	{magis.saveAndExit();}
	/**
	 * The number field always follows the slider, while the player is told only outside a rebuild,
	 * where it already has the value.
	 */
	static void speedSliderChanged(ValdeTec magis, ChangeEvent event)
	{magis.speedField.setText(String.valueOf(magis.speedSlider.getValue()));
	if (!magis.updating)
		magis.player.setPlaybackSpeed(magis.speedSlider.getValue());}
	static void hundredButtonPressed(ValdeTec magis, ActionEvent event)
	{magis.speedSlider.setValue(100);}
	/**
	 * Spinner value 1 gives bar 0; the player's returned state becomes playState and focus moves
	 * to Stop.
	 */
	static void playButtonPressed(ValdeTec magis, ActionEvent event)
	{magis.currentBar=((Integer)magis.startBarSpinner.getValue()).intValue()-1;
	magis.playState=magis.player.playFrom(magis.currentBar);
	magis.updateBarField(true);
	magis.showPlayState();
	magis.stopButton.requestFocusInWindow();
	magis.updateButtons();}
	static void pauseButtonPressed(ValdeTec magis, ActionEvent event)
	{magis.playState=magis.player.pause();
	magis.showPlayState();
	magis.updateButtons();}
	static void stopButtonPressed(ValdeTec magis, ActionEvent event)
	{magis.playState=magis.player.stop();
	magis.currentBar=-1;
	magis.updateBarField(true);
	magis.setStatus(null);
	magis.playButton.requestFocusInWindow();
	magis.updateButtons();}
	static void fermataButtonPressed(ValdeTec magis, ActionEvent event)
	{magis.playState=magis.player.fermata();
	magis.showPlayState();
	magis.updateButtons();}
	/**
	 * Not guarded by updating, so restoring the value during a rebuild applies it to the player
	 * again.
	 */
	static void transposeSpinnerChanged(ValdeTec magis, ChangeEvent event)
	{magis.player.setTranspose((Integer)magis.transposeSpinner.getValue());}
	static void fermataNextButtonPressed(ValdeTec magis, ActionEvent event)
	{magis.playState=magis.player.playToNextNote();
	magis.showPlayState();
	magis.updateButtons();}
	/**
	 * Sends the chosen track's file index, channel data and peak velocity together with the reduce
	 * level, inverse and amplify options, so the player sets volume for the new solo track in one
	 * call.
	 */
	static void trackComboChanged(ValdeTec magis, ActionEvent event)
	{if (!magis.updating)
		{magis.setStatus(null);
		if (magis.trackCombo.getSelectedItem()!=null)
			{TrackInfo selectedTrack=(TrackInfo)magis.trackCombo.getSelectedItem();
			magis.channelField.setText(selectedTrack.describe(magis.translate("shared")));
			magis.player.setTrackState(selectedTrack.fileTrackIndex,selectedTrack.dominantChannel,selectedTrack.maxVelocity,magis.reduceSlider.getValue(),
									magis.inverseCheck.isSelected(),magis.amplifyItem.isSelected(),selectedTrack.channelUsage);}}}
	/**
	 * startBar becomes spinner-1; e.g. start 5 with loop end 4 gives startBar 4 and 4 <= 4, so the
	 * end is pushed to 5. The correction runs with updating raised so the other spinner does not
	 * correct back, while the start bar still reaches the player.
	 */
	static void startBarSpinnerChanged(ValdeTec magis, ChangeEvent event)
	{magis.startBar=((Integer)magis.startBarSpinner.getValue()).intValue()-1;
	if (!magis.updating&&(magis.loopEndBar<=magis.startBar))
		{magis.updating=true;
		magis.loopEndSpinner.setValue(magis.startBar+1);
		magis.updating=false;}
	magis.player.setStartBar(magis.startBar);
	if (!magis.updating)
		{magis.scoreCanvas.repaintAll();
		magis.updateLimitControls(false);}}
	static void quitButtonPressed(ValdeTec magis, ActionEvent event)
	{magis.saveAndExit();}
	/**
	 * Off sets the stop bar to Integer.MAX_VALUE so playback is not cut short.
	 */
	static void loopCheckChanged(ValdeTec magis, ActionEvent event)
	{magis.loopEnabled=magis.loopCheck.isSelected();
	magis.player.setStopBar(magis.loopEnabled?magis.loopEndBar:Integer.MAX_VALUE);
	if (!magis.updating)
		{magis.scoreCanvas.repaintAll();
		magis.updateButtons();}}
	/**
	 * Mirror of the start correction: with startBar 6 (spinner 7), an end of 5 moves the start
	 * spinner to 5, so startBar becomes 4.
	 */
	static void loopEndSpinnerChanged(ValdeTec magis, ChangeEvent event)
	{magis.loopEndBar=(Integer)magis.loopEndSpinner.getValue();
	if (!magis.updating&&(magis.loopEndBar<=magis.startBar))
		{magis.updating=true;
		magis.startBarSpinner.setValue(magis.loopEndBar);
		magis.updating=false;}
	magis.player.setStopBar(magis.loopEnabled?magis.loopEndBar:Integer.MAX_VALUE);
	if (!magis.updating)
		{magis.scoreCanvas.repaintAll();
		magis.updateLimitControls(false);}}
	/**
	 * Skipped during a rebuild; unlike the inverse and amplify handlers, it passes false as the
	 * last argument.
	 */
	static void reduceSliderChanged(ValdeTec magis, ChangeEvent event)
	{magis.reduceField.setText(String.valueOf(magis.reduceSlider.getValue()));
	if (!magis.updating)
		magis.player.setVolume(magis.reduceSlider.getValue(),magis.inverseCheck.isSelected(),magis.amplifyItem.isSelected(),false);}
	static void thirtyButtonPressed(ValdeTec magis, ActionEvent event)
	{magis.reduceSlider.setValue(30);}
	/**
	 * Enter stores only a name that New would accept.
	 */
	static void limitNameFieldEntered(ValdeTec magis, ActionEvent event)
	{if (magis.newButton.isEnabled())
		magis.storeLimit();}
	/**
	 * Typing selects a matching stored limit in the list as well.
	 */
	static void limitNameFieldKeyReleased(ValdeTec magis, KeyEvent event)
	{magis.updateLimitControls(true);}
	static void newButtonPressed(ValdeTec magis, ActionEvent event)
	{magis.storeLimit();}
	static void changeButtonPressed(ValdeTec magis, ActionEvent event)
	{magis.storeLimit();}
	static void limitsComboChanged(ValdeTec magis, ActionEvent event)
	{magis.updateLimitControls(false);}
	/**
	 * A limit without an end bar turns the loop off and ends at the last bar. The spinners are set
	 * with updating raised, so their handlers skip corrections and repaints while still passing
	 * changed values to the player.
	 */
	static void activateButtonPressed(ValdeTec magis, ActionEvent event)
	{NamedLimit selectedLimit=(NamedLimit)magis.limitsCombo.getSelectedItem();
	magis.startBar=selectedLimit.startBar;
	magis.loopEnabled=selectedLimit.hasEndBar();
	magis.loopEndBar=magis.loopEnabled?selectedLimit.endBar:magis.barCount;
	magis.updating=true;
	magis.startBarSpinner.setValue(magis.startBar+1);
	magis.loopCheck.setSelected(magis.loopEnabled);
	magis.loopEndSpinner.setValue(magis.loopEndBar);
	magis.updating=false;
	magis.limitNameField.setText(selectedLimit.name);
	magis.setStatusWithName("Limits § activated",selectedLimit.name);
	magis.scoreCanvas.repaintAll();
	magis.updateButtons();}
	/**
	 * Removes the selected limit from the stored list and the combo.
	 */
	static void deleteButtonPressed(ValdeTec magis, ActionEvent event)
	{NamedLimit selectedLimit=(NamedLimit)magis.limitsCombo.getSelectedItem();
	NamedLimit.remove(selectedLimit,magis.limitsCombo);
	magis.setStatus("List updated");
	magis.updateButtons();
	magis.updateButtons();}
	/**
	 * Skipped during a rebuild, where the player already has these values.
	 */
	static void inverseCheckChanged(ValdeTec magis, ActionEvent event)
	{if (!magis.updating)
		magis.player.setVolume(magis.reduceSlider.getValue(),magis.inverseCheck.isSelected(),magis.amplifyItem.isSelected(),true);}
	static void soloCheckChanged(ValdeTec magis, ActionEvent event)
	{magis.applyVoiceSelection();}
	/**
	 * A voice pick reaches the player only while sound change is on and an item is selected.
	 */
	static void voiceComboChanged(ValdeTec magis, ActionEvent event)
	{int i;
	if (!magis.updating&&magis.soloCheck.isSelected()&&((i=magis.voiceCombo.getSelectedIndex())>=0))
		magis.player.setOverrideProgram(i);}
	/**
	 * The chooser opens in the folder of the current file, or the default folder when none is
	 * loaded.
	 */
	static void openItemSelected(ValdeTec magis, ActionEvent event)
	{String str=null;
	if (magis.midiFile!=null)
		str=magis.midiFile.getParent();
	JFileChooser fileChooser=new JFileChooser(str);
	fileChooser.setFileFilter(new FileNameExtensionFilter("Standard MIDI files","mid","smf","midi","kar"));
	if (fileChooser.showOpenDialog(magis)==JFileChooser.APPROVE_OPTION)
		{if (!magis.loadMidi(fileChooser.getSelectedFile()))
			magis.setStatusWithName("Invalid file §",fileChooser.getSelectedFile().getName());}
	else
		magis.setStatus("Loading aborted");}
	static void quitItemSelected(ValdeTec magis, ActionEvent event)
	{magis.saveAndExit();}
	/**
	 * Not guarded by updating, so restoring the check during a rebuild resends the volume
	 * settings.
	 */
	static void amplifyItemChanged(ValdeTec magis, ActionEvent event)
	{magis.player.setVolume(magis.reduceSlider.getValue(),magis.inverseCheck.isSelected(),magis.amplifyItem.isSelected(),true);}
	/**
	 * An existing window is shown again, restored from minimized and brought to front; otherwise
	 * one is created with null bounds and state 0.
	 */
	static void helpItemSelected(ValdeTec magis, ActionEvent event)
	{if (magis.helpWindow!=null)
		{if (!magis.helpWindow.isVisible())
			magis.helpWindow.setVisible(true);
		magis.helpWindow.setExtendedState(NORMAL);
		magis.helpWindow.toFront();}
	else
		(magis.helpWindow=new ManualViewer(magis.messages.getLocale().getLanguage(),magis.translate("Help")+" - ValdeTec",null,0)).setVisible(true);
	magis.setStatus(null);}
	/**
	 * Static access to the private updateBarField for code that holds the frame.
	 */
	static void refreshBarField(ValdeTec magis, boolean repaintAll)
	{magis.updateBarField(repaintAll);}
	
	/**
	 * Controls created by initComponents; those without private are visible to the rest of the
	 * package.
	 */
	private JMenu fileMenu;
	private JMenu helpMenu;
	private JMenuItem helpItem;
	private JMenu languageMenu;
	private JMenuBar menuBar;
	private JMenuItem openItem;
	private JMenuItem quitItem;
	private JMenu settingsMenu;
	private JButton activateButton;
	JCheckBoxMenuItem amplifyItem;
	JSpinner startBarSpinner;
	private JTextField currentBarField;
	JTextField channelField;
	private JTextField barCountField;
	private JButton deleteButton;
	JButton fermataButton;
	JButton fermataNextButton;
	private JTextField filePathField;
	JPanel contentPanel;
	private JPanel controlPanel;
	JCheckBox inverseCheck;
	private JLabel fileLabel;
	private JLabel percentLabel;
	private JLabel currentLimitsLabel;
	private JLabel storedLabel;
	private JLabel channelLabel;
	private JLabel reduceLabel;
	private JLabel soloVoiceLabel;
	private JLabel transposeLabel;
	private JLabel tempoLabel;
	private JLabel fromBarLabel;
	private JLabel ofLabel;
	private JLabel currentBarLabel;
	private JLabel speedPercentLabel;
	private JPanel barPanel;
	private JPanel channelPanel;
	private JPanel playbackPanel;
	private JSeparator separator;
	private JPopupMenu.Separator menuSeparator;
	private JPanel limitsPanel;
	JCheckBox loopCheck;
	JSpinner loopEndSpinner;
	private JButton changeButton;
	JComboBox limitsCombo;
	JButton newButton;
	JTextField limitNameField;
	JButton pauseButton;
	JButton playButton;
	private JPanel bottomPanel;
	private JButton quitButton;
	JCheckBoxMenuItem reloadCheckItem;
	private JButton thirtyButton;
	JComboBox trackCombo;
	JSlider reduceSlider;
	JTextField reduceField;
	JCheckBox soloCheck;
	JComboBox voiceCombo;
	private JLabel statusLabel;
	JButton stopButton;
	private JButton hundredButton;
	JSlider speedSlider;
	JTextField speedField;
	JSpinner transposeSpinner;
}
