/*
 * Runs the game's menu front end as a numbered-state machine, from the timed splash screens
 * through the settings, stats, help, match setup, tournament bracket and hint screens. setState
 * frees the previous screen's images and fills the shared layout fields (title lines, item labels,
 * option arrays, row geometry, wrapped text pages, soft-key labels). onKeyPressed then changes
 * selections in place, onKeyReleased commits choices and switches states, and drawContent paints
 * only the current state from those fields. saveRecord and loadRecord keep options, stats, match
 * settings, the bracket and an in-progress match in one record store per mode. The bracket helpers
 * advance a 15-slot draw, and recordResult feeds the player's own result back into it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Screen whose lifetime spans many menu states; the constructor passes the Tennis object to
 * GameScreen and also keeps it in the private field game for fonts, timing and screen changes.
 */
public class GameMenu extends GameScreen
{
    /**
     * On gaining focus it reloads the shared images and music handles. On losing focus it drops
     * every image reference and the soft-key font, and releases all sounds, so each focus gain
     * must rebuild them.
     */
    public void onFocusChange(boolean gainedFocus)
    {
        if (gainedFocus)
        {
            // State 101 only needs splash1, which setState already loaded; the shared images are
            // loaded later, when the splash sequence reaches the main menu in onTick or
            // onKeyReleased.
            if (state != 101) //  not early splash
            {
                loadImages();
            }
            // loadSound returns an int handle; the two handles are kept for the later playSound
            // and stopSound calls in the settings and splash logic.
            musicIntro        = SoundManager.instance.loadSound("f.mid", 2);
            musicMenu         = SoundManager.instance.loadSound("d.mid", 2);
            // A fresh empty Vector stands in for pages until setState or drawContent wraps text
            // into it.
            pages             = new Vector();
        }
        else
        {
            logo            = null;
            frame            = null;
            background         = null;
            selector         = null;
            arrowSprite         = null;
            meterIcon        = null;
            courtImage       = null;
            portraitSprite        = null;
            courtSprite   = null;
            iconImage        = null;
            splash1          = null;
            splash2          = null;
            copyrightImage   = null;
            // The soft-key font lives on the shared game object; clearing it here makes loadImages
            // rebuild it on the next focus gain.
            game.softKeyFont = null;
            pages            = null;
            SoundManager.instance.releaseAll();
        }
    }

    /**
     * Each resource is created only when its field is null, so calling this repeatedly (on focus
     * gain and on leaving the splash) reloads only what onFocusChange or setState cleared.
     */
    public void loadImages()
    {
        if(game.softKeyFont == null)
        {
            // A one-entry palette, a pair of colours, handed to loadPaletteImage when the soft-key
            // font image is built.
            int[][] palette = new int[][] { { 0x000001, 0x9BB4D1 } };
            game.softKeyFont = new BitmapFont(new TileSheet(null, GameMidlet.loadPaletteImage("c", palette), GameMidlet.loadResource("ba")), GameMidlet.loadResource("da"));
            palette = null;

        }
        if (background == null)
        {
            background = GameMidlet.loadImage("b");
        }
        if (frame == null)
        {
            // setState(102) also reloads frame; this null check keeps the copy already loaded
            // there.
            frame = GameMidlet.loadImage("l");
        }

        if (arrowSprite == null)
        {
            Image arrow = GameMidlet.loadImage("a");
            // The arrow image is cut into 8 equal-width, full-height tiles; drawContent uses tiles
            // 0 to 3 for the sideways option arrows and tiles 4 to 7 for the paging arrows.
            arrowSprite = new TileSheet(this, arrow, arrow.getWidth() / 8, arrow.getHeight());
        }

        if (iconImage == null)
        {
            iconImage = GameMidlet.loadImage("x");
        }
    }

    /**
     * Changes the current screen. It first clears the per-screen fields so nothing from the
     * previous state stays loaded. It then loads or keeps the portrait sheet, stores newState, and
     * fills the fields that drawContent and the key handlers read for that state. A state number
     * with no case here only gets the clearing and resetClip.
     */
    public void setState(int newState)
    {
        // values is filled only by the stats screen (state 1); clearing it keeps stale strings
        // from showing after a later visit.
        values[0]        = null;
        values[1]        = null;
        values[2]        = null;
        values[3]        = null;
        values[4]        = null;
        pages            = null;
        logo             = null;
        selector         = null;
        courtSprite    = null;
        meterIcon        = null;
        copyrightImage   = null;
        courtImage       = null;
        highlightFont     = null;
        Image sheet;
        // The portrait sheet is loaded only when entering 6 or 7 from some other state, so moving
        // between 6 and 7 keeps the sheet already loaded. Every other state drops it; state 12
        // loads its own copy for the winner page.
        if (newState == 6 || newState == 7)
        {
            if (state != 6 && state != 7)
            {
                sheet = GameMidlet.loadImage("f");
                // Nine tiles; portraitFrames maps each of the 16 player ids to one of them.
                portraitSprite = new TileSheet(this, sheet, sheet.getWidth() / 9, sheet.getHeight());
            }
        }
        else
        {
            portraitSprite = null;
        }

        // Assigned only after the 6/7 check above, which has to compare against the old state; the
        // switch below then reads the new one.
        state = newState;

        switch (state)
        {
            // Each of the three splash states records startTime, and onTick moves on once 4000 ms
            // have passed since it.
            case 101:
                splash1 = GameMidlet.loadImage("j");
                startTime = game.getElapsedTime();
                break;
            case 103:
                splash2 = GameMidlet.loadImage("o");
                startTime = game.getElapsedTime();
                break;
            case 102:
                logo = GameMidlet.loadImage("k");
                frame = GameMidlet.loadImage("l");
                copyrightImage = GameMidlet.loadImage("n");
                startTime = game.getElapsedTime();
                break;
            case 0:
                sheet = GameMidlet.loadImage("g");
                // The selector image is split into two full-width rows: tile 0 is drawn behind
                // unselected items and tile 1 behind the selected one.
                selector = new TileSheet(this, sheet, sheet.getWidth(), sheet.getHeight() / 2);

                if (logo == null)
                {
                    logo = GameMidlet.loadImage("k");
                }

                // Six items fill itemLabels completely, so number keys 1 to 6 in onKeyPressed can
                // select any of them.
                itemCount     = 6;
                selectedIndex = 0;

                for (int i = 0; i < 6; i++)
                {
                    itemLabels[i] = Constants.mainMenuItems[i];
                }
                // Bars are drawn at listTop + 21*i and labels at listY + 21*i, so both start at 44
                // here; for example, item 2 sits at y 86.
                listY = listTop = 44;

                rightLabel = Constants.menuButtons[0];
                leftLabel = Constants.menuButtons[2];

                break;
            case 5:
                sheet = GameMidlet.loadImage("g");
                selector = new TileSheet(this, sheet, sheet.getWidth(), sheet.getHeight() / 2);
                // Two items; onKeyReleased maps the first to mode 100 and the second to mode 101.
                itemCount     = 2;
                selectedIndex = 0;
                line1 = Constants.screenTitles[23];
                line2 = Constants.screenTitles[24];
                line1Y = 7;
                line2Y = 26;
                itemLabels[0] = Constants.mainMenuItems[6];
                itemLabels[1] = Constants.mainMenuItems[7];
                listY = listTop = 80;
                rightLabel = Constants.menuButtons[0];
                leftLabel = Constants.menuButtons[1];
                break;
            case 10:
                itemCount     = 2;
                selectedIndex = 0;
                line1 = Constants.screenTitles[7];
                line2 = Constants.screenTitles[8];
                line1Y = 7;
                line2Y = 26;
                itemLabels[0] = Constants.settingsItems[3];
                itemLabels[1] = Constants.settingsItems[4];
                // LEFT and RIGHT wrap each row modulo these counts. optionSelected is seeded from
                // the stored indexes, so the screen opens on the current rules.
                optionCounts[0] = Constants.gamesPerSetNames.length;
                optionCounts[1] = Constants.setsPerMatchNames.length;
                optionSelected[0] = gamesPerSetIndex;
                optionSelected[1] = setsPerMatchIndex;

                optionValues[0] = Constants.gamesPerSetNames;
                optionValues[1] = Constants.setsPerMatchNames;
                // Row geometry comes from Constants arrays indexed by row number; drawContent case
                // 10 uses rowY for the box, rowTextY for the label (value 19 px below) and arrowY
                // for the arrows.
                rowY = Constants.matchRulesRowY;
                rowTextY = Constants.matchRulesTextY;
                arrowY = Constants.matchRulesArrowY;
                rowWidth = 170;
                rowHeight = 56;

                // For mode 100 the right soft key shows a different label, because confirming here
                // starts the match; in mode 101 it leads on to the bracket screen.
                if (mode == 100)
                {
                    rightLabel = Constants.menuButtons[4];
                }
                else
                {
                    rightLabel = Constants.menuButtons[0];
                }
                leftLabel = Constants.menuButtons[1];
                break;
            case 4:
                line1 = Constants.screenTitles[12];
                line2 = Constants.screenTitles[13];
                line1Y = 7;
                line2Y = 26;
                pageIndex = 0;
                // wrapText returns a Vector of pages, each a Vector of lines that fit the
                // rectangle; drawContent draws pages.elementAt(pageIndex).
                pages = wrapText(Constants.dialogMessages[0], new Rect(0, 0, 158, 114)  , game.normalFont);
                rightLabel = Constants.menuButtons[5];
                leftLabel = Constants.menuButtons[6];
                break;
            case 3:
                line1 = Constants.screenTitles[14];
                line2 = "";
                line1Y = 8;
                String helpMsg = GameMidlet.readString("ca");
                pageIndex = 0;
                pages = wrapText(helpMsg, new Rect(0, 0, 150, 114)  , game.normalFont);
                // pageCount bounds UP and DOWN paging in onKeyPressed and picks the paging-arrow
                // tiles in drawContent.
                pageCount = pages.size();
                // A single space leaves the right soft key visibly empty while drawString still
                // gets a non-null label.
                rightLabel = " ";
                leftLabel = Constants.menuButtons[1];
                break;
            case 11:
                selectedIndex = 0;
                line1 = Constants.screenTitles[1];
                line2 = "";
                line1Y = 8;
                itemCount     = 4;
                // Row order: 0 sound, 1 speed, 2 units, 3 hints. itemLabels[0] and optionValues[0]
                // are filled a few lines below, and booleans map to option 1 when true and 0 when
                // false.
                itemLabels[1] = Constants.settingsItems[1];
                itemLabels[2] = Constants.settingsItems[7];
                itemLabels[3] = Constants.settingsItems[2];
                optionCounts[1] = Constants.speedNames.length;
                optionCounts[2] = Constants.unitNames.length;
                optionCounts[3] = Constants.onOffLabels.length;
                optionValues[0] = Constants.onOffLabels;
                optionCounts[0] = Constants.onOffLabels.length;
                itemLabels[0] = Constants.settingsItems[5];
                optionSelected[0] = (SoundManager.instance.soundEnabled ? 1 : 0);
                optionSelected[1] = speedIndex;
                optionSelected[2] = (metricUnits ? 1 : 0);
                optionSelected[3] = (hintsEnabled ? 1 : 0);
                optionValues[1] = Constants.speedNames;
                optionValues[2] = Constants.unitNames;
                optionValues[3] = Constants.onOffLabels;
                rowY = Constants.settingsRowY;
                rowTextY = Constants.settingsTextY;
                arrowY = Constants.settingsArrowY;
                rowWidth = 170;
                rowHeight = 26;
                // Snapshot of the sound flag on entry. LEFT and RIGHT switch sound live, so
                // backing out of this screen restores the snapshot instead of keeping the live
                // change.
                savedSound = SoundManager.instance.soundEnabled;
                rightLabel = Constants.menuButtons[3];
                leftLabel = Constants.menuButtons[1];
                break;
            case 1:
                itemCount   = 5;
                line1 = Constants.screenTitles[0];
                line2 = "";
                line1Y = 8;
                int percent = 0;
                // Win percentage over all players, in integer maths and guarded against dividing
                // by zero when no results exist; for example, 3 wins and 1 loss give 300 / 4 = 75.
                if (sum(wins) + sum(losses) != 0)
                {
                    percent = sum(wins) * 100 / (sum(wins) + sum(losses));
                }

                values[0] = String.valueOf(sum(wins));
                values[1] = String.valueOf(sum(losses));
                values[2] = String.valueOf(matchesForfeited);
                values[3] = String.valueOf(percent);

                // bestRatioIndex falls back to index 0 when no one has a positive ratio; a zero
                // win count there leaves the best-player line empty.
                if (wins[bestRatioIndex()] == 0)
                {
                    values[4] = "";
                }
                else
                {
                    values[4] = Constants.playerNames[bestRatioIndex()];
                }
                // itemCount 5 makes drawContent show values[4] in the top box and values[0] to
                // values[3] in the rows.
                rightLabel = Constants.menuButtons[10];
                leftLabel = Constants.menuButtons[1];
                break;
            case 2:
                line1 = Constants.screenTitles[15];
                line2 = "";
                line1Y = 8;
                // LEFT and RIGHT in onKeyReleased cycle listIndex over the topics and re-wrap
                // listStrings[listIndex] into pages.
                listSize = Constants.helpTopics.length;
                listIndex = 0;
                selectedName = Constants.helpTopics[listIndex];
                listStrings = GameMidlet.readStringArray("cb");
                pageIndex = 0;
                pages = wrapText(listStrings[listIndex], new Rect(0, 0, 150, 114)  , game.normalFont);
                pageCount = pages.size();
                rightLabel = " ";
                leftLabel = Constants.menuButtons[1];
                break;

            case 6:
            case 7:
                itemCount   = 1;
                selectedIndex = 0;
                line1 = Constants.screenTitles[2];
                line2 = (newState == 6 ? Constants.screenTitles[3] : Constants.screenTitles[4]);
                line1Y = 7;
                line2Y = 26;
                // In state 6 the option cycles over the 7 athleteChoices entries, whose values are
                // player ids; in state 7 it cycles over every player id directly. drawContent maps
                // state 6 through athleteChoices to match.
                optionCounts[0] = (newState == 6 ? athleteChoices.length : Constants.playerNames.length);
                // playerIndex is an index into athleteChoices, while opponentIndex is already a
                // player id, so the two start values come from different ranges.
                optionSelected[0] = (newState == 6 ? playerIndex : opponentIndex);
                optionValues[0] = Constants.playerNames;
                rightLabel = Constants.menuButtons[0];
                leftLabel = Constants.menuButtons[1];
                break;
            case 8:
                itemCount   = 1;
                selectedIndex = 0;
                if (mode == 100)
                {
                    line1 = Constants.screenTitles[2];
                    line2 = Constants.screenTitles[5];
                    line1Y = 7;
                    line2Y = 26;
                }
                else
                {
                    line1 = Constants.screenTitles[22];
                    line2 = "";
                    line1Y = 8;
                }

                // The court sheet is cut into 4 tiles, drawn by optionSelected[0], the same index
                // used for the tournament names.
                optionCounts[0] = Constants.tournamentNames.length;
                optionSelected[0] = courtIndex;
                optionValues[0] = Constants.tournamentNames;
                sheet = GameMidlet.loadImage("e");
                courtSprite = new TileSheet(this, sheet, sheet.getWidth() / 4, sheet.getHeight());
                rightLabel = Constants.menuButtons[0];
                leftLabel = Constants.menuButtons[1];
                break;
            case 9:
                itemCount = 1;
                selectedIndex = 0;
                line1 = Constants.screenTitles[2];
                line2 = Constants.screenTitles[6];
                line1Y = 7;
                line2Y = 26;
                // Only one row is shown, so the unused second row gets zero options and no values.
                optionCounts[0] = Constants.difficultyNames.length;
                optionCounts[1] = 0;
                optionSelected[0] = difficultyIndex;
                optionSelected[1] = 0;
                optionValues[0] = Constants.difficultyNames;
                optionValues[1] = null;

                rightLabel = Constants.menuButtons[0];
                leftLabel = Constants.menuButtons[1];
                break;
            case 12:
                // A second palette builds highlightFont, which the bracket screen uses to draw the
                // player's own name.
                int[][] highlightPalette = new int[][] { { 0x000001, 0xBDD64A } };
                Image highlightImage = GameMidlet.loadPaletteImage("u", highlightPalette);
                highlightFont = new BitmapFont(new TileSheet(null, highlightImage, GameMidlet.loadResource("bf")), GameMidlet.loadResource("db"));
                highlightImage = null;
                highlightPalette = null;

                sheet = GameMidlet.loadImage("y");
                courtImage = sheet;
                // Round 3 means the final has been decided. Stats are saved with tournamentSaved
                // false so the finished tournament is no longer offered for resuming, and the
                // portrait sheet is loaded for the winner page.
                if (round >= 3)
                {
                    roundsFinished = true;
                    tournamentSaved = false;
                    saveRecord(1);
                    sheet = GameMidlet.loadImage("f");
                    portraitSprite = new TileSheet(this, sheet, sheet.getWidth() / 9, sheet.getHeight());
                }
                if (roundsFinished == false)
                {
                    // If the player is no longer in any pair of the current round, the remaining
                    // rounds are simulated until round 3 so the whole bracket gets filled. For
                    // example, a player knocked out in the first round (round now 1) triggers two
                    // advanceRound calls.
                    if (findPlayerPair() == false)
                    {
                        roundsFinished = true;
                        while (round != 3)
                        {
                            advanceRound();
                        }
                        sheet = GameMidlet.loadImage("f");
                        portraitSprite = new TileSheet(this, sheet, sheet.getWidth() / 9, sheet.getHeight());
                    }
                    else if (round == 3)
                    {
                        roundsFinished = true;
                    }
                }
                line1 = Constants.screenTitles[22];
                line2 = "";
                line1Y = 8;
                selectedIndex = 0;
                itemCount = 1;
                pageIndex = 0;
                // Four bracket stages. optionSelected[0] starts at the current round, so the
                // screen opens on the stage in play, and in state 12 LEFT and RIGHT move between
                // stages without wrapping.
                optionCounts[0] = 4;
                optionSelected[0] = round;
                // Stage 0 holds 8 entries shown 4 per page, so it needs 2 pages; the later stages
                // fit on one. drawContent recomputes the paging-arrow tiles each frame.
                switch (round)
                {
                    case 0:
                        pageCount = 2;
                        softArrowFrames[0] = 4;
                        softArrowFrames[1] = 7;
                        break;
                    case 1:
                    case 2:
                    case 3:
                        pageCount = 1;
                        softArrowFrames[0] = 4;
                        softArrowFrames[1] = 6;
                        break;
                }

                // Once the final is decided the left soft key is blanked and the right one leads
                // back to the main menu.
                if (round == 3)
                {
                    rightLabel = Constants.menuButtons[3];
                    leftLabel = " ";
                }
                else
                {
                    rightLabel = Constants.menuButtons[4];
                    leftLabel = Constants.menuButtons[1];
                }
                break;
            case 17:
                line1 = Constants.screenTitles[26];
                line2 = Constants.screenTitles[27];
                line1Y = 7;
                line2Y = 26;
                pageIndex = 0;
                pages = wrapText(Constants.dialogMessages[3], new Rect(0, 0, 158, 114)  , game.normalFont);
                rightLabel = Constants.menuButtons[5];
                leftLabel = Constants.menuButtons[6];
                break;
            case 13:
                line1 = Constants.screenTitles[25];
                line2 = "";
                line1Y = 8;
                rightLabel = Constants.menuButtons[0];
                leftLabel = Constants.menuButtons[1];
                break;
            case 14:
                line1 = Constants.screenTitles[25];
                line2 = "";
                line1Y = 8;
                pageIndex = 0;
                // Wrapped into a 70 px tall rectangle, leaving room below for the meter
                // illustration drawn in drawContent case 14.
                pages = wrapText(Constants.hintTexts[5], new Rect(0, 0, 170, 70)  , game.normalFont);
                rightLabel = Constants.menuButtons[0];
                leftLabel = Constants.menuButtons[1];
                break;
            case 15:
                line1 = Constants.screenTitles[25];
                line2 = "";
                line1Y = 8;
                pageIndex = 0;
                // The meter icon is drawn twice on hint page 15 and is cleared again by the next
                // setState.
                meterIcon = GameMidlet.loadImage("h");
                rightLabel = Constants.menuButtons[0];
                leftLabel = Constants.menuButtons[1];
                break;
        }
        resetClip();
    }

    public GameMenu(Tennis gameParam)
    {
        super(gameParam);
        game = gameParam;
        // Stats are loaded first, then options, before the first setState. A missing store applies
        // the defaults in loadRecord's not-found branch, while wins and losses keep their zeroed
        // field initialisers.
        loadRecord(1);
        loadRecord(0);
        setState(101); // early splash
    }

    /**
     * The three checks run in order within one tick, but every setState resets startTime, so a
     * state entered here sees close to 0 ms elapsed and cannot advance again on the same tick. For
     * example, at 4000 ms state 101 becomes 103 and the next check fails.
     */
    public void onTick(long timeMillis)
    {
        if (    state == 101 &&
              game.getElapsedTime() - startTime >= 4000L)
        {
            splash1 = null;
            setState(103);
        }
        if (    state == 103 &&
              game.getElapsedTime() - startTime >= 4000L)
        {
            splash2 = null;
            setState(102);
        }
        if (    state == 102 &&
              game.getElapsedTime() - startTime >= 4000L)
        {
            // Leaving the last splash starts the intro music and loads the shared images that
            // onFocusChange skipped during state 101.
            SoundManager.instance.playSound(musicIntro, 2);
            copyrightImage = null;
            loadImages();
            setState(0);
        }
    }

    /**
     * Number keys select an item directly and then return, skipping the arrow handling and
     * resetClip. Key k selects index k - 1 only when k is at most itemCount, relying on the
     * consecutive KEY_NUM0..KEY_NUM9 codes; with itemCount 6, KEY_NUM6 selects index 5. KEY_NUM0
     * and KEY_STAR are swallowed. Confirming the choice happens later in onKeyReleased.
     */
    public void onKeyPressed(int keyCode)
    {
        if(keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 || keyCode == KEY_STAR)
        {
            if(keyCode >= KEY_NUM1 && keyCode <= KEY_NUM0 + itemCount)
            {
                selectedIndex = keyCode - KEY_NUM1;
                resetClip();
            }
            return;
        }
        switch (keyCode)
        {
            case DOWN:
                if (state == 0 || state == 11 || state == 10
                        || state == 5)
                {
                    // Wraps around the list: with itemCount 6, DOWN from 5 gives 0, and UP from 0
                    // gives (0 + 5) % 6 = 5.
                    selectedIndex = (selectedIndex + 1) % itemCount;
                }
                if(state == 2 || state == 3 || state == 12)
                {
                    // Paging clamps at the ends instead of wrapping.
                    if(pageIndex < pageCount - 1)
                    {
                        pageIndex++;
                    }
                }
                break;
            case UP:
                if (state == 0 || state == 11 || state == 10
                        || state == 5)
                {
                    selectedIndex = (selectedIndex + itemCount - 1) % itemCount;
                }
                if(state == 2 || state == 3 || state == 12)
                {
                    if(pageIndex > 0)
                    {
                        pageIndex--;
                    }
                }
                break;
            case LEFT:
                // States 6 to 11 wrap the selected row's value backwards; for example, with 3
                // options, LEFT from 0 gives (0 + 3 - 1) % 3 = 2. State 12 only steps back while
                // above stage 0.
                if(state >= 6 && state <= 11)
                {
                    optionSelected[selectedIndex] = (optionSelected[selectedIndex] + optionCounts[selectedIndex] - 1) % optionCounts[selectedIndex];
                }
                if (state == 12)
                {
                    if (optionSelected[selectedIndex] > 0)
                    {
                        optionSelected[selectedIndex] = (optionSelected[selectedIndex] + optionCounts[selectedIndex] - 1) %
                                                        optionCounts[selectedIndex];
                    }
                }
                // In settings, row 0 applies sound on or off immediately, starting or stopping the
                // music, before the screen is confirmed.
                if(state == 11 && selectedIndex == 0)
                {
                    if (optionSelected[0] == 0) //turn sound OFF
                    {
                        SoundManager.instance.soundEnabled = false;
                        SoundManager.instance.stopSound(musicIntro);
                        SoundManager.instance.stopSound(musicMenu);
                    }
                    else if(optionSelected[0] == 1) //turn sound ON
                    {
                        SoundManager.instance.soundEnabled = true;
                        SoundManager.instance.playSound(musicMenu, 1);
                    }
                }
                // Changing bracket stage resets paging: stage 0 has two pages and the others one.
                if (state == 12)
                {
                    pageCount = 1;
                    if (optionSelected[0] == 0)
                    {
                        pageCount = 2;
                    }
                    pageIndex = 0;
                }
                break;
            case RIGHT:
                if(state >= 6 && state <= 11)
                {
                    // Forward wrap of the selected row; for example, with 5 options, RIGHT from 4
                    // gives 0.
                    optionSelected[selectedIndex] = (optionSelected[selectedIndex] + 1) % optionCounts[selectedIndex];
                }
                if(state == 11)
                {
                    if(selectedIndex == 0)
                    {
                        if (optionSelected[0] == 0) //turn sound OFF
                        {
                            SoundManager.instance.soundEnabled = false;
                            SoundManager.instance.stopSound(musicIntro);
                            SoundManager.instance.stopSound(musicMenu);
                        }
                        else if (optionSelected[0] == 1) //turn sound ON
                        {
                            SoundManager.instance.soundEnabled = true;
                            SoundManager.instance.playSound(musicMenu, 1);
                        }
                    }
                }
                if (state == 12)
                {
                    // On the bracket screen RIGHT stops at the last stage (3) instead of wrapping
                    // back to 0.
                    if(optionSelected[selectedIndex] < optionCounts[selectedIndex] - 1)
                    {
                        optionSelected[selectedIndex] = (optionSelected[selectedIndex] + 1) % optionCounts[selectedIndex];
                    }
                }
                if (state == 12)
                {
                    pageCount = 1;
                    if (optionSelected[0] == 0)
                    {
                        pageCount = 2;
                    }
                    pageIndex = 0;
                }
                break;
        }
        resetClip();
    }

    /**
     * Commits choices on key release. Per state, key code -9997 leads back to an earlier screen,
     * while -9996 or FIRE (and number keys on the item lists) confirm. State 101 ignores all keys
     * so the first splash always runs its full time.
     */
    public void onKeyReleased(int keyCode)
    {
        switch (state)
        {
            case 101:
                break;
            case 103:
                // The second splash can be skipped with a digit key, either of the two special
                // codes or FIRE.
                if(keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 || keyCode == -9996 || keyCode == -9997 || keyCode == FIRE)
                {
                    setState(102);
                }
                break;
            case 0:
                if (keyCode == -9997)
                {
                    game.quit();
                }
                else if (keyCode == KEY_NUM1 || (keyCode == -9996 || keyCode == FIRE) && selectedIndex == 0)
                {
                    // Quick match (mode 102) picks a random athlete, opponent and court, fixes
                    // difficulty and match length, and goes straight to the difficulty screen. The
                    // loop redraws the opponent until it differs from the player's id, so it ends
                    // only if playerNames has more than one entry.
                    mode = 102;

                    playerIndex = GameMidlet.randomInt(0, athleteChoices.length - 1);

                    opponentIndex = GameMidlet.randomInt(0, Constants.playerNames.length - 1);
                    while (athleteChoices[playerIndex] == opponentIndex)
                    {
                        opponentIndex = GameMidlet.randomInt(0, Constants.playerNames.length - 1);
                    }
                    courtIndex = GameMidlet.randomInt(0, 3);
                    difficultyIndex = 0;
                    gamesPerSetIndex = 1;
                    setsPerMatchIndex = 1;
                    // The two indexes move together: index 0, 1 or 2 gives setsPerMatch 1, 3 or 5
                    // and setsToWin 1, 2 or 3, the majority. For example, index 1 means up to 3
                    // sets with 2 needed.
                    setsToWinIndex = setsPerMatchIndex;
                    setState(9);
                }
                else if (keyCode == KEY_NUM2 || ((keyCode == -9996 || keyCode == FIRE) && selectedIndex == 1))
                {
                    setState(5);
                }
                else if (keyCode == KEY_NUM3 || ((keyCode == -9996 || keyCode == FIRE) && selectedIndex == 2))
                {
                    setState(1);
                }
                else if (keyCode == KEY_NUM4 || ((keyCode == -9996 || keyCode == FIRE) && selectedIndex == 3))
                {
                    setState(11);
                }
                else if (keyCode == KEY_NUM5 || ((keyCode == -9996 || keyCode == FIRE) && selectedIndex == 4))
                {
                    setState(2);
                }
                else if (keyCode == KEY_NUM6 || ((keyCode == -9996 || keyCode == FIRE) && selectedIndex == 5))
                {
                    setState(3);
                }
                break;

            case 17:
                if (keyCode == -9997)
                {
                    setState(1);
                }
                else if (keyCode == -9996 || keyCode == FIRE)
                {
                    // Fresh 16-entry arrays, the size the sum, bestRatioIndex and record loops
                    // expect, then saved at once.
                    wins = new int[16];
                    losses = new int[16];
                    matchesForfeited = 0;
                    saveRecord(1);
                    setState(1);
                }
                break;
            case 5:
                if (keyCode == -9997)
                {
                    setState(0);
                }
                else if (keyCode == KEY_NUM1 || (keyCode == -9996 || keyCode == FIRE) && selectedIndex == 0)
                {

                    mode = 100;
                    // With no saved exhibition, stats are reloaded to restore the last settings
                    // and setup starts at the player choice. Otherwise state 4 offers to resume or
                    // forfeit.
                    if(exhibitionSaved == false)
                    {
                        loadRecord(1);
                        setState(6);
                    }
                    else
                    {
                        setState(4);
                    }

                }
                else if (keyCode == KEY_NUM2 || ((keyCode == -9996 || keyCode == FIRE) && selectedIndex == 1))
                {
                    mode = 101;
                    if(tournamentSaved == false)
                    {
                        loadRecord(1);
                        setState(8);
                    }
                    else
                    {
                        setState(4);
                    }
                }
                break;
            case 2:
                if (keyCode == -9997)
                {
                    // Releases the help texts and pages before returning to the main menu.
                    listStrings = null;
                    pages = null;
                    setState(0);
                    break;
                }
                if((keyCode == LEFT || keyCode == RIGHT))
                {
                    if(keyCode == LEFT)
                    {
                        // Wraps backwards over the topics; for example, with 5 topics, LEFT from 0
                        // gives 4. The new topic's text is re-wrapped and paging restarts at its
                        // first page.
                        listIndex = (listIndex + listSize - 1) % listSize;
                        pageIndex = 0;
                    }
                    else
                    {
                        listIndex = (listIndex + 1) % listSize;
                        pageIndex = 0;
                    }
                    selectedName = Constants.helpTopics[listIndex];
                    pageIndex = 0;
                    pages = wrapText(listStrings[listIndex], new Rect(0, 0, 150, 114)  , game.normalFont);
                    pageCount = pages.size();
                    resetClip();
                    break;
                }
                break;
            case 3:
                if (keyCode == -9997)
                {
                    setState(0);
                }
                break;
            case 1:
                if (keyCode == -9997)
                {
                    setState(0);
                }
                else if (keyCode == -9996 || keyCode == FIRE)
                {
                    setState(17);
                }
                break;
            case 11:
                if (keyCode == -9997)
                {
                    // Backing out restores the sound state from when the screen opened, starting
                    // or stopping the music to match before writing the flag back.
                    if (savedSound && ! SoundManager.instance.soundEnabled)
                    {
                        SoundManager.instance.soundEnabled = true;
                        SoundManager.instance.playSound(musicMenu, 1);
                    }
                    else if (! savedSound && SoundManager.instance.soundEnabled)
                    {
                        SoundManager.instance.stopSound(musicIntro);
                        SoundManager.instance.stopSound(musicMenu);
                    }
                    SoundManager.instance.soundEnabled = savedSound;
                    setState(0);
                }
                else if (keyCode == -9996 || keyCode == FIRE)
                {
                    // Confirming copies every row into the live settings and persists them as
                    // record 0.
                    if (optionSelected[0] == 0)
                    {
                        SoundManager.instance.soundEnabled = false; //sound OFF
                    }
                    else if (optionSelected[0] == 1)
                    {
                        SoundManager.instance.soundEnabled = true; //sound ON
                    }
                    speedIndex = optionSelected[1];

                    if (optionSelected[2] == 0)
                    {
                        metricUnits = false;
                    }
                    else
                    {
                        metricUnits = true;
                    }
                    if (optionSelected[3] == 0) //hints ON?
                    {
                        hintsEnabled = false;
                    }
                    else
                    {
                        hintsEnabled = true;
                    }

                    saveRecord(0); //save options
                    setState(0);
                }
                break;
            case 6:
                if (keyCode == -9997)
                {
                    if (mode == 100)
                    {
                        setState(5);
                    }
                    else
                    {
                        setState(8);
                    }
                }
                else if (keyCode == -9996 || keyCode == FIRE)
                {
                    // playerIndex keeps the athleteChoices index. For a tournament the bracket is
                    // cleared and the chosen athlete's group of eight is shuffled: athletes 0 to 3
                    // divide by 8 to group 0 and 8 to 10 to group 1.
                    playerIndex = optionSelected[0];
                    if (mode == 100)
                    {
                        setState(7);
                    }
                    else
                    {
                        resetSlots();
                        round = 0;
                        roundsFinished = false;
                        tournamentSaved = false;
                        shuffleSlots(athleteChoices[playerIndex] / 8);
                        setState(9);
                    }
                }
                break;
            case 7:
                if (keyCode == -9997)
                {
                    setState(6);
                }
                else if (keyCode == -9996 || keyCode == FIRE)
                {
                    opponentIndex = optionSelected[0];
                    // Exhibition order is 6, 7, 8, 9, 10; the tournament skips 7 and goes 8, 6, 9,
                    // 10, 12.
                    setState(8);
                }
                break;
            case 8:
                if (keyCode == -9997)
                {
                    if (mode == 100)
                    {
                        setState(7);
                    }
                    else
                    {
                        setState(5);
                    }
                }
                else if (keyCode == -9996 || keyCode == FIRE)
                {
                    courtIndex = optionSelected[0];
                    if (mode == 100)
                    {
                        setState(9);
                    }
                    else
                    {
                        setState(6);
                    }
                }
                break;
            case 9:
                if (keyCode == -9997)
                {
                    if (mode == 100)
                    {
                        setState(8);
                    }
                    else if (mode == 102)
                    {
                        setState(0);
                    }
                    else
                    {
                        setState(6);
                    }
                }
                else if (keyCode == -9996 || keyCode == FIRE)
                {
                    difficultyIndex = optionSelected[0];
                    // Quick match starts straight from difficulty, through the hint screens first
                    // when hints are on; the other modes continue to the rules screen.
                    if (mode == 102)
                    {
                        if(hintsEnabled)
                        {
                            // returnState remembers which screen backing out of the first hint
                            // page returns to.
                            returnState = state;
                            setState(13);
                        }
                        else
                        {
                            // MatchScreen receives actual set and game counts looked up through
                            // the index tables, plus the player's id through athleteChoices.
                            game.matchScreen = new MatchScreen(game, difficultyIndex, speedIndex, courtIndex, setsToWin[setsToWinIndex], gamesPerSet[gamesPerSetIndex], athleteChoices[playerIndex], opponentIndex);
                            game.setNextScreen(game.matchScreen);
                        }
                    }
                    else
                    {
                        setState(10);
                    }
                }
                break;
            case 10:
                if (keyCode == -9997)
                {
                    setState(9);
                }
                else if (keyCode == -9996 || keyCode == FIRE)
                {
                    gamesPerSetIndex = optionSelected[0];
                    setsPerMatchIndex = optionSelected[1];
                    // Sets to win follow the same index as sets per match, keeping the majority
                    // pairing.
                    setsToWinIndex = optionSelected[1];
                    if (mode == 100)
                    {
                        // Exhibition settings are stored as record 2, and the flag in the stats
                        // record lets the mode menu offer a resume.
                        saveRecord(2);
                        exhibitionSaved = true;
                        saveRecord(1);
                        if(hintsEnabled)
                        {
                            returnState = state;
                            setState(13);
                        }
                        else
                        {
                            game.matchScreen = new MatchScreen(game, difficultyIndex, speedIndex, courtIndex, setsToWin[setsToWinIndex], gamesPerSet[gamesPerSetIndex], athleteChoices[playerIndex], opponentIndex);
                            game.setNextScreen(game.matchScreen);
                        }
                    }
                    else
                    {
                        setState(12);
                    }
                }
                break;
            case 12:
                if (keyCode == -9997)
                {
                    // From stage view, round 0 returns to the rules screen, while any later round,
                    // including a finished tournament, returns to the main menu.
                    if (round != 3 && round == 0)
                    {
                        setState(10);
                    }
                    else if (round > 0)
                    {
                        setState(0);
                    }
                }
                else if (keyCode == -9996 || keyCode == FIRE)
                {
                    if (round == 3)
                    {
                        setState(0);
                    }
                    else
                    {
                        // The bracket is saved as record 4 and flagged in the stats record before
                        // the player's next match starts.
                        saveRecord(4);
                        tournamentSaved = true;
                        saveRecord(1);
                        if(hintsEnabled)
                        {
                            returnState = state;
                            setState(13);
                        }
                        else
                        {
                            game.matchScreen = new MatchScreen(game, difficultyIndex, speedIndex, courtIndex, setsToWin[setsToWinIndex], gamesPerSet[gamesPerSetIndex], athleteChoices[playerIndex], opponentIndex);
                            game.setNextScreen(game.matchScreen);
                        }
                    }
                }
                break;
            case 4:
                if (keyCode == -9997)
                {
                    // Forfeit: stats are reloaded, the saved flag is cleared, the in-progress
                    // store (3 or 5) is deleted with any exception ignored, one forfeit is counted
                    // and saved, and setup restarts at the player or court screen.
                    loadRecord(1);
                    int nextMode;
                    if (mode == 100)
                    {
                        exhibitionSaved = false;
                        nextMode = 6;
                        try
                        {
                            RecordStore.deleteRecordStore(Integer.toString(3));
                        }
                        catch (Exception ex)    {}
                    }
                    else
                    {
                        tournamentSaved = false;
                        nextMode = 8;
                        try
                        {
                            RecordStore.deleteRecordStore(Integer.toString(5));
                        }
                        catch (Exception ex)    {}
                    }
                    matchesForfeited++;
                    saveRecord(1);
                    setState(nextMode);
                }
                else if (keyCode == -9996 || keyCode == FIRE)
                {
                    // Resume: settings or the bracket are restored first because the MatchScreen
                    // constructor takes them. The in-progress record is loaded only after
                    // construction, since loadRecord modes 3 and 5 write into game.matchScreen.
                    if (mode == 100)
                    {
                        loadRecord(2);
                    }
                    else
                    {
                        // loadRecord(4) reads into slots, scores and matchScores element by
                        // element, so the arrays must exist first; they start null.
                        resetSlots();
                        loadRecord(4);
                    }
                    game.matchScreen = new MatchScreen(game, difficultyIndex, speedIndex, courtIndex, setsToWin[setsToWinIndex], gamesPerSet[gamesPerSetIndex], athleteChoices[playerIndex], opponentIndex);
                    if (mode == 100)
                    {
                        loadRecord(3);
                    }
                    else
                    {
                        loadRecord(5);
                    }
                    game.setNextScreen(game.matchScreen);
                }
                break;
            case 13:
                if(keyCode == -9997)
                {
                    // The three hint pages form a chain 13, 14, 15: back steps return one page,
                    // and from the first page back to returnState.
                    setState(returnState);
                }
                else if (keyCode == -9996 || keyCode == FIRE)
                {
                    setState(14);
                }
                break;
            case 14:
                if(keyCode == -9997)
                {
                    setState(13);
                }
                else if (keyCode == -9996 || keyCode == FIRE)
                {
                    setState(15);
                }
                break;
            case 15:
                if(keyCode == -9997)
                {
                    setState(14);
                }
                else if (keyCode == -9996 || keyCode == FIRE)
                {
                    game.matchScreen = new MatchScreen(game, difficultyIndex, speedIndex, courtIndex, setsToWin[setsToWinIndex], gamesPerSet[gamesPerSetIndex], athleteChoices[playerIndex], opponentIndex);
                    game.setNextScreen(game.matchScreen);
                }
                break;
            case 102:
                // The publisher splash can be skipped like the second splash, and then shows the
                // main menu with the same start-up as onTick.
                if ((keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) ||
                    keyCode == -9996 ||
                    keyCode == -9997 ||
                    keyCode == FIRE)
                {
                    SoundManager.instance.playSound(musicIntro, 2);
                    loadImages();
                    setState(0);
                }
                break;

        }
    }

    /**
     * Draws the background for every non-splash state, updates the bracket and paging arrow tiles,
     * and draws the title frame with both title lines on all but the main menu and the splashes.
     * It then draws the current state, and finally both soft-key labels. The splash states return
     * early and skip the labels.
     */
    public void drawContent(Graphics g)
    {
        if (state != 101 &&
                state != 102 &&
                state != 103)
        {
            g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        if (state == 12)
        {
            // Arrow tiles: 1 is an active left arrow and 0 a dimmed one at stage 0; 3 is an active
            // right arrow and 2 a dimmed one at the last stage. For example, at stage 3 of 4 the
            // right tile stays 2.
            arrowFrames[0] = 1;
            arrowFrames[1] = 2;
            if (optionSelected[selectedIndex] == 0)
            {
                arrowFrames[0] = 0;
            }
            if (optionSelected[selectedIndex] < optionCounts[selectedIndex] - 1)
            {
                arrowFrames[1] = 3;
            }
        }
        if((state >= 2 && state <= 3) || state == 12)
        {
            // Paging tiles: 5 (up) becomes 4 on the first page and 6 (down) becomes 7 while more
            // pages follow; this overrides the values setState chose for state 12.
            softArrowFrames[0] = 5;
            softArrowFrames[1] = 6;
            if(pageIndex == 0)
            {
                softArrowFrames[0] = 4;
            }
            if(pageIndex < pageCount - 1)
            {
                softArrowFrames[1] = 7;
            }
        }
        if (state != 0 &&
            state != 101 &&
            state != 102 &&
            state != 103)
        {
            g.drawImage(frame, 3, 1, Graphics.TOP | Graphics.LEFT);
            game.font.drawString(g, line1, 91, line1Y, Graphics.TOP | Graphics.HCENTER);
            game.font.drawString(g, line2, 91, line2Y, Graphics.TOP | Graphics.HCENTER);
        }
        switch (state)
        {
            case 101:
                g.drawImage(splash1, 0, 0, Graphics.TOP | Graphics.LEFT);
                return;
            case 102:
                g.setColor(0x100041);
                g.fillRect(0, 0, 176, 208);
                g.drawImage(logo, 0, 65, Graphics.TOP | Graphics.LEFT);
                g.drawImage(frame, 20, 65, Graphics.TOP | Graphics.LEFT);
                g.drawImage(copyrightImage, 84, 102, Graphics.TOP | Graphics.LEFT);
                // The notice is re-wrapped on every frame and drawn centred under the logo from
                // the current page.
                pages = wrapText("\u00a9 Acme Games 2004 All Rights Reserved.", new Rect(0, 0, 120, 60), game.normalFont);
                drawLines(g, (Vector) pages.elementAt(pageIndex), new Rect(88, 140, 120, 60), Graphics.TOP | Graphics.HCENTER, game.normalFont);
                return;
            case 103:
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                g.drawImage(splash2, 6, 55, Graphics.TOP | Graphics.LEFT);
                pages = wrapText("\u00a9 2004 Northwind Studio. All Rights Reserved.", new Rect(0, 0, 120, 60), game.normalFont);
                drawLines(g, (Vector) pages.elementAt(pageIndex), new Rect(88, 140, 120, 60), Graphics.TOP | Graphics.HCENTER, game.normalFont);
                return;
            // The main menu draws its logo and frame and then falls into case 5 to draw the
            // numbered item list.
            case 0:
                g.drawImage(logo, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(frame, 20, 0, Graphics.TOP | Graphics.LEFT);
                // falls through to draw the item list
            case 5:
                int y = 0;
                for (int i = 0; i < itemCount; i++)
                {
                    // The selected row switches to smallFont and selector tile 1; the local frame
                    // here shadows the image field of the same name.
                    BitmapFont font = game.normalFont;
                    int frame = 0;
                    if (selectedIndex == i)
                    {
                        font = game.smallFont;
                        frame = 1;
                    }
                    selector.drawTile(g, 4, listTop + (21 * i), frame);
                    font.drawString(g, itemLabels[i], 33, (listY + (21 * i)), Graphics.TOP | Graphics.LEFT);
                    font.drawString(g, String.valueOf(i + 1), 10, (listY + (21 * i)), Graphics.TOP | Graphics.LEFT);
                }
                break;
            case 1:
                g.setColor(0x100041);
                g.fillRect(1, 43, 173, 40);

                // The last stat (index itemCount - 1, here 4) goes in the top box, and the other
                // four in rows 21 px apart with colours alternating by row parity.
                game.normalFont.drawString(g, Constants.statsLabels[itemCount - 1], 82, 48, Graphics.TOP | Graphics.HCENTER);
                game.normalFont.drawString(g, values[itemCount - 1], 82, 65, Graphics.TOP | Graphics.HCENTER);

                for(int i = 0; i < itemCount - 1; i++)
                {
                    g.setColor(Constants.rowColors[i % 2]);
                    g.fillRoundRect(1, 87 + (21 * i), 140, 18, 6, 12);
                    g.fillRoundRect(143, 87 + (21 * i), 31, 18, 6, 12);

                    game.normalFont.drawString(g, Constants.statsLabels[i], 5, 87 + (21 * i), Graphics.TOP | Graphics.LEFT);
                    game.normalFont.drawString(g, values[i], 159, 87 + (21 * i), Graphics.TOP | Graphics.HCENTER);
                }
                break;
            case 2:
                g.setColor(0x100041);
                g.fillRoundRect(2, 42, 170, 128, 14, 14);

                arrowSprite.drawTile(g, 19, 48, 1);
                arrowSprite.drawTile(g, 137, 48, 3);

                game.normalFont.drawString(g, Constants.helpTopics[listIndex], 83, 45, Graphics.TOP | Graphics.HCENTER);
                drawLines(g, (Vector) pages.elementAt(pageIndex), new Rect(6, 63, 150, 114), Graphics.TOP | Graphics.LEFT, game.normalFont);

                // Paging arrows at the right edge use the tiles chosen at the top of this method.
                arrowSprite.drawTile(g, 156, 65, softArrowFrames[0]);
                arrowSprite.drawTile(g, 156, 152, softArrowFrames[1]);
                break;
            case 3:
                g.setColor(0x100041);
                g.fillRoundRect(2, 42, 170, 128, 14, 14);

                drawLines(g, (Vector) pages.elementAt(pageIndex), new Rect(6, 49, 150, 130), Graphics.TOP | Graphics.LEFT, game.normalFont);
                arrowSprite.drawTile(g, 156, 50, softArrowFrames[0]);
                arrowSprite.drawTile(g, 156, 152, softArrowFrames[1]);
                break;
            case 10:
                // Declared in case 10 and reused by case 11, since all cases share one switch
                // scope.
                int itemColor = 0;
                for(int j = 0; j < itemCount; j++)
                {
                    itemColor = 0x818181;
                    int arrowFrame1 = 0;
                    int arrowFrame2 = 2;
                    if(selectedIndex == j)
                    {
                        itemColor = 0xBCD74C;
                        arrowFrame1 = 1;
                        arrowFrame2 = 3;
                    }
                    g.setColor(0x100041);
                    g.fillRoundRect(2, rowY[j], rowWidth, rowHeight, 14, 14);
                    g.setColor(itemColor);
                    g.drawRoundRect(2, rowY[j], rowWidth, rowHeight, 14, 14);
                    g.drawRoundRect(3, rowY[j] + 1, rowWidth - 2, rowHeight - 2, 12, 12);

                    game.normalFont.drawString(g, itemLabels[j], 88, rowTextY[j], Graphics.TOP | Graphics.HCENTER);
                    // The value line is the selected entry of that row's option array, drawn 19 px
                    // under the label.
                    game.normalFont.drawString(g, optionValues[j][optionSelected[j]], 88, rowTextY[j] + 19, Graphics.TOP | Graphics.HCENTER);
                    arrowSprite.drawTile(g, 34, arrowY[j], arrowFrame1);
                    arrowSprite.drawTile(g, 126, arrowY[j], arrowFrame2);
                }
                break;
            case 11:
                for(int j = 0; j < itemCount; j++)
                {
                    itemColor = 0x818181;
                    int arrowFrame1 = 0;
                    int arrowFrame2 = 2;
                    if(selectedIndex == j)
                    {
                        itemColor = 0xBCD74C;
                        arrowFrame1 = 1;
                        arrowFrame2 = 3;
                    }
                    g.setColor(0x100041);
                    g.fillRoundRect(2, rowY[j], rowWidth, rowHeight, 14, 14);
                    g.setColor(itemColor);
                    g.drawRoundRect(2, rowY[j], rowWidth, rowHeight, 14, 14);
                    g.drawRoundRect(3, rowY[j] + 1, rowWidth - 2, rowHeight - 2, 12, 12);

                    game.normalFont.drawString(g, itemLabels[j], 10, rowTextY[j], Graphics.TOP | Graphics.LEFT);
                    game.normalFont.drawString(g, optionValues[j][optionSelected[j]], 114, rowTextY[j], Graphics.TOP | Graphics.HCENTER);
                    arrowSprite.drawTile(g, 69, arrowY[j], arrowFrame1);
                    arrowSprite.drawTile(g, 146, arrowY[j], arrowFrame2);
                }
                break;
            case 4:
            case 17:
                g.setColor(0x100041);
                g.fillRoundRect(7, 44, 162, 122, 14, 14);
                drawLines(g, (Vector) pages.elementAt(pageIndex), new Rect(11, 46, 158, 114), Graphics.TOP | Graphics.LEFT, game.normalFont);
                break;
            case 6:
            case 7:
                g.setColor(0x100041);
                g.fillRoundRect(7, 44, 162, 122, 14, 14);

                if(state == 7)
                {
                    // In state 7 the option is a player id already; in state 6 it indexes
                    // athleteChoices first, for the portrait, stats and name alike.
                    portraitSprite.drawTile(g, 63, 51, portraitFrames[optionSelected[0]]);
                }
                else
                {
                    portraitSprite.drawTile(g, 63, 51, portraitFrames[athleteChoices[optionSelected[0]]]);
                }
                for(int i = 0; i < 3; i++)
                {
                    game.normalFont.drawString(g, Constants.attributeLabels[i], 40, Constants.attributeY[i], Graphics.TOP | Graphics.LEFT);
                    if(state == 7)
                    {
                        // Columns 6 to 8 of the stats row are the three numbers shown beside the
                        // attribute labels.
                        game.normalFont.drawString(g, String.valueOf(Constants.athleteStats[optionSelected[0]][i+6]), 124, Constants.attributeY[i], Graphics.TOP | Graphics.LEFT);
                    }
                    else
                    {
                        game.normalFont.drawString(g, String.valueOf(Constants.athleteStats[athleteChoices[optionSelected[0]]][i+6]), 124, Constants.attributeY[i], Graphics.TOP | Graphics.LEFT);
                    }
                }
                if(state == 7)
                {
                    game.normalFont.drawString(g, optionValues[0][optionSelected[0]], 88, 103, Graphics.TOP | Graphics.HCENTER);
                }
                else
                {
                    game.normalFont.drawString(g, optionValues[0][athleteChoices[optionSelected[0]]], 88, 103, Graphics.TOP | Graphics.HCENTER);
                }
                arrowSprite.drawTile(g, 33, 70, 1);
                arrowSprite.drawTile(g, 133, 70, 3);
                break;
            case 8:
                g.setColor(0x100041);
                g.fillRoundRect(7, 44, 162, 122, 14, 14);

                // The court tile, name and surface all follow optionSelected[0], which courtIndex
                // takes when confirmed.
                courtSprite.drawTile(g, 63, 51, optionSelected[0]);
                arrowSprite.drawTile(g, 33, 70, 1);
                arrowSprite.drawTile(g, 133, 70, 3);
                game.normalFont.drawString(g, optionValues[0][optionSelected[0]], 88, 103, Graphics.TOP | Graphics.HCENTER);
                game.normalFont.drawString(g, Constants.resultLabels[3], 88, 123, Graphics.TOP | Graphics.HCENTER);
                game.normalFont.drawString(g, Constants.surfaceNames[optionSelected[0]], 88, 143, Graphics.TOP | Graphics.HCENTER);
                break;
            case 9:
                g.setColor(0x100041);

                g.fillRoundRect(7, 82, 162, 56, 14, 14);
                g.setColor(0xBCD74C);
                g.drawRoundRect(7, 82, 162, 56, 14, 14);
                g.drawRoundRect(8, 83, 160, 54, 12, 12);
                game.normalFont.drawString(g, optionValues[0][optionSelected[0]], 88, 100, Graphics.TOP | Graphics.HCENTER);
                arrowSprite.drawTile(g, 39, 105, 1);
                arrowSprite.drawTile(g, 129, 105, 3);
                break;
            case 12:
                // pair is the first bracket slot shown: page * 4 plus the stage offset. Stage 0
                // page 1 gives 4, stage 1 gives 8, stage 2 gives 12 and stage 3 gives 14.
                int pair = pageIndex * 4 + groupOffsets[optionSelected[0]];
                int entry = 0;
                // Only the first maxSets of the five score columns show numbers; the rest are
                // drawn as empty cells.
                int maxSets = setsPerMatch[setsPerMatchIndex];
                switch (optionSelected[0])
                {
                    case 0: // quarter-finals, two pages
                    case 1: // semi-finals
                        int teamsPerPage = 4;
                        for (int i = 0; i < teamsPerPage; i++)
                        {
                            // Names appear only for stages the tournament has reached (stage at
                            // most round).
                            if(optionSelected[0] < round +1) // names are shown only for stages already reached
                            {
                                if(slots[pair + entry] == athleteChoices[playerIndex])
                                {
                                    highlightFont.drawString(g, Constants.playerNames[slots[pair + entry]], 30, 37 + (i * 33), Graphics.TOP | Graphics.LEFT);
                                }
                                else
                                {
                                    game.normalFont.drawString(g, Constants.playerNames[slots[pair + entry]], 30, 37 + (i * 33), Graphics.TOP | Graphics.LEFT);
                                }
                            }

                            // Each pair gets one grid drawn at its upper row i, covering rows i
                            // and i + 1; entry advances per row, so pair + entry is the pair's
                            // upper slot.
                            if (i % 2 == 0) //only draw score bars for even couples
                            {
                                int[] upperColor = Constants.cellColors;
                                int[] lowerColor = Constants.cellColors;
                                drawBox(g, 30, 53 + (i * 33), 0x100042);
                                drawBox(g, 30, 53 + ((i + 1) * 33), 0x100042);
                                for (int j = 0; j < 5; j++) //set scores
                                {
                                    if(j < maxSets) //only sets that can be played get scores
                                    {
                                        upperColor = Constants.cellColors; //no color highlight
                                        lowerColor = Constants.cellColors; //no color highlight
                                        // A set column is highlighted for whichever side has more
                                        // games in it; equal values, such as unplayed zeros,
                                        // highlight neither.
                                        if (matchScores[pair + entry][j] > matchScores[pair + entry + 1][j])
                                        {
                                            upperColor = Constants.wonCellColors; //highlight for won set scores
                                        }
                                        else if (matchScores[pair + entry][j] < matchScores[pair + entry + 1][j])
                                        {
                                            lowerColor = Constants.wonCellColors; //highlight for won set scores
                                        }
                                        MatchScreen.drawScoreCell(g, 33 + (j * 21), 55 + (i * 33), upperColor);
                                        MatchScreen.drawScoreCell(g, 33 + (j * 21), 55 + ((i + 1) * 33),  lowerColor);
                                        game.smallFont.drawString(g, String.valueOf(matchScores[pair + entry][j]), 41 + (j * 21), 53 + (i * 33), Graphics.TOP | Graphics.HCENTER);
                                        game.smallFont.drawString(g, String.valueOf(matchScores[pair + entry + 1][j]), 41 + (j * 21), 53 + ((i + 1) * 33), Graphics.TOP | Graphics.HCENTER);
                                    }
                                    else
                                    {
                                        MatchScreen.drawScoreCell(g, 33 + (j * 21), 55 + (i * 33), Constants.emptyCellColors);
                                        MatchScreen.drawScoreCell(g, 33 + (j * 21), 55 + ((i + 1) * 33),  Constants.emptyCellColors);
                                    }
                                }
                                // Pairs start at rows 0 and 2, so their connectors sit at y 61 and
                                // 127, 66 px apart (two rows of 33).
                                if (i == 0)
                                {
                                    drawScoreBar(g, 149, 61, pair + entry);
                                }
                                else
                                {
                                    drawScoreBar(g, 149, 127, pair + entry);
                                }
                            }
                            entry++;
                        }
                        break;
                    case 2: // final
                        teamsPerPage = 2;
                        for (int i = 0; i < teamsPerPage; i++)
                        {
                            if(optionSelected[0] < round +1) // names are shown only for stages already reached
                            {
                                if(slots[pair + entry] == athleteChoices[playerIndex])
                                {
                                    highlightFont.drawString(g, Constants.playerNames[slots[pair + entry]], 30, 58 + (i * 33), Graphics.TOP | Graphics.LEFT);
                                }
                                else
                                {
                                    game.normalFont.drawString(g, Constants.playerNames[slots[pair + entry]], 30, 58 + (i * 33), Graphics.TOP | Graphics.LEFT);
                                }
                            }
                            if (i % 2 == 0) //only draw score bars for even couples
                            {
                                int[] upperColor = Constants.cellColors;
                                int[] lowerColor = Constants.cellColors;
                                drawBox(g, 30, 74 + (i * 33), 0x100042);
                                drawBox(g, 30, 74 + ((i + 1) * 33), 0x100042);

                                for (int j = 0; j < 5; j++) //set scores
                                {
                                    if(j < maxSets) //only sets that can be played get scores
                                    {
                                        upperColor = Constants.cellColors; //no color highlight
                                        lowerColor = Constants.cellColors; //no color highlight
                                        if (matchScores[pair + entry][j] > matchScores[pair + entry + 1][j])
                                        {
                                            upperColor = Constants.wonCellColors; //highlight for won set scores
                                        }
                                        else if (matchScores[pair + entry][j] < matchScores[pair + entry + 1][j])
                                        {
                                            lowerColor = Constants.wonCellColors; //highlight for won set scores
                                        }
                                        MatchScreen.drawScoreCell(g, 33 + (j * 21), 75 + (i * 33), upperColor);
                                        MatchScreen.drawScoreCell(g, 33 + (j * 21), 75 + ((i + 1) * 33),  lowerColor);
                                        game.smallFont.drawString(g, String.valueOf(matchScores[pair + entry][j]), 41 + (j * 21), 73 + (i * 33), Graphics.TOP | Graphics.HCENTER);
                                        game.smallFont.drawString(g, String.valueOf(matchScores[pair + entry + 1][j]), 41 + (j * 21), 73 + ((i + 1) * 33), Graphics.TOP | Graphics.HCENTER);
                                    }
                                    else
                                    {
                                        MatchScreen.drawScoreCell(g, 33 + (j * 21), 75 + (i * 33), Constants.emptyCellColors);
                                        MatchScreen.drawScoreCell(g, 33 + (j * 21), 75 + ((i + 1) * 33),  Constants.emptyCellColors);
                                    }
                                }
                                // The final has a single pair, so one connector at y 83.
                                drawScoreBar(g, 149, 83, pair + entry);
                            }
                            entry++;
                        }
                        break;
                    case 3: // winner
                        teamsPerPage = 1;
                        // draw Info box
                        g.setColor(0x100041);
                        g.fillRoundRect(21, 49, 66, 66, 14, 14);
                        g.fillRoundRect(93, 49, 66, 66, 14, 14);
                        g.fillRoundRect(4, 125, 168, 40, 14, 14);
                        g.drawImage(courtImage, 126, 56, Graphics.TOP | Graphics.HCENTER);
                        game.normalFont.drawString(g, Constants.tournamentNames[courtIndex], 88, 143, Graphics.TOP | Graphics.HCENTER);
                        // The winner's name and portrait appear only once the final is decided,
                        // from slot 14 (pair 14 plus entry 0).
                        if(round == 3)
                        {
                            if(slots[pair + entry] == athleteChoices[playerIndex])
                            {
                                highlightFont.drawString(g, Constants.playerNames[slots[pair + entry]], 90, 124, Graphics.TOP | Graphics.HCENTER);
                            }
                            else
                            {
                                game.normalFont.drawString(g, Constants.playerNames[slots[pair + entry]], 90, 124, Graphics.TOP | Graphics.HCENTER);
                            }
                            portraitSprite.drawTile(g, 29, 56, portraitFrames[slots[pair + entry]]);
                        }
                        break;
                }
                // The left arrow is always drawn; on the winner page the right and paging arrows
                // are left out.
                arrowSprite.drawTile(g, 1, 94, arrowFrames[0]);
                if(optionSelected[0] != 3)
                {
                    arrowSprite.drawTile(g, 15, 94, arrowFrames[1]);
                    arrowSprite.drawTile(g, 9, 80, softArrowFrames[0]);
                    arrowSprite.drawTile(g, 9, 107, softArrowFrames[1]);
                }
                break;
            case 13:
                g.setColor(0x100041);
                g.fillRoundRect(2, 41, 171, 128, 14, 14);
                g.setColor(0x6600);
                // A diagram of a court beside the keypad, drawn from fixed coordinates.
                g.fillRect(67, 45, 96, 94);
                g.setColor(0x80B380);
                g.drawRect(67, 45, 96, 94);
                g.drawLine(74, 45, 74, 139);
                g.drawLine(155, 45, 155, 139);
                g.drawLine(75, 68, 154, 68);
                g.drawLine(75, 115, 154, 115);
                g.drawLine(115, 78, 115, 137);

                g.fillRect(72, 92, 85, 2);
                for(int i = 0; i < 3; i++)
                {
                    g.setColor(0xFFFFFF);
                    g.fillRect(58, Constants.dividerY[i], 76, 2);
                    for(int j = 0; j < 3; j++)
                    {
                        // A 3 by 3 grid of key frames and labels, with a fourth-row key labelled 0
                        // drawn after the loop.
                        drawFrame(g, Constants.keypadX[j], Constants.keypadY[i]);
                        game.smallFont.drawString(g, Constants.keypadLabels[i][j], Constants.keypadLabelX[j], Constants.keypadY[i], Graphics.TOP | Graphics.LEFT);
                    }
                }
                drawFrame(g, Constants.keypadX[3], Constants.keypadY[3]);
                game.smallFont.drawString(g, String.valueOf(0), Constants.keypadLabelX[1], Constants.keypadY[3], Graphics.TOP | Graphics.LEFT);
                g.drawImage(iconImage, 109, 96, Graphics.TOP | Graphics.LEFT);
                g.setColor(0xFFFFFF);
                g.fillRect(58, 114, 48, 2);
                for(int i = 0; i < 5; i++)
                {
                    game.normalFont.drawString(g, Constants.hintTexts[i], Constants.hintX[i], Constants.hintY[i], Graphics.TOP | Graphics.LEFT);
                }
                break;
            case 14:
                g.setColor(0x100041);
                g.fillRoundRect(2, 41, 171, 128, 14, 14);
                drawLines(g, (Vector) pages.elementAt(pageIndex), new Rect(8, 40, 170, 70), Graphics.TOP | Graphics.LEFT, game.normalFont);

                // A four-colour bar with matching bands above and below its centre; three labelled
                // marks point at it.
                g.setColor(Constants.meterIllustrationColors[0]);
                g.fillRect(24, 110, 17, 56);

                g.setColor(Constants.meterIllustrationColors[1]);
                g.fillRect(26, 112, 13, 16);
                g.fillRect(26, 155, 13, 9);

                g.setColor(Constants.meterIllustrationColors[2]);
                g.fillRect(26, 120, 13, 5);
                g.fillRect(26, 150, 13, 5);

                g.setColor(Constants.meterIllustrationColors[3]);
                g.fillRect(26, 125, 13, 5);
                g.fillRect(26, 145, 13, 5);

                g.setColor(0xFFFFFF);
                for(int i = 0; i < 3; i++)
                {
                    game.normalFont.drawString(g, Constants.hintTexts[i + 6], 54, Constants.meterLabelY[i], Graphics.TOP | Graphics.LEFT);
                    g.fillRect(43, Constants.meterMarkY[i], 9, 1);
                }
                break;
            case 15:
                g.setColor(0x100041);
                g.fillRoundRect(2, 41, 171, 128, 14, 14);
                // Both text blocks are wrapped again on every frame, and pages keeps the last one.
                pages = wrapText(Constants.hintTexts[9], new Rect(0, 0, 170, 70)  , game.normalFont);
                drawLines(g, (Vector) pages.elementAt(pageIndex), new Rect(8, 40, 170, 70), Graphics.TOP | Graphics.LEFT, game.normalFont);
                g.setColor(0x423173);
                g.fillRoundRect(5, 95, 165, 36, 14, 14);
                g.drawImage(meterIcon, 8, 98, Graphics.TOP | Graphics.LEFT);
                g.drawImage(meterIcon, 90, 98, Graphics.TOP | Graphics.LEFT);
                g.setColor(0);
                g.fillRoundRect(15, 102, 70, 7, 4, 4);
                g.fillRoundRect(98, 102, 70, 7, 4, 4);

                g.setColor(0xFF0000);
                // Two sample meters, one short red fill and one long green fill, each under its
                // own energy label.
                g.fillRect(17, 104, 16, 3);
                g.setColor(0xFF00);
                g.fillRect(101, 104, 65, 3);
                game.normalFont.drawString(g, Constants.energyLabels[0], 32, 110, Graphics.TOP | Graphics.LEFT);
                game.normalFont.drawString(g, Constants.energyLabels[1], 115, 110, Graphics.TOP | Graphics.LEFT);
                pages = wrapText(Constants.hintTexts[10], new Rect(0, 0, 160, 60), game.normalFont);
                drawLines(g, (Vector) pages.elementAt(pageIndex), new Rect(8, 133, 160, 60), Graphics.TOP | Graphics.LEFT, game.normalFont);
                break;
        }
        game.softKeyFont.drawString(g, leftLabel, 3, 186, Graphics.TOP | Graphics.LEFT);
        game.softKeyFont.drawString(g, rightLabel, 172, 186, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * Always sums exactly 16 entries, so the array must hold at least 16; for example, wins of 3
     * and 2 elsewhere zero give 5.
     */
    public int sum(int[] a)
    {
        int result = 0;
        for (int i = 0; i < 16; i++)
        {
            result += a[i];
        }
        return result;
    }

    /**
     * Returns the player with the highest integer win percentage, breaking equal percentages in
     * favour of more wins. Players with no results keep ratio 0, so index 0 is returned when no
     * one has a positive ratio. For example, 2 of 2 and 5 of 5 both give 100, and the player with
     * 5 wins is chosen.
     */
    public int bestRatioIndex()
    {
        int[] ratios = new int[16];
        int bestIndex = 0;
        int bestRatio = 0;

        for (int i = 0; i < 16; i++)
        {
            if (wins[i] + losses[i] != 0)
            {
                ratios[i] = wins[i] * 100 / (wins[i] + losses[i]);
            }
            if (ratios[i] > bestRatio)
            {
                bestRatio = ratios[i];
                bestIndex = i;
            }
            if (ratios[i] == bestRatio)
            {
                if(wins[i] > wins[bestIndex])
                {
                    bestRatio = ratios[i];
                    bestIndex = i;
                }
            }
        }
        return bestIndex;
    }

    public void drawOverlay(Graphics g)
    {

    }

    /**
     * Draws an 18 px tall strip: a 1 px edge column shortened top and bottom, a 109 px body, a 3
     * px bar, a 2 px gap, a 2 px bar, and a shortened 1 px column at x + 118.
     */
    public void drawBox(Graphics g, int x, int y, int color)
    {
        g.setColor(color);
        g.fillRect(x, y + 1 + 1, 1, 14);
        g.fillRect(x + 1, y, 109, 18);
        g.fillRect(x + 109 + 1, y, 3, 18);
        g.fillRect(x + 109 + 6, y, 2, 18);
        g.fillRect(x + 109 + 9, y + 1, 1, 18 - 4);
    }
    /**
     * Draws a 14 px key frame: a light fill inset by 2 px inside a 2 px white border.
     */
    public void drawFrame(Graphics g, int x, int y)
    {
        g.setColor(0x9CB5D6);
        g.fillRect(x + 2, y + 2, 14 - 1, 14 - 2);
        g.setColor(0xFFFFFF);
        g.fillRect(x + 1, y, 14 + 1, 2);
        g.fillRect(x, y + 1, 2, 14);
        g.fillRect(x + 1, y + 1 + 14 - 1, 14 + 1, 2);
        g.fillRect(x + 1 + 15 - 1, y + 1, 2, 14);
    }

    /**
     * Saves one block of data to the record store named after the mode:
     * 0 = options, 1 = stats, 2 = single match settings, 3 = single match in progress,
     * 4 = tournament, 5 = tournament match in progress.
     */
    public final void saveRecord(int mode)
    {
        // Runs delete, open, write, add and close in that order. Any exception in the second try
        // is swallowed, so a failure after the delete leaves that mode with no stored record.
        RecordStore rs = null;

        try
        {
            // Deleting first keeps exactly one record in the store, which loadRecord finds as
            // getNextRecordID() - 1. The exception for a missing store is ignored.
            RecordStore.deleteRecordStore(Integer.toString(mode));
        }
        catch (Exception ignored)    {}
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        try
        {
            rs = RecordStore.openRecordStore(Integer.toString(mode), true);
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            // The write order must match loadRecord exactly. Ints are written as 4 bytes and
            // booleans as 1, so mode 0 is 4 + 1 + 1 + 1 = 7 bytes, and mode 1 is 2 + 64 + 64 + 32
            // = 162 bytes.
            switch (mode)
            {
                case 0: //Options
                    dos.writeInt(speedIndex);
                    dos.writeBoolean(SoundManager.instance.soundEnabled);

                    dos.writeBoolean(metricUnits);
                    dos.writeBoolean(hintsEnabled);
                    break;
                case 1: //STATS
                    dos.writeBoolean(exhibitionSaved);
                    dos.writeBoolean(tournamentSaved);
                    for(int i = 0; i < 16; i++)
                    {
                        dos.writeInt(wins[i]);
                    }
                    for(int i = 0; i < 16; i++)
                    {
                        dos.writeInt(losses[i]);
                    }
                    dos.writeInt(matchesForfeited);
                    dos.writeInt(playerIndex);
                    dos.writeInt(opponentIndex);
                    dos.writeInt(courtIndex);
                    dos.writeInt(difficultyIndex);
                    dos.writeInt(gamesPerSetIndex);
                    dos.writeInt(setsPerMatchIndex);
                    dos.writeInt(setsToWinIndex);
                    break;
                case 2: //single match settings
                    dos.writeInt(playerIndex);
                    dos.writeInt(opponentIndex);
                    dos.writeInt(courtIndex);
                    dos.writeInt(difficultyIndex);
                    dos.writeInt(gamesPerSetIndex);
                    dos.writeInt(setsPerMatchIndex);
                    dos.writeInt(setsToWinIndex);
                    break;
                case 3: //single match in progress
                    // Modes 3 and 5 read every field from game.matchScreen, so it must exist; the
                    // loop lengths come from its arrays.
                    dos.writeInt(game.matchScreen.setsPlayed);
                    dos.writeInt(game.matchScreen.servingSide);

                    for (int i = 0; i < game.matchScreen.gameScores[0].length; i++)
                    {
                        dos.writeInt(game.matchScreen.gameScores[0][i]);
                        dos.writeInt(game.matchScreen.gameScores[1][i]);
                    }
                    for (int i = 0; i < game.matchScreen.secondServes.length; i++)
                    {
                        dos.writeInt(game.matchScreen.firstServes[i]);
                        dos.writeInt(game.matchScreen.secondServes[i]);
                        dos.writeInt(game.matchScreen.doubleFaults[i]);
                        dos.writeInt(game.matchScreen.unforcedErrors[i]);
                        dos.writeInt(game.matchScreen.aceCount[i]);
                    }
                    for (int i = 0; i < game.matchScreen.setsWon.length; i++)
                    {
                        dos.writeInt(game.matchScreen.setsWon[i]);
                    }
                    dos.writeBoolean(game.matchScreen.tieBreak);
                    break;
                case 4: //TOURNAMENT
                    dos.writeInt(playerIndex);
                    dos.writeInt(opponentIndex);
                    dos.writeInt(courtIndex);
                    dos.writeInt(difficultyIndex);
                    dos.writeInt(gamesPerSetIndex);
                    dos.writeInt(setsPerMatchIndex);
                    dos.writeInt(setsToWinIndex);
                    dos.writeInt(round);
                    // The player's current pair slots are saved with the bracket so a resumed
                    // match can be reported back through recordResult.
                    dos.writeInt(pairA);
                    dos.writeInt(pairB);
                    // 10 ints plus 15 slots, 15 scores and 15 by 5 set scores give 115 ints, or
                    // 460 bytes.
                    for(int i = 0; i < 15; i++)
                    {
                        dos.writeInt(slots[i]);
                    }
                    for(int i = 0; i < 15; i++)
                    {
                        dos.writeInt(scores[i]);
                    }
                    for (int i = 0; i < 15; i++)
                    {
                        for(int j = 0; j < 5; j++)
                        {
                            dos.writeInt(matchScores[i][j]);
                        }
                    }
                    break;
                case 5: //tournament match in progress
                    dos.writeInt(game.matchScreen.setsPlayed);
                    dos.writeInt(game.matchScreen.servingSide);

                    for (int i = 0; i < game.matchScreen.gameScores[0].length; i++)
                    {
                        dos.writeInt(game.matchScreen.gameScores[0][i]);
                        dos.writeInt(game.matchScreen.gameScores[1][i]);
                    }
                    for (int i = 0; i < game.matchScreen.secondServes.length; i++)
                    {
                        dos.writeInt(game.matchScreen.firstServes[i]);
                        dos.writeInt(game.matchScreen.secondServes[i]);
                        dos.writeInt(game.matchScreen.doubleFaults[i]);
                        dos.writeInt(game.matchScreen.unforcedErrors[i]);
                        dos.writeInt(game.matchScreen.aceCount[i]);
                    }
                    for (int i = 0; i < game.matchScreen.setsWon.length; i++)
                    {
                        dos.writeInt(game.matchScreen.setsWon[i]);
                    }
                    dos.writeBoolean(game.matchScreen.tieBreak);
                    break;
            }

            // The buffer is taken before the streams are closed and stored as one new record in
            // the freshly created store.
            byte[] b = baos.toByteArray();

            rs.addRecord(b, 0, b.length);

            dos.close();
            dos = null;
            baos.close();
            baos = null;
            rs.closeRecordStore();
            rs = null;
        }
        catch (Exception e)    {}
        dos  = null;
        baos = null;
        rs   = null;
    }

    /**
     * Loads one block of data from the record store named after the mode
     * (same modes as saveRecord). A missing store sets the defaults.
     */
    public final void loadRecord(int mode)
    {
        // Streams and the store are nulled at the end whatever the outcome, but they are closed
        // only on the success path.
        RecordStore rs = null;
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        try
        {
            // Opening without create makes a missing store throw RecordStoreNotFoundException,
            // which applies the defaults below.
            rs = RecordStore.openRecordStore(Integer.toString(mode), false);
            // saveRecord leaves a single record, so the record just before the next free id is the
            // one it wrote.
            byte[] data = rs.getRecord(rs.getNextRecordID() - 1);
            bais = new ByteArrayInputStream(data);
            dis = new DataInputStream(bais);

            // Reads fields in the same order saveRecord writes them, per mode.
            switch (mode)
            {
                case 0:  //OPTIONS
                    speedIndex = dis.readInt();
                    SoundManager.instance.soundEnabled = dis.readBoolean();

                    metricUnits = dis.readBoolean();
                    hintsEnabled = dis.readBoolean();
                    break;
                case 1: //STATS
                    exhibitionSaved = dis.readBoolean();
                    tournamentSaved = dis.readBoolean();
                    for(int i = 0; i < 16; i++)
                    {
                        wins[i] = dis.readInt();
                    }
                    for(int i = 0; i < 16; i++)
                    {
                        losses[i] = dis.readInt();
                    }
                    matchesForfeited = dis.readInt();
                    playerIndex = dis.readInt();
                    opponentIndex = dis.readInt();
                    courtIndex = dis.readInt();
                    difficultyIndex = dis.readInt();
                    gamesPerSetIndex = dis.readInt();
                    setsPerMatchIndex = dis.readInt();
                    setsToWinIndex = dis.readInt();
                    break;
                case 2: //single match settings
                    playerIndex = dis.readInt();
                    opponentIndex = dis.readInt();
                    courtIndex = dis.readInt();
                    difficultyIndex = dis.readInt();
                    gamesPerSetIndex = dis.readInt();
                    setsPerMatchIndex = dis.readInt();
                    setsToWinIndex = dis.readInt();
                    break;
                case 3: //single match in progress
                    // Modes 3 and 5 write into an existing game.matchScreen; the resume path in
                    // state 4 builds it before calling these.
                    game.matchScreen.setsPlayed     = dis.readInt();
                    game.matchScreen.servingSide     = dis.readInt();

                    for (int i = 0; i < game.matchScreen.gameScores[0].length; i++)
                    {
                        game.matchScreen.gameScores[0][i] = dis.readInt();
                        game.matchScreen.gameScores[1][i] = dis.readInt();
                    }

                    for (int i = 0; i < game.matchScreen.secondServes.length; i++)
                    {
                        game.matchScreen.firstServes[i] = dis.readInt();
                        game.matchScreen.secondServes[i] = dis.readInt();
                        game.matchScreen.doubleFaults[i] = dis.readInt();
                        game.matchScreen.unforcedErrors[i] = dis.readInt();
                        game.matchScreen.aceCount[i] = dis.readInt();
                    }

                    for (int i = 0; i < game.matchScreen.setsWon.length; i++)
                    {
                        game.matchScreen.setsWon[i] = dis.readInt();
                    }

                    game.matchScreen.tieBreak     = dis.readBoolean();
                    break;
                case 4:  //TOURNAMENT
                    playerIndex = dis.readInt();
                    opponentIndex = dis.readInt();
                    courtIndex = dis.readInt();
                    difficultyIndex = dis.readInt();
                    gamesPerSetIndex = dis.readInt();
                    setsPerMatchIndex = dis.readInt();
                    setsToWinIndex = dis.readInt();
                    round = dis.readInt();
                    pairA = dis.readInt();
                    pairB = dis.readInt();
                    // Reads into the current arrays, so slots, scores and matchScores must be
                    // allocated before mode 4 is loaded.
                    for(int i = 0; i < 15; i++)
                    {
                        slots[i] = dis.readInt();
                    }
                    for(int i = 0; i < 15; i++)
                    {
                        scores[i] = dis.readInt();
                    }
                    for (int i = 0; i < 15; i++)
                    {
                        for (int j = 0; j < 5; j++)
                        {
                            matchScores[i][j] = dis.readInt();
                        }
                    }
                    break;
                case 5: //tournament match in progress
                    game.matchScreen.setsPlayed     = dis.readInt();
                    game.matchScreen.servingSide     = dis.readInt();

                    for (int i = 0; i < game.matchScreen.gameScores[0].length; i++)
                    {
                        game.matchScreen.gameScores[0][i] = dis.readInt();
                        game.matchScreen.gameScores[1][i] = dis.readInt();
                    }

                    for (int i = 0; i < game.matchScreen.secondServes.length; i++)
                    {
                        game.matchScreen.firstServes[i] = dis.readInt();
                        game.matchScreen.secondServes[i] = dis.readInt();
                        game.matchScreen.doubleFaults[i] = dis.readInt();
                        game.matchScreen.unforcedErrors[i] = dis.readInt();
                        game.matchScreen.aceCount[i] = dis.readInt();
                    }

                    for (int i = 0; i < game.matchScreen.setsWon.length; i++)
                    {
                        game.matchScreen.setsWon[i] = dis.readInt();
                    }

                    game.matchScreen.tieBreak     = dis.readBoolean();
                    break;
            }
            bais.close();
            bais = null;
            dis.close();
            dis = null;
            rs.closeRecordStore();
            rs = null;
            dis = null;
            data = null;
        }
        catch (RecordStoreNotFoundException rsnfe)
        {
            // Defaults apply only to a missing store. Any other exception, such as a truncated
            // record, is swallowed and leaves whatever fields were read so far.
            switch (mode)
            {
                case 0:
                    speedIndex = 0;
                    SoundManager.instance.soundEnabled = true;

                    metricUnits = true;
                    hintsEnabled = true;
                    break;
                case 1:
                    exhibitionSaved = false;
                    tournamentSaved = false;
                    playerIndex = 0;
                    opponentIndex = 1;
                    courtIndex = 0;
                    difficultyIndex = 0;
                    // Index 4 means 6 games per set; index 2 means up to 5 sets with 3 needed to
                    // win.
                    gamesPerSetIndex = 4;
                    setsPerMatchIndex = 2;
                    // The stats default leaves wins, losses and matchesForfeited unchanged.
                    setsToWinIndex = setsPerMatchIndex;
                    break;
                case 2:
                    playerIndex = 0;
                    opponentIndex = 1;
                    courtIndex = 0;
                    difficultyIndex = 0;
                    gamesPerSetIndex = 4;
                    setsPerMatchIndex = 2;
                    setsToWinIndex = setsPerMatchIndex;
                    break;
                case 3:
                    game.matchScreen.setsPlayed = 0;
                    break;
                case 4:
                    playerIndex = 0;
                    opponentIndex = 1;
                    courtIndex = 0;
                    difficultyIndex = 0;
                    gamesPerSetIndex = 4;
                    setsPerMatchIndex = 2;
                    setsToWinIndex = setsPerMatchIndex;
                    round = 0;
                    // A missing bracket store gets empty arrays, which also makes later reads by
                    // index safe to run.
                    slots = new int[15];
                    scores = new int[15];
                    matchScores = new int[15][5];
                    break;
                case 5:
                    game.matchScreen.setsPlayed = 0;
                    break;
            }
        }
        catch (Exception e)    {}
        bais = null;
        dis = null;
        rs = null;
    }

    /**
     * 15 bracket positions (8 + 4 + 2 + 1, laid out by groupOffsets) with up to 5 set scores each.
     */
    public void resetSlots()
    {
        slots = new int[15];
        scores = new int[15];
        matchScores = new int[15][5];
    }
    // fills the draw with the eight players of a group in random order, the player in slot 0
    public void shuffleSlots(int group)
    {
        // The group picks 8 consecutive player ids; group 1 gives ids 8 to 15.
        for (int i = 0; i < 8; i++)
        {
            slots[i] = i + group * 8;
        }
        // Each position is swapped with a random position from 0 to 7.
        for (int i = 0; i < 8; i++)
        {
            int rndm = GameMidlet.randomInt(0, 8 - 1);
            int tempnum = slots[i];
            slots[i] = slots[rndm];
            slots[rndm] = tempnum;
        }
        int tempnum = 0;
        // Moves the player's athlete to slot 0, so the player always opens in the first pair
        // against slot 1. This needs the athlete to be in the group, which the caller's choice of
        // group ensures.
        for (int i = 0; i < 8; i++)
        {
            if (slots[i] == athleteChoices[playerIndex])
            {
                tempnum = slots[0];
                slots[0] = athleteChoices[playerIndex];
                slots[i] =  tempnum;
                break;
            }
        }
    }
    // plays out the computer matches of the current round; returns whether the player still has a match in it
    public boolean simulateRound()
    {
        boolean playerMatch = false;
        int wonSets = setsToWin[setsToWinIndex]; // sets needed to win a match
        int gamesInSet = gamesPerSet[gamesPerSetIndex]; // games needed to win a set
        int maxSetCount = setsPerMatch[setsPerMatchIndex]; // maximum number of sets

        // Visits each pair in the current round's block. Pairs already decided (either side at
        // wonSets) are skipped, and a pair holding the player's athlete is left unplayed and
        // reported through the return value.
        for (int i = groupOffsets[round]; i < groupOffsets[round] + groupSizes[round]; i+=2)
        {
            int score1 = 0;
            int score2 = 0;
            if (scores[i] < wonSets && scores[i+1] < wonSets)
            {

                if (slots[i] != athleteChoices[playerIndex] && slots[i+1] != athleteChoices[playerIndex])
                {
                    for (int matchSet = 0; matchSet < maxSetCount; matchSet++)
                    {
                        // Draws random game counts until they differ. The higher side is raised to
                        // gamesInSet, plus one when the margin would be under 2. With gamesInSet
                        // 6: draws 5 and 3 give 6-3, draws 5 and 6 give 5-7, and draws 6 and 6
                        // give 7-6 or 6-7 at random.
                        score1 = score2 = 0;
                        while (score1 == score2)
                        {
                            score1 = GameMidlet.randomInt(0, gamesInSet);
                            score2 = GameMidlet.randomInt(0, gamesInSet);
                            if (score1 > score2)
                            {
                                score1 = gamesInSet;
                                if (score1 - score2 < 2)
                                {
                                    score1++;
                                }
                            }
                            else if (score1 < score2)
                            {
                                score2 = gamesInSet;
                                if (score2 - score1 < 2)
                                {
                                    score2++;
                                }
                            }
                            else if (score1 == score2 && score1 == gamesInSet)  // tie at the set length: one side takes an extra game
                            {
                                if (GameMidlet.randomInt(1, 2) == 1)
                                {
                                    score1++;
                                }
                                else
                                {
                                    score2++;
                                }
                            }
                        }
                        // The set winner gains a set, and the match stops as soon as either side
                        // reaches the sets needed, leaving the later columns at 0.
                        if (score1 > score2)
                        {
                            scores[i]++;
                        }
                        else
                        {
                            scores[i + 1]++;
                        }
                        matchScores[i][matchSet] = score1;
                        matchScores[i + 1][matchSet] = score2;
                        if(scores[i]>= wonSets || scores[i + 1]>= wonSets)
                        {
                            break;
                        }
                    }
                }
                else
                {
                    playerMatch = true;
                }
            }
        }
        return playerMatch;
    }
    public void advanceRound()
    {
        // Computer pairs are simulated first; the player's own pair must already have its sets
        // counted by recordResult.
        simulateRound();

        int wonSets = setsToWin[setsToWinIndex]; // sets needed to win a match
        // Copies every entry of the finished round that reached wonSets into the next round's
        // block, in order. For example, the winners among slots 0 to 7 go to 8 to 11. Called with
        // round 3 this would index past groupOffsets.
        round ++;
        int startIndex1 = groupOffsets[round-1]; //past round start index
        int startIndex2 = groupOffsets[round]; //current round start index

        int groupSize1 = groupSizes[round-1];

        int tempIndex = startIndex2;
        for (int i = startIndex1; i < startIndex1 + groupSize1; i++)
        {
            if (scores[i] >= wonSets)
            {
                slots[tempIndex] = slots[i];
                tempIndex++;
            }
        }
    }
    /**
     * Stores the player's set scores in the player's row (pairA) and the opponent's row (pairB).
     * It then counts sets by comparing each of the 5 columns, where equal columns such as unplayed
     * zeros count for no one. Finally it advances the bracket and re-enters the bracket screen.
     */
    public void recordResult(int[][] resultArray)
    {
        matchScores[pairA] = resultArray[0];
        matchScores[pairB] = resultArray[1];
        for (int i = 0; i < 5; i++)
        {
            if (resultArray[0][i] > resultArray[1][i])
            {
               scores[pairA]++;
            }
            else if (resultArray[0][i] < resultArray[1][i])
            {
               scores[pairB]++;
            }
        }
        advanceRound();
        setState(12); // update tourney results screen
    }
    /**
     * Looks for the player's athlete in any pair of the current round. When found, pairA is the
     * player's slot, pairB the other slot, and opponentIndex that slot's player id; false means
     * the player has no pair left in this round.
     */
    public boolean findPlayerPair()
    {
        boolean foundMatch = false;

        for (int i = groupOffsets[round]; i < groupOffsets[round] + groupSizes[round]; i+=2)
        {
            if(slots[i] == athleteChoices[playerIndex])
            {
                foundMatch = true;
                pairA = i;
                pairB = i + 1;
                opponentIndex = slots[pairB];
            }
            else if(slots[i + 1] == athleteChoices[playerIndex])
            {
                foundMatch = true;
                pairA = i + 1;
                pairB = i;
                opponentIndex = slots[pairB];
            }
        }
        return foundMatch;
    }
    /**
     * Draws a bracket connector for the pair starting at slot i: an upper arm at y, a lower arm at
     * y + 32, and a stub at y + 15. The arm of the side with more sets won is highlighted, and
     * neither is highlighted when sets are level.
     */
    public void drawScoreBar(Graphics g, int x, int y, int i)
    {
        int color1 = Constants.cellColors[1]; //default stroke color
        int color2 = Constants.cellColors[1]; //default stroke color

        if (scores[i] > scores[i+1])
        {
            color1 = Constants.wonCellColors[1]; //highlighted score bar
        }
        else if (scores[i] < scores[i+1])
        {
            color2 = Constants.wonCellColors[1]; //highlighted score bar
        }
        g.setColor(color1);
        g.fillRect(x, y, 16, 2);
        g.fillRect(x + 16 - 1, y + 1, 2, 16);

        g.setColor(color2);
        g.fillRect(x, y + 16 + 16, 16, 2);
        g.fillRect(x + 16 - 1, y + 16 + 1, 2, 16);

        g.setColor(Constants.cellColors[1]); //default stroke color
        g.fillRect(x + 16 - 1, y + 16 - 1, 16, 2);
    }


    /**
     * The same Tennis object passed to the superclass; it supplies fonts, elapsed time,
     * matchScreen and screen switching.
     */
    private Tennis game;
    public long startTime;
    public Image logo         = null;
    public Image frame        = null;
    public Image background   = null;
    public TileSheet selector       = null;
    public TileSheet arrowSprite    = null;
    public Image meterIcon      = null;
    public Image courtImage;
    public Image splash1;
    public Image splash2;
    public Image copyrightImage;
    public TileSheet portraitSprite;
    public TileSheet courtSprite;
    public Image iconImage;

    /**
     * Screen number read by every handler. 101, 103 and 102 are the splash sequence, 0 the main
     * menu, 5 the mode choice, 6 to 10 match setup, 11 settings, 12 the bracket, 13 to 15 hints,
     * and 1, 2, 3, 4 and 17 the text, stats and confirmation screens.
     */
    public int state = 0;
    public int returnState = 0;

    public int itemCount;
    public int selectedIndex;
    public String[] itemLabels      = new String[6];
    public int listTop;   // y of the first selector bar
    public int listY;     // y of the first item label
    /**
     * Per-row option data for up to 4 rows: the value names, their count and the chosen index, all
     * indexed by selectedIndex.
     */
    String[][] optionValues  = new String[4][];
    int[] optionCounts       = new int[4];
    int[] optionSelected     = new int[4];
    /**
     * Row geometry arrays taken from Constants by setState, used only by the option-row screens 10
     * and 11.
     */
    int[] rowY;
    int[] rowTextY;
    int[] arrowY;
    int rowWidth;
    int rowHeight;

    /**
     * The two title lines and their y positions drawn in the header frame; an empty line2 draws
     * nothing visible.
     */
    String line1;
    String line2;
    int line1Y;
    int line2Y;
    String selectedName;
    public String rightLabel;
    public String leftLabel;
    public int listSize;
    public int listIndex;
    public int pageCount;
    public int pageIndex;
    String[] listStrings;
    /**
     * The current screen's wrapped text: a Vector of pages, each a Vector of lines.
     */
    public Vector pages;
    /**
     * Left and right stage-arrow tiles for the bracket screen, recomputed on every frame.
     */
    int[] arrowFrames    = new int[2];
    int[] softArrowFrames  = new int[2];
    /**
     * Bracket layout in the 15 slots: 8 first-round entries from 0, 4 from 8, 2 from 12, and the
     * winner at 14.
     */
    public int[] groupOffsets = new int[]{0, 8, 12, 14};
    public int[] groupSizes = new int[]{8, 4, 2, 1};
    /**
     * Player ids in bracket order; scores holds sets won per slot in its current match, and
     * matchScores the games per set.
     */
    public int[] slots;
    public int[] scores;
    public int[][] matchScores;

    public int round = 0; // current tournament stage, 3 once the final is decided
    /**
     * The player's slot and the opponent's slot in the current round, set by findPlayerPair and
     * used by recordResult.
     */
    public int pairA = 0;
    public int pairB = 1;
    public BitmapFont highlightFont;

    public int mode = 0; //100 = single match, 101 = tournament, 102 = quick match
    public int playerIndex = 0;
    public int opponentIndex = 1;
    public int courtIndex = 0;
    public int difficultyIndex = 0;
    public int gamesPerSetIndex = 4; // index into gamesPerSet
    public int[] setsToWin = new int[]{1, 2, 3}; // sets needed to win a match
    public int speedIndex = 0;

    /**
     * Static, like setsPerMatchIndex, so the values are shared by every instance.
     */
    public static int[] setsPerMatch = new int[]{1, 3, 5}; // maximum number of sets per match
    public int[] gamesPerSet = new int[]{2, 3, 4, 5, 6};  // games needed to win a set

    /**
     * Static, unlike the other match-length indexes; saved and loaded with them in records 1, 2
     * and 4.
     */
    public static int setsPerMatchIndex = 2;
    public int setsToWinIndex;

    public String[] values = new String[5];
    /**
     * Maps the 16 player ids to the 9 portrait tiles; ids 4 to 7 share tile 7 and ids 11 to 15
     * share tile 8.
     */
    public int[] portraitFrames = new int[]{0, 1, 2, 3, 7, 7, 7, 7, 4, 5, 6, 8, 8, 8, 8, 8};
    /**
     * The 7 player ids the user can pick, split across the two groups of eight used by
     * shuffleSlots.
     */
    public int[] athleteChoices = new int[]{0, 1, 2, 3, 8, 9, 10};

    // stats
    public int[] wins      = new int[16];
    /**
     * Per player id, 16 entries, matching the fixed loops in sum, bestRatioIndex and the stats
     * record.
     */
    public int[]    losses    = new int[16];
    public int    matchesForfeited      = 0;
    /**
     * When set, the mode menu sends the user to the resume prompt instead of a fresh setup; both
     * flags are kept in the stats record.
     */
    public boolean    exhibitionSaved     = false;
    public boolean tournamentSaved = false;
    /**
     * Set once the bracket needs no more simulation; cleared when a new tournament starts.
     */
    public boolean roundsFinished = false;
    public boolean hintsEnabled = true;
    /**
     * Sound flag captured when the settings screen opens and restored if it is left without
     * confirming.
     */
    public boolean savedSound = false;
    public boolean soundEnabled = true;
    public boolean metricUnits = true;

    /**
     * Handles returned by SoundManager.loadSound, reloaded on every focus gain.
     */
    public int musicIntro;
    public int musicMenu;
}
