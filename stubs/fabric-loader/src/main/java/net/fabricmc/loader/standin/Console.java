/*
 * Stand-in for the game's window, keyboard and chat box, shared by both stand-in clients: takes a
 * user's actions from standard input, one a line, runs the client tasks after each and prints the
 * screen as text (its title, the text it draws, each widget with its number and label or value).
 */
package net.fabricmc.loader.standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

public final class Console {
    private static final String HELP = "Actions: click <label start>, type <field number> <text>, esc, chat <line>, wait <seconds>, quit";

    /** What a part's stand-in client shows and does for the console. */
    public interface Client {
        /** The open screen's title, or null when no screen is open. */
        String title();

        /** Each text the screen draws, with its position and colour. */
        List<String> texts();

        /** Each widget, as "button <label>" or "field <value>". */
        List<String> widgets();

        void press(int widget);

        void type(int widget, String text);

        void esc();

        /** Runs a typed command line, without its slash, through the registered client commands. */
        void command(String line) throws Exception;

        /** Runs the tasks queued for the client thread. */
        void runTasks();
    }

    private Console() {
    }

    public static void chat(String text, boolean error) {
        System.out.println((error ? "[chat, red] " : "[chat] ") + text);
    }

    public static void run(Client client) throws Exception {
        System.out.println(HELP);
        client.runTasks();
        print(client);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            String[] words = line.trim().split(" ", 2);
            String rest = words.length > 1 ? words[1] : "";
            try {
                if (words[0].equals("click")) {
                    click(client, rest);
                } else if (words[0].equals("type")) {
                    String[] parts = rest.split(" ", 2);
                    client.type(Integer.parseInt(parts[0]), parts.length > 1 ? parts[1] : "");
                } else if (words[0].equals("esc")) {
                    client.esc();
                } else if (words[0].equals("chat") && rest.startsWith("/")) {
                    try {
                        client.command(rest.substring(1));
                    } catch (Exception e) {
                        chat(e.getMessage(), true);
                    }
                } else if (words[0].equals("chat")) {
                    chat("<Player> " + rest, false);
                } else if (words[0].equals("wait")) {
                    long end = System.currentTimeMillis() + (long) (Double.parseDouble(rest) * 1000);
                    while (System.currentTimeMillis() < end) {
                        client.runTasks();
                        Thread.sleep(50);
                    }
                } else {
                    System.out.println(HELP);
                    continue;
                }
            } catch (Exception e) {
                System.out.println("! " + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
            }
            client.runTasks();
            print(client);
        }
    }

    private static void click(Client client, String label) {
        List<String> widgets = client.widgets();
        for (int i = 0; i < widgets.size(); i++) {
            if (widgets.get(i).startsWith("button " + label)) {
                client.press(i);
                return;
            }
        }
        throw new IllegalArgumentException("No button starting with '" + label + "'");
    }

    private static void print(Client client) {
        String title = client.title();
        System.out.println("== " + (title == null ? "(no screen)" : title) + " ==");
        if (title == null) {
            return;
        }
        for (String text : client.texts()) {
            System.out.println("  " + text);
        }
        List<String> widgets = client.widgets();
        for (int i = 0; i < widgets.size(); i++) {
            System.out.println("  [" + i + "] " + widgets.get(i));
        }
    }
}
