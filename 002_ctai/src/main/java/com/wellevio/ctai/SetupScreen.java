/*
 * Implements a setup form that copies the shared CTAIConfig into eight text rows plus
 * compatibility and agent toggle rows, then validates and writes edits back when Save & Continue
 * is pressed. Row positions come from a Layout computed once per build in method_25426, and
 * method_25394 draws labels by repeating the same startY plus rowSpacing steps, so both methods
 * depend on the same row order. readFields copies text settings into the config before any action
 * that needs them. Test Connection and Scan Models run on daemon threads and hand their results
 * back through field_22787.execute before the status line changes.
 */
package com.wellevio.ctai;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.class_2585;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_4587;

public final class SetupScreen extends class_437 {

	private static final int FIELD_HEIGHT = 20;
	private static final int LABEL_WIDTH = 118;
	private static final int GAP = 8;
	private static final int MARGIN = 8;

	/**
	 * Ordered steps the UI scale button cycles through; cycleScale wraps from the last step back
	 * to the first.
	 */
	private static final double[] SCALE_STEPS = {0.7, 0.85, 1.0, 1.15, 1.3, 1.5};

	private final class_437 parent;
	private Layout layout;

	private class_342 botNameField;
	private class_342 apiKeyField;
	private class_342 apiHostField;
	private class_342 modelField;
	private class_342 promptField;
	private class_342 temperatureField;
	private class_342 maxTokensField;
	private class_342 timeoutField;

	private class_4185 compatibilityButton;
	private class_4185 agentButton;
	private class_4185 uiScaleButton;

	/**
	 * Ordinal into AiCompatibility.values(); it is written to the config only by readFields, so
	 * cycling alone persists nothing.
	 */
	private int compatibilityIndex;
	/**
	 * Single status line shown at the bottom; statusError picks the error or success color.
	 */
	private String status = "";
	private boolean statusError = false;

	public SetupScreen(class_437 parent) {
		super(new class_2585("WELLEVIO AI BOT - Setup"));
		this.parent = parent;
		CTAIConfig c = CTAIConfig.get();
		this.compatibilityIndex = AiCompatibility.fromName(c.compatibilityMode).ordinal();
	}

	@Override
	protected void method_25426() {
		CTAIConfig c = CTAIConfig.get();
		layout = computeLayout();
		int y = layout.startY;

		// Rows must stay in the same order as the label array in method_25394, which steps by the
		// same rowSpacing.
		botNameField = addField(y, c.botName, 80);
		y += layout.rowSpacing;
		apiKeyField = addField(y, c.apiKey, 400);
		y += layout.rowSpacing;
		apiHostField = addField(y, c.apiHost, 200);
		y += layout.rowSpacing;
		modelField = addField(y, c.model, 200);
		y += layout.rowSpacing;
		promptField = addField(y, c.systemPrompt, 400);
		y += layout.rowSpacing;
		temperatureField = addField(y, Double.toString(c.temperature), 16);
		y += layout.rowSpacing;
		maxTokensField = addField(y, Integer.toString(c.maxTokens), 8);
		y += layout.rowSpacing;
		timeoutField = addField(y, Integer.toString(c.timeoutSeconds), 6);

		y += layout.rowSpacing;
		// The callback only moves the local index and relabels; the mode reaches the config when
		// readFields runs.
		List<class_4185> compatRow = addButtonRow(y, new String[] {compatibilityLabel()}, i -> {
			compatibilityIndex = (compatibilityIndex + 1) % AiCompatibility.values().length;
			updateButtonLabels();
		}, 240);
		compatibilityButton = compatRow.get(0);

		y += layout.rowSpacing;
		List<class_4185> agentRow = addButtonRow(y, new String[] {agentLabel()}, i -> {
			// Unlike the other rows, the agent toggle writes and saves the config at once, so
			// Cancel does not undo it.
			CTAIConfig.get().agentEnabled = !CTAIConfig.get().agentEnabled;
			CTAIConfig.save();
			updateButtonLabels();
		}, 240);
		agentButton = agentRow.get(0);

		y += layout.rowSpacing + 4;
		// The index passed to the callback is the label's position, so reordering these labels
		// changes which action each button runs.
		List<class_4185> tools = addButtonRow(y, new String[] {"Scan Models", "Models", "Test Connection", scaleLabel()},
				i -> {
					if (i == 0) scanModels();
					else if (i == 1) cycleModel();
					else if (i == 2) testConnection();
					else cycleScale();
				}, 132);
		uiScaleButton = tools.get(3);

		// A fixed 24-pixel step rather than rowSpacing.
		y += 24;
		addButtonRow(y, new String[] {"Save & Continue", "Cancel"}, i -> {
			if (i == 0) save();
			else method_25419();
		}, 160);

		updateButtonLabels();
		// Focuses the first row, if it was built, so typing starts there.
		if (botNameField != null) method_20085(botNameField);
	}

	/**
	 * At a width of 400 and scale 1.0: fieldWidth = clamp(136,120,300) = 136, labelX =
	 * max(8,(400-262)/2) = 69, fieldX = 195. A height of 240 gives available 130 and rowSpacing
	 * 13; a height of 200 gives 9, raised to 12, and since 26+120+84 = 230 > 200 it is recomputed
	 * as max(11, 9) = 11.
	 */
	private Layout computeLayout() {
		double scale = CTAIConfig.get().uiScale;
		// A zero or negative stored scale falls back to 1.0 so widths and spacing do not collapse.
		if (scale <= 0) scale = 1.0;

		int fieldWidth = clamp((int) (field_22789 * 0.34 * scale), 120, 300);
		int contentWidth = LABEL_WIDTH + GAP + fieldWidth;
		int labelX = Math.max(MARGIN, (field_22789 - contentWidth) / 2);
		int fieldX = labelX + LABEL_WIDTH + GAP;

		int topOffset = 26;
		// Ten rows: eight text rows plus the compatibility and agent rows.
		int fieldCount = 10;
		int bottomReserve = 84;

		int available = field_22790 - topOffset - bottomReserve;
		int rowSpacing = clamp((int) ((double) available / fieldCount * scale), 12, 26);

		int totalNeeded = topOffset + (fieldCount * rowSpacing) + bottomReserve;
		if (totalNeeded > field_22790) {
			rowSpacing = Math.max(11, (field_22790 - topOffset - bottomReserve) / fieldCount);
		}

		return new Layout(labelX, fieldX, fieldWidth, rowSpacing, topOffset);
	}

	private class_342 addField(int y, String text, int maxLength) {
		class_342 field = new class_342(field_22793, layout.fieldX, y, layout.fieldWidth, FIELD_HEIGHT, new class_2585(""));
		// The maximum length is set first: a text field cuts its text to its current maximum. A null
		// config value becomes an empty string before it is set on the field.
		field.method_1880(maxLength);
		field.method_1852(text == null ? "" : text);
		method_25411(field);
		return field;
	}

	private List<class_4185> addButtonRow(int y, String[] labels, Consumer<Integer> onClick, int maxWidth) {
		int gap = 6;
		// Each button gets an equal share of the width inside the margins, clamped to
		// 66..maxWidth; for width 400 and four labels, (400-16-18)/4 = 91, total 382, startX 9.
		int buttonWidth = clamp((field_22789 - (MARGIN * 2) - gap * (labels.length - 1)) / labels.length, 66, maxWidth);
		int totalWidth = buttonWidth * labels.length + gap * (labels.length - 1);
		int startX = Math.max(MARGIN, (field_22789 - totalWidth) / 2);
		List<class_4185> buttons = new ArrayList<>();

		for (int i = 0; i < labels.length; i++) {
			// A per-iteration copy so each lambda reports its own index.
			int index = i;
			class_4185 button = new class_4185(startX + i * (buttonWidth + gap), y, buttonWidth, FIELD_HEIGHT, new class_2585(labels[i]),
					b -> onClick.accept(index));
			method_25411(button);
			buttons.add(button);
		}
		return buttons;
	}

	/**
	 * Null checks cover calls made before the buttons are assigned.
	 */
	private void updateButtonLabels() {
		if (compatibilityButton != null) compatibilityButton.method_25355(new class_2585(compatibilityLabel()));
		if (agentButton != null) agentButton.method_25355(new class_2585(agentLabel()));
		if (uiScaleButton != null) uiScaleButton.method_25355(new class_2585(scaleLabel()));
	}

	private String compatibilityLabel() {
		AiCompatibility mode = AiCompatibility.values()[compatibilityIndex];
		return "Compatibility: " + mode.getDisplayName();
	}

	private String agentLabel() {
		return "Agent: " + (CTAIConfig.get().agentEnabled ? "ON" : "OFF");
	}

	private String scaleLabel() {
		return "UI " + Math.round(CTAIConfig.get().uiScale * 100.0) + "%";
	}

	/**
	 * Stored text is copied first because the screen is rebuilt from the config. The loop takes an
	 * exact match within 0.01, or the first larger step, or the last index: 1.0 becomes 1.15, 0.9
	 * also becomes 1.15, and 1.5 or 2.0 wrap to 0.7.
	 */
	private void cycleScale() {
		readFields();
		double current = CTAIConfig.get().uiScale;
		int ix = 0;
		for (int i = 0; i < SCALE_STEPS.length; i++) {
			if (Math.abs(SCALE_STEPS[i] - current) < 0.01) {
				ix = i;
				break;
			}
			if (SCALE_STEPS[i] > current) {
				ix = i;
				break;
			}
			ix = i;
		}
		CTAIConfig.get().uiScale = SCALE_STEPS[(ix + 1) % SCALE_STEPS.length];
		CTAIConfig.save();
		// Opening a fresh screen recomputes the layout with the new scale; the number fields, which
		// readFields does not copy, keep their typed text.
		SetupScreen next = new SetupScreen(parent);
		field_22787.method_1507(next);
		next.temperatureField.method_1852(temperatureField.method_1882());
		next.maxTokensField.method_1852(maxTokensField.method_1882());
		next.timeoutField.method_1852(timeoutField.method_1882());
	}

	private void cycleModel() {
		List<String> models = CTAIConfig.get().availableModels;
		if (models == null || models.isEmpty()) {
			setStatus("No scanned models. Click Scan Models first.", true);
			return;
		}
		String current = modelField.method_1882().trim();
		// A model not in the list gives -1, so the next index is 0 and cycling starts at the first
		// scanned model.
		int index = models.indexOf(current);
		index = (index + 1) % models.size();
		modelField.method_1852(models.get(index));
		setStatus("Model " + (index + 1) + "/" + models.size() + ": " + models.get(index), false);
	}

	/**
	 * Copies only the text settings and compatibility mode; the numeric rows are parsed only in
	 * save.
	 */
	private void readFields() {
		if (botNameField == null) return;
		CTAIConfig c = CTAIConfig.get();
		c.botName = botNameField.method_1882().trim();
		c.apiKey = apiKeyField.method_1882().trim();
		c.apiHost = apiHostField.method_1882().trim();
		c.model = modelField.method_1882().trim();
		c.systemPrompt = promptField.method_1882().trim();
		c.compatibilityMode = AiCompatibility.values()[compatibilityIndex].name();
	}

	/**
	 * Checks run in order (required name and host, key, host scheme), and the first failure sets
	 * the status and returns with the screen still open. Text settings have already been copied
	 * into the shared config object by then.
	 */
	private void save() {
		readFields();
		CTAIConfig c = CTAIConfig.get();
		AiCompatibility mode = AiCompatibility.values()[compatibilityIndex];

		if (c.botName.isEmpty() || c.apiHost.isEmpty()) {
			setStatus("Bot name and API host are required.", true);
			return;
		}
		String keyIssue = CTAIConfig.keyIssue(c.apiKey, mode);
		if (keyIssue != null) {
			setStatus(keyIssue, true);
			return;
		}
		if (!c.apiHost.startsWith("http://") && !c.apiHost.startsWith("https://")) {
			setStatus("API host must start with http:// or https://", true);
			return;
		}
		// An empty model falls back to the mode's default.
		if (c.model.isEmpty()) c.model = mode.getDefaultModel();

		try {
			c.temperature = Double.parseDouble(temperatureField.method_1882().trim());
		} catch (NumberFormatException ignored) {
			// Unparseable numbers fall back to 0.7, 512 and 30, and then pass through the clamps
			// below.
			c.temperature = 0.7;
		}
		try {
			c.maxTokens = Integer.parseInt(maxTokensField.method_1882().trim());
		} catch (NumberFormatException ignored) {
			c.maxTokens = 512;
		}
		try {
			c.timeoutSeconds = Integer.parseInt(timeoutField.method_1882().trim());
		} catch (NumberFormatException ignored) {
			c.timeoutSeconds = 30;
		}
		// Temperature is limited to 0.0..2.0, tokens to at least 1 and the timeout to at least 5
		// seconds.
		c.temperature = Math.max(0.0, Math.min(2.0, c.temperature));
		c.maxTokens = Math.max(1, c.maxTokens);
		c.timeoutSeconds = Math.max(5, c.timeoutSeconds);

		// Marks setup as finished before saving and returning to the parent screen.
		c.completed = true;
		CTAIConfig.save();
		field_22787.method_1507(parent);
	}

	private void testConnection() {
		readFields();
		CTAIConfig c = CTAIConfig.get();
		AiCompatibility mode = AiCompatibility.values()[compatibilityIndex];
		String keyIssue = CTAIConfig.keyIssue(c.apiKey, mode);
		if (keyIssue != null) {
			setStatus(keyIssue, true);
			return;
		}
		if (c.model.isEmpty()) c.model = mode.getDefaultModel();

		setStatus("Testing " + mode.getDisplayName() + " with key " + CTAIConfig.maskKey(c.apiKey) + " ...", false);
		// The worker reads the same config object c; daemon threads do not keep the JVM running.
		Thread worker = new Thread(() -> {
			try {
				String out = AiClient.testConnection(c);
				// The reply is cut to 40 characters plus "..." and its whitespace runs are
				// collapsed to single spaces.
				String compact = out.length() > 40 ? out.substring(0, 40) + "..." : out;
				field_22787.execute(() -> setStatus("Connection OK - provider replied: " + compact.replaceAll("\\s+", " "), false));
			} catch (Exception exception) {
				// Exceptions without a message are shown by their simple class name.
				String message = exception.getMessage() == null ? exception.getClass().getSimpleName() : exception.getMessage();
				field_22787.execute(() -> setStatus(message, true));
			}
		}, "ctai-test-worker");
		worker.setDaemon(true);
		worker.start();
	}

	private void scanModels() {
		readFields();
		CTAIConfig c = CTAIConfig.get();
		String keyIssue = CTAIConfig.keyIssue(c.apiKey, AiCompatibility.values()[compatibilityIndex]);
		if (keyIssue != null) {
			setStatus(keyIssue, true);
			return;
		}

		setStatus("Scanning models at " + c.apiHost + " ...", false);
		Thread worker = new Thread(() -> {
			try {
				List<String> models = AiClient.listModels(c);
				// The scanned list is stored and saved from the worker thread; only the status
				// update goes through execute.
				CTAIConfig.get().availableModels = models;
				CTAIConfig.save();
				field_22787.execute(() -> {
					// An empty result counts as an error so the Models button is not expected to
					// work.
					if (models.isEmpty()) {
						setStatus("Scan finished but no models were returned.", true);
					} else {
						setStatus("Found " + models.size() + " models. Use Models button to cycle.", false);
					}
				});
			} catch (Exception exception) {
				String message = exception.getMessage() == null ? exception.getClass().getSimpleName() : exception.getMessage();
				field_22787.execute(() -> setStatus(message, true));
			}
		}, "ctai-model-scan-worker");
		worker.setDaemon(true);
		worker.start();
	}

	private void setStatus(String message, boolean error) {
		statusError = error;
		String clean = message == null ? "" : message.replaceAll("\\s+", " ").trim();
		// The limit grows with the screen width: 400 gives 66, so longer text becomes 63
		// characters plus "...".
		int max = Math.max(30, field_22789 / 6);
		if (clean.length() > max) {
			clean = clean.substring(0, max - 3) + "...";
		}
		status = clean;
	}

	@Override
	public void method_25419() {
		field_22787.method_1507(parent);
	}

	@Override
	public void method_25394(class_4587 matrices, int mouseX, int mouseY, float delta) {
		method_25420(matrices);
		super.method_25394(matrices, mouseX, mouseY, delta);

		method_27534(matrices, field_22793, field_22785, field_22789 / 2, 10, 0xFFFFFF);

		String[] labels = {"Bot Name", "API Key", "API Host", "Model", "System Prompt", "Temperature", "Max Tokens",
				"Timeout (s)"};
		int y = layout.startY;
		for (String label : labels) {
			// The 5-pixel offset places the label text inside the 20-pixel field height.
			method_25303(matrices, field_22793, label, layout.labelX, y + 5, 0xFFFFFF);
			y += layout.rowSpacing;
		}

		method_25303(matrices, field_22793, "Compatibility", layout.labelX, y + 5, 0xFFFFFF);
		y += layout.rowSpacing;
		method_25303(matrices, field_22793, "Agent", layout.labelX, y + 5, 0xFFFFFF);

		// The status sits 52 pixels below the row after the agent row, 4 pixels under the
		// Save/Cancel row, but no lower than 14 pixels above the bottom edge.
		int statusY = Math.min(field_22790 - 14, y + layout.rowSpacing + 52);
		int color = statusError ? 0xFF5555 : 0x55FF55;
		method_25300(matrices, field_22793, status, field_22789 / 2, statusY, color);
	}

	private static int clamp(int value, int min, int max) {
		// If min exceeds max, min wins.
		return Math.max(min, Math.min(max, value));
	}

	/**
	 * Snapshot of positions for one build; it is replaced whenever method_25426 runs again.
	 */
	private static final class Layout {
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
