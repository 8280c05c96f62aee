/*
 * Drives menu, text, dialog and name-entry screens whose layout is read from the resource "m". The
 * constructor reads the colour and keypad-letter tables, then loads page 3. loadPage seeks to a
 * page record and resolves branch pages at once, but leaves the stream open so buildPage can
 * finish reading it on the next update. Input handlers only set pending flags, and update applies
 * them in a fixed order, building any pending page first and dropping inputs made before it.
 * runOpcodes acts on the selected itemTable row: it changes GameState values, loads pages, or
 * requests an exit that applyTransition passes on.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScriptScreen implements GameCallbacks {

    /**
     * Letters cycled by each digit key in multi-tap entry, indexed by the digit and filled from
     * the data file by the constructor.
     */
    private static String[] keyChars = new String[10];
    /**
     * mode is the page type from the record (0 menu, 1 text, 2 dialog, 3 name entry, 4 to 6
     * hand-off, 7 branch); nextPage and backPage come from the current page record.
     */
    private static int mode, itemCount, nextPage, backPage;
    private static Command[] commands;
    private static DataInputStream dataStream;
    /**
     * Set by input handlers and loadPage and consumed by update on the next tick; actionChanged is
     * consumed by applyTransition.
     */
    private static boolean pendingBuild, pendingSelect, pendingReturn, actionChanged;
    /**
     * pendingScroll and pendingSwitch hold a step of -1, 0 or 1; nextAction is 1 to 3 for modes 4
     * to 6, 4 for exit and 0 otherwise.
     */
    private static int pendingScroll, pendingSwitch, nextAction;
    private static ScreenManager host;
    private static int[] colourTable;
    // per entry: value id, target page, opcodes, sub-item count, first sub-item label, argument count, first argument, entry state
    private static int[][] itemTable;
    /**
     * Argument bytes of all entries packed end to end; each entry's slice starts at its column 6
     * and is read as id, value pairs.
     */
    private static int[] opcodeArgs;
    /**
     * Labels of every switchable entry packed end to end; an entry's slice starts at its column 4
     * and is indexed by the entry's current value.
     */
    private static String[] subItemLabels;
    private StringBuffer nameBuffer;
    /**
     * lastKey is the digit pressed last, or -1 once the pending letter is committed; charIndex is
     * the position in that key's letters; idleTimer counts down to the commit.
     */
    private int lastKey = -1, charIndex, idleTimer;
    private boolean idleRedrawn = true; // the idle timeout has redrawn the name since the last key
    private int fieldIndex, entryMode, clickId; // entryMode 0: letters by multi-tap, 1: digits
    private Command deleteCommand;

    public ScriptScreen(ScreenManager host) {
        try {
            ScriptScreen.host = host;
            // A DataInputStream only moves forward, so loadPage reopens the resource and skips
            // from the start for each page.
            dataStream = new DataInputStream(getClass().getResourceAsStream("m"));
            int skip, length, pageCount;

            // Colour table
            colourTable = new int[9];
            // The file starts with a page count byte and a two-byte offset per page; that table is
            // skipped here and used by loadPage.
            pageCount = readValue(2);
            readValue(-pageCount * 2);
            for (int i = 0; i < 9; i++) {
                colourTable[i] = readValue(4);
            }

            // Key character table
            skip = readValue(3);
            readValue(-skip);
            int i = 0;
            StringBuffer letters;
            // Reads exactly ten strings, one per digit 0 to 9, each a length byte followed by one
            // byte per character.
            while (true) {
                letters = new StringBuffer();
                length = readValue(2);
                for (int z = 0; z < length; z++) {
                    letters.append((char) readValue(2));
                }
                keyChars[i] = letters.toString();
                if (++i == 10) {
                    break;
                }
            }

            dataStream.close();
            dataStream = null;
            // One remembered menu position per page, indexed by page number minus one, so pages
            // are numbered 1 to pageCount.
            GameState.savedIndices = new int[pageCount];
            // Any exception while reading is swallowed, leaving the tables filled up to that
            // point.
            loadPage(3);
        } catch (Exception e) {
        }
    }

    public final int[] getColourTable() {
        return colourTable;
    }

    /**
     * Sets up a screen from outside the page data: type becomes the mode and amount the item
     * count, except that name entry (type 3) uses amount as the entry mode, edits field 0 and
     * shows it with a trailing cursor. Given commands replace the list and are added to the host.
     */
    public final void openScreen(int type, int amount, Command[] itemCommands) {
        mode = type;
        itemCount = amount;
        GameState.currentIndex = 0;
        if (mode == 3) {
            deleteCommand = new Command(ResourceLoader.getString(-1), Command.CANCEL, 1);
            entryMode = amount;
            fieldIndex = 0;
            String savedName = GameState.getText(0);
            nameBuffer = new StringBuffer();
            if (savedName != null) {
                nameBuffer.append(savedName);
            }
            Renderer.showText(new StringBuffer().append(nameBuffer.toString()).append("_").toString());
        }
        commands = itemCommands;
        if (itemCommands != null) {
            refreshCommands();
        }
    }

    public final void loadPage(int page) {
        int tmp;
        // Page 22 is not read from the file; it acts like the exit bit of runOpcodes.
        if (page == 22) {
            runOpcodes(2);
            return;
        }

        dataStream = new DataInputStream(getClass().getResourceAsStream("m"));
        // Page p's offset entry starts at byte 2p-1, just after the count byte; page 3 skips 5
        // bytes and reads bytes 5 and 6. The offset is then skipped from just after that entry.
        tmp = 2 * page - 1;
        readValue(-tmp);
        tmp = readValue(3);
        readValue(-tmp);
        mode = readValue(2);

        if (mode == 7) // Conditional branch
        {
            // A branch record holds a value id followed by a table of page-number bytes; the value
            // is skipped as a byte count, so value 2 reads the third page number.
            readValue(2); // Unused parameter
            tmp = readValue(2);

            tmp = GameState.getValue(tmp);
            readValue(-tmp);
            tmp = readValue(2);
            closeData();
            // The branch page is loaded in place of this one.
            loadPage(tmp);

        } else {
            // These page numbers serve closeScreen, back commands, dialog close and the target of
            // non-menu pages.
            nextPage = readValue(2);
            backPage = readValue(2);

            switch (mode) {
                case 4:
                    nextAction = 1;
                    break;
                case 5:
                    nextAction = 2;
                    break;
                case 6:
                    nextAction = 3;
                    break;
                default:
                    nextAction = 0;
                    // The stream stays open, positioned after the two page numbers, so buildPage
                    // continues reading on the next update.
                    pendingBuild = true;
            }
            if (nextAction != 0) closeData();                        // Modes 4-6 build no page
            // Pages of mode 0 to 3 give action 0, so entering one from a hand-off page also flags
            // a change for applyTransition.
            if (GameState.getNextAction() != nextAction) actionChanged = true;
            GameState.setPage(page);
        }
        // Remove the old page's commands
        if (commands != null) {
            // The old commands are removed even when no page will be built, so the host shows none
            // until refreshCommands adds the new set.
            for (int i = 0; i < commands.length; i++) {
                if (commands[i] != null) {
                    host.removeCommand(commands[i]);
                }
            }
        }
        if (deleteCommand != null) host.removeCommand(deleteCommand);
        commands = null;
        deleteCommand = null;
    }

    /**
     * Errors on close are ignored, and the field is cleared either way.
     */
    private static void closeData() {
        try {
            dataStream.close();
        } catch (Exception e) {
        }
        dataStream = null;
    }

    /**
     * Continues the record loadPage left open: colour byte and header string id, then for
     * non-dialog pages an image id, title placement byte, the commands and a mode-specific body.
     */
    private void buildPage() {
        int tmp, tmp2, tmp3;

        tmp3 = readValue(2);                                        // Color of the box
        tmp = readValue(3);                                         // Header string
        itemTable = new int[1][8];                                  // Flush old table

        if (mode == 2)                                              // If dialog box is to be shown...
        {
            // The dialog is inset by 20 on each side; it returns before commands are added or the
            // index is restored.
            Renderer.openBox(20, 20, GameMIDlet.screenWidth - 40, GameMIDlet.screenHeight - 40, 255, tmp3, new int[]{-1, -1, -1});
            Renderer.showText(ResourceLoader.getString(tmp));
            closeData();
            return;
        }

        Image image = ResourceLoader.getImage(readValue(4));        // Image shown with the title
        String title = ResourceLoader.getString(tmp);               // Title string
        if (readValue(1) != 0) {
            title = null;
        }                                                            // Title string placement

        commands = new Command[tmp2 = readValue(2)];                // Create commands
        for (int i = 0; i < tmp2; i++) {
            // Each command is a label string id and a Command type byte, all with priority 1.
            commands[i] = new Command(ResourceLoader.getString(readValue(3)), readValue(2), 1);
        }


        if (mode == 0)                                              // If main menu is to be shown...
        {
            itemCount = 0;                                          // Reset current entry count

            if (GameState.getPage() == 11) // Language selection screen
            {
                String[] languages = ResourceLoader.getLanguageNames();
                Renderer.openMenu(languages.length, image, ResourceLoader.getString(tmp), tmp3, 0, 0, -1, -1, null);
                for (int i = 0; i < languages.length; i++) {
                    Renderer.setItem(i, null, languages[i], 0);
                    itemCount++;
                }
                GameState.currentIndex = GameState.getValue(2);
                Renderer.scroll(0);
            } else {
                Renderer.openMenu(tmp2 = readValue(2), image, title, tmp3, 0, 0, -1, -1, null); // Load menu properties
                int nextLabel = 0, nextArg = 0;

                // Sized for every entry, but hidden entries take no row, so only the first
                // itemCount rows are filled.
                itemTable = new int[tmp2][8];
                subItemLabels = new String[readValue(2)];
                opcodeArgs = new int[readValue(2)];

                for (int i = 0; i < tmp2; i++)                      // iterate through all entries
                {
                    tmp = readValue(2);
                    tmp3 = readValue(2);
                    // A nonzero flag byte means the state comes from GameState; state 1 hides the
                    // entry, and other states are kept in column 7 and passed to the renderer.
                    if (tmp3 != 0) {
                        tmp3 = GameState.getEntryState(tmp);
                    }

                    // Written before the hidden check; a hidden entry's row is reused by the next
                    // entry because itemCount does not advance.
                    itemTable[itemCount][7] = tmp3;
                    if (tmp3 == 1) {                                // Hidden entry: skip its data
                        // The skip mirrors the read path below: 8 bytes for title, image, target
                        // and opcodes, then 2 bytes per sub-item plus one value-id byte if there
                        // are any, then the argument bytes; 3 sub-items skip 3*2+1 = 7 bytes.
                        readValue(-8);
                        int skip = readValue(2);
                        readValue(-(skip * 2 + Math.min(1, skip)));
                        skip = readValue(2);
                        readValue(-skip);
                        continue;
                    }

                    itemTable[itemCount][0] = tmp;
                    title = ResourceLoader.getString(readValue(3));
                    image = ResourceLoader.getImage(readValue(4));
                    itemTable[itemCount][1] = readValue(2);         // target page
                    itemTable[itemCount][2] = readValue(2);         // opcodes run on select
                    int count = readValue(2);
                    itemTable[itemCount][3] = count;                // number of sub-items
                    itemTable[itemCount][4] = nextLabel;            // first sub-item id
                    if (count > 0)                                  // if has sub-items...
                    {
                        itemTable[itemCount][0] = readValue(2);     // trigger flag may be different from flag pointer if has sub-items
                        // The shown label is chosen by the current value; with the first label at
                        // index 4 and value 1, label 5 is shown.
                        tmp = GameState.getValue(itemTable[itemCount][0]) + nextLabel;
                        for (int z = 0; z < count; z++) {
                            // Labels read as the title plus the sub-item in brackets, e.g. title
                            // Sound and sub-item On give "Sound [On]".
                            subItemLabels[nextLabel++] = new StringBuffer().append(title).append(" [").append(ResourceLoader.getString(readValue(3))).append("]").toString();
                        }
                        title = subItemLabels[tmp];
                    }

                    count = readValue(2);                           // number of opcode arguments
                    itemTable[itemCount][5] = count;
                    itemTable[itemCount][6] = nextArg;
                    if (count > 0) {
                        for (int z = 0; z < count; z++) {
                            opcodeArgs[nextArg++] = readValue(2);
                        }
                    }

                    Renderer.setItem(itemCount++, image, title, tmp3);
                }
            }
        } else                                                    // Non-dialog box, non-menu mode...
        {
            String text = null;

            if (mode == 3)                                          // If name entry screen is to be created...
            {
                deleteCommand = new Command(ResourceLoader.getString(-1), Command.CANCEL, 1);
                fieldIndex = readValue(2);
                entryMode = readValue(2);
                String savedName = GameState.getText(fieldIndex);
                nameBuffer = new StringBuffer();
                if (savedName != null) {
                    nameBuffer.append(savedName);
                }
                text = nameBuffer.toString();
                // Cleared so update redraws the name once the idle timer is at zero.
                idleRedrawn = false;
            } else if (mode == 1) {
                text = ResourceLoader.getString(readValue(3));    // Additional property for reading page
            }

            // Non-menu pages use row 0 only: it is enabled, targets nextPage, and its arguments
            // start at index 0 because column 6 stays 0.
            itemTable[0][7] = 0;
            itemTable[0][1] = nextPage;                            // target page
            itemTable[0][2] = readValue(2);                         // opcodes run on select
            tmp = readValue(2);                                     // number of opcode arguments
            itemTable[0][5] = tmp;                                  // number of opcode arguments

            opcodeArgs = new int[tmp * 2];
            for (tmp2 = 0; tmp2 < tmp; tmp2++) {
                opcodeArgs[tmp2] = readValue(2);
            }

            Renderer.openPage(image, title, tmp3, 0, 0, -1, -1, null);
            Renderer.showText(text);
        }
        closeData();
        // Restores the position remembered for this page, which update saves on each menu scroll
        // and runOpcodes resets to 0 when the page is entered through an entry.
        GameState.currentIndex = GameState.savedIndices[GameState.getPage() - 1];
        refreshCommands();
        Renderer.scroll(0);
    }

    /**
     * In name entry with a non-empty name, BACK is left off and the delete command is shown
     * instead, so that soft key removes characters until the name is empty.
     */
    private void refreshCommands() {
        if (deleteCommand != null) host.removeCommand(deleteCommand);
        for (int i = 0; i < commands.length; i++) {
            host.removeCommand(commands[i]);
            if (mode != 3 || nameBuffer.length() == 0 || commands[i].getCommandType() != Command.BACK) host.addCommand(commands[i], null);
        }
        if (mode == 3 && nameBuffer.length() != 0) host.addCommand(deleteCommand, null);
    }

    // opcodes is a bit set: bit 0 goes to the entry's page, 1 exits (from page 14 through the more-games URL),
    // 2 switches the entry's value, 5 sets the entry's values
    private void runOpcodes(int opcodes) {
        int bit, targetPage;

        // Bits are tested from 7 down to 0 and subtracted as handled, so once higher bits are
        // gone, opcodes < bit means the bit is clear. The order is set values (5), switch (2),
        // exit (1), then go to page (0); e.g. 33 sets values and then loads the target page. Bits
        // with no case are just cleared.
        for (int i = 7; i >= 0; i--) {
            bit = 1 << i;
            if (opcodes < bit) {
                continue;
            }

            // Read from the selected row for each bit, but only bit 0 uses it.
            targetPage = itemTable[GameState.currentIndex][1];
            switch (i) {
                case 0:
                    if (GameState.getPage() == 3 && targetPage == 14) clickId = 0; // Reset click counter
                    // The target page opens at its first entry.
                    GameState.savedIndices[targetPage - 1] = 0;
                    loadPage(targetPage);
                    break; // go to the page

                case 1:
                    // On page 14 the more-games URL property gets the click count, the carrier id
                    // when set, and the code of the language in value 2; sound is turned off
                    // before the platform request, and failures are ignored.
                    if (GameState.getPage() == 14) {
                        GameMIDlet parent = GameMIDlet.getInstance();
                        String url = parent.getAppProperty("DChoc-MoreGames-URL");
                        if (url != null) {
                            url = new StringBuffer().append(url).append("&clk=").append(clickId).toString();
                            String carrierId = parent.getAppProperty("DChoc-Carrier-ID");
                            if (carrierId != null) {
                                url = new StringBuffer().append(url).append("&car=").append(carrierId).toString();
                            }
                            String[] langCodes = ResourceLoader.getLanguageCodes();
                            url = new StringBuffer().append(url).append("&lng=").append(langCodes[GameState.getValue(2)]).toString();
                            parent.sound.setEnabled(false);
                            try {
                                parent.platformRequest(url);
                            } catch (Exception e) {
                            }
                        }
                    } // opens the more-games URL
                    // On any page the exit is then handed to applyTransition as action 4.
                    nextAction = 4;
                    actionChanged = true;
                    break;
                case 5: {
                    int count = itemTable[GameState.currentIndex][5];
                    int first = itemTable[GameState.currentIndex][6];
                    // Arguments are id, value pairs, so count is a byte count; count 4 sets two
                    // values.
                    for (int z = 0; z < count; z += 2) {
                        GameState.setValue(opcodeArgs[first + z], opcodeArgs[first + z + 1]);
                    }
                    break; // set values
                }
                case 2: {
                    int value;
                    // Steps the value by pendingSwitch and wraps within the sub-item count: with 3
                    // sub-items, 2 + 1 gives 0, and 0 - 1 gives -1 % 3 = -1, which becomes 2.
                    if ((value = (GameState.getValue(itemTable[GameState.currentIndex][0]) + pendingSwitch) % itemTable[GameState.currentIndex][3]) < 0) {
                        value = itemTable[GameState.currentIndex][3] - 1;
                    }
                    GameState.setValue(itemTable[GameState.currentIndex][0], value);
                    // The row's label is replaced by the sub-item label of the new value.
                    Renderer.setItem(GameState.currentIndex, null, subItemLabels[itemTable[GameState.currentIndex][4] + value], 0);
                    Renderer.scroll(0);
                    break; // switch a value
                }
            }
            opcodes -= bit;
        }
    }

    /**
     * Clears GameState's next action; result 1 then loads the next page and result 2 the back
     * page.
     */
    public final void closeScreen(int result) {
        GameState.setNextAction(0);
        switch (result) {
            case 1:
                loadPage(nextPage);
                break;
            case 2:
                loadPage(backPage);
                break;
        }
    }

    public final void applyTransition() {
        // Closes the renderer and publishes the action only once per change.
        if (actionChanged) {
            Renderer.close();
            GameState.setNextAction(nextAction);
            actionChanged = false;
        }
    }

    public final void enter() {
    }

    /**
     * Applies, in order, the idle commit of a multi-tap letter, a pending page build, then pending
     * scroll, switch, select and return.
     */
    public final void update(int dt, int now) {
        idleTimer -= dt;
        idleTimer = Math.max(0, idleTimer);
        // At 20 characters this step is skipped, so lastKey stays set and a repeat press keeps
        // cycling the last letter.
        if (idleTimer == 0 && !idleRedrawn && mode == 3 && nameBuffer.length() < 20) // Name entry mode only
        {
            // Forgetting the key commits the letter, so the next press of the same key starts a
            // new character.
            lastKey = -1;
            if (entryMode == 0) {
                Renderer.showText(new StringBuffer().append(nameBuffer.toString()).append("_").toString());
            } else {
                Renderer.showText(nameBuffer.toString());
            }
            Renderer.scroll(0);
            idleRedrawn = true;
        }

        if (pendingBuild) {
            buildPage();
            pendingBuild = false;
            // Inputs made before the page was built are dropped.
            pendingScroll = pendingSwitch = 0;
            pendingSelect = false;
        }
        if (pendingScroll != 0) {
            // Menus move the selection only within 0 to itemCount-1 and remember it per page; a
            // dialog closes on a downward step once the renderer reports its end; every other case
            // just scrolls the renderer.
            if (mode == 0 || mode == 2 && pendingScroll == 1) {
                if (mode == 0) {
                    if (GameState.currentIndex + pendingScroll >= 0 && GameState.currentIndex + pendingScroll < itemCount) {
                        GameState.currentIndex += pendingScroll;
                        Renderer.scroll(pendingScroll);
                        GameState.savedIndices[GameState.getPage() - 1] = GameState.currentIndex;
                    }
                } else {
                    if (Renderer.isAtEnd()) {
                        Renderer.close();
                        loadPage(backPage);
                    } else {
                        Renderer.scroll(pendingScroll);
                    }
                }
            } else {
                Renderer.scroll(pendingScroll);
            }
            pendingScroll = 0;
        }
        if (pendingSwitch != 0) {
            // Switching only acts on menu rows whose opcodes are exactly the switch bit and whose
            // state is 0; runOpcodes reads pendingSwitch as the step.
            if (mode == 0 && GameState.currentIndex < itemTable.length && itemTable[GameState.currentIndex][2] == 4 && itemTable[GameState.currentIndex][7] == 0) {
                runOpcodes(4);
            }
            pendingSwitch = 0;
        }
        if (pendingSelect) {
            pendingSelect = false;
            if (mode == 2) {
                Renderer.close();
                loadPage(backPage);
            } else if (GameState.getPage() == 11) {
                // The language list has no item table, so the chosen index is stored directly as
                // value 2.
                GameState.setValue(2, GameState.currentIndex);
                Renderer.close();
                loadPage(nextPage);
            } else if (itemTable[GameState.currentIndex][7] == 0) {
                if (itemTable[GameState.currentIndex][2] == 4) {
                    // Select on a switch-only row steps the value forward by one, as the right key
                    // does.
                    pendingSwitch = 1;
                    runOpcodes(itemTable[GameState.currentIndex][2]);
                    pendingSwitch = 0;
                } else {
                    runOpcodes(itemTable[GameState.currentIndex][2]);
                }
            }
        }
        if (pendingReturn) {
            loadPage(backPage);
            pendingReturn = false;
        }
    }

    public final void paintScreen(Graphics g, boolean pointerVisible) {
        Renderer.paint(g);
    }

    public final void onKeyPressed(int keyCode, int gameAction) {
        if (mode == 3) // Name entry mode only
        {
            // In letter mode, pressing the same key again before the commit cycles that key's
            // letters in place; with a key of 3 letters, four quick presses show letters 0, 1, 2
            // and then 0 again.
            if (keyCode >= '0' && keyCode <= '9') {
                keyCode -= '0';

                if (entryMode == 1) {
                    editChar((char) (keyCode + '0'));
                } else {
                    if (keyCode == lastKey) {
                        charIndex = ++charIndex % keyChars[keyCode].length();
                        nameBuffer.setCharAt(nameBuffer.length() - 1, keyChars[keyCode].charAt(charIndex));
                        GameState.setText(fieldIndex, nameBuffer.toString());
                    } else {
                        charIndex = 0;
                        editChar(keyChars[keyCode].charAt(charIndex));
                    }
                }
                // The first character swaps BACK for the delete command.
                if (nameBuffer.length() == 1) {
                    refreshCommands();
                }
                lastKey = keyCode;
                // Starts the commit countdown, which update reduces by dt.
                idleTimer = 1200;
                Renderer.showText(nameBuffer.toString());
                Renderer.scroll(0);
            } else {
                // These keys commit the pending letter at once by zeroing the timer and forgetting
                // the key.
                if (keyCode == '#' || keyCode == '8' || gameAction == Canvas.DOWN) {
                    idleTimer = 0;
                    lastKey = -1;
                }
            }
            // Lets update redraw the name once the timer reaches zero.
            idleRedrawn = false;

            // Key code -8 deletes the last character.
            if (keyCode == -8 && mode == 3 && nameBuffer.length() != 0) {
                editChar((char) 0);
                return;
            }
        } else {
            // Outside name entry, keys only set pending flags for update: 2 and 8 scroll, 5
            // selects, 4 and 6 switch.
            if (keyCode == '2') {
                pendingScroll = -1;
                return;
            }
            if (keyCode == '8') {
                pendingScroll = 1;
                return;
            }
            if (keyCode == '5') {
                pendingSelect = true;
                return;
            }
            if (keyCode == '4') {
                pendingSwitch = -1;
                return;
            }
            if (keyCode == '6') {
                pendingSwitch = 1;
                return;
            }
            // Other digits, '#' and '*' return here, so they never act through their game action.
            if (keyCode >= '0' && keyCode <= '9' || keyCode == '#' || keyCode == '*') {
                return;
            }
            if (gameAction == Canvas.UP) {
                pendingScroll = -1;
                return;
            }
            if (gameAction == Canvas.DOWN) {
                pendingScroll = 1;
                return;
            }
            if (gameAction == Canvas.FIRE) {
                pendingSelect = true;
                return;
            }
            if (gameAction == Canvas.LEFT) {
                pendingSwitch = -1;
                return;
            }
            if (gameAction == Canvas.RIGHT) {
                pendingSwitch = 1;
            }
        }
    }

    public final void onKeyReleased(int keyCode, int gameAction) {
    }

    /**
     * BACK returns to the back page in menu, text and name-entry modes; CANCEL, the delete
     * command, removes a character; OK selects; EXIT runs the exit bit.
     */
    public final void onCommand(Command cmd) {
        switch (cmd.getCommandType()) {
            case Command.BACK:
                if (mode == 0 || mode == 1 || mode == 3) {
                    pendingReturn = true;
                    return;
                }
                break;
            case Command.CANCEL:
                if (mode == 3 && nameBuffer.length() != 0) {
                    editChar((char) 0);
                    return;
                }
                break;
            case Command.OK:
                pendingSelect = true;
                return;
            case Command.EXIT:
                runOpcodes(2);
                break;
        }
    }

    /**
     * Char 0 deletes the last character, and callers pass it only when the name is non-empty;
     * emptying the name brings BACK back. Other chars are appended up to 20, after which the last
     * one is overwritten. Each edit stores the name in text field fieldIndex.
     */
    private void editChar(char toEdit) {
        if (toEdit == 0) {
            nameBuffer.deleteCharAt(nameBuffer.length() - 1);
            idleRedrawn = false;
            if (nameBuffer.length() == 0) {
                refreshCommands();
            }
        } else {
            if (nameBuffer.length() < 20) {
                nameBuffer.append(toEdit);
            } else {
                nameBuffer.setCharAt(nameBuffer.length() - 1, toEdit);
            }
        }
        GameState.setText(fieldIndex, nameBuffer.toString());
    }

    // type 1: signed byte, 2: unsigned byte, 3: short, 4: int; a negative type skips that many bytes
    private static int readValue(int type) {
        // Any read error, including end of stream, leaves result at 0, so a short file reads as
        // zeros.
        int result = 0;
        try {
            switch (type) {
                case 1:
                    result = dataStream.readByte();
                    break;
                case 2:
                    result = dataStream.readUnsignedByte();
                    break;
                case 3:
                    result = dataStream.readShort();
                    break;
                case 4:
                    result = dataStream.readInt();
                    break;
                default:
                    dataStream.skipBytes(-type);
            }
        } catch (Exception ex) {
        }
        return result;
    }
}
