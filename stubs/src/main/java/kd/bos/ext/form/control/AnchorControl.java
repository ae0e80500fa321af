// Stand-in for the host platform's anchor control: the items it links to.
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.AnchorItems;
import kd.bos.form.control.Control;

public class AnchorControl extends Control {
	private final List<AnchorItems> items = new ArrayList<>();

	public void addItems(List<AnchorItems> list) {
		items.addAll(list);
	}

	@Override
	public String describe() {
		return items.isEmpty() ? null : items.stream().map(AnchorItems::getText).collect(Collectors.joining(" | "));
	}
}
