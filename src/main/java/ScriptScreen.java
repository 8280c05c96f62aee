import java.io.DataInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScriptScreen implements GameCallbacks {

    private static String[] keyChars = new String[10];
    private static int mode, itemCount, firstPage, secondPage;
    private static Command[] commands;
    private static DataInputStream dataStream;
    private static boolean pendingInit, pendingAction, pendingReturn, actionChanged;
    private static int pendingMove, pendingStep, nextAction;
    private static ScreenManager host;
    private static int[] colourTable;
    private static int[][] itemTable;
    private static int[] itemLinks;
    private static String[] itemLabels;
    private StringBuffer nameBuffer;
    private int lastKey = -1, charIndex, idleTimer;
    private boolean noEntryYet = true;
    private int fieldIndex, entryMode, clickId;
    private Command leftCommand;

    public ScriptScreen(ScreenManager host) {
        try {
            ScriptScreen.host = host;
            dataStream = new DataInputStream(getClass().getResourceAsStream("m"));
            int tmp, tmp2, indexCount;

            // State table
            colourTable = new int[9];
            indexCount = readValue(2);
            readValue(-indexCount * 2);
            for (int i = 0; i < 9; i++) {
                colourTable[i] = readValue(4);
            }

            // Key character table
            tmp = readValue(3);
            readValue(-tmp);
            int i = 0;
            StringBuffer tmpstr;
            while (true) {
                tmpstr = new StringBuffer();
                tmp2 = readValue(2);
                for (int z = 0; z < tmp2; z++) {
                    tmpstr.append((char) readValue(2));
                }
                keyChars[i] = tmpstr.toString();
                if (++i == 10) {
                    break;
                }
            }

            dataStream.close();
            dataStream = null;
            GameState.savedIndices = new int[indexCount];
            loadPage(3);
        } catch (Exception e) {
        }
        return;
    }

    public final int[] getColourTable() {
        return colourTable;
    }

    public final void openScreen(int type, int amount, Command[] itemCommands) {
        mode = type;
        itemCount = amount;
        GameState.currentIndex = 0;
        if (mode == 3) {
            leftCommand = new Command(ResourceLoader.getString(-1), Command.CANCEL, 1);
            entryMode = amount;
            fieldIndex = 0;
            String val = GameState.getText(0);
            nameBuffer = new StringBuffer();
            if (val != null) {
                nameBuffer.append(val);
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
        if (page == 22) {
            runOpcodes(2);
            return;
        }

        dataStream = new DataInputStream(getClass().getResourceAsStream("m"));
        tmp = 2 * page - 1;
        readValue(-tmp);
        tmp = readValue(3);
        readValue(-tmp);
        mode = readValue(2);

        if (mode == 7) // Conditional branch
        {
            readValue(2); // Unused parameter
            tmp = readValue(2);

            tmp = GameState.getValue(tmp);
            readValue(-tmp);
            tmp = readValue(2);
            closeData();
            loadPage(tmp);

        } else {
            firstPage = readValue(2);
            secondPage = readValue(2);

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
                    pendingInit = true;
            }
            if (nextAction != 0) closeData();                        // Modes 4-6 build no page
            if (GameState.getNextAction() != nextAction) actionChanged = true;
            GameState.setPage(page);
        }
        // Clean up
        if (commands != null) {
            for (int i = 0; i < commands.length; i++) {
                if (commands[i] != null) {
                    host.removeCommand(commands[i]);
                }
            }
        }
        if (leftCommand != null) host.removeCommand(leftCommand);
        commands = null;
        leftCommand = null;
    }

    private static void closeData() {
        try {
            dataStream.close();
        } catch (Exception e) {
        }
        dataStream = null;
    }

    private void buildPage() {
        int tmp, tmp2, tmp3;

        tmp3 = readValue(2);                                        // Color of the box
        tmp = readValue(3);                                         // Header string
        itemTable = new int[1][8];                                  // Flush old table

        if (mode == 2)                                              // If dialog box is to be shown...
        {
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
                int tmp4 = 0, tmp5 = 0;

                itemTable = new int[tmp2][8];
                itemLabels = new String[readValue(2)];
                itemLinks = new int[readValue(2)];

                for (int i = 0; i < tmp2; i++)                      // iterate through all entries
                {
                    tmp = readValue(2);
                    tmp3 = readValue(2);
                    if (tmp3 != 0) {
                        tmp3 = GameState.getEntryState(tmp);
                    }

                    itemTable[itemCount][7] = tmp3;
                    if (tmp3 == 1) {                                // Hidden entry: skip its data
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
                    itemTable[itemCount][4] = tmp4;                 // first sub-item id
                    if (count > 0)                                  // if has sub-items...
                    {
                        itemTable[itemCount][0] = readValue(2);     // trigger flag may be different from flag pointer if has sub-items
                        tmp = GameState.getValue(itemTable[itemCount][0]) + tmp4;
                        for (int z = 0; z < count; z++) {
                            itemLabels[tmp4++] = new StringBuffer().append(title).append(" [").append(ResourceLoader.getString(readValue(3))).append("]").toString();
                        }
                        title = itemLabels[tmp];
                    }

                    count = readValue(2);                           // number of opcode arguments
                    itemTable[itemCount][5] = count;
                    itemTable[itemCount][6] = tmp5;
                    if (count > 0) {
                        for (int z = 0; z < count; z++) {
                            itemLinks[tmp5++] = readValue(2);
                        }
                    }

                    Renderer.setItem(itemCount++, image, title, tmp3);
                }
            }
        } else                                                    // Non-dialog box, non-menu mode...
        {
            String abut = null;

            if (mode == 3)                                          // If name entry screen is to be created...
            {
                leftCommand = new Command(ResourceLoader.getString(-1), Command.CANCEL, 1);
                fieldIndex = readValue(2);
                entryMode = readValue(2);
                String val = GameState.getText(fieldIndex);
                nameBuffer = new StringBuffer();
                if (val != null) {
                    nameBuffer.append(val);
                }
                abut = nameBuffer.toString();
                noEntryYet = false;
            } else if (mode == 1) {
                abut = ResourceLoader.getString(readValue(3));    // Additional property for reading page
            }

            itemTable[0][7] = 0;
            itemTable[0][1] = firstPage;                            // target page
            itemTable[0][2] = readValue(2);                         // opcodes run on select
            tmp = readValue(2);                                     // number of opcode arguments
            itemTable[0][5] = tmp;                                  // number of opcode arguments

            itemLinks = new int[tmp * 2];
            for (tmp2 = 0; tmp2 < tmp; tmp2++) {
                itemLinks[tmp2] = readValue(2);
            }

            Renderer.openPage(image, title, tmp3, 0, 0, -1, -1, null);
            Renderer.showText(abut);
        }
        closeData();
        GameState.currentIndex = GameState.savedIndices[GameState.getPage() - 1];
        refreshCommands();
        Renderer.scroll(0);
    }

    private void refreshCommands() {
        if (leftCommand != null) host.removeCommand(leftCommand);
        for (int i = 0; i < commands.length; i++) {
            host.removeCommand(commands[i]);
            if (mode != 3 || nameBuffer.length() == 0 || commands[i].getCommandType() != 2) host.addCommand(commands[i], null);
        }
        if (mode == 3 && nameBuffer.length() != 0) host.addCommand(leftCommand, null);
    }

    private void runOpcodes(int id) {
        int tmp2, tmp3;

        for (int i = 7; i >= 0; i--) {
            tmp2 = 1;
            for (int z = 0; z < i; z++) {
                tmp2 <<= 1;
            }
            if (id < tmp2) {
                continue;
            }

            tmp3 = itemTable[GameState.currentIndex][1];
            switch (i) {
                case 0:
                    if (GameState.getPage() == 3 && tmp3 == 14) clickId = 0; // Reset click counter
                    GameState.savedIndices[tmp3 - 1] = 0;
                    loadPage(tmp3);
                    break; // page transition

                case 1:
                    if (GameState.getPage() == 14) {
                        GameMIDlet parent = GameMIDlet.getInstance();
                        String tmp = parent.getAppProperty("DChoc-MoreGames-URL");
                        if (tmp != null) {
                            tmp = new StringBuffer().append(tmp).append("&clk=").append(clickId).toString();
                            String car = parent.getAppProperty("DChoc-Carrier-ID");
                            if (car != null) {
                                tmp = new StringBuffer().append(tmp).append("&car=").append(car).toString();
                            }
                            String[] langNames = ResourceLoader.getLanguageCodes();
                            tmp = new StringBuffer().append(tmp).append("&lng=").append(langNames[GameState.getValue(2)]).toString();
                            parent.sound.setEnabled(false);
                            try {
                                parent.platformRequest(tmp);
                            } catch (Exception e) {
                            }
                        }
                    } // opens the more-games URL
                    nextAction = 4;
                    actionChanged = true;
                    break;
                case 5: {
                    int count = itemTable[GameState.currentIndex][5];
                    int first = itemTable[GameState.currentIndex][6];
                    for (int z = 0; z < count; z += 2) {
                        GameState.setValue(itemLinks[first + z], itemLinks[first + z + 1]);
                    }
                    break; // side modificators
                }
                case 2: {
                    int value;
                    if ((value = (GameState.getValue(itemTable[GameState.currentIndex][0]) + pendingStep) % itemTable[GameState.currentIndex][3]) < 0) {
                        value = itemTable[GameState.currentIndex][3] - 1;
                    }
                    GameState.setValue(itemTable[GameState.currentIndex][0], value);
                    Renderer.setItem(GameState.currentIndex, null, itemLabels[itemTable[GameState.currentIndex][4] + value], 0);
                    Renderer.scroll(0);
                    break; // flag switch
                }
            }
            id -= tmp2;
        }
    }

    public final void closeScreen(int transition) {
        GameState.setNextAction(0);
        switch (transition) {
            case 1:
                loadPage(firstPage);
                break;
            case 2:
                loadPage(secondPage);
                break;
        }
    }

    public final void applyTransition() {
        if (actionChanged) {
            Renderer.close();
            GameState.setNextAction(nextAction);
            actionChanged = false;
        }
    }

    public final void enter() {
        return;
    }

    public final void update(int dt, int now) {
        idleTimer -= dt;
        idleTimer = Math.max(0, idleTimer);
        if (idleTimer == 0 && !noEntryYet && mode == 3 && nameBuffer.length() < 20) // Name entry mode only
        {
            lastKey = -1;
            if (entryMode == 0) {
                Renderer.showText(new StringBuffer().append(nameBuffer.toString()).append("_").toString());
            } else {
                Renderer.showText(nameBuffer.toString());
            }
            Renderer.scroll(0);
            noEntryYet = true;
        }

        if (pendingInit) {
            buildPage();
            pendingInit = false;
            pendingMove = pendingStep = 0;
            pendingAction = false;
        }
        if (pendingMove != 0) {
            if (mode == 0 || mode == 2 && pendingMove == 1) {
                if (mode == 0) {
                    if (GameState.currentIndex + pendingMove >= 0 && GameState.currentIndex + pendingMove < itemCount) {
                        GameState.currentIndex += pendingMove;
                        Renderer.scroll(pendingMove);
                        GameState.savedIndices[GameState.getPage() - 1] = GameState.currentIndex;
                    }
                } else {
                    if (Renderer.isAtEnd()) {
                        Renderer.close();
                        loadPage(secondPage);
                    } else {
                        Renderer.scroll(pendingMove);
                    }
                }
            } else {
                Renderer.scroll(pendingMove);
            }
            pendingMove = 0;
        }
        if (pendingStep != 0) {
            if (mode == 0 && GameState.currentIndex < itemTable.length && itemTable[GameState.currentIndex][2] == 4 && itemTable[GameState.currentIndex][7] == 0) {
                runOpcodes(4);
            }
            pendingStep = 0;
        }
        if (pendingAction) {
            pendingAction = false;
            if (mode == 2) {
                Renderer.close();
                loadPage(secondPage);
            } else if (GameState.getPage() == 11) {
                GameState.setValue(2, GameState.currentIndex);
                Renderer.close();
                loadPage(firstPage);
            } else if (itemTable[GameState.currentIndex][7] == 0) {
                if (itemTable[GameState.currentIndex][2] == 4) {
                    pendingStep = 1;
                    runOpcodes(itemTable[GameState.currentIndex][2]);
                    pendingStep = 0;
                } else {
                    runOpcodes(itemTable[GameState.currentIndex][2]);
                }
            }
        }
        if (pendingReturn) {
            loadPage(secondPage);
            pendingReturn = false;
        }
    }

    public final void paintScreen(Graphics g, boolean pointerVisible) {
        Renderer.paint(g);
    }

    public final void onKeyPressed(int keyCode, int action) {
        if (mode == 3) // Name entry mode only
        {
            if (keyCode >= 48 && keyCode <= 57) {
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
                if (nameBuffer.length() == 1) {
                    refreshCommands();
                }
                lastKey = keyCode;
                idleTimer = 1200;
                Renderer.showText(nameBuffer.toString());
                Renderer.scroll(0);
            } else {
                if (keyCode == '#' || keyCode == '8' || action == 6) {
                    idleTimer = 0;
                    lastKey = -1;
                }
            }
            noEntryYet = false;

            if (keyCode == -8 && mode == 3 && nameBuffer.length() != 0) {
                editChar((char) 0);
                return;
            }
        } else {
            if (keyCode == '2') {
                pendingMove = -1;
                return;
            }
            if (keyCode == '8') {
                pendingMove = 1;
                return;
            }
            if (keyCode == '5') {
                pendingAction = true;
                return;
            }
            if (keyCode == '4') {
                pendingStep = -1;
                return;
            }
            if (keyCode == '6') {
                pendingStep = 1;
                return;
            }
            if (keyCode >= 48 && keyCode <= 57 || keyCode == '#' || keyCode == '*') {
                return;
            }
            if (action == 1) {
                pendingMove = -1;
                return;
            }
            if (action == 6) {
                pendingMove = 1;
                return;
            }
            if (action == 8) {
                pendingAction = true;
                return;
            }
            if (action == 2) {
                pendingStep = -1;
                return;
            }
            if (action == 5) {
                pendingStep = 1;
            }
        }
    }

    public final void onKeyReleased(int keyCode, int gameAction) {
        return;
    }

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
                pendingAction = true;
                return;
            case Command.EXIT:
                runOpcodes(2);
                break;
        }
    }

    private void editChar(char toEdit) {
        if (toEdit == 0) {
            nameBuffer.deleteCharAt(nameBuffer.length() - 1);
            noEntryYet = false;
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

    private static int readValue(int size) {
        int result = 0;
        try {
            switch (size) {
                case 1:
                    result = (int) dataStream.readByte();
                    break;
                case 2:
                    result = dataStream.readUnsignedByte();
                    break;
                case 3:
                    result = (int) dataStream.readShort();
                    break;
                case 4:
                    result = (int) dataStream.readInt();
                    break;
                default:
                    dataStream.skipBytes(-size);
            }
        } catch (Exception ex) {
        }
        return result;
    }
}
