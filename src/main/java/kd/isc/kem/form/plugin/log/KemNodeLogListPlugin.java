/*
 * Replaces every hyperlink click in the node log list with opening the current selected row as a
 * kem_nodelog bill in a new main tab.
 */
package kd.isc.kem.form.plugin.log;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;

public class KemNodeLogListPlugin extends AbstractListPlugin {

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        args.setCancel(true);
        showLogDetail();
    }

    private void showLogDetail() {
        ListView view = (ListView) getView();
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setPkId(view.getCurrentSelectedRowInfo().getPrimaryKeyValue());
        showParameter.setFormId("kem_nodelog");
        // Page id joins the list page id with the row key, e.g. page P and key 9 give P9, so pages
        // of different rows get different ids.
        showParameter.setPageId(getView().getPageId() + showParameter.getPkId());
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(showParameter);
    }
}
