/**
 * Holds the game's fixed data as public static tables: weight rows for shot choices per
 * difficulty, athlete stat and colour rows, screen layout coordinates, RGB colours, and every
 * menu, label and help string. Nothing here computes; other code indexes these arrays, so parallel
 * tables must keep their lengths and order in step.
 */
public class Constants {
	/**
	 * Three weights summing to 100.
	 */
	public static final int[] firstServePowerWeights = { 0, 90, 10 };
	/**
	 * Each row puts all 100 on one of three positions.
	 */
	public static final int[][] directionBaseWeights = { { 100, 0, 0 }, { 0, 100, 0 }, { 0, 0, 100 } };

	/**
	 * Every row of the three difficulty direction tables sums to zero, so adding one to the
	 * matching base row keeps a total of 100; base row {100,0,0} plus normal row {-90,4,86} gives
	 * {10,4,86}.
	 */
	public static final int[][] hardDirectionWeights = {
		{ -10, 5, 5 },
		{ 10, -20, 10 },
		{ 5, 5, -10 }
	};

	public static final int[][] normalDirectionWeights = {
		{ -90, 4, 86 },
		{ 49, -98, 49 },
		{ 86, 4, -90 }
	};

	public static final int[][] easyDirectionWeights = {
		{ -65, 20, 45 },
		{ 33, -66, 33 },
		{ 45, 20, -65 }
	};

	/**
	 * Each row sums to 100.
	 */
	public static final int[][] powerWeights = {
		{ 20, 65, 15 },
		{ 5, 92, 3 },
		{ 0, 100, 0 }
	};

	/**
	 * The depth tables follow the direction pattern: two base rows of 100, and difficulty rows
	 * that each sum to zero, such as {-70,70,0} and {-6,0,6}.
	 */
	public static final int[][] depthBaseWeights = { { 100, 0, 0 }, { 100, 0, 0 } };
	public static final int[][] easyDepthWeights = { { -50, 50, 0 }, { -2, 0, 2 } };
	public static final int[][] hardDepthWeights = { { -90, 90, 0 }, { -20, 0, 20 } };
	public static final int[][] normalDepthWeights = { { -70, 70, 0 }, { -6, 0, 6 } };
	/**
	 * Three x positions 60 pixels apart.
	 */
	public static final int[] stripX = { 0, 60, 120 };
	/**
	 * This array and the next have four entries, as do tournamentNames and surfaceNames.
	 */
	public static final int[] bounceLevels = { 85, 90, 100, 100 };
	public static final int[] surfaceSpeedOffsets = { 0, 0, 0, 0 };
	/**
	 * Three entries each, as in difficultyNames and speedNames.
	 */
	public static final int[] speedLevels = { 90, 100, 110 };
	public static final int[] gameSpeedLevels = { 40, 60, 90 };

	/**
	 * Seventeen rows of nine integers; athleteColors has the same seventeen rows, so one index
	 * reaches both.
	 */
	public static final int[][] athleteStats = {
		{ 990, 38, 12, 1200, 750, 58, 90, 100, 90 },
		{ 980, 36, 10, 1200, 750, 60, 90, 90, 80 },
		{ 970, 38, 8, 1150, 700, 62, 70, 80, 90 },
		{ 980, 40, 12, 1225, 775, 58, 100, 90, 100 },
		{ 990, 32, 14, 1150, 700, 56, 70, 100, 60 },
		{ 950, 34, 14, 1175, 725, 56, 80, 60, 70 },
		{ 970, 36, 12, 1175, 725, 58, 80, 80, 80 },
		{ 960, 38, 14, 1200, 750, 56, 90, 70, 90 },
		{ 990, 38, 7, 1175, 675, 64, 80, 100, 90 },
		{ 990, 40, 7, 1200, 700, 64, 90, 100, 100 },
		{ 970, 38, 7, 1150, 650, 64, 70, 80, 90 },
		{ 980, 36, 12, 1125, 625, 58, 60, 90, 80 },
		{ 950, 38, 10, 1175, 675, 60, 80, 60, 90 },
		{ 970, 36, 8, 1150, 650, 62, 70, 80, 80 },
		{ 960, 36, 12, 1125, 625, 58, 60, 70, 80 },
		{ 980, 38, 8, 1175, 675, 62, 80, 90, 90 },
		{ 990, 50, 5, 1250, 750, 85, 100, 100, 100 }
	};

	/**
	 * Each row is three 0xRRGGBB shades of one colour, ordered dark to light, except the last row,
	 * which repeats pure red.
	 */
	public static final int[][] athleteColors = {
		{ 0x00111111, 0x00191919, 0x001E1E1E },
		{ 0x00806613, 0x00B48F1C, 0x00DCB321 },
		{ 0x00111111, 0x00191919, 0x001E1E1E },
		{ 0x003E3224, 0x00584834, 0x006B583F },
		{ 0x00806613, 0x00B48F1C, 0x00DCB321 },
		{ 0x003E3224, 0x00584834, 0x006B583F },
		{ 0x00806613, 0x00B48F1C, 0x00DCB321 },
		{ 0x00111111, 0x00191919, 0x001E1E1E },
		{ 0x00806613, 0x00B48F1C, 0x00DCB321 },
		{ 0x003E3224, 0x00584834, 0x006B583F },
		{ 0x00806613, 0x00B48F1C, 0x00DCB321 },
		{ 0x00111111, 0x00191919, 0x001E1E1E },
		{ 0x003E3224, 0x00584834, 0x006B583F },
		{ 0x003E3224, 0x00584834, 0x006B583F },
		{ 0x003E3224, 0x00584834, 0x006B583F },
		{ 0x00806613, 0x00B48F1C, 0x00DCB321 },
		{ 0x00FF0000, 0x00FF0000, 0x00FF0000 }
	};

	public static final int[] defaultLevels = { 5, 5, 5 };
	public static final int[] defaultRatings = { 5, 5, 5 };
	/**
	 * Written in decimal, unlike the hexadecimal colour tables.
	 */
	public static final int[] meterColors = { 17950, 32277, 46348, 65280, 65280 };
	/**
	 * Score box widths and left edges: 1 + 96 = 97 and 99 + 15 = 114 each leave a 2-pixel gap
	 * before the next box at 99 and 116.
	 */
	public static final int[] scoreBoxWidths = { 96, 15, 10 };
	public static final int[] scoreBoxX = { 1, 99, 116 };
	public static final int[] scoreRowY = { 160, 184 };
	public static final int[] perfectShotMissChances = { 65, 25, 10 };
	public static final int[] attributeY = { 119, 134, 149 };
	/**
	 * Settings rows are 32 pixels apart; text sits 4 pixels and the arrow 8 pixels below each row
	 * top, for example 43, 47 and 51.
	 */
	public static final int[] settingsArrowY = { 51, 83, 115, 147 };
	public static final int[] settingsTextY = { 47, 79, 111, 143 };
	public static final int[] settingsRowY = { 43, 75, 107, 139 };
	public static final int[] matchRulesArrowY = { 80, 142 };
	public static final int[] matchRulesTextY = { 58, 120 };
	public static final int[] matchRulesRowY = { 47, 108 };
	/**
	 * Each meter mark is 8 pixels below its label, and the rows are 22 pixels apart.
	 */
	public static final int[] meterMarkY = { 115, 137, 159 };
	public static final int[] meterLabelY = { 107, 129, 151 };
	public static final int[] dividerY = { 156, 56, 80 };
	public static final int[] keypadX = { 79, 107, 133, 107 };
	public static final int[] keypadY = { 148, 49, 72, 106 };
	/**
	 * Label x is keypadX plus 5 for the first three keys: 79 to 84, 107 to 112, and 133 to 138.
	 */
	public static final int[] keypadLabelX = { 84, 112, 138 };
	public static final int[] hintX = { 27, 21, 20, 10, 7 };
	public static final int[] hintY = { 148, 48, 72, 97, 114 };

	/**
	 * Passed to the GameMidlet constructor by Tennis.
	 */
	public static final String[] copyrightLines = { "(c) 2003.", "Example Games Ltd.", "All Rights Reserved." };
	public static final String[] attributeLabels = { "Strength:", "Control:", "Stamina:" };

	public static final String[] menuButtons = { 
		"Next", "Back", "Quit", "Ok", "Play", "Yes", "No", 
		"Select", "Resume", "Menu", "Reset" 
	};

	public static final String[] tournamentNames = {
		"American Championship", "GB Championship",
        "Oceania Championship", "Paris Championship"
    };
	public static final String[] surfaceNames = { "Hardcourt", "Grass", "Hardcourt", "Clay" };
	public static final String[] difficultyNames = { "Easy", "Normal", "Hard" };
	public static final String[] gamesPerSetNames = { "2", "3", "4", "5", "6" };
	public static final String[] onOffLabels = { "Off", "On" };
	public static final String[] setsPerMatchNames = { "1", "3", "5" };
	public static final String[] vibrationOptions = { "All Off", "All On", "Vibe Only", "Snd Only" };
	public static final String[] speedNames = { "Slow", "Normal", "Fast" };
	public static final String[] unitNames = { "mph", "km/h" };

	public static final String[] dialogMessages = {
		"Continue currently saved game?",
        "Resume saved tournament? (Starting a new one will delete the current saved tournament)",
        "Quitting now cancels the current game. Do you want to exit?",
        "Would you like to reset your statistics?"
    };

	public static final String[] statsLabels = {
		"Matches won", "Matches lost", "Matches forfeited", 
		"Winning %", "Best athlete:" 
	};

	public static final String[] helpTopics = {
		"Rules", "Game Modes", "Controls", "Shots", "Meters", 
		"Attributes", "Court", "Settings", "Support"
	};

	public static final String[] mainMenuItems = {
		"Quick Match", "Custom Mode", "Statistics", "Settings", 
		"Help", "About", "Exhibition", "Tournament"
	};

	public static final String[] serveStatNames = {
		"First Serves", "Second Serves", "Double-faults", 
		"Unforced Errors", "Aces"
	};

	public static final String[] resultLabels = {
		"Athlete Name", "Opponent Name", "Court Name", "Surface:"
	};

	/**
	 * Twenty-eight titles, with repeats such as "Statistics" at indices 0, 11 and 27.
	 */
	public static final String[] screenTitles = {
		"Statistics", "Settings", "Select", "Athlete", "Opponent", "Court", 
		"Difficulty", "Choose", "Settings", "Match", "Result", "Statistics", 
		"Resume", "Game", "About", "Help", "Game", "Paused", "Results", 
		"Controls", "Exit", "Game", "Tournament", "Custom", "Mode", "Tutorial",
		"Reset", "Statistics"
	};

	public static final String[] pauseMenuItems = {
		"Results", "Resume", "Settings", "Controls", "Exit Game"
	};

	/**
	 * Sixteen names, against seventeen rows in athleteStats.
	 */
	public static final String[] playerNames = {
		"S. Grosjean", "L. Hewitt", "M. Chang", "G. Kuerten",
        "F. Frescura", "A. Dhalsim", "M. Luigino", "M. Takashi",
        "A. Coetzer", "M. Hingis", "B. Schett", "C. Lo",
        "S. Kostapolos", "M. Sumallee", "J. Laverne", "A. Kristensen"
    };

	/**
	 * Tennis point names in order, so index 3 reads "40".
	 */
	public static final String[] scoreNames = { "0", "15", "30", "40", "A" };

	public static final String[] settingsItems = {
		"Sound/Vibe", "Speed", "Tutorial", "Games/Set", "Sets/Match", 
		"Sound", "Vibration", "Unit"
	};

	public static final String[] energyLabels = { "Tired", "Strong" };

	public static final String[][] keypadLabels = {
		{ "7", "8", "9" }, 
		{ "1", "2", "3" },
        { "4", "5", "6" }
    };
	
	public static final String[] hintTexts = {
		"Lob", "Shot", "Drop", "Change", "Position", 
		"Press and hold for Service or Power Shots. Tap for a Safe Shot.",
        "Overpowered", "Perfect Shot", "Underpowered",
		"Stamina:\nDisplays your player's endurance level.",
        "Pause Menu: Press the left softkey to pause."
    };

	public static final Rect ballBounds = new Rect(80, 122, 88, 12);

	/**
	 * All five meter regions share x 160 and width 8; the last four are centred on y 50 with
	 * heights 16, 10, 4 and 0, while the first runs from 50 down to 96.
	 */
	public static final Rect[] meterRegions = {
		new Rect(160, 50, 8, 46), new Rect(160, 42, 8, 16),
        new Rect(160, 45, 8, 10), new Rect(160, 48, 8, 4),
        new Rect(160, 50, 8, 0)
    };

	/**
	 * Spans the full 176-pixel width and ends at 150 + 58 = 208, the bottom of screenBounds.
	 */
	public static final Rect scoreboardBounds = new Rect(0, 150, 176, 58);
	public static final Rect screenBounds = new Rect(0, 0, 176, 208);
	public static final int[] cellColors = { 0x00396384, 0x009CB5D6, 0x009CC6EF };
	public static final int[] rowColors = { 0x00280D6E, 0x00140047 };
	public static final int[] colorsC = { 0x000A224C, 0x00FF4E17, 0x00FFEECC };
	public static final int[] wonCellColors = { 0x00E7FF85, 0x00BCD74C, 0x007A8C31 };
	public static final int[] meterIllustrationColors = { 0x0003FE00, 0x00004318, 0x00007B11, 0x0000B60C };
	public static final int[] emptyCellColors = { 0x00000000, 0x00423173, 0x00796F9C };
}
