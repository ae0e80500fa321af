// Stand-in for the host platform's client: a text console that opens forms and plays a user's actions,
// one command a line from standard input or from the file named as its argument, and prints after each
// command what the user would see (README.md lists the commands).
package kd.bos.console;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.list.F7SelectedList;
import kd.bos.mvc.Session;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

public class Console {
	private final Session session;
	private final PrintStream out;

	public Console(Session session, PrintStream out) {
		this.session = session;
		this.out = out;
	}

	public static void main(String[] args) throws IOException {
		PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
		boolean echo = args.length > 0 || System.console() == null;
		try (BufferedReader in = args.length > 0 ? Files.newBufferedReader(Path.of(args[0]), StandardCharsets.UTF_8)
				: new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
			Console console = new Console(new Session(), out);
			for (String line = prompt(in, out, echo); line != null; line = prompt(in, out, echo)) {
				if (echo && !line.isBlank()) {
					out.println("> " + line);
				}
				console.run(line);
			}
		}
	}

	private static String prompt(BufferedReader in, PrintStream out, boolean echo) throws IOException {
		if (!echo) {
			out.print("> ");
		}
		return in.readLine();
	}

	/** Runs one command and prints what the user sees after it. */
	public void run(String line) {
		String text = line.trim();
		if (text.isEmpty() || text.startsWith("#")) {
			return;
		}
		String[] w = text.split("\\s+", 2);
		String rest = w.length > 1 ? w[1] : "";
		try {
			String shown = exec(w[0], rest);
			session.drain().forEach(out::println);
			if (shown != null) {
				out.println(shown);
			}
		} catch (RuntimeException e) {
			session.drain().forEach(out::println);
			out.println("error: " + (e.getMessage() == null ? e.toString() : e.getMessage()));
		}
	}

	private String exec(String command, String rest) {
		if ("open".equals(command)) {
			open(split(rest, 0));
			return null;
		}
		FormView cur = session.current();
		if (cur == null) {
			throw new IllegalStateException("no form is open");
		}
		String[] a;
		switch (command) {
		case "set":
			boolean inEntry = rest.split("\\s+")[0].contains(".");
			a = rest.trim().split("\\s+", inEntry ? 3 : 2);
			String name = a[0].substring(a[0].indexOf('.') + 1);
			FormView target = view(cur, name);
			int valueAt = inEntry ? 2 : 1;
			target.userSet(name, value(target, name, a.length > valueAt ? a[valueAt] : null), inEntry ? Integer.parseInt(a[1]) : 0);
			break;
		case "addrow":
			view(cur, rest).getModel().createNewEntryRow(rest);
			break;
		case "delrow":
			a = split(rest, 2);
			view(cur, a[0]).getModel().deleteEntryRows(a[0], new int[] { Integer.parseInt(a[1]) });
			break;
		case "click":
			view(cur, rest).click(rest);
			break;
		case "item":
			cur.itemClick(rest);
			break;
		case "op":
			view(cur, rest).invokeOperation(rest);
			break;
		case "select":
			list(cur).select(Arrays.stream(rest.split("[,\\s]+")).mapToInt(Integer::parseInt).toArray());
			break;
		case "focus":
			a = split(rest, 2);
			view(cur, a[0]).<EntryGrid>getControl(a[0]).entryRowClick(Arrays.stream(a[1].split(",")).mapToInt(Integer::parseInt).toArray());
			break;
		case "dblclick":
			a = split(rest, 2);
			view(cur, a[0]).<EntryGrid>getControl(a[0]).entryRowDoubleClick(Integer.parseInt(a[1]));
			break;
		case "custom":
			String[] c = split(rest, 3);
			FormView shown = view(cur, c[0]);
			shown.fire(p -> p.customEvent(new CustomEventArgs(shown.getControl(c[0]), c[0], c[1], c[2])));
			break;
		case "remove":
			a = split(rest, 0);
			view(cur, a[0]).<F7SelectedList>getControl(a[0]).remove(a.length > 1 ? a[1] : null);
			break;
		case "cell":
			a = split(rest, 3);
			view(cur, a[0]).<EntryGrid>getControl(a[0]).cellClick(Integer.parseInt(a[1]), a[2]);
			break;
		case "node":
			tree(cur, rest).click(rest);
			break;
		case "check":
			for (String id : rest.split("\\s+")) {
				tree(cur, id).check(id);
			}
			break;
		case "link":
			a = split(rest, 0);
			view(cur, a[0]).link(a[0], a.length > 1 ? Integer.parseInt(a[1]) : 0);
			break;
		case "f7":
			a = split(rest, 0);
			String field = a[0].substring(a[0].indexOf('.') + 1);
			view(cur, field).f7(field, a.length > 1 ? Integer.parseInt(a[1]) : 0);
			break;
		case "search":
			a = split(rest, 2);
			view(cur, a[0]).<Search>getControl(a[0]).enter(a.length > 1 ? a[1] : "");
			break;
		case "tab":
			a = split(rest, 2);
			view(cur, a[0]).<Tab>getControl(a[0]).select(a[1]);
			break;
		case "answer":
			cur.answer(rest.toLowerCase().startsWith("y"));
			break;
		case "return":
			if (rest.isEmpty() && cur instanceof ListView) {
				((ListView) cur).returnSelected();
			} else {
				cur.returnDataToParent(rest.isEmpty() ? null : JSON.parse(rest, Feature.OrderedField));
				cur.close();
			}
			break;
		case "close":
			cur.close();
			break;
		case "show":
			StringBuilder sb = new StringBuilder(cur.describe());
			session.inside(cur).stream().filter(v -> cur.isVisible(String.valueOf(v.getFormShowParameter().getOpenStyle().getTargetKey())))
					.forEach(v -> sb.append("\n").append(v.describe().replace("\n", "\n  ")));
			return sb.toString();
		default:
			throw new IllegalArgumentException("unknown command " + command);
		}
		return null;
	}

	private void open(String[] a) {
		boolean list = false;
		Object pk = null;
		Map<String, Object> params = new LinkedHashMap<>();
		for (int i = 1; i < a.length; i++) {
			if ("list".equals(a[i]) || "bill".equals(a[i])) {
				list = "list".equals(a[i]);
			} else if (a[i].startsWith("pk=")) {
				pk = key(a[i].substring(3));
			} else if (a[i].contains("=")) {
				String v = a[i].substring(a[i].indexOf('=') + 1);
				params.put(a[i].substring(0, a[i].indexOf('=')), v.startsWith("{") || v.startsWith("[") ? JSON.parse(v) : v);
			}
		}
		session.open(a[0], list, pk, params);
	}

	/** The form that shows the key: the current one, or one shown inside it; else the current one. */
	private FormView view(FormView cur, String key) {
		if (cur.has(key) && cur.isVisible(key)) {
			return cur;
		}
		for (FormView inside : session.inside(cur)) {
			FormView found = view(inside, key);
			if (found.has(key) && found.isVisible(key)) {
				return found;
			}
		}
		return cur;
	}

	private static ListView list(FormView cur) {
		if (!(cur instanceof ListView)) {
			throw new IllegalStateException(cur.getEntityId() + " is not a list");
		}
		return (ListView) cur;
	}

	/** The tree that has the node: a tree list's, else a tree control of the form or of one shown inside it. */
	private TreeView tree(FormView cur, String nodeId) {
		if (cur instanceof ListView && ((ListView) cur).getTreeModel() != null) {
			return ((ListView) cur).getTreeView();
		}
		for (FormView v : session.inside(cur)) {
			if (v instanceof ListView && ((ListView) v).getTreeModel() != null && ((ListView) v).getTreeView().find(nodeId) != null) {
				return ((ListView) v).getTreeView();
			}
		}
		TreeView first = null;
		for (FormView v : session.getViews()) {
			JSONObject controls = v.getMeta().getJSONObject("controls");
			if ((v == cur || session.inside(cur).contains(v)) && controls != null) {
				for (String key : controls.keySet()) {
					Control c = v.getControl(key);
					if (c instanceof TreeView && ((TreeView) c).find(nodeId) != null) {
						return (TreeView) c;
					}
					first = first == null && c instanceof TreeView ? (TreeView) c : first;
				}
			}
		}
		if (first == null) {
			throw new IllegalStateException("no tree on " + cur.getEntityId());
		}
		return first;
	}

	/** The value a user types: empty or "null" clears; a reference takes an id or a number. */
	private static Object value(FormView v, String field, String text) {
		if (text == null || text.isEmpty() || "null".equals(text)) {
			return null;
		}
		IDataEntityProperty p = v.getModel().property(field);
		return p instanceof BasedataProp ? key(text) : text;
	}

	private static Object key(String text) {
		return text.matches("-?\\d{1,18}") ? (Object) Long.valueOf(text) : text;
	}

	/** The words of the text; with n > 0, at most n parts, the last one the rest of the text. */
	private static String[] split(String text, int n) {
		String[] parts = n > 0 ? text.trim().split("\\s+", n) : text.trim().split("\\s+");
		if (parts.length < Math.max(n, 1) || parts[0].isEmpty()) {
			throw new IllegalArgumentException("missing arguments");
		}
		return parts;
	}
}
