/*
 * A form screen that edits the shared CTAIConfig object returned by CTAIConfig.get(). init builds
 * every widget from the current config and a Layout computed from the window size and the saved UI
 * scale. The tool buttons run scans and connection tests on daemon threads and hand their results
 * back through minecraft.execute, so status text is only changed on the client thread. readFields
 * copies the text fields into the config before any scan, test, rescale or save. save validates
 * the values, fills defaults, marks the config completed and returns to the parent screen.
 */
package com.wellevio.ctai;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The bot configuration screen: compatibility mode, API host/key, model and prompt. */
public final class SetupScreen extends Screen {
    /**
     * Height shared by every text field and button; init also uses it to step from the tool row
     * down to the Save/Cancel row.
     */
    private static final int FIELD_HEIGHT = 20;
    private static final int LABEL_WIDTH = 118;
    private static final int GAP = 8;
    private static final int MARGIN = 8;
    /**
     * Preset UI scales that cycleScale steps through in order, wrapping from the last back to the
     * first.
     */
    private static final double[] SCALE_STEPS = {0.70, 0.85, 1.00, 1.15, 1.30, 1.50};

    /**
     * Screen shown again by both save and onClose.
     */
    private final Screen parent;
    private Layout layout;
    private EditBox botNameField;
    private EditBox apiKeyField;
    private EditBox apiHostField;
    private EditBox modelField;
    private EditBox promptField;
    private EditBox temperatureField;
    private EditBox maxTokensField;
    private EditBox timeoutField;
    private Button compatibilityButton;
    private Button agentButton;
    private Button scanButton;
    private Button modelButton;
    private Button testButton;
    private Button scaleButton;
    /**
     * Ordinal into AiCompatibility.values(). It is kept here and only written into the config by
     * readFields, so cycling it alone changes nothing on disk.
     */
    private int compatibilityIndex;
    private Component status = Component.literal("");
    /**
     * Picks the status colour in extractRenderState: red when true, green otherwise.
     */
    private boolean statusError = false;

    public SetupScreen(Screen parent) {
        super(Component.literal("WELLEVIO AI BOT - Setup"));
        this.parent = parent;

        CTAIConfig config = CTAIConfig.get();
        // The saved mode name is turned into an ordinal once, so cycling is plain integer
        // arithmetic and survives rebuildWidgets, which calls init again but not the constructor.
        compatibilityIndex = AiCompatibility.fromName(config.compatibilityMode).ordinal();
    }

    @Override
    protected void init() {
        CTAIConfig config = CTAIConfig.get();
        layout = computeLayout();
        int rowY = layout.startY;

        // The last argument is the maximum input length, so long keys and prompts fit up to 400
        // characters while the timeout takes at most 6.
        botNameField = addField(rowY, config.botName, 80);
        rowY += layout.rowSpacing;
        apiKeyField = addField(rowY, config.apiKey, 400);
        rowY += layout.rowSpacing;
        apiHostField = addField(rowY, config.apiHost, 200);
        rowY += layout.rowSpacing;
        modelField = addField(rowY, config.model, 200);
        rowY += layout.rowSpacing;
        promptField = addField(rowY, config.systemPrompt, 400);
        rowY += layout.rowSpacing;
        temperatureField = addField(rowY, Double.toString(config.temperature), 16);
        rowY += layout.rowSpacing;
        maxTokensField = addField(rowY, Integer.toString(config.maxTokens), 8);
        rowY += layout.rowSpacing;
        timeoutField = addField(rowY, Integer.toString(config.timeoutSeconds), 6);
        rowY += layout.rowSpacing;

        List<Button> compatRow = addButtonRow(rowY, new String[]{compatibilityLabel()},
                i -> {
                    // The modulo wraps the last mode back to the first. The button only relabels;
                    // the choice is persisted later by readFields and save.
                    compatibilityIndex = (compatibilityIndex + 1) % AiCompatibility.values().length;
                    updateButtonLabels();
                }, 240);
        compatibilityButton = compatRow.get(0);

        rowY += layout.rowSpacing;
        List<Button> agentRow = addButtonRow(rowY, new String[]{agentLabel()},
                i -> {
                    // Unlike compatibility, the agent toggle writes and saves the config right
                    // away, even if the screen is later cancelled.
                    CTAIConfig.get().agentEnabled = !CTAIConfig.get().agentEnabled;
                    CTAIConfig.save();
                    updateButtonLabels();
                }, 240);
        agentButton = agentRow.get(0);

        // The extra 4 pixels separate the tool buttons from the labelled rows above.
        // extractRenderState draws no label for this row.
        rowY += layout.rowSpacing + 4;
        List<Button> tools = addButtonRow(rowY,
                new String[]{"Scan Models", "Models", "Test Connection", scaleLabel()},
                i -> {
                    // The index passed by addButtonRow matches the label order, so 0 is Scan, 1 is
                    // Models, 2 is Test and anything else is the scale button.
                    if (i == 0) scanModels();
                    else if (i == 1) cycleModel();
                    else if (i == 2) testConnection();
                    else cycleScale();
                }, 132);
        scanButton = tools.get(0);
        modelButton = tools.get(1);
        testButton = tools.get(2);
        scaleButton = tools.get(3);

        // Steps by the button height rather than rowSpacing, so the Save/Cancel row sits directly
        // under the tools at every scale.
        rowY += FIELD_HEIGHT + 4;
        addButtonRow(rowY, new String[]{"Save & Continue", "Cancel"},
                i -> {
                    if (i == 0) save();
                    else onClose();
                }, 160);
        // Needed after all rows exist because the Models button shows the scanned-model count,
        // which is not in its initial label.
        updateButtonLabels();
        setInitialFocus(botNameField);
    }

    /** Computes field positions scaled to the current window and UI scale setting. */
    private Layout computeLayout() {
        // A zero or negative stored scale falls back to 100% so the sizes below never collapse.
        double scale = CTAIConfig.get().uiScale;
        if (scale <= 0) {
            scale = 1.0;
        }

        // Example at width 854 and scale 1.0: 854 × 0.34 = 290, within 120–300. contentWidth is
        // then 416, left is (854 − 416) / 2 = 219 and fieldX is 345.
        int fieldWidth = clamp((int) (width * 0.34 * scale), 120, 300);
        int contentWidth = LABEL_WIDTH + GAP + fieldWidth;
        int left = Math.max(MARGIN, (width - contentWidth) / 2);
        int fieldX = left + LABEL_WIDTH + GAP;

        // 10 rows: name, key, host, model, prompt, temperature, max_tokens, timeout, compatibility, agent.
        int startY = 26;
        int rows = 10;
        int bottomReserve = 84;
        int available = height - startY - bottomReserve;
        // Spreads the ten rows over the height left after the title area and the 84-pixel bottom
        // reserve for tools and status. At height 480 this gives 370 / 10 = 37, clamped to 26.
        int rowSpacing = clamp((int) (((double) available / rows) * scale), 12, 26);
        // When the 12-pixel minimum would overflow, for example at height 200 (90 / 10 = 9, raised
        // to 12, 26 + 120 + 84 = 230 > 200), spacing falls back to the real share but never below
        // 11, so rows may still overlap the bottom reserve.
        if (startY + rows * rowSpacing + bottomReserve > height) {
            rowSpacing = Math.max(11, (height - startY - bottomReserve) / rows);
        }

        return new Layout(left, fieldX, fieldWidth, rowSpacing, startY);
    }

    /**
     * Places the field in the value column at the computed width. A null config value shows as an
     * empty box.
     */
    private EditBox addField(int y, String value, int maxLength) {
        EditBox field = new EditBox(font, layout.fieldX, y, layout.fieldWidth, FIELD_HEIGHT, Component.literal(""));
        // The maximum length is set first: an EditBox cuts the value to its current maximum.
        field.setMaxLength(maxLength);
        field.setValue(value == null ? "" : value);
        addRenderableWidget(field);
        return field;
    }

    /** Adds a centered row of equally sized buttons. */
    private List<Button> addButtonRow(int y, String[] labels, Consumer<Integer> action, int maxWidth) {
        int gap = 6;
        // Splits the width between margins evenly, then clamps it to 66..maxWidth. With four tool
        // buttons at width 854: (854 − 16 − 18) / 4 = 205, capped to 132. The row is 546 wide and
        // starts at x = 154.
        int buttonWidth = clamp((width - MARGIN * 2 - gap * (labels.length - 1)) / labels.length, 66, maxWidth);
        int totalWidth = buttonWidth * labels.length + gap * (labels.length - 1);
        int startX = Math.max(MARGIN, (width - totalWidth) / 2);
        List<Button> buttons = new ArrayList<>();
        for (int i = 0; i < labels.length; i++) {
            // Copies the loop counter into a final local so each button's lambda reports its own
            // index.
            final int index = i;
            Button button = Button.builder(Component.literal(labels[i]), b -> action.accept(index))
                    .bounds(startX + i * (buttonWidth + gap), y, buttonWidth, FIELD_HEIGHT)
                    .build();
            addRenderableWidget(button);
            buttons.add(button);
        }
        return buttons;
    }

    /**
     * Each null check lets this run before every button exists, as happens when the compatibility
     * lambda fires.
     */
    private void updateButtonLabels() {
        if (compatibilityButton != null) {
            compatibilityButton.setMessage(Component.literal(compatibilityLabel()));
        }
        if (agentButton != null) {
            agentButton.setMessage(Component.literal(agentLabel()));
        }
        if (scaleButton != null) {
            scaleButton.setMessage(Component.literal(scaleLabel()));
        }
        if (modelButton != null) {
            List<String> models = CTAIConfig.get().availableModels;
            // A null model list counts as zero, so the button reads "Models (0)" before any scan.
            int count = models == null ? 0 : models.size();
            modelButton.setMessage(Component.literal("Models (" + count + ")"));
        }
    }

    private String compatibilityLabel() {
        AiCompatibility mode = AiCompatibility.values()[compatibilityIndex];
        return "Compatibility: " + mode.getDisplayName();
    }

    private String agentLabel() {
        return "Agent: " + (CTAIConfig.get().agentEnabled ? "ON" : "OFF");
    }

    private String scaleLabel() {
        return "UI " + Math.round(CTAIConfig.get().uiScale * 100) + "%";
    }

    /** Cycles the UI scale setting and rebuilds the layout immediately. */
    private void cycleScale() {
        // Save unfinished typing before rebuildWidgets() recreates the form.
        readFields();
        // Finds the step matching the current scale within 0.01, or the first step above it, then
        // moves one further. 1.00 → 1.15, an unlisted 0.90 → 1.15 (via 1.00), and 1.50 or anything
        // larger → 0.70.
        double current = CTAIConfig.get().uiScale;
        int index = 0;
        for (int i = 0; i < SCALE_STEPS.length; i++) {
            if (Math.abs(SCALE_STEPS[i] - current) < 0.01) {
                index = i;
                break;
            }
            if (SCALE_STEPS[i] > current) {
                index = i;
                break;
            }
            index = i;
        }
        CTAIConfig.get().uiScale = SCALE_STEPS[(index + 1) % SCALE_STEPS.length];
        CTAIConfig.save();
        // rebuildWidgets clears and re-runs init, so every widget is rebuilt from the config at
        // the new scale; the number fields, which readFields does not copy, keep their typed text.
        String[] numbers = {temperatureField.getValue(), maxTokensField.getValue(), timeoutField.getValue()};
        rebuildWidgets();
        temperatureField.setValue(numbers[0]);
        maxTokensField.setValue(numbers[1]);
        timeoutField.setValue(numbers[2]);
    }

    /** Switches the Model field to the next scanned model without re-scanning. */
    private void cycleModel() {
        List<String> models = CTAIConfig.get().availableModels;
        if (models == null || models.isEmpty()) {
            setStatus("No scanned models. Click Scan Models first.", true);
            return;
        }
        // A model not in the list gives indexOf −1, which becomes 0, so a hand-typed name jumps to
        // the first scanned model. The last model wraps to the first.
        String current = modelField.getValue().trim();
        int index = models.indexOf(current);
        index = (index + 1) % models.size();
        modelField.setValue(models.get(index));
        setStatus("Model " + (index + 1) + "/" + models.size() + ": " + models.get(index), false);
        updateButtonLabels();
    }

    private void readFields() {
        // Fields are null until init runs; returning early keeps the config unchanged.
        if (botNameField == null) {
            return;
        }
        CTAIConfig config = CTAIConfig.get();
        config.botName = botNameField.getValue().trim();
        config.apiKey = apiKeyField.getValue().trim();
        config.apiHost = apiHostField.getValue().trim();
        config.model = modelField.getValue().trim();
        config.systemPrompt = promptField.getValue().trim();
        config.compatibilityMode = AiCompatibility.values()[compatibilityIndex].name();
    }

    private void save() {
        readFields();
        CTAIConfig config = CTAIConfig.get();
        AiCompatibility mode = AiCompatibility.values()[compatibilityIndex];

        // Checks run in order and stop at the first failure, so only one error is shown at a time
        // and nothing is saved until all pass.
        if (config.botName.isEmpty() || config.apiHost.isEmpty()) {
            setStatus("Bot name and API host are required.", true);
            return;
        }

        String keyIssue = CTAIConfig.keyIssue(config.apiKey, mode);
        if (keyIssue != null) {
            setStatus(keyIssue, true);
            return;
        }

        if (!config.apiHost.startsWith("http://") && !config.apiHost.startsWith("https://")) {
            setStatus("API host must start with http:// or https://", true);
            return;
        }

        if (config.model.isEmpty()) {
            config.model = mode.getDefaultModel();
        }

        // Unparsable numbers fall back to 0.7, 512 and 30. The clamps then apply to parsed values
        // too: temperature "5" becomes 2.0 and timeout "2" becomes 5.
        try {
            config.temperature = Double.parseDouble(temperatureField.getValue().trim());
        } catch (NumberFormatException ignored) {
            config.temperature = 0.7;
        }
        try {
            config.maxTokens = Integer.parseInt(maxTokensField.getValue().trim());
        } catch (NumberFormatException ignored) {
            config.maxTokens = 512;
        }
        try {
            config.timeoutSeconds = Integer.parseInt(timeoutField.getValue().trim());
        } catch (NumberFormatException ignored) {
            config.timeoutSeconds = 30;
        }
        config.temperature = Math.max(0.0, Math.min(2.0, config.temperature));
        config.maxTokens = Math.max(1, config.maxTokens);
        config.timeoutSeconds = Math.max(5, config.timeoutSeconds);

        // Set only after validation passes, so a cancelled or failed setup never marks the config
        // complete.
        config.completed = true;
        CTAIConfig.save();

        minecraft.gui.setScreen(parent);
    }

    /** Sends a test request using the current fields, so it works before saving. */
    private void testConnection() {
        readFields();
        CTAIConfig config = CTAIConfig.get();
        AiCompatibility mode = AiCompatibility.values()[compatibilityIndex];

        String keyIssue = CTAIConfig.keyIssue(config.apiKey, mode);
        if (keyIssue != null) {
            setStatus(keyIssue, true);
            return;
        }
        if (config.model.isEmpty()) {
            config.model = mode.getDefaultModel();
        }
        setStatus("Testing " + mode.getDisplayName() + " with key " + CTAIConfig.maskKey(config.apiKey) + " ...", false);

        // The request runs off the client thread so the screen keeps rendering. It reads the same
        // config object readFields just filled.
        Thread worker = new Thread(() -> {
            try {
                String answer = AiClient.testConnection(config);
                // Replies longer than 40 characters are cut to 40 plus "..." and whitespace is
                // collapsed before setStatus shortens it further to the screen width.
                String preview = answer.length() > 40 ? answer.substring(0, 40) + "..." : answer;
                minecraft.execute(() -> setStatus("Connection OK - provider replied: " + preview.replaceAll("\\s+", " "), false));
            } catch (Exception e) {
                // Exceptions without a message show their class name, so the status line is never
                // blank on failure.
                String message = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
                minecraft.execute(() -> setStatus(message, true));
            }
        }, "ctai-test-worker");
        // Daemon threads do not keep the JVM alive if the game exits mid-request.
        worker.setDaemon(true);
        worker.start();
    }

    /** Fetches the provider's available models and stores them so they can be cycled. */
    private void scanModels() {
        readFields();
        CTAIConfig config = CTAIConfig.get();
        AiCompatibility mode = AiCompatibility.values()[compatibilityIndex];

        String keyIssue = CTAIConfig.keyIssue(config.apiKey, mode);
        if (keyIssue != null) {
            setStatus(keyIssue, true);
            return;
        }
        setStatus("Scanning models at " + config.apiHost + " ...", false);

        Thread worker = new Thread(() -> {
            try {
                List<String> models = AiClient.listModels(config);
                // The list is stored and saved from the worker thread before the UI update, so
                // Models can cycle it after a restart.
                CTAIConfig.get().availableModels = models;
                CTAIConfig.save();
                // Both the status and the button count are applied on the client thread. An empty
                // result is reported as an error and leaves the label unrefreshed.
                minecraft.execute(() -> {
                    if (models.isEmpty()) {
                        setStatus("Scan finished but no models were returned.", true);
                    } else {
                        setStatus("Found " + models.size() + " models. Use Models button to cycle.", false);
                        updateButtonLabels();
                    }
                });
            } catch (Exception e) {
                String message = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
                minecraft.execute(() -> setStatus(message, true));
            }
        }, "ctai-model-scan-worker");
        worker.setDaemon(true);
        worker.start();
    }

    private void setStatus(String message, boolean error) {
        statusError = error;
        // Newlines and runs of spaces become single spaces. Text longer than max(30, width / 6) is
        // cut with "...", for example 139 characters plus "..." at width 854.
        String clean = message == null ? "" : message.replaceAll("\\s+", " ").trim();
        int max = Math.max(30, width / 6);
        if (clean.length() > max) {
            clean = clean.substring(0, max - 3) + "...";
        }
        status = Component.literal(clean);
    }

    @Override
    public void onClose() {
        // Returns without calling readFields, so unsaved field edits are dropped; scale and agent
        // changes were already saved.
        minecraft.gui.setScreen(parent);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(font, title, width / 2, 10, 0xFFFFFFFF);

        String[] labels = {"Bot Name", "API Key", "API Host", "Model", "System Prompt",
                "Temperature", "Max Tokens", "Timeout (s)"};
        // Labels start at the same startY and step by the same rowSpacing as init, so each label
        // lines up with its field. The +5 offset sets the text inside the 20-pixel row.
        int y = layout.startY;
        for (String label : labels) {
            graphics.text(font, Component.literal(label), layout.labelX, y + 5, 0xFFFFFFFF);
            y += layout.rowSpacing;
        }
        // Compatibility sits directly below the timeout field, agent after that.
        graphics.text(font, Component.literal("Compatibility"), layout.labelX, y + 5, 0xFFFFFFFF);
        y += layout.rowSpacing;
        graphics.text(font, Component.literal("Agent"), layout.labelX, y + 5, 0xFFFFFFFF);

        // Placed 4 pixels below the Save/Cancel row (which ends 48 pixels below the row after the
        // agent row) but never closer than 14 pixels to the bottom edge, with the hint 10 pixels
        // lower and capped at 8 pixels from the bottom.
        int statusY = Math.min(height - 14, y + layout.rowSpacing + 52);
        graphics.centeredText(font, status, width / 2, statusY, statusError ? 0xFFFF5555 : 0xFF55FF55);
        graphics.centeredText(font, Component.literal("Agent runs via /ctai <request> and stops with /ctai_stop"),
                width / 2, Math.min(height - 8, statusY + 10), 0xFFAAAAAA);
    }

    /**
     * Returns min when value is below it and max when above it. It assumes min <= max.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /** Dimensions of the screen layout. */
    private static final class Layout {
        /**
         * Left edge of the label column, which is the content's left edge from computeLayout.
         */
        final int labelX;
        final int fieldX;
        final int fieldWidth;
        final int rowSpacing;
        final int startY;

        Layout(int labelX, int fieldX, int fieldWidth, int rowSpacing, int startY) {
            this.labelX = labelX;
            this.fieldX = fieldX;
            this.fieldWidth = fieldWidth;
            this.rowSpacing = rowSpacing;
            this.startY = startY;
        }
    }
}
