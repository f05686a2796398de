// Stand-in for the installer program that loads the wizards' custom code (it can't be had here).
// It does the installer's part and no more: it takes NAME=value variables and a list of action and
// panel class names, runs each action's install, and shows each panel in one window with Back and
// Next (setupUI, then panelIsDisplayed each time it is shown; a panel whose setupUI answers false is
// passed over; Next asks okToContinue and stays when it is false, or when a variable that the panel
// set to OK there holds another value afterwards, which the window then shows, Next on; Back asks
// okToGoPrevious). Messages come from messages.properties on the class path, their $NAME$ resolved.
// After each action and each Next it prints the variables that changed, one NAME=value a line.
package com.zerog.ia.api.pub;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class Installer implements CustomCodePanelProxy, GUIAccess, UninstallerProxy {
    private final Map<String, String> variables = new LinkedHashMap<String, String>();
    private final Map<String, String> printed = new LinkedHashMap<String, String>();
    private final Properties messages = new Properties();
    /** The variables that the shown panel set to OK in its okToContinue; null outside it. */
    private Set<String> checks;
    private final List<Object> steps = new ArrayList<Object>();
    private int current = -1;
    private JFrame frame;
    private final JLabel title = new JLabel();
    private final JLabel mistake = new JLabel();
    private final JPanel holder = new JPanel(new BorderLayout());
    private final JButton back = new JButton("Back");
    private final JButton next = new JButton("Next");

    public Installer(Map<String, String> variables) {
        this.variables.putAll(variables);
        printed.putAll(variables);
        try (InputStream in = Installer.class.getClassLoader().getResourceAsStream("messages.properties")) {
            if (in != null) messages.load(in);
        } catch (IOException e) {
            System.err.println("Cannot read messages.properties: " + e);
        }
    }

    /** Usage: Installer [NAME=value ...] class-name ... */
    public static void main(String[] args) throws Exception {
        Map<String, String> vars = new LinkedHashMap<String, String>();
        List<Object> steps = new ArrayList<Object>();
        for (String arg : args) {
            int eq = arg.indexOf('=');
            if (eq > 0) vars.put(arg.substring(0, eq), arg.substring(eq + 1));
            else steps.add(Class.forName(arg).getDeclaredConstructor().newInstance());
        }
        Installer installer = new Installer(vars);
        SwingUtilities.invokeLater(() -> installer.start(steps));
    }

    /** Adds steps and runs them from the first: actions until the first panel, which it shows. */
    public void start(List<Object> list) {
        int first = steps.size();
        steps.addAll(list);
        advance(first);
    }

    private void advance(int from) {
        for (int i = from; i < steps.size(); i++) {
            Object step = steps.get(i);
            if (step instanceof CustomCodePanel && show(i)) return;
            if (step instanceof CustomCodePanel) continue;
            System.out.println("-- action " + step.getClass().getSimpleName());
            ((CustomCodeAction) step).install(this);
            printChanges();
        }
        System.out.println("-- installer finished");
        if (frame != null) frame.dispose();
    }

    /** Shows a panel; false when its setupUI answers that it is not to be shown. */
    private boolean show(int index) {
        CustomCodePanel panel = (CustomCodePanel) steps.get(index);
        System.out.println("-- panel " + panel.getClass().getSimpleName());
        getFrame();
        if (!panel.setupUI(this)) {
            System.out.println("-- panel " + panel.getClass().getSimpleName() + " passed over");
            return false;
        }
        current = index;
        title.setText(panel.getTitle());
        mistake.setText("");
        holder.removeAll();
        holder.add(panel, BorderLayout.CENTER);
        setNextButtonEnabled(true);
        setPreviousButtonEnabled(true);
        panel.panelIsDisplayed();
        frame.validate();
        frame.repaint();
        return true;
    }

    /**
     * The Next button: asks the shown panel okToContinue and prints what changed; goes on when it is
     * true and each variable that it set to OK still is, else shows the first that is not.
     */
    public boolean next() {
        checks = new LinkedHashSet<String>();
        boolean ok = ((CustomCodePanel) steps.get(current)).okToContinue();
        Set<String> set = checks;
        checks = null;
        printChanges();
        for (String name : set)
            if (ok && !"OK".equals(variables.get(name))) {
                mistake.setText(name + "=" + variables.get(name));
                setNextButtonEnabled(true); // the panel stays as if shown again, to be mended
                ok = false;
            }
        if (ok) advance(current + 1);
        return ok;
    }

    /** The Back button: asks okToGoPrevious and shows the panel before the current one. */
    public void back() {
        if (!((CustomCodePanel) steps.get(current)).okToGoPrevious()) return;
        for (int i = current - 1; i >= 0; i--)
            if (steps.get(i) instanceof CustomCodePanel && show(i)) return;
    }

    private void printChanges() {
        for (Map.Entry<String, String> e : variables.entrySet())
            if (!e.getValue().equals(printed.get(e.getKey()))) System.out.println(e.getKey() + "=" + e.getValue());
        printed.clear();
        printed.putAll(variables);
    }

    public String substitute(String text) {
        return resolve(text, true);
    }

    /** Replaces each $NAME$ with its value; one that is not set with "" when blank, else it stays. */
    private String resolve(String text, boolean blank) {
        Matcher m = Pattern.compile("\\$([A-Za-z0-9_]+)\\$").matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String value = variables.get(m.group(1));
            m.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value : blank ? "" : m.group()));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    public void setVariable(String name, Object value) {
        variables.put(name.replace("$", ""), String.valueOf(value));
        if (checks != null && "OK".equals(String.valueOf(value))) checks.add(name.replace("$", ""));
    }

    /** A message, its $NAME$ variables resolved (one that is not set yet stays); null when absent. */
    public String getValue(String key) {
        String text = messages.getProperty(key);
        return text == null ? null : resolve(text, false);
    }

    public Object getService(Class<?> service) {
        return service == GUIAccess.class ? this : null;
    }

    public Frame getFrame() {
        if (frame == null) {
            frame = new JFrame("Installer");
            JPanel buttons = new JPanel();
            mistake.setForeground(Color.RED);
            buttons.add(mistake);
            back.addActionListener(e -> back());
            next.addActionListener(e -> next());
            buttons.add(back);
            buttons.add(next);
            frame.add(title, BorderLayout.NORTH);
            frame.add(holder, BorderLayout.CENTER);
            frame.add(buttons, BorderLayout.SOUTH);
            frame.setSize(760, 620);
            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            frame.setVisible(true);
        }
        return frame;
    }

    public void setNextButtonEnabled(boolean enabled) { next.setEnabled(enabled); }
    public void setPreviousButtonEnabled(boolean enabled) { back.setEnabled(enabled); }
}
