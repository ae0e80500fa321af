// Stand-in for the host platform's session: the forms open in it, in the order they opened, and the
// lines a user would see (messages, forms opened and closed). The console and the tests drive it; the
// last form opened and not shown inside another is the one the user works on.
package kd.bos.mvc;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

public class Session {
	private final List<FormView> views = new ArrayList<>();
	private final Set<FormView> embedded = new HashSet<>();
	private final List<String> out = new ArrayList<>();
	private int pages;

	/** Opens a form as the user does: its bill (new, or the row pk) or, with list, the list of its rows. */
	public FormView open(String formId, boolean list, Object pk, Map<String, Object> params) {
		FormShowParameter p;
		if (list) {
			p = new ListShowParameter();
			((ListShowParameter) p).setBillFormId(formId);
		} else {
			BillShowParameter bill = new BillShowParameter();
			bill.setPkId(pk);
			bill.setBillStatus(pk == null ? BillOperationStatus.ADDNEW : BillOperationStatus.EDIT);
			p = bill;
		}
		p.setFormId(formId);
		p.setCustomParams(params);
		return show(p, null);
	}

	/** Opens the form the parameter names (a page already open under its page id comes to the front); null when cancelled. */
	public FormView show(FormShowParameter p, FormView parent) {
		if (p.getPageId() != null && find(p.getPageId()) != null) {
			FormView open = find(p.getPageId());
			views.remove(open);
			views.add(open);
			print("[" + open.getEntityId() + "] shown again");
			return open;
		}
		if (p.getPageId() == null) {
			p.setPageId("page" + ++pages);
		}
		boolean inside = parent != null && p.getOpenStyle().getShowType() == ShowType.InContainer;
		for (FormView v : new ArrayList<>(views)) {
			if (inside && v.getParentView() == parent && embedded.contains(v)
					&& Objects.equals(v.getFormShowParameter().getOpenStyle().getTargetKey(), p.getOpenStyle().getTargetKey())) {
				remove(v);
			}
		}
		FormView v = p instanceof ListShowParameter ? new ListView(this, (ListShowParameter) p, parent) : new FormView(this, p, parent);
		views.add(v);
		if (inside) {
			embedded.add(v);
		}
		print("[" + v.getEntityId() + "] opened " + v.getCaption() + (p instanceof ListShowParameter ? " (list)" : "")
				+ (inside ? " inside " + parent.getEntityId() + "." + p.getOpenStyle().getTargetKey() : ""));
		if (!v.open()) {
			remove(v);
			print("[" + v.getEntityId() + "] opening cancelled");
			return null;
		}
		return v;
	}

	/** Closes the form (beforeClosed may keep it); its opener's close callback gets the data it returned. */
	public void close(FormView v) {
		if (!views.contains(v) || !v.beforeClose()) {
			return;
		}
		remove(v);
		print("[" + v.getEntityId() + "] closed");
		FormShowParameter p = v.getFormShowParameter();
		FormView parent = v.getParentView();
		CloseCallBack cb = p.getCloseCallBack();
		if (cb != null && cb.getPlugin() != null) {
			cb.getPlugin().closedCallBack(new ClosedCallBackEvent(v, cb.getActionId(), v.getReturnData()));
		}
		if (p instanceof ListShowParameter && ((ListShowParameter) p).getF7Field() != null && parent != null
				&& v.getReturnData() instanceof ListSelectedRowCollection && !((ListSelectedRowCollection) v.getReturnData()).isEmpty()) {
			ListShowParameter lp = (ListShowParameter) p;
			ListSelectedRowCollection rows = (ListSelectedRowCollection) v.getReturnData();
			parent.getModel().setValue(lp.getF7Field(), lp.isMultiSelect() ? rows.getPrimaryKeyValues() : rows.get(0).getPrimaryKeyValue(), lp.getF7Row());
		}
		if (parent != null && views.contains(parent)) {
			parent.childClosed(v);
		}
	}

	private void remove(FormView v) {
		views.remove(v);
		embedded.remove(v);
		for (FormView child : new ArrayList<>(views)) {
			if (child.getParentView() == v && embedded.contains(child)) {
				remove(child);
			}
		}
	}

	/** The form the user works on: the last opened that is not shown inside another; null when none. */
	public FormView current() {
		for (int i = views.size() - 1; i >= 0; i--) {
			if (!embedded.contains(views.get(i))) {
				return views.get(i);
			}
		}
		return null;
	}

	/** The forms shown inside that form's containers. */
	public List<FormView> inside(FormView v) {
		List<FormView> list = new ArrayList<>();
		for (FormView child : views) {
			if (child.getParentView() == v && embedded.contains(child)) {
				list.add(child);
			}
		}
		return list;
	}

	public FormView find(String pageId) {
		for (FormView v : views) {
			if (Objects.equals(v.getPageId(), pageId)) {
				return v;
			}
		}
		return null;
	}

	public List<FormView> getViews() {
		return views;
	}

	public void print(String line) {
		out.add(line);
	}

	/** The lines a user has seen since the last call. */
	public List<String> drain() {
		List<String> lines = new ArrayList<>(out);
		out.clear();
		return lines;
	}
}
