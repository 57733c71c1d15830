import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SceneScreen implements GameView {
    private static final String RESOURCE_NAME = new String(new char[] { 'm' });

    private static int[] colours;

    // one row of 8 values per visible menu entry
    private static int[][] items;

    private static String[] optionLabels;

    private static int[] actionParams;

    private static int itemCount;

    private static byte[] script;

    private static int nextScene;

    private static int prevScene;

    private static int sceneType;

    private static DataInputStream input;

    private static boolean needsBuild = false;

    private static boolean selectPressed = false;

    private static boolean backPressed = false;

    private static int moveDelta;

    private static int sideDelta;

    private static GameHost host;

    private static Command[] commands;

    private static boolean viewModeChanged;

    private static int viewMode;

    // characters cycled through by each number key
    private static String[] keyChars = new String[10];

    private StringBuffer textInput;

    private int lastKey = -1;

    private int charIndex;

    private int keyTimer;

    private boolean inputSettled = true;

    private int textSlot;

    private int inputMode;

    private Command clearCommand;

    public SceneScreen(GameHost gameHost) {
        try {
            host = gameHost;
            input = new DataInputStream(this.getClass()
                    .getResourceAsStream(RESOURCE_NAME));
            script = new byte[883];
            for (int length = 0, count; length < script.length
                    && (count = input.read(script, length, script.length - length)) > 0; length += count) {
            }
            input.close();
            input = new DataInputStream(new ByteArrayInputStream(script));
            colours = new int[9];
            int sceneCount = read(2);
            read(-sceneCount * 2);
            for (int index = 0; index < 9; index++) {
                colours[index] = read(4);
            }

            read(-read(3));
            int keyIndex = 0;

            do {
                StringBuffer buffer = new StringBuffer();
                int length = read(2);

                for (int charPos = 0; charPos < length; charPos++) {
                    buffer.append((char) read(2));
                }

                keyChars[keyIndex] = buffer.toString();
            } while (++keyIndex < 10);

            input.close();
            input = null;
            SaveStore.selectedRows = new int[sceneCount];
            this.loadScene(1);
        } catch (Exception e) {
        }
    }

    public int[] getColours() {
        return colours;
    }

    public void loadScene(int scene) {
        if (scene == 21) {
            this.runActions(2);
            return;
        }

        input = new DataInputStream(new ByteArrayInputStream(script));
        read(-(2 * scene - 1));
        read(-read(3));
        sceneType = read(2);
        if (sceneType == 7) {
            // redirect to another scene
            read(2);
            read(-SaveStore.getOption(read(2)));
            this.loadScene(read(2));
        } else {
            nextScene = read(2);
            prevScene = read(2);
            switch (sceneType) {
                case 4:
                    viewMode = 1;
                    break;
                case 5:
                    viewMode = 2;
                    break;
                case 6:
                    viewMode = 3;
                    break;
                default:
                    viewMode = 0;
                    needsBuild = true;
                    break;
            }

            if (SaveStore.getViewMode() != viewMode) {
                viewModeChanged = true;
            }

            SaveStore.setCurrentScene(scene);
        }

        if (commands != null) {
            for (int index = 0; index < commands.length; index++) {
                if (commands[index] != null) {
                    host.removeCommand(commands[index]);
                }
            }
        }

        if (clearCommand != null) {
            host.removeCommand(clearCommand);
        }

        commands = null;
        clearCommand = null;
    }

    private void buildScene() {
        int style = read(2);
        int title = read(3);
        items = new int[1][8];
        if (sceneType == 2) {
            ListMenu.openBox(20, 20, GameMIDlet.screenWidth - 40,
                    GameMIDlet.screenHeight - 40, 255, style, new int[] { -1, -1,
                            -1 });
            ListMenu.setText(PackedResources.getString(title));
        } else {
            Image background = PackedResources.loadImage(read(4));
            if (read(1) != 0) {
                title = -2;
            }

            int commandCount = read(2);
            commands = new Command[commandCount];

            for (int index = 0; index < commandCount; index++) {
                commands[index] = new Command(PackedResources.getString(read(3)), read(2), 1);
            }

            if (sceneType == 0) {
                itemCount = 0;
                if (SaveStore.getCurrentScene() == 18) {
                    String[] names = PackedResources.getLocales();
                    ListMenu.initList(names.length, background, title, style, 0, 0, -1, -1,
                            null);

                    for (int index = 0; index < names.length; index++) {
                        ListMenu.setItem(index, null, names[index], 0);
                        itemCount++;
                    }

                    SaveStore.selectedRows[SaveStore.getCurrentScene() - 1] = SaveStore.getOption(2);
                    ListMenu.scroll(0);
                } else {
                    int entryCount = read(2);
                    ListMenu.initList(entryCount, background, title, style, 0, 0, -1, -1, null);
                    items = new int[entryCount][8];
                    optionLabels = new String[read(2)];
                    actionParams = new int[read(2)];
                    int labelIndex = 0;
                    int paramIndex = 0;

                    for (int entry = 0; entry < entryCount; entry++) {
                        int itemId = read(2);
                        int state = read(2);
                        if (state != 0) {
                            state = SaveStore.getEntryState(itemId);
                        }

                        items[itemCount][7] = state;
                        if (state != 1) {
                            items[itemCount][0] = itemId;
                            String label = PackedResources.getString(read(3));
                            Image icon = PackedResources
                                    .loadImage(read(4));
                            items[itemCount][1] = read(2);
                            items[itemCount][2] = read(2);
                            int optionCount = read(2);
                            items[itemCount][3] = optionCount;
                            items[itemCount][4] = labelIndex;
                            if (optionCount > 0) {
                                items[itemCount][0] = read(2);
                                int selected = labelIndex
                                        + SaveStore
                                        .getOption(items[itemCount][0]);

                                for (int option = 0; option < optionCount; option++) {
                                    optionLabels[labelIndex] = label + " ["
                                            + PackedResources.getString(read(3))
                                            + "]";
                                    labelIndex++;
                                }

                                label = optionLabels[selected];
                            }

                            int paramCount = read(2);
                            items[itemCount][5] = paramCount;
                            items[itemCount][6] = paramIndex;
                            if (paramCount > 0) {
                                for (int param = 0; param < paramCount; param++) {
                                    actionParams[paramIndex] = read(2);
                                    paramIndex++;
                                }
                            }

                            ListMenu.setItem(itemCount, icon, label, state);
                            itemCount++;
                        } else {
                            // hidden entry: skip its data
                            read(-8);
                            int optionCount = read(2);
                            read(-(optionCount * 2 + Math.min(1, optionCount)));
                            read(-read(2));
                        }
                    }
                }
            } else {
                String text = null;
                if (sceneType == 3) {
                    clearCommand = new Command(
                            PackedResources.getString(12), Command.CANCEL, 1);
                    textSlot = read(2);
                    inputMode = read(2);
                    String saved = SaveStore.getInputText(textSlot);
                    this.textInput = new StringBuffer();
                    if (saved != null) {
                        this.textInput.append(saved);
                    }

                    text = this.textInput.toString();
                    inputSettled = false;
                } else if (sceneType == 1) {
                    text = PackedResources.getString(read(3));
                }

                items[0][7] = 0;
                items[0][1] = nextScene;
                items[0][2] = read(2);
                int paramCount = read(2);
                items[0][5] = paramCount;
                actionParams = new int[paramCount * 2];

                for (int index = 0; index < paramCount; index++) {
                    actionParams[index] = read(2);
                }

                ListMenu.initText(background, title, style, 0, 0, -1, -1, null);
                ListMenu.setText(text);
            }

            try {
                input.close();
            } catch (Exception e) {
            }

            input = null;
            SaveStore.selectedRow = SaveStore.selectedRows[SaveStore.getCurrentScene() - 1];
            this.refreshCommands();
            ListMenu.scroll(0);
        }
    }

    private void refreshCommands() {
        if (clearCommand != null) {
            host.removeCommand(clearCommand);
        }

        for (int index = 0; index < commands.length; index++) {
            host.removeCommand(commands[index]);
            if (sceneType != 3 || this.textInput.length() == 0
                    || commands[index].getCommandType() != Command.BACK) {
                host.setCommand(commands[index], null);
            }
        }

        if (sceneType == 3 && this.textInput.length() != 0) {
            host.setCommand(clearCommand, null);
        }
    }

    // each set bit of the mask triggers one action, highest bit first
    private void runActions(int actionMask) {
        for (int bit = 7; bit >= 0; bit--) {
            int value = 1;

            for (int shift = 0; shift < bit; shift++) {
                value <<= 1;
            }

            if (actionMask >= value) {
                switch (bit) {
                    case 0: {
                        int target = items[SaveStore.selectedRow][1];
                        SaveStore.selectedRows[target - 1] = 0;
                        this.loadScene(target);
                        break;
                    }
                    case 1:
                        viewMode = 4;
                        viewModeChanged = true;
                        break;
                    case 2: {
                        int option = (SaveStore.getOption(items[SaveStore.selectedRow][0]) + sideDelta)
                                % items[SaveStore.selectedRow][3];
                        if (option < 0) {
                            option = items[SaveStore.selectedRow][3] - 1;
                        }

                        SaveStore.setOption(items[SaveStore.selectedRow][0], option);
                        ListMenu.setItem(SaveStore.selectedRow, null,
                                optionLabels[items[SaveStore.selectedRow][4] + option], 0);
                        ListMenu.scroll(0);
                        break;
                    }
                    case 5: {
                        int count = items[SaveStore.selectedRow][5];
                        int start = items[SaveStore.selectedRow][6];

                        for (int param = 0; param < count; param += 2) {
                            SaveStore.setOption(actionParams[start + param],
                                    actionParams[start + param + 1]);
                        }
                        break;
                    }
                    default:
                        break;
                }

                actionMask -= value;
            }
        }
    }

    public void navigate(int direction) {
        SaveStore.setViewMode(0);
        switch (direction) {
            case 1:
                this.loadScene(nextScene);
                break;
            case 2:
                this.loadScene(prevScene);
                break;
            default:
                break;
        }

    }

    public void applySceneChange() {
        if (viewModeChanged) {
            ListMenu.close();
            SaveStore.setViewMode(viewMode);
            viewModeChanged = false;
        }

    }

    public void onEnter() {
    }

    public void update(int frameDelta, int totalTime) {
        keyTimer -= frameDelta;
        keyTimer = Math.max(0, keyTimer);
        if (keyTimer == 0 && !inputSettled && sceneType == 3
                && this.textInput.length() < 20) {
            lastKey = -1;
            if (inputMode == 0) {
                ListMenu.setText(this.textInput.toString() + "_");
            } else {
                ListMenu.setText(this.textInput.toString());
            }

            ListMenu.scroll(0);
            inputSettled = true;
        }

        if (needsBuild) {
            this.buildScene();
            needsBuild = false;
            moveDelta = 0;
            sideDelta = 0;
            selectPressed = false;
        }

        if (moveDelta != 0) {
            if (sceneType == 0) {
                if (SaveStore.selectedRow + moveDelta >= 0 && SaveStore.selectedRow + moveDelta < itemCount) {
                    SaveStore.selectedRow += moveDelta;
                    ListMenu.scroll(moveDelta);
                    SaveStore.selectedRows[SaveStore.getCurrentScene() - 1] = SaveStore.selectedRow;
                }
            } else if (sceneType == 2 && moveDelta == 1
                    && ListMenu.isAtEnd()) {
                ListMenu.close();
                this.loadScene(prevScene);
            } else {
                ListMenu.scroll(moveDelta);
            }

            moveDelta = 0;
        }

        if (sideDelta != 0) {
            if (sceneType == 0 && items[SaveStore.selectedRow][2] == 4
                    && items[SaveStore.selectedRow][7] == 0) {
                this.runActions(4);
            }

            sideDelta = 0;
        }

        if (selectPressed) {
            selectPressed = false;
            if (sceneType == 2) {
                ListMenu.close();
                this.loadScene(prevScene);
            } else if (SaveStore.getCurrentScene() == 18) {
                SaveStore.setOption(2, SaveStore.selectedRow);
                ListMenu.close();
                this.loadScene(nextScene);
            } else if (items[SaveStore.selectedRow][7] == 0) {
                if (items[SaveStore.selectedRow][2] == 4) {
                    sideDelta = 1;
                    this.runActions(items[SaveStore.selectedRow][2]);
                    sideDelta = 0;
                } else {
                    this.runActions(items[SaveStore.selectedRow][2]);
                }
            }
        }

        if (backPressed) {
            this.loadScene(prevScene);
            backPressed = false;
        }

    }

    public void render(Graphics graphics, boolean skipPaint) {
        ListMenu.paint(graphics);
    }

    public void handleKeyPress(int keyCode, int gameAction) {
        if (sceneType == 3) {
            if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
                int digit = keyCode - Canvas.KEY_NUM0;
                if (inputMode == 1) {
                    this.typeChar((char) (digit + 48));
                } else if (digit == lastKey) {
                    // same key again: cycle the last character
                    charIndex = (charIndex + 1) % keyChars[digit].length();
                    this.textInput.setCharAt(this.textInput.length() - 1,
                            keyChars[digit].charAt(charIndex));
                    SaveStore.setInputText(textSlot, this.textInput.toString());
                } else {
                    charIndex = 0;
                    this.typeChar(keyChars[digit].charAt(charIndex));
                }

                if (this.textInput.length() == 1) {
                    this.refreshCommands();
                }

                lastKey = digit;
                keyTimer = 1200;
                ListMenu.setText(this.textInput.toString());
                ListMenu.scroll(0);
            } else if (keyCode == Canvas.KEY_POUND || keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) {
                keyTimer = 0;
                lastKey = -1;
            }

            inputSettled = false;
            if (keyCode == -8 && sceneType == 3 && this.textInput.length() != 0) {
                this.typeChar('\u0000');
            }
        } else if (keyCode != Canvas.KEY_NUM2 && gameAction != Canvas.UP) {
            if (keyCode != Canvas.KEY_NUM8 && gameAction != Canvas.DOWN) {
                if (keyCode != Canvas.KEY_NUM5 && gameAction != Canvas.FIRE) {
                    if (keyCode != Canvas.KEY_NUM4 && gameAction != Canvas.LEFT) {
                        if (keyCode == Canvas.KEY_NUM6 || gameAction == Canvas.RIGHT) {
                            sideDelta = 1;
                        }
                    } else {
                        sideDelta = -1;
                    }
                } else {
                    selectPressed = true;
                }
            } else {
                moveDelta = 1;
            }
        } else {
            moveDelta = -1;
        }

    }

    public void handleKeyRelease(int keyCode, int gameAction) {
    }

    public void handleKeyRepeat(int keyCode, int gameAction) {
    }

    public void handleCommand(Command command) {
        switch (command.getCommandType()) {
            case Command.BACK:
                if (sceneType == 0 || sceneType == 1 || sceneType == 3) {
                    backPressed = true;
                }
                break;
            case Command.CANCEL:
                if (sceneType == 3 && this.textInput.length() != 0) {
                    this.typeChar('\u0000');
                }
                break;
            case Command.OK:
                selectPressed = true;
                break;
            case Command.EXIT:
                this.runActions(2);
                break;
            default:
                break;
        }

    }

    // '\0' deletes the last character
    private void typeChar(char c) {
        if (c == '\0') {
            this.textInput.deleteCharAt(this.textInput.length() - 1);
            inputSettled = false;
            lastKey = -1;
            if (this.textInput.length() == 0) {
                this.refreshCommands();
            }
        } else if (this.textInput.length() < 20) {
            this.textInput.append(c);
        } else {
            this.textInput
                    .setCharAt(this.textInput.length() - 1, c);
        }

        SaveStore.setInputText(textSlot, this.textInput.toString());
    }

    // 1: byte, 2: unsigned byte, 3: short, 4: int; a negative size skips that many bytes
    private static int read(int size) {
        int value = 0;

        try {
            switch (size) {
                case 1:
                    value = input.readByte();
                    break;
                case 2:
                    value = input.readUnsignedByte();
                    break;
                case 3:
                    value = input.readShort();
                    break;
                case 4:
                    value = input.readInt();
                    break;
                default:
                    input.skipBytes(-size);
                    break;
            }
        } catch (Exception e) {
        }

        return value;
    }
}
