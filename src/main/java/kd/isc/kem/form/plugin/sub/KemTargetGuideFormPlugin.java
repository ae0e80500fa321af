/*
 * Builds a picker of enabled action types. When new data is created, it queries kem_actiontype,
 * creates one entry row per type, and fills each row's picture, title, description, type id,
 * config form number and number. When OK is clicked, it reads the current entry row and returns a
 * map of that row's config form, number and type id to the parent view, then closes. The two
 * handlers share only the entry rows written by the first one.
 */
package kd.isc.kem.form.plugin.sub;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.kem.form.plugin.home.util.KemCardUtil;

public class KemTargetGuideFormPlugin extends AbstractFormPlugin {
	private static final String BTN_OK = "btnok";
	private static final String ID = "Id";
	private static final String KEY_TITLE = "title";
	private static final String KEY_PICTURE = "picturefield";
	private static final String KEY_DES = "des";
	private static final String KEY_DESC = "desc";
	private static final String KEY_ICON = "icon";
	private static final String KEY_NAME = "name";
	private static final String KEY_NUMBER = "number";
	private static final String KEY_TYPEID = "typeid";
	private static final String KEY_ACTIONCONFIGFORM = "actionconfigform";
	private static final String KEY_ENTRYENTITY = "entryentity";
	private static final String FORM_KEM_ACTIONTYPE = "kem_actiontype";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners(BTN_OK);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The filter keeps enabled types and drops the webhook and pbc numbers; each and() extends
		// the same filter before toArray() passes it to the query.
		QFilter qFilter =new QFilter("enable", "=", "1");
		qFilter.and(new QFilter("number","!=","webhook"));
		qFilter.and(new QFilter("number","!=","pbc"));
		DynamicObjectCollection types=QueryServiceHelper.query(FORM_KEM_ACTIONTYPE, "Id,number,name,desc,actionconfigform.number,actionclassname,appid,icon", qFilter.toArray());
		if(types.size()>0) {
			// When nothing matches, no rows are created. All rows are created in one batch so that
			// setValue can address row i, which is the same index as type i in the query result.
			this.getModel().batchCreateNewEntryRow(KEY_ENTRYENTITY, types.size());
			for(int i=0;i<types.size();i++) {
				String number=types.get(i).get(KEY_NUMBER).toString();
				// Known numbers get a fixed picture built by KemCardUtil; any other number falls
				// back to the icon column of its own type record.
				if(number.equals("restapi")) {
					this.getModel().setValue(KEY_PICTURE,KemCardUtil.buildPictureUrl("tar_api"), i);
				}else if(number.equals("webhook")){
					this.getModel().setValue(KEY_PICTURE,KemCardUtil.buildPictureUrl("evt_47"), i);
				}else if(number.equals("msg")){
					this.getModel().setValue(KEY_PICTURE,KemCardUtil.buildPictureUrl("tar_msg"), i);
				}else if(number.equals("script")){
					this.getModel().setValue(KEY_PICTURE,KemCardUtil.buildPictureUrl("tar_script"), i);
				}else if(number.equals("iscsf")) {
					this.getModel().setValue(KEY_PICTURE,KemCardUtil.buildPictureUrl("tar_sf"), i);
				}else {
					this.getModel().setValue(KEY_PICTURE,types.get(i).get(KEY_ICON), i);
				}
				this.getModel().setValue(KEY_TITLE,types.get(i).get(KEY_NAME), i);
				this.getModel().setValue(KEY_DES,types.get(i).get(KEY_DESC), i);
				this.getModel().setValue(KEY_TYPEID,types.get(i).get(ID), i);
				// The config form number is read under the joined alias from the select list, not
				// under the plain actionconfigform key.
				this.getModel().setValue(KEY_ACTIONCONFIGFORM,types.get(i).get("actionconfigform.number"), i);
				this.getModel().setValue(KEY_NUMBER,types.get(i).get(KEY_NUMBER), i);
			}
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		if (control.getKey().equals(BTN_OK)) {
			// Values come from whichever row is current, and the type id goes back under the key
			// Id, the same name used for the query column.
			int index=this.getModel().getEntryCurrentRowIndex(KEY_ENTRYENTITY);
			Map<String,Object> data=new HashMap<String,Object>();
			data.put(KEY_ACTIONCONFIGFORM, this.getModel().getValue(KEY_ACTIONCONFIGFORM,index));
			data.put(KEY_NUMBER, this.getModel().getValue(KEY_NUMBER, index));
			data.put(ID, this.getModel().getValue(KEY_TYPEID, index));
			this.getView().returnDataToParent(data);
			this.getView().close();
		}
	}
}
