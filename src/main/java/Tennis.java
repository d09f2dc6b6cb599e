/**
 * Sets up the game's fonts at startup and reacts to midlet state changes: state 0 creates and
 * shows the menu, and state 3 moves the current screen to state 1048576 unless it is the menu or
 * is in one of five listed states.
 */
public class Tennis extends GameMidlet {

    public MatchScreen matchScreen;
    public GameMenu menu;

    public BitmapFont smallFont;
    public BitmapFont normalFont;
    public BitmapFont font;
	public BitmapFont softKeyFont;

    public Tennis() {
        super(Constants.copyrightLines);

        int[][] menuColors = {{1, 0}};

        // normalFont and smallFont share glyph metrics "db" and tile data "bf" but read image "u"
        // through different loaders; font uses its own set.
        normalFont = new BitmapFont
        (
            new TileSheet(null, loadPaletteImage("u", menuColors), loadResource("bf")),
            loadResource("db")
        );
        smallFont = new BitmapFont
        (
            new TileSheet(null, loadImage("u"), loadResource("bf")),
            loadResource("db")
        );
        font = new BitmapFont
        (
            new TileSheet(null, loadImage("c"), loadResource("ba")),
            loadResource("da")
        );
    }

    protected void onStateChange(int state) {
        switch (state) {
            case 0:
                menu = new GameMenu(this);
                setNextScreen(menu);
                break;

            // Any current screen other than the menu is cast to MatchScreen, so it must be one.
            case 3:
                // outside the menu and the listed match states, the match screen is switched to state 1048576
                if (super.getCurrentScreen() != menu && ((MatchScreen)super.getCurrentScreen()).screenState != 33554432 && ((MatchScreen)super.getCurrentScreen()).screenState != 50331648 && ((MatchScreen)super.getCurrentScreen()).screenState != 51380224 && ((MatchScreen)super.getCurrentScreen()).screenState != 52428800 && ((MatchScreen)super.getCurrentScreen()).screenState != 4194304) {
                    ((MatchScreen)super.getCurrentScreen()).setScreen(1048576);
                }
                break;
        }
    }
}
