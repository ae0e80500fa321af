/*
 * Manages an event-group form. Root groups show only a data source picker, which copies its number
 * and name into the group. Child groups show number, name and description, and their code must be
 * 3–20 letters, digits or underscores. On a new save, the id comes from a hash of longnumber, and
 * the save is canceled if that id already exists.
 */
package kd.isc.kem.form.plugin.event;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.util.misc.Hash;

public class KemEventGroupPlugin extends AbstractBasePlugIn {

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// 判断下是否重复
		if (args.getSource() instanceof Save) {
			if (null != this.getModel().getValue("parent")) { // 非根节点校验编码格式
				String number = this.getModel().getValue("number").toString();
				// Example: "ab" is rejected as too short, while "order_01" passes.
				if (!number.matches("^[0-9_a-zA-Z]{3,20}$")) {
					this.getView()
							.showTipNotification(ResManager.loadKDString("编码不符合编码要求（3~20位字符，大小写及数字、下划线组合）。",
									"KemEventSourceBasePlugin_1", "isc-kem-formplugin", new Object[0]));
					args.setCancel(true);
					return;
				}
			}
			// The duplicate check runs only while the primary key is still 0.
			if (this.getModel().getDataEntity().getPkValue().equals(0L)) { // 判断新增是否有重复
				// 新增才判断
				long id = Math.abs(Hash.mur64(this.getModel().getValue("longnumber").toString().getBytes()));
				if (QueryServiceHelper.exists("kem_eventgroup", id)) {
					args.setCancel(true);
					this.getView().showTipNotification(ResManager.loadKDString("同一父节点下，已存在相同的分类编码。", "KemEventGroupPlugin_0",
							"isc-kem-formplugin", new Object[0]));
					return;
				}
				// The hashed id is set on the entity before the save continues, so the record is
				// stored under it.
				this.getModel().getDataEntity().set("id", id);
			}
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// 根据是否有父节点，判断新增节点的层级
		if (null == this.getModel().getValue("parent")) {
			this.getView().setVisible(Boolean.FALSE, new String[] { "number", "name", "desc" });
			this.getView().setVisible(Boolean.TRUE, new String[] { "datasourceid" });
		} else {
			this.getView().setVisible(Boolean.TRUE, new String[] { "number", "name", "desc" });
			this.getView().setVisible(Boolean.FALSE, new String[] { "datasourceid" });
		}
	}

	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		this.getView().setVisible(Boolean.FALSE, new String[] { "datasourceid" });
		// Loaded groups hide the data source picker and lock their number.
		this.getView().setEnable(Boolean.FALSE, new String[] { "number" });
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		IDataModel model = this.getModel();
		if (e.getProperty().getName().equals("datasourceid")) {
			if (null != model.getValue("datasourceid")) {
				DynamicObject dataSouce = (DynamicObject) model.getValue("datasourceid");
				model.setValue("number", dataSouce.getString("number"));
				model.setValue("name", dataSouce.getString("name"));
			}
		}
	}
}
