// Stand-in for the host platform's entry grid control: an entry's rows, their selection and the row, cell and hyperlink listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.mvc.base.BaseModel;

public class EntryGrid extends AbstractGrid {
	private final List<RowClickEventListener> rowListeners = new ArrayList<>();
	private final List<CellClickListener> cellListeners = new ArrayList<>();
	private final List<HyperLinkClickListener> linkListeners = new ArrayList<>();
	private final Map<Integer, String> rowColors = new LinkedHashMap<>();

	/** The entry the grid shows: the grid's own key. */
	public String getEntryKey() {
		return key;
	}

	public void addRowClickListener(RowClickEventListener listener) {
		rowListeners.add(listener);
	}

	public void addCellClickListener(CellClickListener listener) {
		cellListeners.add(listener);
	}

	public void addHyperClickListener(HyperLinkClickListener listener) {
		linkListeners.add(listener);
	}

	/** Ticks the row (none for -1) and makes it the current row. */
	public void selectRows(int row) {
		selectRows(row < 0 ? new int[0] : new int[] { row }, row);
	}

	/** Ticks the rows and makes the focused one the entry's current row (a focus of -1 leaves it). */
	public void selectRows(int[] rows, int focusRow) {
		selectRows = rows.clone();
		if (focusRow >= 0) {
			((BaseModel) view.getModel()).setEntryCurrentRowIndex(key, focusRow);
		}
	}

	/** The user (or the code) clicks a row: it becomes the selected, current row. */
	public void entryRowClick(int row) {
		entryRowClick(row < 0 ? new int[0] : new int[] { row }, row);
	}

	/** The user ticks these rows of a grid of several choices, clicking the last one. */
	public void entryRowClick(int[] rows) {
		entryRowClick(rows, rows[rows.length - 1]);
	}

	private void entryRowClick(int[] rows, int row) {
		selectRows(rows, row);
		RowClickEvent e = new RowClickEvent(this, row);
		new ArrayList<>(rowListeners).forEach(l -> l.entryRowClick(e));
	}

	/** The user double-clicks a row: it becomes the selected, current row. */
	public void entryRowDoubleClick(int row) {
		selectRows(row);
		RowClickEvent e = new RowClickEvent(this, row);
		new ArrayList<>(rowListeners).forEach(l -> l.entryRowDoubleClick(e));
	}

	/** The user clicks a cell of a row. */
	public void cellClick(int row, String fieldKey) {
		selectRows(row);
		CellClickEvent e = new CellClickEvent(this, row, fieldKey);
		cellListeners.forEach(l -> l.cellClick(e));
	}

	/** The user clicks a hyperlink cell of a row; false when nobody listens to it. */
	public boolean hyperLinkClick(int row, String fieldKey) {
		((BaseModel) view.getModel()).setEntryCurrentRowIndex(key, row);
		HyperLinkClickEvent e = new HyperLinkClickEvent(this, fieldKey, row);
		linkListeners.forEach(l -> l.hyperLinkClick(e));
		return !linkListeners.isEmpty();
	}

	public void focusCell(int row, String fieldKey) {
		((BaseModel) view.getModel()).setEntryCurrentRowIndex(key, row);
	}

	public EntryData getEntryData() {
		return new EntryData(view.getModel().getEntryEntity(key).toArray(new DynamicObject[0]));
	}

	public void setRowBackcolor(String color, int[] rows) {
		for (int row : rows) {
			rowColors.put(row, color);
		}
	}

	@Override
	public String describe() {
		String s = super.describe();
		return rowColors.isEmpty() ? s : (s == null ? "" : s + ", ") + "row colours " + rowColors;
	}
}
