public class Tennis extends GameMidlet {

    public MatchScreen matchScreen;
    public GameMenu gameMenu;

    public BitmapFont smallFont;
    public BitmapFont largeFont;
    public BitmapFont titleFont;
	public BitmapFont bodyFont;

    public Tennis() {
        super(Constants.copyrightLines);

        int[][] menuColors = {{1, 0}};

        largeFont = new BitmapFont
        (
            new TileSheet(null, loadPaletteImage("u", menuColors), loadResource("bf")),
            loadResource("db")
        );
        smallFont = new BitmapFont
        (
            new TileSheet(null, loadImage("u"), loadResource("bf")),
            loadResource("db")
        );
        titleFont = new BitmapFont
        (
            new TileSheet(null, loadImage("c"), loadResource("ba")),
            loadResource("da")
        );
    }

    protected void onStateChange(int state) {
        switch (state) {
            case 0:
                gameMenu = new GameMenu(this);
                setNextScreen(gameMenu);
                break;

            case 3:
                // outside the menu and the listed match states, the match screen is switched to state 1048576
                if (super.getCurrentScreen() != gameMenu && ((MatchScreen)super.getCurrentScreen()).screenState != 33554432 && ((MatchScreen)super.getCurrentScreen()).screenState != 50331648 && ((MatchScreen)super.getCurrentScreen()).screenState != 51380224 && ((MatchScreen)super.getCurrentScreen()).screenState != 52428800 && ((MatchScreen)super.getCurrentScreen()).screenState != 4194304) {
                    ((MatchScreen)super.getCurrentScreen()).setScreen(1048576);
                }
                break;
        }
    }
}
